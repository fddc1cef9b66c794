/*
 * Shows a candidate's details, found either by a fingerprint match through a bound background
 * service or by an exam number typed into a search dialog. The "search" intent extra picks the
 * mode: search mode opens SearchDialog, whose text comes back through onDialogMessage to
 * verifyByExamNumber. Fingerprint mode waits behind a progress dialog until a templates-loaded
 * broadcast reveals the verify button; then verifyClick starts a capture, onFingerprintGrabbed
 * passes the image to the service, and onLoadCandidateData receives the result. The service is
 * bound in onStart and unbound in onStop or on back, and the receiver is registered in onResume.
 * The static attendance and allowRefresh fields are shared by every instance.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.ServiceCallback;
import com.dalsato.util.SearchDialog;

import java.io.File;
import java.util.List;

public class VerificationSearchForHYFActivity extends BiometricsActivity
        implements ServiceCallback, SearchDialog.Communicator {
    private static final String TAG = VerificationSearchForHYFActivity.class
            .getSimpleName();

    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";

    byte[] fmdimage = null;

    String msgStatus;
    Button btnverify;
    Bitmap btmap;
    ProgressDialog progress;

    List<CandidateFingerScore> fingertemplates;
    ListView listsubject;
    ImageView imgPassport;
    /**
     * Taken from the "attendance" intent extra; it is passed to the service on each verification,
     * and outside search mode displayCandidateInformation reads its subject code, so it must be
     * set before a result is shown there.
     */
    static Attendance attendance;
    LinearLayout data_layout;
    static String saveCentreid = "";
    TextView lblcentrecode, lblmsg, lblname, lblexamnum, lbldob, lblgender;

    UareUBiomericWrapper m_crossmatch;
    private FleetBioForHYFService mFleetBioForHYFService;
    private boolean mBound;

    Handler mainMenuHandler;
    SharedPreferences spref;

    boolean needExit;
    boolean search;
    static String centerid;
    /**
     * Set to true by verifyClick, passed to the service's Verify call, and reset to false once a
     * candidate result arrives in onLoadCandidateData.
     */
    private static boolean allowRefresh = false;

        /**
         * Created only when the launching intent carries an attendance extra.
         */
        ReceiveMessages myReceiver = null;
    /**
     * Tracks whether myReceiver is currently registered, so onResume and onPause register and
     * unregister it only once per cycle.
     */
    Boolean myReceiverIsRegistered = false;

    /**
     * connection object between activity and asynchronous service
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Binding finishes asynchronously, so mBound becomes true only here. Registering this
        // activity as the service callback routes match results to onLoadCandidateData.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
            mFleetBioForHYFService = binder.getService();
            mBound = true;

            mFleetBioForHYFService.setCallbacks(VerificationSearchForHYFActivity.this);
        }

        // Clearing mBound stops onFingerprintGrabbed from calling the service and makes unRegister
        // skip unbinding.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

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
        // Kept hidden until a candidate has been found and displayed.
        data_layout.setVisibility(View.INVISIBLE);

        progress = new ProgressDialog(this);
        lblmsg = (TextView) findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify);
        spref = PreferenceManager.getDefaultSharedPreferences(this);
        // The custodian id is read here only to be logged.
        String custId = spref.getString("custid", "0");

        Log.i(TAG, "CUSTODIAN ID: " + custId);

        lblcentrecode = (TextView) findViewById(R.id.lblCentreCode);
        mainMenuHandler = new Handler();
        btnverify.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                verifyClick(v);

            }
        });
        Intent intent = getIntent();

        search = intent.getBooleanExtra("search", false);

        // The verify button is hidden in both modes. In fingerprint mode ReceiveMessages shows it
        // once the broadcast reports a non-zero template count.
        if (search == true) {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        } else {
            btnverify.setVisibility(View.GONE);

            // This dialog cannot be cancelled; the templates-loaded broadcast handled by
            // ReceiveMessages dismisses it.
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint...");
            progress.setCancelable(false);
            progress.show();

        }
        if (intent.hasExtra("attendance")) {
            attendance = (Attendance) intent
                    .getSerializableExtra("attendance");

                lblcentrecode.setText(attendance.getCentercode());
            myReceiver = new ReceiveMessages();
        }




        // Tapping the passport photo opens an enlarged copy of it in a dialog.
        imgPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(VerificationSearchForHYFActivity.this, "ImageView Clicked!", Toast.LENGTH_SHORT).show();
                showImageDialog();
            }
        });
    }

    //Create and Display the Image Dialog
    private void showImageDialog() {
        // Reuses the drawable already shown in imgPassport, so nothing is reloaded. A tap anywhere
        // on the inflated view dismisses the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.candidate_images, null);
        alertBuilder.setView(view);
        ImageView cdImage = (ImageView) view.findViewById(R.id.imageView);
        cdImage.setImageDrawable(imgPassport.getDrawable());
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Binding here pairs with the unbind in onStop, so the service connection lasts only while the
     * activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        register();
    }

    private void register() {
        Intent intent = new Intent(this, FleetBioForHYFService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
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
        // Selecting the menu item whose id is R.id.cand_data reopens the search dialog.
        if (id == R.id.cand_data) {
            showSearchDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unbinds before the default back handling. In search mode it then posts a task that opens
        // MainMenuActivity and finishes; the second unRegister there does nothing because mBound
        // is already false.
        unRegister();
        super.onBackPressed();
        if (search == true) {

            mainMenuHandler.post(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(
                            VerificationSearchForHYFActivity.this,
                            MainMenuActivity.class);
                    startActivity(intent);

                    unRegister();
                    finish();
                }
            });
        }

    }

    /**
     * Receives the result of the capture started by grabFingerprint. Only OK sends the image to
     * the service; INTERMEDIATE just re-enables the button, and FAIL also dismisses the progress
     * dialog and shows a toast.
     */
    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap fmdBitMap,
                                     byte[] fmd, String fingerName, String status) {
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbed result code:" + resultCode);
        lblmsg.setText(status);

        Message msg = new Message();
        try {
            // If showing the dialog throws, the user sees a toast, but the result code is still
            // handled below.
            progress.show();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
        }

        switch (resultCode) {

            case OK:
                // Code 1 makes verifyResponseHandler show the progress dialog; onLoadCandidateData
                // later sends code 2 to dismiss it.
                msg.what = 1;
                lblmsg.setText(status);
                verifyResponseHandler.sendMessage(msg);
                Log.i(TAG, status + " OK");
                // When the service is not bound, no verification request is sent.
                if (mBound) {
                    Log.i(TAG, "verification started");
                    mFleetBioForHYFService.setCallbacks(this);

                    mFleetBioForHYFService.Verify(fmdBitMap, attendance, allowRefresh);
                }

                break;

            case INTERMEDIATE:
                lblmsg.setText(status);
                btnverify.setEnabled(true);
                break;

            case FAIL:
                // there is an error
                Log.i(TAG, status + "  FAIL");

                Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG)
                        .show();
                progress.dismiss();
                btnverify.setActivated(true);
                btnverify.setEnabled(true);

                break;
        }

    }

    /**
     * Handles code 1 by showing and code 2 by dismissing the progress dialog, and ignores any
     * other code. Messages run on the thread that created the activity.
     */
    private Handler verifyResponseHandler = new Handler() {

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

    @Override
    protected void onPause() {
        needExit = true;
        super.onPause();
        // In search mode the receiver stays registered across pauses, and the flag stays true, so
        // onResume does not register it a second time.
        if (myReceiverIsRegistered && search != true) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    /**
     * Disables the button so a second capture cannot start before onFingerprintGrabbed or
     * onLoadCandidateData re-enables it.
     */
    public void verifyClick(View view) {
        // Automatically refresh passport data each time you do verification
        allowRefresh = true;

        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        // Only the text is set here; the dialog is shown once the capture reports back in
        // onFingerprintGrabbed.
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");

        progress.setCancelable(false);
        grabFingerprint();

    }

    /**
     * The DialogFragment returns the entered text through onDialogMessage.
     */
    public void showSearchDialog()  {
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager fm = getFragmentManager();
        SearchDialog searchDialog = new SearchDialog();

        searchDialog.show(fm, "SearchDialog");
        Log.e(TAG, "showSearchDialog");
    }


    @Override
    protected void onResume() {
        needExit = false;
        super.onResume();
        // Registers for the action the template-loading side broadcasts when templates are ready;
        // the flag stops double registration.
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;
        }
    }


    /**
     * Looks the candidate up in the database file from DbFileManager.dynamicDbFile. On a hit, the
     * first seven characters are taken as the centre code: for example, "1234567001" gives
     * "1234567". An exam number shorter than seven characters would throw there.
     */
    protected void verifyByExamNumber(String examNumber) {
        progress.dismiss();
        File file = DbFileManager.dynamicDbFile();

        CredenceFleetOpenHelper credenceDb = new CredenceFleetOpenHelper(
                file.getAbsolutePath());

        CandidateDetail candidateDetail = credenceDb.getCandidateDetailByExamnumber(examNumber);
        PreferenceManager.getDefaultSharedPreferences(this);
        if (candidateDetail != null) {
            String centreCode = examNumber.substring(0, 7);

            new CredenceFleetOpenHelper(file.getAbsolutePath()).getCustid(centreCode);

            displayCandidateInformation(candidateDetail);
        } else {
            Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An id of "0" marks "no match" and shows the retry message. Otherwise the labels, photo and
     * subject list are filled in, and a completion dialog is shown.
     */
    private void displayCandidateInformation(CandidateDetail candidateDetail) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        if (!candidateDetail.getId().equals("0")) {
            lblname.setText(candidateDetail.getName());

            lblexamnum.setText(candidateDetail.getExamNum());
            List details = candidateDetail
                    .getRegisteredSubjectDetails();
            String info = "";
            // The subject registration check runs only in fingerprint mode, against the
            // attendance's subject code. In search mode info stays empty, so the dialog shows only
            // "Verification Completed!".
            if (!search) {
                String subjectCode = attendance.getSubjectCode();
                if (attendance.isSubjectRegistered(details, subjectCode)) {
                    info = "Candidate registered for the subject.";

                } else {
                    info = "Candidate did not register for the subject.";
                }
            }

            System.out.println(Integer.parseInt(candidateDetail.getCandid())
                    + " - " + candidateDetail.getCentreID());
            // getCandid must parse as an int; the parse on the line above already throws if it
            // does not, before any image is loaded.
            imgPassport.setImageBitmap(getPassportPix(Integer
                    .parseInt(candidateDetail.getCandid()), candidateDetail.getCentreID()));
            // The centre code shown is the first seven characters of the exam number, the same
            // rule as in verifyByExamNumber.
            lblcentrecode.setText(candidateDetail.getExamNum()
                    .substring(0, 7));
            lbldob.setText(candidateDetail.getDob());
            lblgender.setText(candidateDetail.getGender());

            // Each subject entry is shown through its toString.
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, details);
            listsubject.setAdapter(arrayAdapter);

            btnverify.setActivated(true);
            btnverify.setEnabled(true);
            data_layout.setVisibility(View.VISIBLE);
            progress.dismiss();
            dlgAlert.setMessage("Verification Completed!\n" + info);

            dlgAlert.setCancelable(true);

            dlgAlert.setTitle("Information!");

            dlgAlert.create().show();
        } else {

            data_layout.setVisibility(View.INVISIBLE);
            dlgAlert.setMessage("No matching fingerprint found, please try again");

            dlgAlert.setCancelable(true);

            dlgAlert.setTitle("Information!");

            dlgAlert.create().show();
            progress.dismiss();
        }

    }


    private Bitmap getPassportPix(String candid) {
        try {
            int candID = Integer.parseInt(candid);

            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String custId = spref.getString("custid", "0");

            long start = SystemClock.elapsedRealtime();

            CredenceFleetOpenHelper db = new CredenceFleetOpenHelper(custId, 0);
            byte[] pix = db.getCandidatePixFromDb(candID);

            long end = SystemClock.elapsedRealtime();
            long duration = end - start;
            Log.i(TAG, "pixload loading Duration: " + duration + "ms");
            return BitmapFactory.decodeByteArray(pix, 0, pix.length);

        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

    }

    /**
     * Opens the database for the given centre id, reads the stored picture bytes and decodes them,
     * logging how long the lookup took. Any exception is logged and returns null; this includes a
     * null byte array, which fails at pix.length. The ImageView then shows nothing.
     */
    private Bitmap getPassportPix(int candid, String centreId) {

        try {
            spref = PreferenceManager.getDefaultSharedPreferences(this);
            spref.getString("custid", "0");

            long start = SystemClock.elapsedRealtime();

            CredenceFleetOpenHelper db = new CredenceFleetOpenHelper(centreId, 0);
            byte[] pix = db.getCandidatePixFromDb(candid);

            long end = SystemClock.elapsedRealtime();
            long duration = end - start;
            Log.i(TAG, "pixload loading Duration: " + duration + "ms");
            return BitmapFactory.decodeByteArray(pix, 0, pix.length);

        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

    }

    @Deprecated
    private Bitmap getPassportPath(String filename) {
        final File file = new File(DbFileManager.getPassportFolder(), File.separator + filename);
        String path = file.getAbsolutePath();

        if (file.exists()) {

            return BitmapFactory.decodeFile(path);

        }

        return null;
    }


    @Override
    protected void onStop() {
        super.onStop();
        unRegister();
    }

    /**
     * Clears the service callbacks before unbinding, so the service no longer calls into this
     * activity. The mBound check makes repeated calls harmless.
     */
    private void unRegister() {
        if (mBound) {
            mFleetBioForHYFService.setCallbacks(null);
            unbindService(mConnection); // unbind from the service
            mBound = false;
        }
    }

    /**
     * Called by the service when matching finishes. It dismisses the progress dialog directly and
     * also through message code 2, resets allowRefresh, and re-enables the verify button.
     */
    @Override
    public void onLoadCandidateData(CandidateDetail candidateDetail) {
            progress.dismiss();
            displayCandidateInformation(candidateDetail);
            allowRefresh = false;
            btnverify.setActivated(true);
            btnverify.setEnabled(true);
        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }


    /**
     * The search dialog's text is treated as an exam number.
     */
    @Override
    public void onDialogMessage(String message) {

        verifyByExamNumber(message);
    }

    /**
     * Always dismisses the loading dialog. The "count" extra defaults to 0, and only a non-zero
     * count makes the verify button visible.
     */
    public class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service " + action);
            int num = intent.getIntExtra("count", 0);
            progress.dismiss();

            if (num != 0) {
                btnverify.setVisibility(View.VISIBLE);
            }
        }
    }

}
