/*
 * A bound Android service that identifies a candidate by fingerprint and records that candidate's
 * attendance. A client binds through LocalHYFBinder, registers a ServiceCallback, then calls
 * LoadFingers, whose worker thread replaces candidateFingerScore with the centre's templates.
 * Verify, VerifyAnsiInput or VerifyWithCM later match a probe Fmd against that list. A match is
 * looked up in the database, handed to the callback and saved as attendance. No match, or a thrown
 * exception, hands the callback a CandidateDetail with id "0". Worker threads report status by
 * posting numbered messages to toastHandlers, and publishAttendance exports every attendance row
 * to a CSV file.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Subject;
import com.opencsv.CSVWriter;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FleetBioForHYFService extends Service{

    private static final String TAG = FleetBioForHYFService.class.getSimpleName();
    /**
     * Templates of the current centre. LoadingFingerTemp empties and then swaps this list, and
     * verifyCandidateCrossMatch matches against it, so a verify during a load sees an empty list.
     */
    List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();

    List<CandidateDetail> candidates = new ArrayList<CandidateDetail>();
    public final static String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public final static String BROADCAST_ACTION = "com.credencfleet.services.displaycadidatedata";
    public final static String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public final static String FINGERS_FOLDER = "FingerTempale";
    public final static String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";


    /**
     * Set by setCallbacks. While it is null, verifyCandidateCrossMatch skips every callback and
     * also skips saving attendance.
     */
    private ServiceCallback serviceCallbacks;

    ExecutorService _executorService;
    Intent intent;

    private Bitmap bmp;
    /**
     * Returned from onBind so that clients in the same process get this instance through
     * getService.
     */
    private final IBinder mBinder = new LocalHYFBinder();
    Engine m_engine = null;

    private final Handler handler = new Handler();

    /**
     * Template count shown by toastHandlers case 1. The loader thread writes it just before it
     * sends that message.
     */
    int countVal = 0;

    private static boolean isallowed;
    private static String centerid;
    private Attendance curAttendance;

    /**
     * Turns true when a load finishes, including a load that finds no templates. If loading
     * throws, it keeps its old value.
     */
    boolean isFingerTemplatesLoaded;

    public boolean isFingerTemplatesLoaded() {
        return isFingerTemplatesLoaded;
    }

    public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
        this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
    }


    public FleetBioForHYFService() {
        super();
    }

    /**
     * Binder that gives bound clients direct access to this service.
     */
    public class LocalHYFBinder extends Binder {
        public FleetBioForHYFService getService() {
            // Return this service instance so clients can call public methods
            return FleetBioForHYFService.this;
        }
    }
    @Override
    public void onCreate() {
        // Created here so VerifyWithCM, which builds no wrapper of its own, has one to use. Verify
        // and VerifyAnsiInput replace it on each call.
        m_crossmatch = new UareUBiomericWrapper();
        Log.i(TAG, "onCreate started");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand started");
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy started");
        super.onDestroy();
    }


    /**
     * Builds a probe template from a bitmap and matches it when the attendance has
     * MATCHING_TYPE_CROSSMATCH. MATCHING_TYPE_NEUROTECHNOLOGY only logs, and any other type does
     * nothing.
     */
    public void Verify(Bitmap originalImage, Attendance a, boolean allowed) {

        isallowed = allowed;
        Bitmap grayImage=null;

        // Fetched on every call because CreateFmd below needs the engine.
        m_engine = UareUGlobal.GetEngine();

        Log.i(TAG, "Candidate Size Space - "+candidates.size());

        Log.i(TAG, "Selecting Matching Type - "+a.getMatchingType());

        switch (a.getMatchingType())
        {
            case DbFileManager.MATCHING_TYPE_CROSSMATCH: //"Crossmatch"
                // Creates a Fmd from the raw image data. Returns the Fmd object
                m_crossmatch = new UareUBiomericWrapper();
                 Log.i(TAG, "Identifying with Crossmatch - getting bitmap size " +originalImage.getByteCount());
                 Fmd identifyFmd = null;

                ByteBuffer grayScale = null;
                try{
                    // One byte per pixel: a 300x400 bitmap gives a 120000-byte buffer. The buffer
                    // goes to toGrayscale, and its backing array is later passed to CreateFmd as
                    // the raw image.
                    grayScale = ByteBuffer.allocate(originalImage.getWidth()*originalImage.getHeight());
                    grayImage = NueroFleetUtil.toGrayscale(originalImage, grayScale);
                } catch (Exception e) {
                    // When this happens, the CreateFmd call below throws on a null value, the next
                    // catch logs it, and identifyFmd stays null.
                    Log.e(TAG, "An error occurred");
                    grayImage = null;
                }


                try {
                    long fmdFromBmpStart = SystemClock.elapsedRealtime();
                    // Builds an ANSI 378-2004 template from the grayscale bytes at the bitmap's
                    // width and height, with three fixed integer arguments.
                    identifyFmd = m_engine.CreateFmd(grayScale.array() , grayImage.getWidth(), grayImage.getHeight(),
                            500,
                            5,
                            18,
                            Fmd.Format.ANSI_378_2004);
                    long fmdFromBmpFinish= SystemClock.elapsedRealtime() - fmdFromBmpStart;
                    // Integer division: 850 ms is logged as 0s. The file log on the next line
                    // keeps the milliseconds.
                    Log.i(TAG, "Fmd created from grayscale bitmap in " + fmdFromBmpFinish/1000 + "s");
                    displayLogfmd(" Time taken to conversion of template: Fmd created from grayscale bitmap in " + fmdFromBmpFinish + "ms");

                } catch (Exception e) {
                    Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());
                }
                Log.i(TAG, "CM:::  centercode:"+a.getCentercode()+" examnum:"+a.getExamnumber()+" stateid:"+a.getStateid()+" subjectcode:"+a.getSubjectCode());
                // Reached even when a failure above left identifyFmd null.
                verifyCandidateCrossMatch(identifyFmd, a);
                break;
            case DbFileManager.MATCHING_TYPE_NEUROTECHNOLOGY: //"NeuroTech"
                Log.i(TAG, "NT:::  centercode:"+a.getCentercode()+" examnum:"+a.getExamnumber()+" stateid:"+a.getStateid()+" subjectcode:"+a.getSubjectCode());
                break;


        }
    }


    public void VerifyAnsiInput(Bitmap originalImage, Attendance a, boolean allowed, byte[] ans)
    {
        isallowed = allowed;

        m_engine = UareUGlobal.GetEngine();

        Log.i(TAG, "Candidate Size Space - "+candidates.size());

        Log.i(TAG, "Selecting Matching Type - "+a.getMatchingType());

        switch (a.getMatchingType())
        {
            case DbFileManager.MATCHING_TYPE_CROSSMATCH: //"Crossmatch"
                m_crossmatch = new UareUBiomericWrapper();
                // no Fmd is built here, matching runs with a null template
                Fmd identifyFmd = null;

                try {
                    long fmdFromBmpStart = SystemClock.elapsedRealtime();
                    // Both timestamps are taken back to back, so the logged time is about 0s.
                    long fmdFromBmpFinish= SystemClock.elapsedRealtime() - fmdFromBmpStart;
                    Log.i(TAG, "Fmd created from grayscale bitmap in " + fmdFromBmpFinish/1000 + "s");

                } catch (Exception e) {
                    Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());
                }
                Log.i(TAG, "CM:::  centercode:"+a.getCentercode()+" examnum:"+a.getExamnumber()+" stateid:"+a.getStateid()+" subjectcode:"+a.getSubjectCode());
                verifyCandidateCrossMatch(identifyFmd, a);
                break;
            case DbFileManager.MATCHING_TYPE_NEUROTECHNOLOGY: //"NeuroTech"
                Log.i(TAG, "NT:::  centercode:"+a.getCentercode()+" examnum:"+a.getExamnumber()+" stateid:"+a.getStateid()+" subjectcode:"+a.getSubjectCode());
                break;


        }
    }


    /**
     * Matches a template the caller has already built. It does not check the matching type, and it
     * uses the m_crossmatch made in onCreate or by the last Verify call.
     */
    public void VerifyWithCM(Fmd identifyFmd, Attendance a, boolean allowed) {

       isallowed = allowed;

        Log.i(TAG, "CM ::: centercode:"+a.getCentercode()+" examnum:"+a.getExamnumber()+" stateid:"+a.getStateid()+" subjectcode:"+a.getSubjectCode());
                verifyCandidateCrossMatch(identifyFmd, a);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCallbacks(ServiceCallback serviceCallbacks) {
        this.serviceCallbacks = serviceCallbacks;
    }


    UareUBiomericWrapper m_crossmatch;


    /**
     * Matches the probe against candidateFingerScore and reports the result through
     * serviceCallbacks.
     */
    private void verifyCandidateCrossMatch(Fmd precapturedFmd,  Attendance a) {

        // With no templates loaded, only a toast is shown and the callback is never called.
        if (candidateFingerScore.size() > 0) {
            try {

                        long matchingStart = SystemClock.elapsedRealtime();

                        // fingerMatcher returns the matched template entry or null. The timing
                        // measures this call alone.
                        CandidateFingerScore matchedCandidate = m_crossmatch.fingerMatcher(candidateFingerScore, precapturedFmd);
                        long matchingDuration = SystemClock.elapsedRealtime() - matchingStart;

                        if (matchedCandidate == null) {

                                displayLog("Fingerprint match not found: candidate Id " +
                                        "  matching duration: " + matchingDuration + "ms  Total of fingerprint template  " + candidateFingerScore.size());
                                CandidateDetail candidate = new CandidateDetail();
                                // Id "0" is the no-match signal that the callback receives.
                                candidate.setId("0");

                                if (serviceCallbacks != null) {
                                    Log.i(TAG, "do callback");
                                    serviceCallbacks.onLoadCandidateData(candidate);
                                }

                        } else {

                            displayLog("Fingerprint match found: candidate Id " + matchedCandidate.get_id() +
                                    "  matching duration: " + matchingDuration + "ms  Total of fingerprint template  " + candidateFingerScore.size());

                            File dbFile = DbFileManager.dynamicDbFile();
                            String dbPath = dbFile.getAbsolutePath();
                            // Opens the database file named by DbFileManager.dynamicDbFile() and
                            // loads the candidate row for the matched id.
                            CredenceFleetOpenHelper repository = new CredenceFleetOpenHelper(dbPath);
                            CandidateDetail candidate = repository.getCandidateDetail(matchedCandidate.get_id());

                            if (serviceCallbacks != null) {
                                Log.i(TAG, "do callback");
                                long candidateLoadEndtime = SystemClock.elapsedRealtime();
                                // The callback runs before attendance is saved. If saving then
                                // throws, the catch below sends a second callback with id "0".
                                serviceCallbacks.onLoadCandidateData(candidate);
                                //mark attendance
                                a.setExamnumber(candidate.getExamNum());
                                markAttendance(a, candidate);
                                long databaseSavingEndTime = SystemClock.elapsedRealtime();
                            }

                        }

            } catch (Exception jex) {
                Log.e(TAG, jex.getMessage(), jex);
                CandidateDetail candidate = new CandidateDetail();
                candidate.setId("0");
                if (serviceCallbacks != null) {
                    serviceCallbacks.onLoadCandidateData(candidate);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "No finger data found in this center", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Marks attendance for the matched candidate and shows a confirmation toast.
     */
    private void markAttendance(Attendance a, CandidateDetail candidate) {
        // The registered subjects and a's subject code go to the database helper, which writes the
        // attendance record.
        ArrayList<Subject> subjectTemp = candidate.getRegisteredSubjectDetails();

        File dbFile = DbFileManager.dynamicDbFile();
        String dbPath = dbFile.getAbsolutePath();
        CredenceFleetOpenHelper repositoryTemp = new CredenceFleetOpenHelper(dbPath);
        repositoryTemp.markAttendanceAttendanceRecord(a, subjectTemp, a.getSubjectCode());

        // what = 3 makes toastHandlers show the attendance toast on its own thread.
        Message msg = new Message();
        msg.what = 3;
        toastHandlers.sendMessage(msg);
    }


    /**
     * Starts loading on a new thread and returns at once. Completion shows as a toast, a
     * broadcast, and isFingerTemplatesLoaded turning true.
     */
    public void LoadFingers(String centerid, int matchingtype, String centreCode){
        LoadingFingerTemp temp = new LoadingFingerTemp(centerid, matchingtype,centreCode);
        temp.start();

    }



    /**
     * Worker thread that fills candidateFingerScore for one centre.
     */
    class LoadingFingerTemp extends Thread
    {
        String centerid, centreCode;
        int MatchingType;

        /**
         * This constructor leaves MatchingType at 0 and centreCode null, and run passes both to
         * loadFingerTemplates as they are.
         */
        public LoadingFingerTemp(String centerid)
        {
            this.centerid = centerid;
        }


        public LoadingFingerTemp(String centerid, int matchingtype, String centreCode)
        {
            this.centerid = centerid;
            this.MatchingType = matchingtype;
            this.centreCode = centreCode;
        }


        @Override
        public void run() {
            try {

                //loading Fingers
                Message msg = new Message();

                // The old list is emptied first, so matching during the load finds no templates.
                candidateFingerScore.clear();

                Log.i(TAG, "Start loading finger template");
                long fingerLoadInitTime = SystemClock.elapsedRealtime();
                candidateFingerScore = loadFingerTemplates(centerid, MatchingType,centreCode);
                int validFingersize = candidateFingerScore.size();
                long candidateLoadEndtime = SystemClock.elapsedRealtime() - fingerLoadInitTime;
                Log.i(TAG, " fingerdata loading Duration: " + candidateLoadEndtime + "ms");
                Log.i(TAG, "no of fingertemplate: " + validFingersize);

                // A non-empty list sends message 1, which toasts countVal. An empty list sends
                // message 2, which toasts that none were found. Both branches mark loading as
                // finished.
                if (candidateFingerScore.size() != 0) {
                    // Set before message 1 is sent, because the handler reads countVal when it
                    // shows the toast.
                    countVal = candidateFingerScore.size();

                    setFingerTemplatesLoaded(true);

                    msg.what = 1;
                    FleetBioForHYFService.this.toastHandlers.sendMessage(msg);

                } else {
                    setFingerTemplatesLoaded(true);
                    msg.what = 2;
                    FleetBioForHYFService.this.toastHandlers.sendMessage(msg);
                }

        }
            catch (Exception e)
            {
                // On failure no message is sent and isFingerTemplatesLoaded is left unchanged.
                Log.e(TAG, e.getMessage(), e);
            }

    }



        @Deprecated
        private List<CandidateFingerScore> loadFingerTemplates(String centerid) {

            // Reads templates from a subfolder named by centerid under
            // DbFileManager.getFingerTemplateFolder().
            File folder = new File(DbFileManager.getFingerTemplateFolder(), File.separator +centerid);
            String path = folder.getAbsolutePath();
            List<CandidateFingerScore> finger  = NueroFleetUtil.getFingerTemplates(folder);
            int fingerCount = finger.size();
            return finger;
        }



        /**
         * Loads the Crossmatch templates for the centre and broadcasts how many were loaded.
         */
        private List<CandidateFingerScore> loadFingerTemplates(String centerid, int matchingtype, String centreCode)
        {
            // The folder in this log depends on matchingtype, while the templates below are
            // fetched by centreCode.
            Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(matchingtype) +" - Matching Type :" + matchingtype);
            List<CandidateFingerScore> finger;
            Log.i(TAG, "getFingerTemplates() - Crossmatch");
            finger = NueroFleetUtil.getFingerTemplates(centreCode);
            int count = finger.size();

            Intent intent = new Intent();
            // Broadcast with the template count in the "count" extra before run stores the
            // returned list.
            intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
            intent.putExtra("count", count);
            sendBroadcast(intent);
            return  finger;
        }

    }




    /**
     * Exports on a background thread and returns at once, with no signal when it is done.
     */
    public void publishAttendance()
    {
        attendanceToCsv toCsv = new attendanceToCsv();
        toCsv.start();
    }

    class attendanceToCsv extends Thread {

        public attendanceToCsv ()
        {

        }

        @Override
        public void run() {
            super.run();

            File dbFile = DbFileManager.dynamicDbFile();
            String dbPath = dbFile.getAbsolutePath();
            CredenceFleetOpenHelper openHelper = new CredenceFleetOpenHelper(dbPath);
            List<Attendance> attendanceList = openHelper.getAttendanceList();

            // With no attendance rows the export stops, and any earlier CSV stays as it was.
            if (attendanceList.size() > 0) {
                File csvFile = new File(DbFileManager.getDatabaseFolder(), File.separator + "AttendanceList" +".csv");

                try {

                    // An existing file is deleted and recreated, so each export replaces the
                    // previous one.
                    if (csvFile.exists()) {

                        csvFile.delete();
                        csvFile.createNewFile();
                    } else {
                        csvFile.createNewFile();
                    }

                    // The header order must match the field order of each row written below.
                    String[] data = {"Id", "Stateid", "SubjectCode", "ExamNumber", "CentreCode", "Logdate"};

                    CSVWriter writer = new CSVWriter(new FileWriter(csvFile));
                    writer.writeNext(data);
                    Log.i(TAG, "Attendance List Creation started");
                    for (Attendance p : attendanceList) {
                        // getId().toString() throws on a null id. The catch below then logs it,
                        // and the remaining rows are not written.
                        String[] row = {p.getId().toString(), p.getStateid(), p.getSubjectCode(), p.getExamnumber(), p.getCentercode(), p.getLogdate()};
                        writer.writeNext(row);
                    }


                    // Closing flushes the buffered rows to the file.
                    writer.close();

                    Log.i(TAG, "Attendance List Creation ended");

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        }


    }


    /**
     * Writes a line separator and the message to a fixed text file at the root of external
     * storage. Because the file is deleted first, it only ever holds the latest message.
     */
    public void displayLog(String someString){
        try{
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "whitfield.txt");
            if(root.exists()) {
                root.delete();
            }
            root.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(root);
            outputStream.write(System.getProperty("line.separator").getBytes());
            outputStream.write(someString.getBytes());
            outputStream.close();
        }catch(IOException ex){
            System.out.println("Exception ");
        }
    }

    /**
     * Used for template-creation timing. FileOutputStream opens without append, so this file also
     * keeps only the last message.
     */
    public void displayLogfmd(String someString){
        try{
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "fmddd.txt");
            if(!root.exists()) {

                root.createNewFile();
            }

            FileOutputStream outputStream = new FileOutputStream(root);
            outputStream.write(System.getProperty("line.separator").getBytes());
            outputStream.write(someString.getBytes());
            outputStream.close();
        }catch(IOException ex){
            System.out.println("Exception ");
        }
    }


    /**
     * A no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread, so worker threads post here to show toasts. Codes: 0 loading, 1 count
     * loaded, 2 none found, 3 attendance taken.
     */
    private Handler toastHandlers = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what ){
                case 0://show loading data text

                    Toast.makeText(FleetBioForHYFService.this, "Loading finger data", Toast.LENGTH_SHORT).show();

                    break;
                case 1://show loaded data count



                    // Reads countVal when the message is handled, not when it was sent.
                    Toast.makeText(FleetBioForHYFService.this, countVal + " Finger data loaded" , Toast.LENGTH_SHORT).show();



                    break;

                case 2://show not found data text

                    Toast.makeText(FleetBioForHYFService.this, "No Finger data found" , Toast.LENGTH_SHORT).show();

                    break;
                case 3:

                    Toast.makeText(FleetBioForHYFService.this, "Attendance taken" , Toast.LENGTH_SHORT).show();



                    break;
            }


        }


    };




}
