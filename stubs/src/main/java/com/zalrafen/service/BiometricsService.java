// Stand-in for the Credence device's biometric service (package com.zalrafen.service, part of
// the device's system image, not available from a package registry): a bound service that
// answers over a Messenger the configuration request (message 1) and the fingerprint grab
// (message 4). A finger is placed on its scanner with placeFinger(bitmap) and lifted with
// removeFinger(); a grab with no finger on the scanner fails.
package com.zalrafen.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class BiometricsService extends Service {

    private static final String TAG = BiometricsService.class.getSimpleName();

    private static final int GET_CONFIGURATION = 1;
    private static final int GRAB_FINGERPRINT = 4;
    private static final int RESULT_OK = 1;
    private static final int RESULT_FAIL = 2;
    private static final int VERSION_CODE = 3;
    private static final String VERSION_NAME = "1.03";

    private static volatile Bitmap finger;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer(msg);
        }
    });

    public static void placeFinger(Bitmap bitmap) {
        finger = bitmap;
    }

    public static void removeFinger() {
        finger = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void answer(Message request) {
        Message reply = Message.obtain(null, request.what);
        Bundle data = new Bundle();
        switch (request.what) {
            case GET_CONFIGURATION:
                data.putInt("VERSION_CODE", VERSION_CODE);
                data.putString("VERSION_NAME", VERSION_NAME);
                data.putBoolean("FINGERPRINT_SCANNER", true);
                data.putString("FINGERPRINT_SCANNER_TYPE", "FAP20");
                break;
            case GRAB_FINGERPRINT:
                Bitmap placed = finger;
                if (placed != null) {
                    reply.arg1 = RESULT_OK;
                    data.putParcelable("FP_BITMAP", placed.copy(placed.getConfig(), false));
                    data.putString("FP_HINT", "Fingerprint captured");
                } else {
                    reply.arg1 = RESULT_FAIL;
                    data.putString("FP_HINT", "No finger on the scanner");
                }
                break;
            default:
                Log.w(TAG, "Unknown request " + request.what);
                return;
        }
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            Log.e(TAG, "Reply not delivered", e);
        }
    }
}
