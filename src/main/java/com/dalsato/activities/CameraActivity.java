/*
 * Opens the device camera, shows a live preview through CameraPreview, and lets the user capture a
 * picture and hand it back to the activity that started this one. The capture button asks the
 * camera for a JPEG, and pictureCB keeps both the raw bytes and a decoded Bitmap. The save button
 * writes that Bitmap to the app-private file "BITMAP_A", sets RESULT_OK and calls releaseCamera,
 * which finishes the activity. Autofocus runs as a loop: CameraPreview starts the first focus with
 * autoFocusCB, which schedules doAutoFocus one second later, and doAutoFocus focuses again only
 * while previewing is true. All of this shares mCamera, previewing, bytearray and bmp.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;

public class CameraActivity extends Activity {

	/**
	 * The one camera handle used by the buttons, the callbacks and CameraPreview; it is set to
	 * null once released, so releaseCamera and onDestroy skip an already released camera.
	 */
	Camera mCamera;
	Bitmap bmp;
	Button btncapture, btnreset, btnback, btnsave;
	byte[] bytearray;
	/**
	 * Gates the autofocus loop: doAutoFocus only calls autoFocus again while this is true.
	 */
	boolean previewing;
	private static final int CAMERA_REQUEST = 1888;
	private CameraPreview mPreview;
	public boolean inPreview;
	private ImageView imgevidence;

	public static final String TAG = CameraActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		btncapture = (Button) findViewById(R.id.btncamcapture);
		btncapture.setEnabled(true);
		btnreset = (Button) findViewById(R.id.btncamCancel);
		btnback = (Button) findViewById(R.id.btncamBack);
		btnsave = (Button) findViewById(R.id.btncamSave);
		
		// Created before the preview exists, because autoFocusCB posts to this handler as soon as
		// the first autofocus started by CameraPreview completes.
		autoFocusHandler = new Handler();
		 mCamera = getCameraInstance();
		 // getCameraInstance swallows the open failure and returns null, so the activity ends here
		 // before any view or listener touches the camera.
		 if (mCamera == null) {
			 Toast.makeText(this, "Camera is not available", Toast.LENGTH_LONG).show();
			 finish();
			 return;
		 }
         
		 mPreview = new CameraPreview(this, mCamera, autoFocusCB);
		 
		 FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		 preview.addView(mPreview);
		 previewing = true;

		btncapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Capture stays disabled until reset, so takePicture cannot be called again on the
				// frozen preview.
				btncapture.setEnabled(false);
				previewing = false;
				// Only the JPEG callback is supplied; the shutter, raw and postview callbacks are
				// null.
				mCamera.takePicture(null, null, null, pictureCB);
			}
		});
		btnreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btncapture.setEnabled(true);
				// The camera stops its preview after takePicture, so reset must start it again
				// before a new capture.
				mCamera.stopPreview();
				mCamera.startPreview();
				previewing = true;

			}
		});
		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bytearray is set only by onPictureTaken, so save does nothing until a picture
				// has been delivered.
				if (bytearray != null) {
					ContextWrapper cw = new ContextWrapper(
							getApplicationContext());
					Intent intent = new Intent();
					// This extra is only a marker; the image itself reaches
					// CaptureMalpracticeActivity.onActivityResult through the "BITMAP_A" file
					// written below.
					intent.putExtra("data", "sent");
					try {
						// MODE_PRIVATE replaces any earlier "BITMAP_A", so each save leaves only
						// the latest capture.
						FileOutputStream fos = cw.openFileOutput("BITMAP_A",
								Context.MODE_PRIVATE);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						// RESULT_OK is set only after the file write succeeds; on an exception the
						// caller keeps the default RESULT_CANCELED.
						setResult(Activity.RESULT_OK, intent);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					Log.i(TAG, "Camera data sent to malpractice activity");
					// Runs whether or not the write succeeded; releaseCamera also finishes the
					// activity, which delivers the result.
					releaseCamera();
				}
			}
		});

		// Click on back button press
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	/**
	 * Stores the JPEG bytes and decodes them into bmp; a null data array leaves the earlier
	 * picture in place.
	 */
	Camera.PictureCallback pictureCB = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {
				bytearray = data;
				
				bmp = BitmapFactory.decodeByteArray(bytearray, 0,
	                    bytearray.length);
			}
			
		}
	};

	/**
	 * Reschedules focusing 1000 ms later whether or not focus succeeded, so focusing repeats about
	 * once a second.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// schedule the next autofocus
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// With previewing false no new autoFocus call is made, so no callback reposts and the
			// loop ends.
			if (previewing) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};
	private Handler autoFocusHandler;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camera, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the opened camera in mCamera as well as returning it; any exception from Camera.open
	 * leaves null.
	 */
	public Camera getCameraInstance() {
		mCamera = null;
		try {
			mCamera = Camera.open();
		} catch (Exception e) {

		}
		return mCamera;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			previewing = false;
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Setting previewing false first keeps a pending doAutoFocus from calling into the camera
	 * after it is released and set to null.
	 */
	private void releaseCamera() {
		// stop and release camera
		if (mCamera != null) {
			previewing = false;
			mCamera.stopPreview();
			mCamera.lock();
			mCamera.release();
			mCamera = null;
			inPreview = false;
			finish();
		}
	}

}
