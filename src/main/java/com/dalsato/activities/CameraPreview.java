/*
 * Shows the camera preview on a SurfaceView and configures the camera that CameraActivity passes
 * in. Registered as its own holder callback: when the surface is created it stops any preview,
 * attaches the surface and starts the preview. When the surface changes it sets the display
 * orientation by screen rotation, picks the largest supported preview size that fits the surface,
 * applies the parameters, restarts the preview and starts the first autofocus with the callback
 * supplied by CameraActivity. Opening and releasing the camera are left to CameraActivity;
 * surfaceDestroyed does nothing.
 */
package com.dalsato.activities;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public static final String TAG = CameraActivity.class.getSimpleName();

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Context context;
	private Camera.AutoFocusCallback autoFocusCallback;
	 
	
	public CameraPreview(Context context, Camera camera, Camera.AutoFocusCallback autoFocusCB) {
		super(context);
		mCamera = camera;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		this.context = context;
		autoFocusCallback = autoFocusCB;
		// SURFACE_TYPE_PUSH_BUFFERS is required for camera preview on older platforms and ignored
		// on newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview is stopped before the display is attached; a failure here is only
			// logged, and setup goes on.
			mCamera.stopPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error stoping camera preview: " + e.getMessage(), e);
		}
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPictureSize(640, 478);
		parameters.setJpegQuality(100);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		try {
			// create the surface and start camera preview
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview: " + e.getMessage(), e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Reattaches the preview display to the changed surface, provided the holder still has a
		// surface.
		if (mCamera != null && mHolder.getSurface() != null) {
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
				Log.e(TAG, "Exception in setPreviewDisplay()", e);
			}
		}

		try {

			Camera.Parameters parameters = mCamera.getParameters();

			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if(display.getRotation() == Surface.ROTATION_0)
			{
			    parameters.setPreviewSize(640, 478);                        
			     mCamera.setDisplayOrientation(90);
			}

			if(display.getRotation() == Surface.ROTATION_90)
			{
			    parameters.setPreviewSize(640, 478);                    
			    mCamera.setDisplayOrientation(90);
			}

			if(display.getRotation() == Surface.ROTATION_180)
			{
			    parameters.setPreviewSize(640, 478);
			    mCamera.setDisplayOrientation(90);
			}

			if(display.getRotation() == Surface.ROTATION_270)
			{
			    parameters.setPreviewSize(640, 478);
			    mCamera.setDisplayOrientation(180);
			}
			// These picture size, quality and flash values are what setParameters sends to the
			// camera below.
			parameters.setPictureSize(640, 480);
			parameters.setJpegQuality(40);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			// Surface width and height bound the search; a null result keeps the 640x478 preview
			// size from the rotation branch.
			Camera.Size size = this.getBestPreviewSize(width, height, parameters);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);

			}

			// An exception from any step in this block is logged, and the steps after it,
			// including the autofocus start, are skipped.
			mCamera.setParameters(parameters);
			mCamera.startPreview();
			// Starts the focus loop: CameraActivity's callback reschedules itself from here on.
			mCamera.autoFocus(autoFocusCallback);

		} catch (Exception e) {

			Log.e(TAG, "Error setting camera preview parameters: " + e.getMessage(), e);

		}
	}
	
	
	
	
	/**
	 * Keeps the supported size with the largest area whose width and height both fit the surface,
	 * and returns null if none fits. For a 720x1280 surface with sizes 1280x720, 640x480 and
	 * 320x240, the first is too wide, and 640x480 (307200) beats 320x240 (76800). On equal areas
	 * the earlier size stays.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}
		return result;
	}

	

}
