// Stand-in for the HEROFUN fingerprint sensor class LAPI (a USB device driver library,
// not available from a package registry): a sensor on which a finger is placed with
// placeFinger(gray) as a 256x360 gray image and lifted with removeFinger(); with no finger
// the sensor gives a blank (white) frame.
package com.HEROFUN;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LAPI {

    public static final int TRUE = 1;
    public static final int FALSE = 0;
    public static final int NOTCALIBRATED = -2;
    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;
    public static final int IMAGE_SIZE = WIDTH * HEIGHT;

    private static final byte BLANK = (byte) 0xFF;

    private static volatile byte[] finger;
    private static int nextHandle = 1;

    private final Set<Integer> openHandles = new HashSet<>();
    private HostUsb hostUsb;
    private boolean powered = true;

    public LAPI(Context context) {
    }

    public static void placeFinger(byte[] gray) {
        if (gray == null || gray.length != IMAGE_SIZE) {
            throw new IllegalArgumentException("A finger image is " + WIDTH + "x" + HEIGHT + " gray bytes");
        }
        finger = gray.clone();
    }

    public static void removeFinger() {
        finger = null;
    }

    public void setHostUsb(HostUsb hostUsb) {
        this.hostUsb = hostUsb;
    }

    public void powerOnorOff(boolean on) {
        powered = on;
    }

    public synchronized int OpenDeviceEx() {
        if (!powered) {
            return 0;
        }
        int handle;
        synchronized (LAPI.class) {
            handle = nextHandle++;
        }
        openHandles.add(handle);
        return handle;
    }

    public synchronized int CloseDeviceEx(int handle) {
        return openHandles.remove(handle) ? TRUE : FALSE;
    }

    public int GetImage(int handle, byte[] image) {
        byte[] current = finger;
        if (!isOpen(handle) || image == null || image.length < IMAGE_SIZE) {
            return FALSE;
        }
        if (current == null) {
            Arrays.fill(image, 0, IMAGE_SIZE, BLANK);
        } else {
            System.arraycopy(current, 0, image, 0, IMAGE_SIZE);
        }
        return TRUE;
    }

    /** The press, in percent: the share of the frame that is not blank. */
    public int IsPressFinger(int handle, byte[] image) {
        if (!isOpen(handle)) {
            return 0;
        }
        int covered = 0;
        for (int i = 0; i < IMAGE_SIZE; i++) {
            if (image[i] != BLANK) {
                covered++;
            }
        }
        return covered * 100 / IMAGE_SIZE;
    }

    private synchronized boolean isOpen(int handle) {
        return openHandles.contains(handle);
    }
}
