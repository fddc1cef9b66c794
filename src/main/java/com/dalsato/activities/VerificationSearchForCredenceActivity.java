/*
 * Shows an attendance screen that identifies an exam candidate either from a fingerprint or from
 * an exam number typed into a search dialog, and then displays that candidate's details. For
 * fingerprint use, onCreate starts a background task that loads the centre's finger templates, and
 * the verify button appears once some have loaded. A grabbed fingerprint is passed to a bound
 * FleetBioForCredenceService together with those templates. The service answers through the
 * ServiceCallback method onLoadCandidateData. For search, the dialog hands back an exam number,
 * which is looked up in the local database. Both paths end in displayCandidateInformation, which
 * fills the labels, passport photo and subject list.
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
 * Extends the biometrics SDK activity to get fingerprint capture, serves as the service's callback
 * target, and receives the exam number entered in the search dialog.
 */
public class VerificationSearchForCredenceActivity extends BiometricsActivity implements ServiceCallback, SearchDialog.Communicator {

    private static final String TAG = VerificationSearchForCredenceActivity.class.getSimpleName();
    UareUBiomericWrapper m_crossmatch;

    /**
     * Set in the service connection and cleared on disconnect or unbind. It gates every call on
     * mService, so a fingerprint grabbed before binding completes starts no verification.
     */
    private boolean mBound;
    private FleetBioForCredenceService mService;

    ListView listsubject;
    ImageView imgPassport;
    LinearLayout data_layout;
    TextView lblname, lblexamnum, lblgender, lbldob, lblcentrecode, lblmsg;
    ProgressDialog progress;
    Button btnverify;
    Bitmap btmap;
    SharedPreferences spref;
    Handler mainMenuHandler;
    ReceiveMessages myReceiver = null;
    Boolean myReceiverIsRegistered = false;
    /**
     * Static, so its value is shared by every instance of this screen. It is set true when a
     * verification starts and false once the service returns a candidate, and it is passed to
     * Verify each time.
     */
    private static boolean allowrefresh;
    long start_time;
    /**
     * Starts as an empty list and is replaced by the list that the background task loads; this is
     * the template set sent to the service on every verification.
     */
    List<CandidateFingerScore> candidateFingerScore = new ArrayList<>();
    List<CandidateFingerScore> fingertemplates;
    byte[] fmdimage;
    boolean needExit;
    boolean search;
    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
    /**
     * Binding happens in onStart; once connected, this activity registers itself as the service's
     * callback receiver.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the local service: cast the IBinder and get the service instance
            FleetBioForCredenceService.LocalCredenceBinder binder = (FleetBioForCredenceService.LocalCredenceBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(VerificationSearchForCredenceActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    /**
     * Static, so a candidate looked up by exam number in search mode can still be checked against
     * the attendance from an earlier launch that supplied one.
     */
    String msgStatus;
    static Attendance attendance;
    static String centerid, saveCentreid = "";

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
        data_layout.setVisibility(View.INVISIBLE);
        progress = new ProgressDialog(this);
        lblmsg = (TextView) findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify);
        spref = PreferenceManager.getDefaultSharedPreferences(this);
        // The "0" default only feeds the log line below; the custodian and centre IDs actually
        // used are rewritten by verifyByExamnum.
        String custodianid = spref.getString("custid", "0");
        Log.i(TAG, "CUSTODIAN ID: " + custodianid);
        lblcentrecode = (TextView) findViewById(R.id.lblCentreCode);
        mainMenuHandler = new Handler();

        btnverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick(v);
            }
        });
        // The "search" extra picks the mode: true opens the exam-number dialog at once, false
        // shows a loading dialog until the finger templates arrive. Either way the verify button
        // stays hidden until templates load.
        final Intent intent = getIntent();
        search = intent.getBooleanExtra("search", false);
        if (search) {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        } else {
            btnverify.setVisibility(View.GONE);
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint...");
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
        // Template loading and the receiver exist only when the launch carries an attendance
        // record. Without it, the progress dialog shown in fingerprint mode has nothing to dismiss
        // it.
        if (intent.hasExtra("attendance")) {
            // The attendance record sets the centre code label here and later decides whether the
            // candidate is registered for the subject.
            attendance = (Attendance) intent.getSerializableExtra("attendance");
            String id = intent.getStringExtra("id");
            int matchingType = intent.getIntExtra("MatchingType", 0);
            String centreCode = intent.getStringExtra("centreCode");
            lblcentrecode.setText(attendance.getCentercode());
            // The receiver is created here but registered in onResume, which runs after onCreate,
            // so it is never null when registration happens in this path.
            myReceiver = new ReceiveMessages();
            candidateFingerScore.clear();
            Log.i(TAG, "Start loading finger template");
            // Marks the start of template loading so onPostExecute can log how long it took.
            start_time = SystemClock.elapsedRealtime();
            new performAsyncTask(matchingType, id, centreCode).execute();
            imgPassport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(VerificationSearchForCredenceActivity.this, "ImageView Clicked!", Toast.LENGTH_SHORT).show();
                    showImageDialog();
                }
            });
        }
    }

    /**
     * Enlarges the current passport photo in a dialog; tapping anywhere on the dialog's view
     * closes it.
     */
    private void showImageDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(VerificationSearchForCredenceActivity.this);
        final View view = getLayoutInflater().inflate(R.layout.candidate_images, null);
        builder.setView(view);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageDrawable(imgPassport.getDrawable());
        final AlertDialog dialog = builder.create();
        dialog.show();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on the AsyncTask's worker thread. Templates are fetched by the id extra, and
     * matchingType only shapes the logged folder path. After loading, a local broadcast carrying
     * the template count is sent so the receiver can hide the progress dialog and show the verify
     * button.
     */
    private List<CandidateFingerScore> loadFingerTemplates(String id, int matchingType, String centreCode) {
        Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(matchingType) + " - Matching Type :" + matchingType);
        Log.i(TAG, "getFingerTemplates() - Crossmatch");
        List<CandidateFingerScore> list = NueroFleetUtil.getFingerTemplatesByCenterID(id);
        int count = list.size();
        Intent intent = new Intent();
        intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
        intent.putExtra("count", count);
        // Sent through LocalBroadcastManager, so only the LocalBroadcastManager registration made
        // in onResume can receive it, not the context-level one.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Bind the fleet service
        register();
    }


    /**
     * BIND_AUTO_CREATE starts the service if it is not already running; the result arrives
     * asynchronously in mConnection.
     */
    private void register() {
        Intent intent = new Intent(VerificationSearchForCredenceActivity.this, FleetBioForCredenceService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu item shares its id with the candidate data layout, and it reopens the
        // exam-number search dialog.
        if (id == R.id.cand_data) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unbinds before leaving, and the splash screen is started as this activity finishes.
        unRegister();
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, SplashScreenActivity.class));

        // In search mode a second unbind is queued. Because unRegister checks mBound, it does
        // nothing if the first call already unbound.
        if (search) {
            mainMenuHandler.post(new Runnable() {
                @Override
                public void run() {
                    unRegister();
                }
            });
        }
    }

    //Overriding Fingerprint Grabbed method of biometric sdk
    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap image, byte[] iso, String bioImage, String resultMessage) {
        // Earlier candidate data is hidden while a new capture is processed.
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbedResultcode:" + resultCode);
        lblmsg.setText(resultMessage);
        Message msg = new Message();
        try {
            progress.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
        }

        // OK hands the image to the service and leaves the progress dialog open until
        // onLoadCandidateData dismisses it. FAIL closes the dialog and re-enables the button for
        // another attempt. INTERMEDIATE only updates the status text.
        switch (resultCode) {
            case OK:
                msg.what = 1;
                lblmsg.setText(resultMessage);
                // Message 1 makes the handler show the progress dialog.
                verifyResponseHandler.sendMessage(msg);
                Log.i(TAG, resultMessage + " OK");
                if (mBound) {
                    Log.i(TAG, "verification started");
                    mService.setCallbacks(this);
                    // The image, the loaded templates, the attendance and the refresh flag go to
                    // the service; the matched candidate comes back through onLoadCandidateData.
                    mService.Verify(candidateFingerScore, image, attendance, allowrefresh);
                }
                break;
            case FAIL:
                Log.i(TAG, resultMessage + "  FAIL");
                Toast.makeText(VerificationSearchForCredenceActivity.this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                progress.dismiss();
                btnverify.setActivated(true);
                btnverify.setEnabled(true);
                break;
            case INTERMEDIATE:
                lblmsg.setText(resultMessage);
                btnverify.setEnabled(true);
                break;
        }
    }


    //Pause Application
    @Override
    protected void onPause() {
        // Set on pause and cleared on resume, tracking whether the screen is in the foreground.
        needExit = true;
        super.onPause();
        // Only the context-level registration is removed here, and only outside search mode; the
        // local one is removed in onStop. Any unregister exception is swallowed.
        if (myReceiverIsRegistered && !search && myReceiver != null) {
            try {
                unregisterReceiver(myReceiver);

                myReceiverIsRegistered = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * A UI-thread switch for the progress dialog: 1 shows it, 2 dismisses it, and any other value
     * is ignored.
     */
    private Handler verifyResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    progress.show();
                    break;
                case 2:
                    progress.dismiss();
                    break;
            }
        }
    };

    //verify
    public void verifyClick() {
        allowrefresh = true;
        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 mnuites, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        grabFingerprint();
    }

    public void verifyClick(View v) {
        allowrefresh = true;
        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 mnuites, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        grabFingerprint();
    }

    /**
     * The dialog returns the entered number through onDialogMessage.
     */
    public void showSearchDialog() {
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager fm = getFragmentManager();
        SearchDialog myDialog = new SearchDialog();
        myDialog.show(fm, "SearchDialog");
    }


    //Resume Application
    @Override
    protected void onResume() {
        needExit = false;
        super.onResume();
        // The receiver is registered with LocalBroadcastManager, which is what loadFingerTemplates
        // uses, and also at context level. The flag keeps the context registration from being
        // repeated across resumes until onPause clears it.
        IntentFilter intentFilter = new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
        //If any broadcast received, it should be captured by the broadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                myReceiver, intentFilter);
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;
        }
    }

    /**
     * Loads the templates off the UI thread and then updates the UI with the outcome; its String
     * types carry no data.
     */
    class performAsyncTask extends AsyncTask<String, String, String> {

        int matchingType;
        String id;
        String centercode;

        public performAsyncTask(int matchingType, String id, String centercode) {
            this.matchingType = matchingType;
            this.id = id;
            this.centercode = centercode;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Replaces the shared template list from the worker thread; it is read on the UI
            // thread in onPostExecute.
            candidateFingerScore = loadFingerTemplates(id, matchingType, centercode);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //this method will be running on UI thread
            try {
                Message msg = new Message();

                // For example, a load that starts at 5000 ms of elapsed time and finishes at 5750
                // ms logs a duration of 750 ms.
                int count = candidateFingerScore.size();
                long end_time = SystemClock.elapsedRealtime();
                long load_duration = end_time - start_time;
                Log.i(TAG, " fingerdata loading Duration: " + load_duration + "ms");
                Log.i(TAG, "no of fingertemplate: " + count);

                progress.dismiss();
                // With zero templates the verify button stays hidden and a toast says no candidate
                // is registered for the centre.
                if (count != 0) {
                    btnverify.setVisibility(View.VISIBLE);
                }
                if (candidateFingerScore.size() != 0) {
                    msg.what = 1;
                } else {
                    Toast.makeText(VerificationSearchForCredenceActivity.this, "No candidate registered for this center", Toast.LENGTH_LONG).show();
                    msg.what = 2;
                }
            } catch (Exception e) {

                Toast.makeText(getApplicationContext(), "An error occurred", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Handles the templates-loaded broadcast by closing the progress dialog and showing the verify
     * button, but only when the count extra is nonzero. A missing count defaults to 0.
     */
    public class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service " + action);
            int result = intent.getIntExtra("count", 0);
            Toast.makeText(VerificationSearchForCredenceActivity.this, "Finger Loaded Broadcast", Toast.LENGTH_LONG).show();
            progress.dismiss();
            if (result != 0) {
                btnverify.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the candidate up in the database file from DbFileManager.dynamicDbFile. When found, it
     * takes the centre code from the number's first seven characters and stores that centre's
     * custodian and centre ids in preferences before displaying the candidate.
     */
    protected void verifyByExamnum(String number) {
        progress.dismiss();
        File file = DbFileManager.dynamicDbFile();
        CandidateDetail candidateDetail = new CredenceFleetOpenHelper(file.getAbsolutePath()).getCandidateDetailByExamnumber(number);
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        if (candidateDetail != null) {
            String centreCode = number.substring(0, 7);
            SharedPreferences.Editor editor = spref.edit();
            ExamCenter examCenter = new CredenceFleetOpenHelper(file.getAbsolutePath()).getCustid(centreCode);
            editor.putString("custid", examCenter.getCustid());
            editor.putString("centerid", examCenter.get_id());
            // commit writes synchronously, so the centerid that getPassportPix reads during
            // displayCandidateInformation is already the new value.
            editor.commit();
            displayCandidateInformation(candidateDetail);
        } else {
            Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a completion dialog, or a no-match dialog when the candidate's id is "0", which marks
     * a candidate with no match.
     */
    private void displayCandidateInformation(CandidateDetail candidateDetail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationSearchForCredenceActivity.this);
        String info = "";
        if (!"0".equals(candidateDetail.getId())) {
            lblname.setText(candidateDetail.getName());
            lblexamnum.setText(candidateDetail.getExamNum());
            String candidateId = candidateDetail.getCandid();
            Log.d("CavdidateInfo", "" + candidateId);
            List<String> subjectDetail = candidateDetail.getRegisteredSubjectDetails();
            // The subject check needs the attendance record, so it is skipped in search mode and
            // the dialog's extra line stays empty.
            if (!search) {
                info = attendance.isSubjectRegistered(subjectDetail, attendance.getSubjectCode())
                        ? "Candidate registered for the subject." : "Candidate did not register for the subject.";
            }
            // If the photo cannot be loaded, getPassportPix returns null and the image view is
            // cleared.
            imgPassport.setImageBitmap(getPassportPix(candidateDetail.getCandid()));
            // The centre code is the first seven characters of the exam number
            lblcentrecode.setText(candidateDetail.getExamNum().substring(0, 7));
            lbldob.setText(candidateDetail.getDob());
            lblgender.setText(candidateDetail.getGender());
            ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(VerificationSearchForCredenceActivity.this,
                    android.R.layout.simple_spinner_item, subjectDetail);
            listsubject.setAdapter(subjectAdapter);
            // Re-enables verification so another candidate can be checked.
            btnverify.setActivated(true);
            btnverify.setEnabled(true);
            data_layout.setVisibility(View.VISIBLE);
            progress.dismiss();

            builder.setMessage("Verification Completed!" + "\n" + info);
            builder.setCancelable(true);
            builder.setTitle("Information!");
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            data_layout.setVisibility(View.INVISIBLE);
            builder.setMessage("No matching fingerprint found, please try again");
            builder.setCancelable(true);
            builder.setTitle("Information!");
            AlertDialog dialog = builder.create();
            dialog.show();
            progress.dismiss();
        }
    }

    /**
     * The candidate id must parse as an int, and the database is opened by the centre id saved in
     * preferences. Any failure, such as a non-numeric id or a missing image blob, is logged and
     * yields null.
     */
    private Bitmap getPassportPix(String candId) {

        try {
            int candidateId = Integer.parseInt(candId);
            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String custid = spref.getString("custid", "0");
            String centerId = spref.getString("centerid", "0");
            long imageLoadStart = SystemClock.elapsedRealtime();

            byte blobImage[] = new CredenceFleetOpenHelper(centerId, 0).getCandidatePixFromDb(candidateId);
            long imageLoad_time = SystemClock.elapsedRealtime();
            long imageLoadDuration = imageLoad_time - imageLoadStart;
            Log.i(TAG, "pixload loading Duration: " + imageLoadDuration + "ms");

            return BitmapFactory.decodeByteArray(blobImage, 0, blobImage.length);
        } catch (Exception e) {
            Log.e("candidateverify", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Loads a photo by file name from the passport folder, returning null when the file does not
     * exist.
     */
    @Deprecated
    private Bitmap getPassportPath(String photoName) {
        File imgFile = new File(DbFileManager.getPassportFolder(), File.separator + photoName);
        String passportPath = imgFile.getAbsolutePath();
        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(passportPath);
        } else {
            return null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the LocalBroadcastManager registration in onResume, and unbinding here pairs
        // with the bind in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        unRegister();
    }

    /**
     * Callbacks are cleared before unbinding so the service holds no reference to this activity
     * afterwards. The mBound check makes repeated calls harmless.
     */
    private void unRegister() {
        if (mBound) {
            mService.setCallbacks(null); // unregister
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * The service's result for a verification: it shows the candidate, clears the refresh flag,
     * re-enables verify, and sends message 2 to close the progress dialog.
     */
    @Override
    public void onLoadCandidateData(CandidateDetail candidateDetail) {
        progress.dismiss();
        displayCandidateInformation(candidateDetail);

        allowrefresh = false;
        btnverify.setActivated(true);
        btnverify.setEnabled(true);

        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }

    /**
     * Receives the exam number typed into the search dialog.
     */
    @Override
    public void onDialogMessage(String regNum) {
        //load candidate details using the regnum
        verifyByExamnum(regNum);
    }


}
