/*
 * Bundles one fingerprint result: a bitmap, the raw image bytes, a Biometrics.ResultCode and
 * status text, all set by the constructor and left as public mutable fields.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

public class FingerprintSyncResponse
{
	public Bitmap bitmap;
	public byte[] rawImage;
	public Biometrics.ResultCode resultCode;
	public String status;

	public FingerprintSyncResponse(Bitmap bmp, byte[] raw, Biometrics.ResultCode code, String statusText)
	{
		bitmap = bmp;
		rawImage = raw;
		resultCode = code;
		status = statusText;
	}
}
