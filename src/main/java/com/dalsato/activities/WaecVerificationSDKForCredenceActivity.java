/*
 * Shows a candidate's details after either a fingerprint match done by a bound service or an
 * exam-number lookup typed into a search dialog. In fingerprint mode, onCreate reads an Attendance
 * from the intent, and a background task loads the centre's finger templates into
 * candidateFingerScore. Once the load finishes, the scan button is shown. A click grabs a
 * fingerprint through the base activity, and onFingerprintGrabbed hands the template, the loaded
 * list and the attendance to the service, which answers through onLoadCandidateData. In search
 * mode, the dialog's text goes to verifyByExamnum, which reads the local database and shows the
 * same panel. The service is bound in onStart and released in onStop or on back.
 */
package com.dalsato.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsActivity;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.ExamCenter;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.ServiceCallback;
import com.dalsato.util.SearchDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Verifies candidates by fingerprint through the Credence biometrics service,
 * or looks them up by exam number through the search dialog.
 **/

public class WaecVerificationSDKForCredenceActivity extends BiometricsActivity
        implements ServiceCallback, SearchDialog.Communicator {
    private static final String TAG = WaecVerificationSDKForCredenceActivity.class
            .getSimpleName();
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    static String centerid;

    String msgStatus;
    ListView listsubject;
    TextView lblname, lblexamnum, lbldob, lblgender, lblcentrecode;
    ImageView imgPassport;
    LinearLayout data_layout;
    Button btnverify; //cmd scan
    ProgressDialog progress;
    List<CandidateFingerScore> fingertemplates;
    byte[] fmdimage;
    Bitmap btmap;
    boolean needExit;
    SharedPreferences spref;
    long start_time;

    /**
     * Created in onCreate only when the launching intent has an "attendance" extra; otherwise it
     * stays null.
     */
    ReceiveMessages myReceiver = null;
    /**
     * Tracks only the context-level registration made in onResume, so that onPause knows whether
     * unregisterReceiver is needed; the LocalBroadcastManager registration is undone separately in
     * onStop.
     */
    Boolean myReceiverIsRegistered = false;
    /**
     * Replaced wholesale by the background task's result, and passed to the service on each
     * successful grab.
     */
    List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();
    static String saveCentreid = "";
    TextView lblmsg;
    Handler mainMenuHandler;
    /**
     * True when launched with the "search" extra; it chooses exam-number lookup over template
     * loading, skips the subject check, and keeps the receiver registered in onPause.
     */
    boolean search;
    UareUBiomericWrapper m_crossmatch;
    /**
     * Guards every use of mService; set by the connection callbacks and cleared by unRegister.
     */
    private boolean mBound;
    private FleetBioForCredenceService mService;
    /**
     * Set true by verifyClick and false once the service reports a candidate; its current value is
     * passed to the service's Verify.
     */
    private static boolean allowrefresh;

    // ---------------------------------------------------------

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Map onto the service's local binder.
            FleetBioForCredenceService.LocalCredenceBinder binder = (FleetBioForCredenceService.LocalCredenceBinder) service;

            // Get the service.
            mService = binder.getService();

            // Flag that this activity is now bound to the service.
            mBound = true;

            // Makes this activity the service's result target, so matches come back through
            // onLoadCandidateData; unRegister clears it again before unbinding.
            mService.setCallbacks(WaecVerificationSDKForCredenceActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Flag that this activity is no longer bound
            // to the service.
            mBound = false;
        }
    };


    /**
     * Lets other code toggle the shared progress dialog by message code: what 1 shows it, what 2
     * dismisses it, and any other code is ignored.
     */
    private Handler verifyResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Display progress bar
                    progress.show();
                    break;

                case 2:
                    // Hide progress bar
                    progress.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    // ---------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        lblname = (TextView) findViewById(R.id.lblCandidateName);
        lblexamnum = (TextView) findViewById(R.id.lblExamno);
        lblgender = (TextView) findViewById(R.id.lblGender);
        lbldob = (TextView) findViewById(R.id.lblDobt);
        listsubject = (ListView) findViewById(R.id.listSubjects);
        imgPassport = (ImageView) findViewById(R.id.imgPassport);
        data_layout = (LinearLayout) findViewById(R.id.cand_data);
        // The candidate panel stays hidden until a lookup or a match fills it.
        data_layout.setVisibility(View.INVISIBLE);
        progress = new ProgressDialog(this);
        lblmsg = (TextView) findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify); //cmd scan
        spref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "0" until verifyByExamnum has stored a custodian id.
        String custid = spref.getString("custid", "0");
        Log.i(TAG, "CUSTODIAN ID: " + custid);


        lblcentrecode = (TextView) findViewById(R.id.lblCentreCode);

        mainMenuHandler = new Handler();

        btnverify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                verifyClick(v);

            }
        });
        Intent intent = getIntent();
        search = intent.getBooleanExtra("search", false);
        // The scan button is hidden in both modes; in fingerprint mode it appears only after a
        // non-zero template count is reported by onPostExecute or by the broadcast receiver.
        if (search) {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        } else {
            btnverify.setVisibility(View.GONE);//GONE
            // to show progress dialog while fetching all the registered fingerprints
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint.......");
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        // Templates are loaded only when an attendance is supplied; the "id" extra is the key for
        // the template query, and MatchingType defaults to 0.
        if (intent.hasExtra("attendance")) {
            attendance = (Attendance) intent.getSerializableExtra("attendance");
            String id = intent.getStringExtra("id");
            int matchingtype = intent.getIntExtra("MatchingType", 0);
            String centercode = intent.getStringExtra("centreCode");

            lblcentrecode.setText(attendance.getCentercode());
            myReceiver = new ReceiveMessages();
            // Emptied so that a scan made before loading completes sends no old templates; the
            // task later replaces the list object itself.
            candidateFingerScore.clear();
            Log.i(TAG, "Start loading finger template");
            // Start point for the load duration that onPostExecute logs.
            start_time = SystemClock.elapsedRealtime();
            new performAsyncTask(matchingtype, id, centercode).execute();


        }

    }

    /**
     * Runs on the task's worker thread. Only id drives the template query, and matchingtype
     * appears only in the log line. The count is then broadcast locally so that ReceiveMessages
     * can update the UI.
     */
    private List<CandidateFingerScore> loadFingerTemplates(String id, int matchingtype, String centreCode) {
        Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(matchingtype) + " - Matching Type :" + matchingtype);
        List<CandidateFingerScore> fingerdata = null;

        Log.i(TAG, "getFingerTemplates() - Crossmatch");

        fingerdata = NueroFleetUtil.getFingerTemplatesByCenterID(id);

        int fingerprintCount = fingerdata.size();
        Intent intent = new Intent();
        // This action string matches the filter registered in onResume.
        intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
        intent.putExtra("count", fingerprintCount);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return fingerdata;
    }


    @Override
    protected void onStart() {

        super.onStart();
        register();
    }

    private void register() {
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected fires later, so mBound
        // stays false until then, and a grab made before that point triggers no verification.
        bindService(new Intent(this, FleetBioForCredenceService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item with this id reopens the search dialog.
        if (item.getItemId() == R.id.cand_data) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Unbinds before finishing, then returns to the splash screen. The posted second
        // unRegister does nothing if mBound is already false.
        unRegister();
        super.onBackPressed();

        finish();
        startActivity(new Intent(this, SplashScreenActivity.class));
        if (search) {

            mainMenuHandler.post(new Runnable() {

                @Override
                public void run() {

                    unRegister();

                }
            });
        }
    }


    /**
     * Called by the base activity after grabFingerprint. The panel is hidden, and the scanner's
     * status text is shown before the code is handled.
     */
    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode code, Bitmap template, byte[] data,
                                     String message, String other) {
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbedResultcode:" + code);
        lblmsg.setText(other);
        Message msg = new Message();

        // Showing the dialog is wrapped, so a failure there only produces a toast and the result
        // code is still handled.
        try {
            progress.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
        }

        switch (code) {
            // Message 1 keeps the progress dialog up. Verify runs only while bound, and its answer
            // arrives asynchronously in onLoadCandidateData.
            case OK:
                // Hand the captured fingerprint to the service for matching
                msg.what = 1;
                lblmsg.setText(other);
                verifyResponseHandler.sendMessage(msg);
                Log.i(TAG, other + " OK");
                if (mBound) {
                    Log.i(TAG, "verification started");
                    mService.setCallbacks(this);
                    mService.Verify(candidateFingerScore, template, attendance, allowrefresh);
                }
                break;
            // Interim scanner status: the text is updated and the button re-enabled, while the
            // progress dialog stays up.
            case INTERMEDIATE:
                lblmsg.setText(other);
                btnverify.setEnabled(true);
                break;
            // Dismisses progress and re-enables the button so the user can scan again.
            case FAIL:
                Log.i(TAG, other + "  FAIL");
                Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                progress.dismiss();
                btnverify.setActivated(true);
                btnverify.setEnabled(true);
                break;


            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        needExit = true;
        super.onPause();
        // In search mode the context receiver stays registered here. The empty catch ignores
        // unregister errors, and in that case the flag stays true.
        if (myReceiverIsRegistered && !search) {

            if (myReceiver != null)
                try {
                    unregisterReceiver(myReceiver);
                    myReceiverIsRegistered = false;
                } catch (Exception e) {
                }
        }
    }


    /**
     * Disables the button to stop a second grab until a callback re-enables it. The progress text
     * set here is displayed when onFingerprintGrabbed shows the dialog.
     */
    public void verifyClick(View view) {

        allowrefresh = true;
        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        // Base-class capture; its result arrives through onFingerprintGrabbed.
        this.grabFingerprint();

    }

    /**
     * The dialog sends the entered exam number back through onDialogMessage.
     */
    public void showSearchDialog() {
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager manager = getFragmentManager();
        SearchDialog newFragment = new SearchDialog();
        newFragment.show(manager, "SearchDialog");
    }

    @Override
    protected void onResume() {
        needExit = false;

        super.onResume();
        // The local registration is repeated on each resume, while the context registration is
        // guarded by the flag. The local broadcast from loadFingerTemplates is delivered through
        // the local registration.
        IntentFilter intentFilter = new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, intentFilter);
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;

        }

    }

    /**
     * Search path. Progress is dismissed first, the candidate is read from the current database
     * file, and the centre settings are stored before the details are shown.
     */
    protected void verifyByExamnum(String examnum) {
        progress.dismiss();
        File dbfile = DbFileManager.dynamicDbFile();

        CredenceFleetOpenHelper openHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
        CandidateDetail canDetail = openHelper.getCandidateDetailByExamnumber(examnum);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (canDetail != null) {
            // The centre code is the first seven characters of the exam number; for example,
            // "1234567089" gives "1234567". An exam number shorter than seven characters makes
            // substring throw.
            String centreCode = examnum.substring(0, 7);

            SharedPreferences.Editor editorPrefs = prefs.edit();


            // commit writes synchronously, so getPassportPix, which reads "centerid" during
            // displayCandidateInformation, sees the new centre.
            ExamCenter examCenter = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCustid(centreCode);

            editorPrefs.putString("custid", examCenter.getCustid());
            editorPrefs.putString("centerid", examCenter.get_id());
            editorPrefs.commit();
            displayCandidateInformation(canDetail);
        } else {
            Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the fingerprint and search paths. A candidate id of "0" is treated as no match;
     * anything else fills the panel and shows an information alert.
     */
    private void displayCandidateInformation(CandidateDetail canDetails) {
        String message = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!"0".equals(canDetails.getId())) {

            lblname.setText(canDetails.getName());
            lblexamnum.setText(canDetails.getExamNum());
            String candidId = canDetails.getCandid();

            Log.d("CavdidateInfo", "" + candidId);

            List<String> list = canDetails.getRegisteredSubjectDetails();
            // Assumes the returned list is an ArrayList; any other list type makes this cast
            // throw.
            ArrayList<String> registeredSubjectList = (ArrayList<String>) list;
            // Only in fingerprint mode, where the attendance from the intent supplies the subject
            // code; in search mode the alert carries no registration line.
            if (!search) {
                boolean stat = attendance.isSubjectRegistered(registeredSubjectList, attendance.getSubjectCode());
                if (stat == true)
                    message = "Candidate registered for the subject.";
                else
                    message = "Candidate did not register for the subject.";
            }

            // May be null when loading fails, which leaves the image view empty.
            Bitmap image = getPassportPix(candidId);
            imgPassport.setImageBitmap(image);

            // Uses the same first-seven-characters rule as verifyByExamnum.
            lblcentrecode.setText(canDetails.getExamNum().substring(0, 7));
            lbldob.setText(canDetails.getDob());
            lblgender.setText(canDetails.getGender());

            ArrayAdapter adapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, registeredSubjectList);
            listsubject.setAdapter(adapter);

            btnverify.setActivated(true);
            btnverify.setEnabled(true);
            data_layout.setVisibility(View.VISIBLE);
            progress.dismiss();
            builder.setMessage("Verification Completed!\n" + message);
            builder.setCancelable(true);
            builder.setTitle("Information!");
            builder.create().show();

        } else {
            // Match-failure branch: the panel stays hidden and the user is told to try again.
            data_layout.setVisibility(View.INVISIBLE);
            builder.setMessage("No matching fingerprint found, please try again");
            builder.setCancelable(true);
            builder.setTitle("Information!");
            builder.create().show();
            progress.dismiss();
        }
    }

    /**
     * Parses the candidate id as an int and opens the database for the centre stored in
     * preferences. Any exception, such as a non-numeric id or a missing picture, is logged and
     * yields null.
     */
    private Bitmap getPassportPix(String candId) {
        try {
            int candidId = Integer.parseInt(candId);
            spref = PreferenceManager.getDefaultSharedPreferences(this);

            String custodianId = spref.getString("custid", "0");
            String centerid = spref.getString("centerid", "0");
            Log.e(getClass().getName(), "Centre: " + centerid + "Cust: " + custodianId);
            long start_pix = SystemClock.elapsedRealtime();
            byte[] pix = new CredenceFleetOpenHelper(centerid, 0).getCandidatePixFromDb(candidId);
            long pixduration = SystemClock.elapsedRealtime() - start_pix;

            Log.i(TAG, "pixload loading Duration: " + pixduration + "ms");
            // decodeByteArray returns null if the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(pix, 0,
                    pix.length);
        } catch (Exception e) {
            Log.e("dalsato", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Loads a passport photo from a file in the passport folder, returning null when the file does
     * not exist.
     */
    @Deprecated
    private Bitmap getPassportPath(String photoName) {
        File f = new File(DbFileManager.getPassportFolder(), File.separator + photoName);

        String path = f.getAbsolutePath();
        if (f.exists())
            return BitmapFactory.decodeFile(path);
        else
            return null;
    }


    /**
     * Static, so it is shared across instances. Set in onCreate and read by onFingerprintGrabbed
     * and displayCandidateInformation.
     */
    static Attendance attendance;

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the local registration made in onResume, then releases the service binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        unRegister();
    }

    /**
     * Clears the service callback before unbinding so results stop reaching this activity. The
     * mBound check makes repeated calls harmless.
     */
    private void unRegister() {

        if (mBound) {
            mService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
    }


    /*
     * FOR CREDENCE SERVICE CALL
     */
    @Override
    public void onLoadCandidateData(CandidateDetail canDetails) {
        // Service result. It fills the panel and resets allowrefresh, and message 2 dismisses
        // progress again through the handler.
        progress.dismiss();
        displayCandidateInformation(canDetails);
        allowrefresh = false;
        btnverify.setActivated(true);
        btnverify.setEnabled(true);

        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }

/*
 * FOR SEARCH DIALOG
 *
 */

    @Override
    public void onDialogMessage(String message) {
        // The message is the exam number entered in the dialog.
        verifyByExamnum(message);

    }

    /**
     * Loads templates off the UI thread. doInBackground assigns the activity's shared list, and
     * onPostExecute reads it back on the UI thread.
     */
    class performAsyncTask extends AsyncTask<String, String, String> {
        int matchingtype;
        String id;
        String centercode;

        public performAsyncTask(int matchingtype, String id, String centercode) {
            this.matchingtype = matchingtype;
            this.id = id;
            this.centercode = centercode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            candidateFingerScore = loadFingerTemplates(id, matchingtype, centercode);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                Message fingerrsp = new Message();
                long pixduration;
                int fingerprintCount = candidateFingerScore.size();
                pixduration = SystemClock.elapsedRealtime() - start_time;
                Log.i(TAG, " fingerdata loading Duration: " + pixduration + "ms");
                Log.i(TAG, "no of fingertemplate: " + fingerprintCount);
                progress.dismiss();

                // The scan button appears only when at least one template was loaded.
                if (fingerprintCount != 0)
                    btnverify.setVisibility(View.VISIBLE);

                if (candidateFingerScore.size() != 0) {
                    fingerrsp.what = 1;
                } else {
                    // An empty result means no candidate at this centre can be matched, so the
                    // user is told.
                    Toast.makeText(WaecVerificationSDKForCredenceActivity.this, "No candidate registered for this center", Toast.LENGTH_LONG).show();
                    fingerrsp.what = 2;
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "An error occurred", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Receives the templates-loaded broadcast and does the same UI update as onPostExecute,
     * whichever runs first. A missing count extra reads as 0, which leaves the button hidden.
     */
    public class ReceiveMessages extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service " + action);

            int fingerprintCount = intent.getIntExtra("count", 0);
            Toast.makeText(WaecVerificationSDKForCredenceActivity.this, "Finger Loaded Broadcast", Toast.LENGTH_LONG).show();

            progress.dismiss();
            if (fingerprintCount != 0)
                btnverify.setVisibility(View.VISIBLE);


        }

    }

}
