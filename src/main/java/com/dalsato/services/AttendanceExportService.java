/*
 * Runs as a bound Android service that pushes locally stored attendance, malpractice and device
 * tracker data to a remote server. On creation it reads the last sync time from the database and
 * schedules a repeating attendance upload only between 10:00 and 14:59 and only when more than
 * twelve hours have passed. The device tracker and malpractice uploads are not started by this
 * class's lifecycle methods; they run when startDeviceTrackerTimer or doAttendanceMalpracticeTask
 * is called, for example through LocalAttSrvBinder. Each upload runs in its own AsyncTask that
 * reads rows through CredenceFleetOpenHelper, posts them, and marks rows synced only in the
 * success callback. The attendance and malpractice tasks then post a count to syncHandler, which
 * shows a toast: what 1 for attendance, 2 for malpractice.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalsato.dbcontoller.AttendanceList;
import com.dalsato.dbcontoller.AttendanceRecord;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.DeviceTracker;
import com.dalsato.dbcontoller.ExamRecordForSyn;
import com.dalsato.dbcontoller.MalpracticeImageModel;
import com.dalsato.models.MalpracticeApiRequest;
import com.dalsato.retrofit.RetrofitClient;
import com.dalsato.retrofit.RetrofitProxyService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AttendanceExportService extends  Service
{
    private final static String TAG = AttendanceExportService.class.getSimpleName();
    /**
     * Number of attendance records read by the last AttendanceTask run; written on the task's
     * background thread and copied into the toast message.
     */
    int counter;
    /**
     * Created in startTimer, which onCreate always calls, so onDestroy can cancel it without a
     * null check.
     */
    Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();
    /**
     * Created only by startDeviceTrackerTimer, so it can still be null when the service is
     * destroyed.
     */
    Timer deviceTrackerTimer;
    TimerTask deviceTrackerTimerTask;
    RetrofitProxyService retrofitProxyService;
    private ServiceCallback serviceCallbacks;

    /**
     * Returned from onBind so that clients in the same process can call getService and reach this
     * instance directly.
     */
    private final IBinder mBinder = new LocalAttSrvBinder();

    public class LocalAttSrvBinder extends Binder {
        public AttendanceExportService getService() {

            return AttendanceExportService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // startTimer decides once, at creation, whether the attendance upload is scheduled at all.
        startTimer();
        // Service lifecycle methods run on the main thread, so this Handler is bound to the main
        // looper.
        attendanceSyncHandler = new Handler();
    }
    Handler attendanceSyncHandler = null;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer also discards the scheduled attendance task.
        timer.cancel();
        if (deviceTrackerTimer != null) {
            deviceTrackerTimer.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed and redeliver the last start
        // intent; the intent itself is not read here.
        return START_REDELIVER_INTENT;
    }

    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        Log.i(TAG, "startTimer");
        //initialize the TimerTask's job
        initializeTimerTask();
        Log.i(TAG, "schedule the time to run once, if time is between 10am or 2pm");
        // The last sync time is read from the same database the tasks use; AttendanceTask's
        // success callback writes it in the same yyyy-MM-dd HH:mm:ss pattern that is parsed below.
        File file = DbFileManager.dynamicDbFile();
        CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(file.getAbsolutePath());
        Calendar rightNow = Calendar.getInstance();
        Date curDate = rightNow.getTime();
        String lastSyncDate = helper.GetLastSynchedDate();
        Log.d(TAG, "last sync date - " + lastSyncDate);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // If the stored value is null or does not match the pattern, parse throws, the catch
            // logs it, and the attendance timer is never scheduled.
            Date lastSyncDateObj = format.parse(lastSyncDate);
            long diff = curDate.getTime() - lastSyncDateObj.getTime();
            // Integer division truncates: 12 h 59 min gives diffHours 12, which fails the > 12
            // test below.
            long diffHours = diff / (60 * 60 * 1000);
            int curHour = rightNow.get(Calendar.HOUR_OF_DAY);
            Log.d(TAG, "CurHour : " + curHour + " sync date difference in hours :" + diffHours + "hours");
            // Worked case: at 11:30 with a last sync 13 hours earlier, curHour 11 lies in 10..14
            // and 13 > 12, so the task first runs 5000 ms later and then every 7,200,000 ms (2
            // hours). The hour window is checked only here; once scheduled, the task keeps
            // repeating every 2 hours at any hour.
            if(curHour >= 10 && curHour <=14 && diffHours > 12) {
                timer.schedule(timerTask, 5000,  7200000);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }

    }

    public void startDeviceTrackerTimer()
    {
        initializeDeviceTrackerTimerTask();
        deviceTrackerTimer = new Timer();
        try
        {
            // Delay 0 runs the first device tracker upload at once, then every 86,400,000 ms.
            deviceTrackerTimer.schedule(deviceTrackerTimerTask, 0, 86400000); //Once in 24 hours
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // While offline the timer run does nothing; the next attempt waits for the next
                // period.
                if( isOnline())
                {
                    Log.i(TAG, "initializeTimerTask");
                    doAttendanceMigrationTask();
                }

            }
        };
    }

    public void initializeDeviceTrackerTimerTask() {
        deviceTrackerTimerTask = new TimerTask() {
            public void run() {
                if( isOnline())
                {
                    Log.i(TAG, "initializeDeviceTrackerTimerTask");
                    doDeviceTrackerTask();
                }
            }
        };
    }

    /**
     * A new AsyncTask is built on each call, because an AsyncTask instance can be executed only
     * once.
     */
    public void doAttendanceMigrationTask() {
        AttendanceTask attendanceTask = new AttendanceTask();
        attendanceTask.execute();
    }
    public void doAttendanceMalpracticeTask() {
        MalpracticeTask malpracticeTask = new MalpracticeTask();
        malpracticeTask.execute();
    }
    public void doDeviceTrackerTask() {
        DeviceTrackerTask deviceTrackerTask = new DeviceTrackerTask();
        deviceTrackerTask.execute();
    }
    /**
     * Uploads unsynced attendance in batches of ten; each batch is its own asynchronous POST and
     * is flagged synced only when that batch's response succeeds.
     */
    class AttendanceTask extends AsyncTask<Void, Void, Void>
    {

        protected Void doInBackground(Void... urls) {
            try {
                Log.i(TAG, "doAttendanceMigrationTask");
                final File dbFile = DbFileManager.dynamicDbFile();
                CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                List<AttendanceRecord> attendanceRecordList = helper.getAttendanceRecordList();

                if (null != attendanceRecordList) {
                    // Example: 23 records give three batches of 10, 10 and 3, so three POSTs are
                    // queued.
                    List<List<AttendanceRecord>> lists = split(attendanceRecordList, 10);
                    Log.d(TAG, "Split list size : " + lists.size());
                    // Holds the count read, not the count accepted; the toast message below is
                    // sent before any response arrives.
                    counter = attendanceRecordList.size();
                    for (final List<AttendanceRecord> splitlist : lists) {
                        Log.d(TAG, "Splitlist count - " +counter);
                        AttendanceList attendanceList = new AttendanceList();
                        // splitlist is a subList view of attendanceRecordList and is iterated
                        // again later in onResponse, so that list must not be structurally changed
                        // in the meantime.
                        attendanceList.setAttendances(splitlist);

                        Gson gson = new Gson();
                        String jsonString = gson.toJson(attendanceList);
                        Log.e(AttendanceExportService.class.getName(), jsonString);

                        RetrofitProxyService retrofitProxyService = RetrofitClient.getClient().create(RetrofitProxyService.class);
                        Call<ResponseBody> call = retrofitProxyService.postAttendance(attendanceList);
                        // enqueue returns at once; onResponse or onFailure runs later, after this
                        // loop has finished and the toast message has been sent.
                        call.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                Log.e(AttendanceExportService.class.getName(), response.message());
                                if (response.isSuccessful()) {
                                    CredenceFleetOpenHelper helper1 = null;
                                    try {
                                        // Each record of the accepted batch is flagged synced by
                                        // its id.
                                        for (AttendanceRecord audit : splitlist) {
                                            helper1 = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                            helper1.flagSynchItem(audit.getId());
                                        }
                                        // Storing the time after every successful batch advances
                                        // the last sync date that startTimer checks the next time
                                        // the service is created.
                                        Date now = Calendar.getInstance().getTime();
                                        String dateForStorage = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
                                        CredenceFleetOpenHelper helper2 = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                        helper2.SaveCurrentSyncDate(dateForStorage);
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // Failures are only logged, so the batch's records stay unflagged.
                                Log.d("response", "response", t);
                            }
                        });
                    }
                }
                // what 1 selects the attendance toast in syncHandler; arg1 carries counter, which
                // keeps its previous value when the record list is null.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = counter;
                syncHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            return null; //noting to be returned

        }
        protected void onPostExecute() {

        }
    }

    /**
     * Uploads unsynced malpractice records one per POST, each with that record's images, and marks
     * the record and its images synced on success.
     */
    class MalpracticeTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... urls) {
            try {
                Log.i(TAG, "doMalpracticeTask");
                final File dbFile = DbFileManager.dynamicDbFile();
                CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());

                List<MalpracticeApiRequest> records = helper.getMalpracticeRecord(0);
                // This local count shadows the field, so malpractice runs leave the attendance
                // counter unchanged.
                int counter = 0;

                if(records != null)
                {
                    counter = records.size();
                    for (int i=0; i < records.size(); ++i) {
                        // Kept final so the callback flags this record's id even after the loop
                        // has moved on.
                        final int id = records.get(i).getId();

                        // If this returns null, size() below throws, the outer catch ends the
                        // whole run, and no toast is shown.
                        List<MalpracticeImageModel> malpracticeImageModel = helper.getMalpracticeImageList(id);

                        ExamRecordForSyn examRecord = new ExamRecordForSyn();
                        // subList(i, i + 1) sends a one-element list; for example i = 2 sends only
                        // the third record.
                        examRecord.setMalpractices(records.subList(i, i + 1));
                        if (malpracticeImageModel.size() != 0) {

                            examRecord.setMalpracticeImages(malpracticeImageModel);

                        }else{

                            // An empty image list is replaced by null; with Gson's default
                            // settings the logged JSON then leaves out the images field.
                            examRecord.setMalpracticeImages(null);

                        }


                        Gson gson = new Gson();
                        String jsonString = gson.toJson(examRecord);
                        Log.e(AttendanceExportService.class.getName(), jsonString);

                        RetrofitProxyService retrofitProxyService = RetrofitClient.getClient().create(RetrofitProxyService.class);
                        Call<ResponseBody> call = retrofitProxyService.postMalpractice(examRecord);
                        call.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                if (response.isSuccessful()) {
                                    CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                    // The malpractice row and its image rows are marked synced by
                                    // the same id, through two separate helpers.
                                    helper.updateMalpracticeRecordSync(id);

                                    CredenceFleetOpenHelper helperImage = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                    helperImage.updateMalpracticeRecordImageSync(id);

                                    Log.d("response", response.body().toString());
                                }
                                // Status code and body are logged for every response, successful
                                // or not.
                                Log.d("response", String.valueOf(response.code()));
                                Log.d("response", String.valueOf(response.body()));

                            }


                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.d("response", "malpractice", t);

                            }
                        });

                    }
                }
                // Sent after all POSTs are queued, so arg1 is the number of records queued, not
                // the number accepted.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = counter;
                syncHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            return null; //noting to be returned

        }
        protected void onPostExecute() {

        }
    }
    /**
     * Built in a field initializer, so it binds to the looper of the thread that constructs the
     * service, the main thread; what 1 shows the attendance count, 2 the malpractice count, and
     * any other code is ignored.
     */
    Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int counter = msg.arg1;
                    Toast.makeText(getApplicationContext(), counter + " Attendance record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    counter = msg.arg1;
                    Toast.makeText(getApplicationContext(), counter+ " Malpractice record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Sends the single device tracker record through WebServiceUtil instead of Retrofit and only
     * logs the outcome; nothing is marked in the database.
     */
    class DeviceTrackerTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... urls) {
            Log.i(TAG, "doAttendanceDeviceTrackerTask");
            try {
                File file = DbFileManager.dynamicDbFile();
                CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(file.getAbsolutePath());
                DeviceTracker deviceTracker = helper.getDeviceTracker();
                if(deviceTracker != null )
                {
                    JSONObject mResultFromService = null;
                    mResultFromService = WebServiceUtil.postDeviceTrackerToWebService(AttendanceExportService.this, DbFileManager.GetDeviceTrackerServiceURL(), deviceTracker);
                    // A null result ends the task without any log entry.
                    if(mResultFromService == null)
                        return null;

                    // A positive Message value counts as success; getInt throws JSONException when
                    // the key is missing or not numeric, and the catch below logs it.
                    int ret = mResultFromService.getInt("Message");
                    if( ret > 0)
                    {
                        Log.i(TAG, "Devce tracker synch successfull.");
                    }
                    else
                    {
                        Log.i(TAG, "Devce tracker synch unsuccessfull.");
                    }

                }
            } catch (JSONException e) {
                Log.e(TAG,  e.getMessage(), e);
            }
            return null; //noting to be returned

        }
        protected void onPostExecute() {

        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active; isConnectedOrConnecting also
     * treats a connection still being set up as online.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Log.i(TAG,"has network access");
            return true;
        }
        Log.i(TAG,"no network access");
        return false;
    }

    /**
     * Cuts list into consecutive chunks of at most size elements; each chunk is a subList view
     * backed by list, not a copy. Example: 23 items with size 10 give [0,10), [10,20) and [20,23).
     * An empty list gives an empty result; size must be positive, since 0 would never advance i.
     */
    public static <T> List<List<T>> split(List<T> list, int size)
    {
        List<List<T>> listOfLists = new ArrayList<List<T>>();

        for (int i = 0; i < list.size(); i += size)
        {
            listOfLists.add(list.subList(i, Math.min(i + size, list.size())));
        }

        return listOfLists;
    }

}
