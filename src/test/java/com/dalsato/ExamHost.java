/*
 * Static helpers for the Robolectric tests. They build SQLite files on external storage from SQL
 * scripts, run single statements, put the app's settings into Global, pump the main looper until a
 * condition holds, make JPEG bytes, and create the app's services and register them for binding.
 * Service instances live in a static map that bindServices clears and refills and service() reads.
 * Each database helper opens and closes its own connection, so nothing stays open between calls.
 */
package com.dalsato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.dalsato.activities.SplashScreenActivity;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Global;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Does the Android host's part for the app under Robolectric: storage, the exam database, services. */
public final class ExamHost {

    public static final String SCHEMA = "src/main/sql/fulldb.sql";
    public static final String PASSPORT_SCHEMA = "src/main/sql/passport.sql";
    public static final String SAMPLE_DATA = "stubs/data/sample-exam-data.sql";

    /**
     * Static, so it outlives a single test; bindServices clears it first so one test's instances
     * never answer for the next.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private ExamHost() {
    }

    /** Makes <external storage>/CredenceFleetApp/Databases/fulldb.db3 from the schema and the given SQL files. */
    public static File examDatabase(String... sqlFiles) {
        File db = new File(Environment.getExternalStorageDirectory(), "CredenceFleetApp/Databases/fulldb.db3");
        db.getParentFile().mkdirs();
        // Deleting first makes every call start from an empty file, so earlier runs leave no
        // tables or rows behind.
        db.delete();
        // The schema runs before the given files so they can use its tables.
        runSqlFile(db, SCHEMA);
        for (String sqlFile : sqlFiles) {
            runSqlFile(db, sqlFile);
        }
        return db;
    }

    /** Brings the app to where the splash leaves it: folders made, Settings in Global. */
    public static File startedApp(String... sqlFiles) {
        File db = examDatabase(sqlFiles);
        // The malpractice folder goes beside Databases, since the database file's grandparent is
        // CredenceFleetApp.
        new File(db.getParentFile().getParentFile(), DbFileManager.MALPRACTICE_FOLDER).mkdirs();
        SplashScreenActivity.context = RuntimeEnvironment.getApplication();
        DbFileManager.createInitializationFolders();
        // Reads the Setting from the database just built and stores it in the Global singleton.
        Global.getInstance().setSetting(new CredenceFleetOpenHelper(db.getAbsolutePath()).getSetting());
        return db;
    }

    /** Makes the passport database of a centre, <external storage>/CredenceFleetApp/Databases/StudentPassport/<id>.db3. */
    public static File passportDatabase(String centreId) {
        File db = new File(Environment.getExternalStorageDirectory(),
                "CredenceFleetApp/Databases/StudentPassport/" + centreId + ".db3");
        db.getParentFile().mkdirs();
        db.delete();
        // Holds only the passport schema; callers add rows with execute, as the verification test
        // does for picture 1002.
        runSqlFile(db, PASSPORT_SCHEMA);
        return db;
    }

    /** Runs one statement with its arguments (blobs included). */
    public static void execute(File db, String sql, Object... args) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            database.execSQL(sql, args);
        } finally {
            database.close();
        }
    }

    public static void runSqlFile(File db, String sqlFile) {
        try {
            // The relative path resolves against the working directory, so tests must run from the
            // module root where src/main/sql and stubs sit.
            runSql(db, new String(Files.readAllBytes(Paths.get(sqlFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A missing or unreadable script fails the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static void runSql(File db, String sql) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            // Lines that start with -- are removed, then the text is split at a semicolon followed
            // by optional whitespace and a newline. For example, "CREATE TABLE t(a);\nINSERT INTO
            // t VALUES(1);\n" gives two statements, and split drops the trailing empty piece. A --
            // comment after code on the same line is kept.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                // Pieces made only of whitespace are not sent to SQLite.
                if (!statement.trim().isEmpty()) {
                    database.execSQL(statement);
                }
            }
        } finally {
            database.close();
        }
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The 60-second limit uses wall-clock time, not the looper's clock, because the background
        // work runs on real threads.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // idle() runs only what is already due on the main looper; results posted later by
            // background threads are picked up on a later pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" when a pass after the deadline still finds the
            // condition false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A short real sleep lets background threads make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A photo of one colour, as a camera would store it. */
    public static byte[] jpeg(int colour) {
        // 30 by 40 pixels; the verification test checks for a passport image width of 30.
        Bitmap photo = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Android creates a bound service itself; Robolectric is told which instance answers. */
    public static void bindServices() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Only these three services are registered here.
        for (Class<? extends Service> cls : java.util.Arrays.asList(FleetBioForHYFService.class,
                FleetBioForCredenceService.class, AttendanceExportService.class)) {
            Intent intent = new Intent(app, cls);
            // create() runs the service's onCreate before onBind is asked for its binder.
            Service service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
            // Robolectric then gives this binder to the app's ServiceConnection whenever the app
            // binds with an intent equal to this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // Null for a class bindServices has not created, including before it has first run.
        return (T) services.get(cls);
    }
}
