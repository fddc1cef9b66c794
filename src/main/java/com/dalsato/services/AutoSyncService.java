/*
 * Runs both uploads once, as soon as the service is created, with no connectivity check and no
 * timer. onCreate starts an attendance AsyncTask and then a malpractice AsyncTask; with execute()
 * and the default executor, they run one after the other on a background thread. Attendance goes
 * in batches of ten built with AttendanceExportService.split, and malpractice goes one record per
 * POST. Each success callback marks the sent rows synced, and for attendance it also stores the
 * current time as the last sync date. Each task then posts a count to syncHandler, which shows a
 * toast.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.dalsato.dbcontoller.ExamRecordForSyn;
import com.dalsato.dbcontoller.MalpracticeImageModel;
import com.dalsato.models.MalpracticeApiRequest;
import com.dalsato.retrofit.RetrofitClient;
import com.dalsato.retrofit.RetrofitProxyService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AutoSyncService extends Service {
    /**
     * Attendance record count, set by AttendanceTask and read back into the toast message.
     */
    int counter;
    public Context context = this;
    public java.util.logging.Handler handler = null;
    public static Runnable runnable = null;

    public AutoSyncService() {
    }

    @Override
    public void onCreate() {
        // Both tasks start here, so each creation of the service triggers one full upload pass;
        // the empty onStart means later start requests add nothing.
        startAttendanceSync();
        startMalpracticeSync();
    }

    public void startAttendanceSync() {
        AttendanceTask attendanceTask = new AttendanceTask();
        attendanceTask.execute();
    }

    public void startMalpracticeSync() {
        MalpracticeTask malpracticeTask = new MalpracticeTask();
        malpracticeTask.execute();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {


    }

    public void onDestroy() {
    }

    class AttendanceTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... urls) {
            try {
                // This local array shadows the field, which is why the code below always reaches
                // the field as AutoSyncService.this.counter.
                int[] counter = {0};
                Log.i("log", "doAttendanceMigrationTask");
                final File dbFile = DbFileManager.dynamicDbFile();
                CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                List<AttendanceRecord> attendanceRecordList = helper.getAttendanceRecordList();

                if (null != attendanceRecordList) {
                    // Same batching as AttendanceExportService: 23 records become batches of 10,
                    // 10 and 3, each sent as its own POST.
                    List<List<AttendanceRecord>> lists = AttendanceExportService.split(attendanceRecordList, 10);
                    Log.d("log", "Split list size : " + lists.size());
                    // Holds the number read, not the number accepted; the toast message is sent
                    // before any response arrives.
                    AutoSyncService.this.counter = attendanceRecordList.size();
                    for (final List<AttendanceRecord> splitlist : lists) {
                        Log.d("log", "Splitlist count - " + AutoSyncService.this.counter);
                        AttendanceList attendanceList = new AttendanceList();
                        // splitlist is a view into attendanceRecordList and is iterated again
                        // inside onResponse.
                        attendanceList.setAttendances(splitlist);

                        Gson gson = new Gson();
                        String jsonString = gson.toJson(attendanceList);
                        Log.e(AttendanceExportService.class.getName(), jsonString);

                        RetrofitProxyService retrofitProxyService = RetrofitClient.getClient().create(RetrofitProxyService.class);
                        Call<ResponseBody> call = retrofitProxyService.postAttendance(attendanceList);
                        call.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                Log.e(AttendanceExportService.class.getName(), response.message());
                                if (response.isSuccessful()) {
                                    CredenceFleetOpenHelper helper1 = null;
                                    try {
                                        // On success each record of this batch is flagged by id,
                                        // then the current time is stored as the last sync date in
                                        // the yyyy-MM-dd HH:mm:ss pattern that
                                        // AttendanceExportService.startTimer parses.
                                        for (AttendanceRecord audit : splitlist) {
                                            helper1 = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                            helper1.flagSynchItem(audit.getId());
                                        }
                                        Date now = Calendar.getInstance().getTime();
                                        String dateForStorage = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
                                        CredenceFleetOpenHelper helper2 = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                        helper2.SaveCurrentSyncDate(dateForStorage);
                                    } catch (Exception ex) {
                                        Log.e("log", ex.getMessage(), ex);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // Failures are only logged, so the batch stays unflagged.
                                Log.d("response", "response", t);
                            }
                        });
                    }
                }
                Message msg = new Message();
                msg.what = 1;
                // If the list was null, arg1 repeats the field's earlier value, which starts at 0.
                msg.arg1 = AutoSyncService.this.counter;
                syncHandler.sendMessage(msg);
            } catch (Exception e) {
                Log.e("error", e.getMessage(), e);
            }
            return null; //noting to be returned

        }

        protected void onPostExecute() {

        }
    }

    /**
     * Posts each unsynced malpractice record on its own with its images and flags the record and
     * its images on success, without logging the JSON or the response.
     */
    class MalpracticeTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... urls) {
            try {
                Log.i("log", "doMalpracticeTask");
                final File dbFile = DbFileManager.dynamicDbFile();
                CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());

                List<MalpracticeApiRequest> records = helper.getMalpracticeRecord(0);
                // Local count, kept apart from the field that the attendance task uses.
                int counter = 0;

                if (records != null) {
                    counter = records.size();
                    for (int i = 0; i < records.size(); ++i) {

                        // Kept final so the callback flags this record's id, not a later loop
                        // value.
                        final int id = records.get(i).getId();

                        // A null image list would make size() throw and end the run through the
                        // outer catch, with no toast shown.
                        List<MalpracticeImageModel> malpracticeImageModel = helper.getMalpracticeImageList(id);

                        ExamRecordForSyn examRecord = new ExamRecordForSyn();
                        // One-element view: i = 0 sends only the first record.
                        examRecord.setMalpractices(records.subList(i, i + 1));
                        if (malpracticeImageModel.size() != 0) {

                            examRecord.setMalpracticeImages(malpracticeImageModel);

                        } else {

                            // An empty image list is replaced by null.
                            examRecord.setMalpracticeImages(null);

                        }

                        RetrofitProxyService retrofitProxyService = RetrofitClient.getClient().create(RetrofitProxyService.class);
                        Call<ResponseBody> call = retrofitProxyService.postMalpractice(examRecord);
                        call.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Only a successful HTTP status marks the record and its images
                                // synced; other statuses leave them unflagged without any log
                                // entry.
                                if (response.isSuccessful()) {
                                    CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                    helper.updateMalpracticeRecordSync(id);

                                    CredenceFleetOpenHelper helperImage = new CredenceFleetOpenHelper(dbFile.getAbsolutePath());
                                    helperImage.updateMalpracticeRecordImageSync(id);

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.d("response", "malpractice", t);
                            }
                        });

                    }
                }
                // Posted once all POSTs are queued, so arg1 counts the records queued.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = counter;
                syncHandler.sendMessage(msg);
            } catch (Exception e) {
                Log.e("log", e.getMessage(), e);
            }
            return null; //noting to be returned

        }

        protected void onPostExecute() {

        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, the main thread; what 1 shows
     * the attendance count, 2 the malpractice count, and any other code is ignored.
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
                    Toast.makeText(getApplicationContext(), counter + " Malpractice record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
