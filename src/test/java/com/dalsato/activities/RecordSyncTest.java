/*
 * Checks that the app sends attendance, malpractice and device tracker records to a local exam
 * body server and marks each local row as synched only after its post succeeds. Each test points
 * the app's URL properties at a fresh server, seeds the app database, and triggers a sync from the
 * launch menu, the splash screen or the auto sync service. It then waits until the database shows
 * the outcome and compares the database rows with what the server kept, field by field. Failure
 * cases stop the server or use a wrong base path, and check that rows stay unsynched. The export
 * timer thread is also checked to end when its service is destroyed.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.dalsato.ExamHost;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.DeviceTracker;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.AutoSyncService;
import com.dalsato.services.WebServiceUtil;

import examserver.ExamBodyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecordSyncTest {

    private static final String TRACKER_PATH = "BiometricDeviceTracker/SynchDeviceDetail";
    /**
     * The ", " separators matter: fields() splits on exactly ", " to read the same names back from
     * the server records.
     */
    private static final String ATTENDANCE_FIELDS = "Id, ExamNo, CandidateName, SubjectCode, PaperCode, ExamYear, DateTime, CountryId, ExamType";
    private static final String MALPRACTICE_FIELDS = "Id, ExamNo, CandidateName, SubjectCode, PaperCode, ExamYear, OffenceCode, OffenceDetails, DateTime, CountryId, ExamType";

    /**
     * A new server is started before each test; failedPostsLeaveRowsUnsynched replaces it partway
     * through.
     */
    private ExamBodyServer server;
    private String attendanceUrl;
    private String trackerUrl;
    private File db;
    /**
     * Set by startedApp in the "yyyy-MM-dd HH:mm:ss" format. Because that format sorts as text in
     * time order, plain string comparisons against SynchDate and SyncDate work.
     */
    private String lastSynch;

    @Before
    public void startServer() throws Exception {
        // The property values from before the test are saved, so stopServer can put them back once
        // the test is over.
        attendanceUrl = System.getProperty("attendance.url");
        trackerUrl = System.getProperty("devicetracker.url");
        server = ExamBodyServer.start(0);
        // The device tracker URL is the server URL with TRACKER_PATH appended. The attendance URL
        // is the bare server URL, and the app adds its own sync paths to it.
        System.setProperty("attendance.url", server.url());
        System.setProperty("devicetracker.url", server.url() + TRACKER_PATH);
    }

    @After
    public void stopServer() {
        server.close();
        restore("attendance.url", attendanceUrl);
        restore("devicetracker.url", trackerUrl);
    }

    /**
     * A null saved value means the property was not set before. It is cleared, because
     * System.setProperty throws NullPointerException when given a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void syncAttendanceMenuPostsUnsynchedRowsInBatchesOfTenAndFlagsThem() throws Exception {
        startedApp();
        for (int n = 1; n <= 12; n++) {
            // Rows 501 to 512 are unsynched. Row 900 is already synched, so it must not be posted,
            // and it sets the count that the last assertion expects.
            addAttendance(500 + n, 0);
        }
        addAttendance(900, 1);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The unsynched rows are captured before the click, sorted. This gives the exact set that
        // the server should receive.
        List<String> sent = rows("select " + ATTENDANCE_FIELDS + " from AttendanceRecord where SynchStatus = 0");

        shadowOf(launch).clickMenuItem(R.id.synchAttendance);
        // The wait ends only after no row is left unsynched and LastSynchDate has moved past the
        // value set an hour earlier. The second check stops the assertions from running before the
        // sync date is written.
        ExamHost.await(() -> count("AttendanceRecord where SynchStatus = 0") == 0 && lastSynch.compareTo(lastSynchDate()) < 0);

        assertEquals(sent, fields(server.records("Attendances"), ATTENDANCE_FIELDS));
        // The twelve unsynched rows go out in two posts, one with ten records and one with two.
        // Each post is recorded as its path and record count. The list is sorted because the order
        // of the posts is not fixed.
        assertEquals(Arrays.asList("Sync/Attendance 10", "Sync/Attendance 2"), sorted(server.posts()));
        // All twelve rows that were sent carry a SynchDate later than the old last sync time. Row
        // 900 had SynchDate '' and status 1, so it does not match.
        assertEquals(12, count("AttendanceRecord where SynchStatus = 1 and SynchDate > '" + lastSynch + "'"));
    }

    @Test
    public void syncMalpracticeMenuPostsRecordsWithTheirImagesAndFlagsBoth() throws Exception {
        startedApp();
        // evidence holds one entry per photo, four in all.
        List<String> evidence = addMalpractice(10);
        evidence.addAll(addMalpractice(20));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        List<String> sent = rows("select " + MALPRACTICE_FIELDS + " from MalpracticeRecord");

        shadowOf(launch).clickMenuItem(R.id.syncMalpractice);
        ExamHost.await(() -> count("MalpracticeRecord where SynchStatus = 0") + count("MalpracticeImages where SynchStatus = 0") == 0);

        assertEquals(sent, fields(server.records("Malpractices"), MALPRACTICE_FIELDS));
        List<String> received = new ArrayList<>();
        for (Map<String, Object> image : server.records("MalpracticeImages")) {
            // Each photo arrives as its own image record. The photo is decoded from Base64 back to
            // its text, so it can be matched with the evidence entry "imageRowId|recordId|text".
            received.add(image.get("Id") + "|" + image.get("MalpracticeId") + "|"
                    + new String(Base64.decode((String) image.get("Base64Images"), Base64.DEFAULT), "UTF-8"));
        }
        assertEquals(sorted(evidence), sorted(received));
        // Each malpractice record goes out in a post of its own, so two records give two posts of
        // one record each.
        assertEquals(Arrays.asList("Sync/Malpractices 1", "Sync/Malpractices 1"), server.posts());
        // The rows are inserted with SynchDate '', so a value other than '' shows that the sync
        // wrote a date.
        assertEquals(2, count("MalpracticeRecord where SynchStatus = 1 and SynchDate <> ''"));
    }

    @Test
    public void splashPostsTheDeviceTrackerOncePhoneStateIsGranted() throws Exception {
        ExamHost.examDatabase(ExamHost.SAMPLE_DATA);
        Application app = RuntimeEnvironment.getApplication();
        // This device id is the one the tracker record must carry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // The splash only asks for the phone state permission at this point. No tracker post may
        // happen before the permission is granted.
        assertTrue(server.posts().isEmpty());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The permission result is handed to the activity by hand, because granting it on the
        // shadow application does not call back the activity.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        ExamHost.await(() -> logged("SplashScreenActivity", "Devce tracker synch successfull."));

        // Only one tracker record may arrive. It holds the device id, Build.SERIAL, and the app
        // version, client and database version that come from the sample data.
        assertEquals(Collections.singletonList("356938035643809|" + Build.SERIAL + "|2.0.1|WAEC|0.0.0.1"),
                fields(server.records("DeviceTrackers"), "Deviceid, DeviceSerialNo, Appversion, Client, Dbversion"));
    }

    @Test
    public void autoSyncStartedOnlinePostsAttendanceAndMalpractice() throws Exception {
        startedApp();
        addAttendance(501, 0);
        addAttendance(502, 0);
        addMalpractice(10);
        addMalpractice(20);

        // Creating and starting the service is all it takes: with the server up, it posts both
        // kinds of record without any menu click.
        Robolectric.setupService(AutoSyncService.class);
        ExamHost.await(() -> count("AttendanceRecord where SynchStatus = 0") + count("MalpracticeRecord where SynchStatus = 0")
                + count("MalpracticeImages where SynchStatus = 0") == 0);

        assertEquals(Arrays.asList("501", "502"), fields(server.records("Attendances"), "Id"));
        assertEquals(Arrays.asList("10", "20"), fields(server.records("Malpractices"), "Id"));
        // Two attendance rows fit in one post. Each malpractice record still goes out alone, so
        // there are three posts in all.
        assertEquals(Arrays.asList("Sync/Attendance 2", "Sync/Malpractices 1", "Sync/Malpractices 1"), sorted(server.posts()));
    }

    @Test
    public void failedPostsLeaveRowsUnsynched() throws Exception {
        startedApp();
        addAttendance(501, 0);
        addAttendance(502, 0);
        addMalpractice(10);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        String down = server.url();
        // With the server closed, the attendance post cannot connect. The test waits for the app
        // to log "response" under the tag "response".
        server.close();

        shadowOf(launch).clickMenuItem(R.id.synchAttendance);
        ExamHost.await(() -> logged("response", "response"));
        server = ExamBodyServer.start(0);
        // The new server is reached through an extra "waecapi/" path segment, so the malpractice
        // post gets a 404 reply. The 404 log entry is the wait condition.
        System.setProperty("attendance.url", server.url() + "waecapi/");
        shadowOf(launch).clickMenuItem(R.id.syncMalpractice);
        ExamHost.await(() -> logged("response", "404"));

        assertEquals(2, count("AttendanceRecord where SynchStatus = 0"));
        // A failed sync leaves LastSynchDate unchanged, and leaves both attendance rows unsynched.
        assertEquals(lastSynch, lastSynchDate());
        assertEquals(2, count("MalpracticeRecord where SynchStatus = 0") + count("MalpracticeImages where SynchStatus = 0"));
        DeviceTracker tracker = new DeviceTracker();
        tracker.setDeviceid("356938035643809");
        // A tracker post returns null both when the server is unreachable and when the path is
        // wrong.
        assertNull(WebServiceUtil.postDeviceTrackerToWebService(launch, down + TRACKER_PATH, tracker));
        assertNull(WebServiceUtil.postDeviceTrackerToWebService(launch, server.url() + "waecapi/" + TRACKER_PATH, tracker));
        // The posts to the wrong path are not recorded by the new server.
        assertTrue(server.posts().isEmpty());
    }

    @Test
    public void exportServiceStopsItsTimerWhenDestroyed() {
        startedApp();
        // A snapshot of the live threads is taken before the service is created. Only Timer
        // threads that appear after it are counted, because java.util.Timer names its threads
        // "Timer-N".
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ServiceController<AttendanceExportService> export = Robolectric.buildService(AttendanceExportService.class).create();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        // Creating the service starts exactly one timer.
        assertEquals(1, timers.size());

        export.destroy();
        // After destroy, the test waits until that timer thread has ended.
        ExamHost.await(() -> !timers.get(0).isAlive());
    }

    /** The app as the splash leaves it, last synched an hour ago (so the export timer stays idle), services bound. */
    private void startedApp() {
        db = ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        // For example, at 10:30:00 the value is 09:30:00 on the same day.
        lastSynch = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        ExamHost.execute(db, "update LastSynchDate set SyncDate = ?", lastSynch);
        ExamHost.bindServices();
    }

    private void addAttendance(int id, int synchStatus) {
        // The DateTime minute is id % 50 + 10, which always falls between 10 and 59 and so keeps
        // two digits. For example, 501 gives 09:11:00, 512 gives 09:22:00 and 900 gives 09:10:00.
        ExamHost.execute(db, "insert into AttendanceRecord (" + ATTENDANCE_FIELDS + ", SynchStatus, SynchDate)"
                        + " values (?, ?, ?, '101', '1011', '2026', ?, '1', '1', ?, '')",
                id, "2510101" + id, "Candidate " + id, "2026-05-14 09:" + (id % 50 + 10) + ":00", synchStatus);
    }

    /**
     * A malpractice record and its image row with two evidence photos, each written as <id>.jpg in a folder of its own
     * the way the capture screen does; answers each photo as image row id|record id|photo text.
     */
    private List<String> addMalpractice(int id) throws Exception {
        List<String> evidence = new ArrayList<>();
        StringBuilder filenames = new StringBuilder();
        for (int n = 1; n <= 2; n++) {
            String photo = "evidence photo " + n + " of malpractice " + id;
            // The two photos sit in two timestamp folders, both named <id>.jpg, so they do not
            // overwrite each other.
            File file = new File(DbFileManager.getMalpracticeFolder(), "2026051410000" + n + File.separator + id + ".jpg");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), photo.getBytes("UTF-8"));
            // The absolute paths are joined with a comma after each one, including the last, and
            // stored in the one Filename column.
            filenames.append(file.getAbsolutePath()).append(',');
            evidence.add((id + 1) + "|" + id + "|" + photo);
        }
        ExamHost.execute(db, "insert into MalpracticeRecord (" + MALPRACTICE_FIELDS + ", SynchStatus, SynchDate)"
                        + " values (?, ?, ?, '101', '1011', '2026', '01', ?, '2026-05-14 10:00:00', '1', '1', 0, '')",
                id, "2510101" + (100 + id), "Candidate " + id, "Found with notes, seat " + id);
        // The image row id is id + 1. For example, record 10 has image row 11 and record 20 has
        // image row 21, so the ids of the two tests' rows never clash.
        ExamHost.execute(db, "insert into MalpracticeImages (Id, MalpracticeId, Filename, SynchStatus, SynchDate) values (?, ?, ?, 0, '')",
                id + 1, id, filenames.toString());
        return evidence;
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only a log entry whose message matches exactly counts.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private int count(String from) {
        // from must carry the table and any where clause, for example "AttendanceRecord where
        // SynchStatus = 0".
        return Integer.parseInt(rows("select count(*) from " + from).get(0));
    }

    private String lastSynchDate() {
        return rows("select SyncDate from LastSynchDate").get(0);
    }

    /** Each row as its values joined by |, sorted. */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // A separate read-only connection is opened for each query and closed in finally, so every
        // read sees what the app has written so far.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    values.add(cursor.getString(i));
                }
                rows.add(String.join("|", values));
            }
        } finally {
            database.close();
        }
        // The rows are sorted so that comparisons do not depend on row order.
        return sorted(rows);
    }

    /** What the server kept: each record's fields joined by |, sorted. */
    private static List<String> fields(List<Map<String, Object>> records, String names) {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> record : records) {
            List<String> values = new ArrayList<>();
            for (String name : names.split(", ")) {
                // A field the server lacks shows as "null". A null database column also joins as
                // "null" in rows(), so the two sides stay comparable.
                values.add(String.valueOf(record.get(name)));
            }
            rows.add(String.join("|", values));
        }
        return sorted(rows);
    }

    private static List<String> sorted(List<String> list) {
        // The list is sorted in place and the same list is returned, so the caller's list is
        // reordered too.
        Collections.sort(list);
        return list;
    }
}
