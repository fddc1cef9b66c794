package com.zalrafen.biometrics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

/**
 * Base activity that connects to the biometrics service and captures
 * single fingerprints for its subclasses.
 */
public abstract class BiometricsActivity extends Activity {
    private static final String TAG = BiometricsActivity.class.getSimpleName();

    private BiometricsManager biometricsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        biometricsManager = new BiometricsManager(this);
        biometricsManager.initializeBiometrics(new Biometrics.OnInitializedListener() {
            @Override
            public void onInitialized(Biometrics.ResultCode resultCode, String sdkVersion, String requiredVersion) {
                Log.i(TAG, "onInitialized: " + resultCode + ", version " + sdkVersion
                        + " (required " + requiredVersion + ")");
            }
        });
    }

    /**
     * Captures a single fingerprint. The result is delivered to
     * {@link #onFingerprintGrabbed(Biometrics.ResultCode, Bitmap, byte[], String, String)}.
     */
    public void grabFingerprint() {
        biometricsManager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER,
                new Biometrics.OnFingerprintGrabbedListener() {
                    @Override
                    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                                     String filepath, String hint) {
                        BiometricsActivity.this.onFingerprintGrabbed(resultCode, bitmap, iso, filepath, hint);
                    }

                    @Override
                    public void onCloseFingerprintReader(Biometrics.ResultCode resultCode,
                                                         Biometrics.CloseReasonCode closeReasonCode) {
                        Log.i(TAG, "onCloseFingerprintReader: " + resultCode + ", " + closeReasonCode);
                    }
                });
    }

    /**
     * Called on the main thread with each result of {@link #grabFingerprint()}.
     *
     * @param resultCode OK when the capture is complete, INTERMEDIATE while it is in progress, FAIL otherwise.
     * @param bitmap     Fingerprint image.
     * @param iso        Fingerprint template.
     * @param filepath   File the image was saved to.
     * @param hint       Status message of the scanner.
     */
    public abstract void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                              String filepath, String hint);

    @Override
    protected void onDestroy() {
        if (biometricsManager != null) {
            biometricsManager.finalizeBiometrics(false);
            biometricsManager = null;
        }
        super.onDestroy();
    }
}
