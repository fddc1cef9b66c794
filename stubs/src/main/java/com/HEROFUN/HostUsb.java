// Stand-in for the HEROFUN fingerprint sensor class HostUsb (a USB device library, not
// available from a package registry): finds the sensor among the attached USB devices
// and reports whether the app may use it.
package com.HEROFUN;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class HostUsb {

    private static final int VENDOR_ID = 0x0483;
    private static final int PRODUCT_ID = 0x5710;

    private final UsbManager usbManager;

    public HostUsb(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbDevice hasDeviceOpen() {
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                return device;
            }
        }
        return null;
    }

    public boolean AuthorizeDevice(UsbDevice device) {
        return usbManager != null && device != null && usbManager.hasPermission(device);
    }
}
