/*
 * Home screen that sends the user to malpractice capture, verification setup or candidate search,
 * and shows the app and database versions. Each navigation button posts a Runnable to its own
 * Handler; the Runnable starts the target activity and finishes this one, so the menu is not left
 * on the back stack. The search screen depends on the device model, and unknown models get the HYF
 * search activity. A stored device tracker can be updated from the one the splash screen keeps.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.DeviceTracker;
import com.dalsato.services.ConstantService;
import com.dalsato.services.WebServiceUtil;
import com.dalsato.util.SearchDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainMenuActivity extends Activity {

	private static final String TAG = "MainMenuActivity";
	Button btnverification, btnmalpractice, btnexit, btnexamsearch;
	/**
	 * Created on the main thread in initializeControls, so each posted Runnable runs on the UI
	 * thread after the click has returned.
	 */
	Handler malpracticeHandler, verificationHandler, searchByExmnoHandler;
	TextView lblversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		initializeControls();

	}

	/**
	 * Must run after setContentView, because every view is looked up from activity_main_menu and
	 * used without a null check.
	 */
	private void initializeControls() {

		lblversion = (TextView) findViewById(R.id.lblVersion);
		btnverification = (Button) findViewById(R.id.btnVerification);
		btnmalpractice = (Button) findViewById(R.id.btnMalpractice);
		btnexamsearch = (Button) findViewById(R.id.btnExamSearch);
		btnexit = (Button) findViewById(R.id.btnmenuexit);

		malpracticeHandler = new Handler();
		verificationHandler = new Handler();
		searchByExmnoHandler = new Handler();
		
		// Runs once lblversion has been found, since showVersion writes into it.
		showVersion();

		btnmalpractice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				malpracticeHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(MainMenuActivity.this, CaptureMalpracticeActivity.class);
						startActivity(i);
						// The menu finishes itself; LaunchActivity's back handling starts a new
						// MainMenuActivity to return here.
						finish();
					}
				});
			}
		});

		btnverification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verificationHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(MainMenuActivity.this, LaunchActivity.class);
						startActivity(i);
						finish();
					}
				});
			}
		});

		btnexamsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByExmnoHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(getClass().getName(), WebServiceUtil.getDeviceName());
						// pick the search activity for the device model
						if (WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.HYF_DEVICE)) {
							Intent intent = new Intent(MainMenuActivity.this, VerificationSearchForHYFActivity.class);
							intent.putExtra("search", true);
							startActivity(intent);
							finish();
						} else if (WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.CREDENCE_ONE_DEVICE) || WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.CREDENCE_TWO_DEVICE)) {
							Intent intent = new Intent(MainMenuActivity.this, VerificationSearchForCredenceActivity.class);
							intent.putExtra("search", true);
							startActivity(intent);
							finish();
						} else {
							Intent intent = new Intent(MainMenuActivity.this, VerificationSearchForHYFActivity.class);
							intent.putExtra("search", true);
							startActivity(intent);
							finish();
						}
					}
				});
			}
		});

		btnexit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows SearchDialog through the fragment manager under the tag "SearchDialog".
	 */
	public void showSearchDialog() {
		FragmentManager fm = getFragmentManager();
		SearchDialog searchDialog = new SearchDialog();
		searchDialog.show(fm, "SearchDialog");
		Log.e(TAG, "showSearchDialog");
	}

	
	
	/**
	 * Loads the stored tracker and, when the condition finds a changed device id, serial number or
	 * app version, copies the splash screen's values, marks the app as installed and stamps the
	 * current time in "yyyy-MM-dd HH:mm:ss:SSS" format. When no tracker is stored, nothing is
	 * written.
	 */
	private void initializeDeviceTracker(){
		String appVersion;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		String date = format.format(c.getTime());
		CredenceFleetOpenHelper fleetOpenHelper = new CredenceFleetOpenHelper(DbFileManager.dynamicDbFile().getAbsolutePath());
		DeviceTracker olddevTrack = fleetOpenHelper.getDeviceTracker();
		DeviceTracker devTrack = SplashScreenActivity.devTrack; 
		appVersion =getResources().getString(R.string.app_version);
		if(olddevTrack!=null){
			if((olddevTrack.getDeviceid()!=devTrack.getDeviceid()) || (olddevTrack.getDeviceSerialNo()!=devTrack.getDeviceSerialNo()) || (appVersion!=devTrack.getAppversion())){		
				olddevTrack.setDeviceid(devTrack.getDeviceid());
				olddevTrack.setDeviceSerialNo(devTrack.getDeviceSerialNo());
				olddevTrack.setAppversion(appVersion);	
				olddevTrack.setIsAppInstalled(1L);
				olddevTrack.setAppInstalledDate(date);
				new CredenceFleetOpenHelper(DbFileManager.dynamicDbFile().getAbsolutePath()).updateDeviceTracker(olddevTrack);
			}
		}
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			// The settings item is consumed but has no action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showVersion() {
		try {
			SharedPreferences prefs = this.getSharedPreferences("Versions", Context.MODE_PRIVATE);
			String ver = "App_Version:-" + prefs.getString("app", SplashScreenActivity.getAppVersion(this)) + "\nDb_Version:-" + prefs.getString("db", "0.0.0.0");
			lblversion.setText(ver);
		} catch (Exception ex) {
			String ver = "App_Version:-" + SplashScreenActivity.getAppVersion(this) + "\nDb_Version:-0.0.0";
			lblversion.setText(ver);
		}
	}
	
}
