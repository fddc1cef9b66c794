/*
 * Lets the operator choose a state, custodian point, exam center, subject and paper from the local
 * database, then builds an Attendance record and opens the verification screen that suits the
 * device model. onCreate picks a layout from the country setting, fills the spinners only when a
 * stored StateDetail has both an id and a name, and starts the attendance export service. onStart
 * binds that service and the two finger-template services; onStop and the back button unbind them
 * through unRegister. Spinner listeners cascade: a state reloads custodian points, a custodian
 * reloads centers, and a subject reloads papers. The options menu shows attendance counts and
 * starts manual uploads through the bound export service.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.CustodianPoint;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.ExamCenter;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.Paper;
import com.dalsato.dbcontoller.SettingsDetail;
import com.dalsato.dbcontoller.State;
import com.dalsato.dbcontoller.StateDetail;
import com.dalsato.dbcontoller.Subject;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.ConstantService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.WebServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "LaunchActivity";
	Button btnContinue;
	Spinner ddsubjects, ddPapers, ddCenter, ddStates,ddCustodianCenter;
	/**
	 * Created on the main thread in onCreate, so posted Runnables run on the UI thread after the
	 * current event has finished.
	 */
	Handler mainMenuHandler, malpracticeSyncHandler, attendanceSyncHandler;
	/**
	 * Built on each valid Continue click and passed to the verification activity as the
	 * "attendance" extra.
	 */
	Attendance atten;
	private AttendanceExportService attService;
	/**
	 * Written only by the center listener that loadCustodiancombo installs; onClick reads the
	 * selected center straight from the spinner instead.
	 */
	String centerid;
	Button btnVerify;
	/**
	 * Written only by the paper listener that the subject spinner installs.
	 */
	String paperName;
	SettingsDetail settingsDetail;
	TextView lblState;
	SharedPreferences preferences;
	// Bind service
	boolean mBound = false;
	/**
	 * Static, so the value loaded in onCreate is shared by every instance of this activity.
	 */
	static StateDetail state;
	/**
	 * Null until the matching ServiceConnection callback runs; binding is asynchronous, so these
	 * stay null for a short time after onStart.
	 */
	FleetBioForHYFService mFleetBioForHYFService;
	FleetBioForCredenceService mFleetBioForCredenceService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null setting takes the same branch as the Nigeria country id.
		settingsDetail = Global.getInstance().getSetting();
		// country id 1 uses the Nigeria layout
		if (settingsDetail == null || settingsDetail.getCountryID() == ConstantService.SETTINGS_COUNTRY_NIGERIA) {
			setContentView(R.layout.activity_launch_nigeria);	
		}
		else {
			setContentView(R.layout.activity_launch_general);		
		}
		
		// Both layouts must define these ids, because views such as btnContinue are used at once
		// without a null check.
		ddCenter = (Spinner) findViewById(R.id.ddCenter);
		ddCustodianCenter = (Spinner) findViewById(R.id.ddCenterArea);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		btnVerify = (Button) findViewById(R.id.btnverify);
		ddsubjects = (Spinner) findViewById(R.id.ddSubjects);
		ddPapers = (Spinner) findViewById(R.id.ddPaper);
		mainMenuHandler = new Handler();
		malpracticeSyncHandler = new Handler();
		ddStates = (Spinner) findViewById(R.id.ddState);
		attendanceSyncHandler = new Handler();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		state = StateDetail.getStateDetail();
		
		// Without a stored state id and name the spinners stay empty, so a Continue click finds a
		// null center and shows the "select an Examination Center" toast.
		if (state.get_id() != null && state.get_name() != null) {
			loadStateSpinner();
			// Custodian points for the stored state are loaded before the user picks a state;
			// choosing a state later replaces them.
			loadCustodiancombo(state.get_id());
			loadSubjectSpinner();
			loadCenterSpinner();
			loadPaperSpinner();
		}
		// The service is started as well as bound, so it keeps running after unRegister unbinds
		// it.
		Intent i = new Intent(this, AttendanceExportService.class);
		this.startService(i);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the instance reaches
		// mFleetBioForHYFService only in mHYFConnection.onServiceConnected.
		Intent intent = new Intent(this, FleetBioForHYFService.class);
		bindService(intent, mHYFConnection, Context.BIND_AUTO_CREATE);
		
		Intent intent2 = new Intent(this, FleetBioForCredenceService.class);
		bindService(intent2, mCredenceConnection, Context.BIND_AUTO_CREATE);
		
		// register Attendance Export service interface
		registerAttSrv();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity; unbinding follows, and the menu is opened on
		// the next loop pass. The onStop that comes afterwards then finds mBound false and skips
		// unbinding.
		super.onBackPressed();
		unRegister();
		mainMenuHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(LaunchActivity.this, MainMenuActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	private void registerAttSrv() {
		// Binding is asynchronous: the second log only means the request was sent, and attService
		// is set later by mAttConnection.
		Log.i(TAG, "Binding to attendance service....");
		Intent intent = new Intent(this, AttendanceExportService.class);
		bindService(intent, mAttConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "Attendance Service binding completed");
	}

	private ServiceConnection mAttConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the attendance service, cast the IBinder and get AttendanceExportService instance
			AttendanceExportService.LocalAttSrvBinder binder = (AttendanceExportService.LocalAttSrvBinder) service;
			attService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.launch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Menu ids from R.menu.launch map to the report dialog, the manual attendance upload and
		// the manual malpractice upload.
		switch (id) {
		case R.id.cand_data:
			launchAttendanceReport();
			return true;
		case R.id.synchAttendance:
			SynchAttendanceReport();
			return true;
		case R.id.syncMalpractice:
			SynchMalpracticeReport();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the custodian spinner for one state id and wires the custodian-to-center cascade. A
	 * null id returns early and leaves the spinner unchanged. Each call opens a new
	 * CredenceFleetOpenHelper on the current dynamic database file.
	 */
	public void loadCustodiancombo(String stateid) {
		if(stateid == null)
			return;
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		List<CustodianPoint> ls = dbHelper.getCenterCustodiansByStateId(stateid);
		ArrayAdapter<CustodianPoint> adapter = new ArrayAdapter<CustodianPoint>(this, R.layout.spinner_multiline, ls);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ddCustodianCenter.setAdapter(adapter);
		ddCustodianCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is taken as a placeholder row, so it restores the initial center list
				// rather than filtering by custodian.
				if (pos != 0) {
					CustodianPoint custodian = (CustodianPoint) parent.getItemAtPosition(pos);
					String custodianid = custodian.get_id();
					File dbfile = DbFileManager.dynamicDbFile();
					CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
					List<ExamCenter> ls = dbHelper.getCenter(custodianid);
					ArrayAdapter<ExamCenter> adapter = new ArrayAdapter<ExamCenter>(parent.getContext(), R.layout.spinner_multiline, ls);
					adapter.setDropDownViewResource(R.layout.spinner_multiline);
					ddCenter.setAdapter(adapter);
					// A fresh center listener is installed each time a custodian is chosen; it
					// replaces any earlier one and records the chosen center's id in centerid.
					ddCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							ExamCenter center = (ExamCenter) parent.getItemAtPosition(pos);
							centerid = center.get_id();
						}
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				} else {
					loadCenterSpinner();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Fills the center spinner with whatever InitializeCenter returns for an empty list. No
	 * listener is set here, so choosing from this list does not update centerid.
	 */
	private void loadCenterSpinner() {
		List<ExamCenter> ls = new ArrayList<ExamCenter>();
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		// The returned list replaces the empty one passed in, so the adapter shows what the helper
		// built.
		ls = dbHelper.InitializeCenter(ls);
		ArrayAdapter<ExamCenter> adapter = new ArrayAdapter<ExamCenter>(this, R.layout.spinner_multiline, ls);
		adapter.setDropDownViewResource(R.layout.spinner_center_multiline);
		ddCenter.setAdapter(adapter);
	}

	/**
	 * Same pattern as loadCenterSpinner, but for papers. No listener is attached, so paperName is
	 * not updated from this list.
	 */
	private void loadPaperSpinner() {
		List<Paper> ls = new ArrayList<Paper>();
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		ls = dbHelper.InitializePaper(ls);
		ArrayAdapter<Paper> adapter = new ArrayAdapter<Paper>(this, R.layout.spinner_multiline, ls);
		adapter.setDropDownViewResource(R.layout.spinner_center_multiline);
		ddPapers.setAdapter(adapter);
	}

	/**
	 * Fills the state spinner from the database. Choosing a real state reloads the custodian
	 * points, while position 0 only resets the center list and leaves the custodian spinner as it
	 * was.
	 */
	private void loadStateSpinner() {
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		List<State> ls = dbHelper.getAllStates();
		ArrayAdapter<State> adapter = new ArrayAdapter<State>(this, R.layout.spinner_multiline, ls);
		adapter.setDropDownViewResource(R.layout.spinner_multiline);
		ddStates.setAdapter(adapter);
		ddStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != 0) {

					State state = (State) parent.getItemAtPosition(pos);
					String stateid = state.getStateID();
					loadCustodiancombo(stateid);
				} else {
					loadCenterSpinner();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * No drop-down resource is set here, unlike the other spinners, so the adapter's default
	 * drop-down view is used.
	 */
	private void loadSubjectSpinner() {
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		List<Subject> ls = dbHelper.getSubjects();
		ArrayAdapter<Subject> adapter = new ArrayAdapter<Subject>(this, R.layout.spinner_multiline, ls);
		ddsubjects.setAdapter(adapter);
		ddsubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is treated as a placeholder and restores the initial paper list; any
				// other subject loads only that subject's papers by subject code.
				if (pos != 0) {

					Subject subject = (Subject) parent.getItemAtPosition(pos);
					String subjectCode = subject.getSubjectCode();
					File dbfile = DbFileManager.dynamicDbFile();
					List<Paper> ls = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getPapersBySubject(subjectCode);
					ArrayAdapter<Paper> adapter = new ArrayAdapter<Paper>(parent.getContext(), R.layout.spinner_multiline, ls);

					adapter.setDropDownViewResource(R.layout.spinner_multiline);
					ddPapers.setAdapter(adapter);
					ddPapers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							Paper paper = (Paper) parent.getItemAtPosition(pos);
							paperName = paper.getPaperName();
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}

					});
				} else {
					loadPaperSpinner();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bindings made in onStart, so each start and stop cycle binds and unbinds
		// once.
		unRegister();
	}

	/**
	 * Unbinds all three connections only when mBound is true, then clears the flag so a second
	 * call does nothing. HYF callbacks are cleared first when that service instance exists.
	 */
	private void unRegister() {
		if (mBound) {
			if (mFleetBioForHYFService != null)
				mFleetBioForHYFService.setCallbacks(null);
			unbindService(mAttConnection);
			mBound = false;
			unbindService(mHYFConnection);	
			unbindService(mCredenceConnection);
			mBound = false;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnContinue) {

			ExamCenter examcenter = (ExamCenter) ddCenter.getSelectedItem();
			Subject subject = (Subject) ddsubjects.getSelectedItem();
			State state = (State) ddStates.getSelectedItem();
			Paper paper = (Paper) ddPapers.getSelectedItem();

			// A code or id of "-1" marks a placeholder row, so a selection counts as missing when
			// it is null or "-1".
			if (examcenter == null || examcenter.get_id().equals("-1") || subject == null || subject.getSubjectCode().equals("-1") || paper == null
					|| paper.getPaperCode().equals("-1")) {

				// The checks run in the order center, subject, paper, and the toast names the
				// first one that is missing.
				if (examcenter != null && !"-1".equals(examcenter.get_id())) {
					
					if (subject != null && !"-1".equals(subject.getSubjectCode())) {
						
						if (paper != null && !paper.getPaperCode().equals("-1")) {
							Toast.makeText(getApplicationContext(), " Please ensure Complete details", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), "Please select a Paper", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "Please select an Examination Subject", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please select an Examination Center", Toast.LENGTH_LONG).show();
				}
				return;
			}
			// Built from the selected state id, subject code and center code; the other arguments
			// are fixed values. The matching type is always 1 and the paper code is set
			// separately.
			atten = new Attendance(0, state.getStateID(), subject.getSubjectCode(), null, null, 0, examcenter.getCentreCode());
			atten.setMatchingType(1);

			atten.setPaperCode(paper.getPaperCode());

			// get custodian id
			CustodianPoint custodian = (CustodianPoint) ddCustodianCenter.getSelectedItem();		
			// The selection is saved before the verification screen opens; commit writes
			// synchronously and returns once the values are stored.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("custid", custodian.get_id());
			editor.putString("centerid", examcenter.get_id());
			editor.putString("SavecentreCode", examcenter.getCentreCode());
			editor.commit();

			// If either finger-template service has not connected yet, the click ends here after
			// saving preferences and opens no screen.
			if (mBound && mFleetBioForHYFService != null && mFleetBioForCredenceService != null) {
				// pick the verification activity for the device model
				if (WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.HYF_DEVICE)) {
					// The HYF service resets its loaded flag and loads templates here, before its
					// activity starts.
					mFleetBioForHYFService.setFingerTemplatesLoaded(false);
					Log.i(TAG, "Matching Type - LoadFingers() :" + atten.getMatchingType());
					mFleetBioForHYFService.LoadFingers(examcenter.get_id(), atten.getMatchingType(), examcenter.getCentreCode());
					// start new activity
					Intent intent = new Intent(this, WaecVerificationSDKForHYFActivity.class);
					intent.putExtra("attendance", atten);
					startActivity(intent);
				} else if (WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.CREDENCE_ONE_DEVICE) || WebServiceUtil.getDeviceName().equalsIgnoreCase(ConstantService.CREDENCE_TWO_DEVICE)) {
					// This branch only resets the flag and passes the center id, matching type and
					// centre code as extras; no LoadFingers call is made here.
					mFleetBioForCredenceService.setFingerTemplatesLoaded(false);
					Log.i(TAG, "Matching Type - LoadFingers() :" + atten.getMatchingType());
					// start new activity
					Intent intent = new Intent(this, WaecVerificationSDKForCredenceActivity.class);
					intent.putExtra("attendance", atten);
					intent.putExtra("id", examcenter.get_id());
					intent.putExtra("MatchingType", atten.getMatchingType());
					intent.putExtra("centreCode", examcenter.getCentreCode());
					startActivity(intent);
				}

			}

		}
	}

	/**
	 * Opens a new helper for each count and uses the size of each returned list. The message puts
	 * total, unsynched and synched counts on separate lines using the platform line separator.
	 */
	public void launchAttendanceReport() {
		String result;
		
		File dbfile = DbFileManager.dynamicDbFile();
		int allCount = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getAttendanceList().size();
		int unsynchCount = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getAttendanceNonSynchList().size();
		int synchcount = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getAttendanceSynchList().size();
		result = "Total number of Candidates: " + allCount;
		result += System.getProperty("line.separator");
		result += "Unsynched Records: " + unsynchCount;
		result += System.getProperty("line.separator");
		result += "Synched Records: " + synchcount;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(result);
		builder.setCancelable(true);
		builder.setTitle("Attendance Report");
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs directly on the calling UI thread and needs attService to be set by mAttConnection
	 * first.
	 */
	public void SynchAttendanceReport() {
		Log.d(TAG, "Manually sending attendance data");
		attService.doAttendanceMigrationTask();
		Log.d(TAG, "Manual attendance push completed");
	}

	/**
	 * Posted to a Handler created on the main thread, so the malpractice task still runs on the UI
	 * thread, only after the menu click has returned.
	 */
	public void SynchMalpracticeReport() {
		malpracticeSyncHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Manually sending malpractice data");
				attService.doAttendanceMalpracticeTask();
				Log.d(TAG, "Manual malpractice push completed");
			}
		});
	}
	
	
	/**
	 * Saves the HYF service instance that LocalHYFBinder gives. unRegister later uses it to clear
	 * callbacks, and onClick uses it to load templates.
	 */
	private ServiceConnection mHYFConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to FleetBioForHYFService, cast the IBinder and get FleetBioForHYFService instance
			FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
			mFleetBioForHYFService = binder.getService();
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	
	/**
	 * Saves the Credence service instance. onClick checks it is set before it opens either
	 * verification screen.
	 */
	private ServiceConnection mCredenceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to FleetBioForCredenceService, cast the IBinder and get FleetBioForCredenceService instance
			FleetBioForCredenceService.LocalCredenceBinder binder = (FleetBioForCredenceService.LocalCredenceBinder) service;
			mFleetBioForCredenceService = binder.getService();
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	
	}
