/*
 * Serves as the launch screen. It reads the app version, captures the device ID and serial (asking
 * for phone-state and storage permissions on Android 6.0 and later), creates the startup folders
 * and checks the device date. If both checks pass it starts two biometric services and opens
 * MainMenuActivity after a delay; if not, a warning dialog whose cancel closes the app is shown.
 * In either case, settings are loaded from the database into the Global singleton, and
 * AutoSyncService is started when a network is active and stopped in onDestroy. Once the
 * permission is granted, DeviceTrackerTask posts the device details to a web service in the
 * background.
 */
package com.dalsato.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.DeviceTracker;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.SettingsDetail;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.AutoSyncService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.WebServiceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	private static final String TAG = SplashScreenActivity.class.getSimpleName();
	String appver = "";
	/**
	 * Delay in milliseconds before the main menu is opened.
	 */
	private static int SPLASH_TIME_OUT = 5000; // 5 seconds
	
	/**
	 * Static reference to this activity, set in onCreate before any other setup.
	 */
	public static Context context;
	/**
	 * Request code matched in onRequestPermissionsResult to tell this permission request apart.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 1;
	private AttendanceExportService attService;
	Handler malpracticeSyncHandler;
	boolean mBound = false;
	FleetBioForHYFService mService;

	/**
	 * Static holder for the device ID and serial, filled either in readDeviceId or after the
	 * permission is granted.
	 */
	public static DeviceTracker devTrack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		appver = getAppVersion(this);
		context = this;
		readDeviceId();
		setContentView(R.layout.activity_splashscreen);
		malpracticeSyncHandler = new Handler();
		
		boolean validstart = DbFileManager.createInitializationFolders();
		// CheckIfDeviceDateSet is called only when folder creation succeeded, and both failures
		// show the same "Device date is not set" message.
		boolean devDateValid = validstart && DbFileManager.CheckIfDeviceDateSet();
		if (!validstart || !devDateValid ) {
			AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreenActivity.this);
			alert.setMessage("Device date is not set");
			alert.setCancelable(true);
			alert.setTitle("Warning!");
			// Because the dialog is cancelable, back or an outside touch fires this listener,
			// which finishes the activity.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SplashScreenActivity.this.finish();

				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();

		} else {
			startService(new Intent(this, FleetBioForHYFService.class));
			startService(new Intent(this, FleetBioForCredenceService.class));
			// Finishing after starting the menu keeps the splash screen out of the back stack.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final Intent intent= new Intent(SplashScreenActivity.this, MainMenuActivity.class);
					startActivity(intent);
					SplashScreenActivity.this.finish();
				}
			}, SPLASH_TIME_OUT);
		}
		
		
		// Runs whether or not the date check passed, so Global holds the stored settings before
		// any other screen opens.
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(
				dbfile.getAbsolutePath());
		SettingsDetail responses = dbHelper.getSetting();
		Global.getInstance().setSetting(responses);
		
		if (isNetworkConnected()) {
			// Kept in a field so onDestroy can stop the same service it started.
			autoSyncIntent = new Intent(this, AutoSyncService.class);
			startService(autoSyncIntent);
		}
		
	}

	/**
	 * Returns the package versionName, or "" when the lookup throws.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		Log.i("Application.Version", version);
		return version;
	}

	public void readDeviceId() {
		devTrack = new DeviceTracker();
		// From Android 6.0 on, a missing grant for any one of the three permissions triggers a
		// request for all three, and the ID is then read in the result callback. Otherwise, as on
		// older releases, the IMEI and serial are read at once.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = this
					.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			int writepermission = this
					.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readExternalStorage = this
					.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED
					|| writepermission != PackageManager.PERMISSION_GRANTED
					|| readExternalStorage != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(
						new String[] {
								Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE },
						REQUEST_READ_PHONE_STATE);
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				devTrack.setDeviceid(telephonyManager.getDeviceId());
				devTrack.setDeviceSerialNo(Build.SERIAL);

			}
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			devTrack.setDeviceid(telephonyManager.getDeviceId());
			devTrack.setDeviceSerialNo(Build.SERIAL);

		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_READ_PHONE_STATE: {
			// Only the first result, READ_PHONE_STATE, decides. On a grant the tracker task starts
			// and devTrack is filled.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				DeviceTrackerTask devTask = new DeviceTrackerTask();
				// Start data synch
				devTask.execute();
				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				devTrack.setDeviceid(telephonyManager.getDeviceId());
				devTrack.setDeviceSerialNo(Build.SERIAL);

			} else {
				Toast.makeText(this, "READ_PHONE_STATE permission Denied",
						Toast.LENGTH_SHORT).show();
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	
	/**
	 * Builds a DeviceTracker from the app version, the current time as install date, the device ID
	 * and serial from DbFileManager, the client code resource and the stored database version. A
	 * failed database read sets the version to "0.0.0". The task then posts the tracker and logs
	 * whether the returned "Message" code is above zero.
	 */
	class DeviceTrackerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			
			
			SharedPreferences mPrefs = SplashScreenActivity.this.getSharedPreferences("Versions", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = mPrefs.edit();
			Log.i(TAG, "doAttendanceDeviceTrackerTask");
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dtFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS");
			String appInstalledDate = dtFormat.format(cal.getTime());
			// DeviceTracker
			DeviceTracker deviceTracker = new DeviceTracker();
			deviceTracker.setAppversion(appver);
			deviceTracker.setAppInstalledDate(appInstalledDate);
			deviceTracker.setDeviceid(DbFileManager.getDeviceId(getApplicationContext()).getDeviceid());
			deviceTracker.setDeviceSerialNo(DbFileManager.getDeviceId(getApplicationContext()).getDeviceSerialNo());
			deviceTracker.setClient(getResources().getString(R.string.client_code));
			JSONObject res = null;
			try {
				try {

					File dbfile = DbFileManager.dynamicDbFile();
					CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(
							dbfile.getAbsolutePath());
					DeviceTracker tracker = dbHelper.getDeviceTracker();
					if (tracker != null) {

						deviceTracker.setDbversion(tracker.getDbversion());
						// Fixed version strings are written to the "Versions" preferences only
						// when a stored tracker record exists.
						editor.putString("app", "2.0.1");
						editor.putString("db", "0.0.0.1");
						editor.apply();

					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					deviceTracker.setDbversion("0.0.0");
				}

				// Execute webservice and capture message
				res = WebServiceUtil.postDeviceTrackerToWebService(
						SplashScreenActivity.this, DbFileManager.GetDeviceTrackerServiceURL(),
						deviceTracker);
				// A null response ends the task without logging any result.
				if (res == null)
					return null;
				// getInt throws JSONException when "Message" is missing or not numeric, and the
				// outer catch logs it.
				int code = res.getInt("Message");
				if (code > 0) {
					Log.i(TAG, "Devce tracker synch successfull.");
				} else {
					Log.i(TAG, "Devce tracker synch unsuccessfull.");
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return null;
		}
		
		protected void onPostExecute() {

		}
	}
	
		Intent autoSyncIntent = null;
		
		/**
		 * Returns true whenever the system reports an active network, and false when there is
		 * none.
		 */
		private boolean isNetworkConnected()
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni == null) {
	           // There are no active networks.
	        	return false;
	        } else
	        {
	        	return true;
	        }
		}

		@Override
		protected void onDestroy()
		{
			// Stops the sync service only if onCreate started it, that is, when a network was
			// active at launch.
			if (autoSyncIntent != null)
			{
				this.stopService(autoSyncIntent);
			}
			super.onDestroy();
		}
		
}
