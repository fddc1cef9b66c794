/*
 * Robolectric tests of the verification screens for two fingerprint devices. Each test picks
 * state, centre, subject and paper on LaunchActivity, opens the HYF or Credence screen with the
 * resulting intent, places a synthetic finger and presses verify. It then checks the dialog, the
 * candidate details and AttendanceRecord. Setup makes /sdcard the external storage, builds the
 * database, stores SourceAFIS ANSI templates for candidates 1 and 2, adds a passport photo and
 * binds services. Teardown lifts fingers and removes /sdcard if it was made.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.HEROFUN.LAPI;
import com.dalsato.ExamHost;
import com.dalsato.services.FleetBioForHYFService;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.zalrafen.service.BiometricsService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Random;

/** Jobs 5 and 6: a candidate verified by fingerprint on the HYF sensor and on the Credence device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintVerificationTest {

    private static final File SDCARD = new File("/sdcard");
    // Candidates 1 and 2 sit at centre 1 (code 2510101); finger n is image n, candidate c has 2c-1 and 2c.
    private static final int TUNDE_LEFT = 4;
    /**
     * TUNDE_LEFT, 4, is 2c for c = 2, the left finger stored for candidate 2. NOBODY, 5, lies past
     * the four stored fingers, so its image matches no one.
     */
    private static final int NOBODY = 5;

    /**
     * True only when this run created /sdcard, so liftFingers deletes only a directory it made.
     */
    private boolean sdcardMade;
    private File db;
    /**
     * Kept in a field so the Credence test can take the activity through pause, stop and destroy.
     */
    private ActivityController<WaecVerificationSDKForCredenceActivity> credence;

    @Before
    public void provisionDevice() {
        // On the devices /sdcard is external storage, and the HYF screen writes the capture under /sdcard/Android.
        sdcardMade = !SDCARD.exists();
        new File(SDCARD, "Android").mkdirs();
        // ExamHost resolves its database paths against this directory, so the databases land under
        // /sdcard/CredenceFleetApp.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        for (int id = 1; id <= 2; id++) {
            // Candidate 1 gets fingers 1 (right) and 2 (left); candidate 2 gets fingers 3 and 4.
            ExamHost.execute(db, "UPDATE Candidates SET RightfingerPrint = ?, LeftfingerPrint = ? WHERE Id = ?",
                    template(2 * id - 1), template(2 * id), id);
        }
        // Centre "1" gets picture 1002, a blue 30x40 JPEG; assertTundeShown checks that width.
        ExamHost.execute(ExamHost.passportDatabase("1"), "INSERT INTO CandidatePix (id, Pix) VALUES (?, ?)", 1002, ExamHost.jpeg(Color.BLUE));
        ExamHost.bindServices();
    }

    @After
    public void liftFingers() throws Exception {
        // These are called through the classes, so a placed finger is class-level state that would
        // otherwise carry into the next test.
        LAPI.removeFinger();
        BiometricsService.removeFinger();
        if (sdcardMade) {
            FileUtils.deleteDirectory(SDCARD);
        }
    }

    @Test
    public void hyfSensorFindsTheCandidateAndMarksAttendance() {
        WaecVerificationSDKForHYFActivity screen = hyfScreen();
        screen.btnverify.performClick();
        // The finger is placed after verify is pressed, so the HYF capture has to wait for it; the
        // refusal test uses the opposite order.
        LAPI.placeFinger(finger(TUNDE_LEFT));

        // resultMessage waits for the alert dialog, so this line also waits for matching to
        // finish.
        assertEquals("Verification Completed!\nCandidate registered for the subject.", resultMessage());
        assertTrue(new File(SDCARD, "Android/P15_image_1.bmp").isFile());
        assertTundeShown(screen, screen.findViewById(R.id.lblDobt), screen.findViewById(R.id.lblGender));
    }

    @Test
    public void hyfSensorRefusesAnUnknownFinger() {
        WaecVerificationSDKForHYFActivity screen = hyfScreen();
        LAPI.placeFinger(finger(NOBODY));
        screen.btnverify.performClick();

        assertRefused(screen);
    }

    @Test
    public void credenceDeviceFindsTheCandidateAndMarksAttendance() {
        // Counts SyncLooperThread threads before the screen opens, so the end of the test can
        // check that closing the screen brings the count back.
        long loopers = syncLoopers();
        WaecVerificationSDKForCredenceActivity screen = credenceScreen();
        // The Credence sensor gets an ARGB bitmap of the same gray image that candidate 2's stored
        // left template was built from.
        BiometricsService.placeFinger(bitmap(finger(TUNDE_LEFT)));
        screen.btnverify.performClick();

        assertEquals("Verification Completed!\nCandidate registered for the subject.", resultMessage());
        assertTundeShown(screen, screen.findViewById(R.id.lblDobt), screen.findViewById(R.id.lblGender));

        // Closing the screen ends the threads its device connection started.
        credence.pause().stop().destroy();
        // Waits until the count is back to where it started, within ExamHost.await's 60-second
        // limit.
        ExamHost.await(() -> syncLoopers() == loopers);
    }

    @Test
    public void credenceDeviceRefusesAnUnknownFinger() {
        WaecVerificationSDKForCredenceActivity screen = credenceScreen();
        BiometricsService.placeFinger(bitmap(finger(NOBODY)));
        screen.btnverify.performClick();

        assertRefused(screen);
    }

    private WaecVerificationSDKForHYFActivity hyfScreen() {
        // The manufacturer and model are set to Alps and vericheck before LaunchActivity runs; the
        // HYF screen is then built from the intent it started.
        Intent next = continueFromLaunch("Alps", "vericheck");
        WaecVerificationSDKForHYFActivity screen =
                Robolectric.buildActivity(WaecVerificationSDKForHYFActivity.class, next).setup().get();
        FleetBioForHYFService service = ExamHost.service(FleetBioForHYFService.class);
        // The screen counts as ready only when the service reports its templates loaded and the
        // label shows the device is open.
        ExamHost.await(() -> service.isFingerTemplatesLoaded()
                && "Device open successful".equals(screen.tvLAPImsg.getText().toString()));
        return screen;
    }

    private WaecVerificationSDKForCredenceActivity credenceScreen() {
        // Android binds the device's biometric service and its algorithms service (to which this flow sends nothing).
        Application app = RuntimeEnvironment.getApplication();
        // Binds with this action and package get the fake service's binder; the algorithms intent
        // gets a bare Binder.
        Intent core = new Intent("com.zalrafen.service.SERVICE").setPackage("com.zalrafen.service");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(core,
                new ComponentName("com.zalrafen.service", BiometricsService.class.getName()),
                Robolectric.setupService(BiometricsService.class).onBind(core));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zalrafen.algorithms.SERVICE").setPackage("com.zalrafen.algorithms"),
                new ComponentName("com.zalrafen.algorithms", "com.zalrafen.algorithms.SERVICE"), new Binder());
        Intent next = continueFromLaunch("ZalraFen", "CID");
        // setup() runs create, start, post-create, resume and visible; the controller is kept for
        // the test that destroys the screen.
        credence = Robolectric.buildActivity(WaecVerificationSDKForCredenceActivity.class, next).setup();
        WaecVerificationSDKForCredenceActivity screen = credence.get();
        // The test treats a visible verify button as the sign that screen setup has finished.
        ExamHost.await(() -> screen.btnverify.getVisibility() == View.VISIBLE);
        return screen;
    }

    private Intent continueFromLaunch(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Each choice is followed by an idle of the main looper, so work posted by that selection
        // finishes before the next spinner is searched.
        choose(launch, R.id.ddState, "Lagos");
        choose(launch, R.id.ddCenterArea, "Ikeja Custodian Point");
        choose(launch, R.id.ddCenter, "Lagoon View Secondary School, Ikeja");
        choose(launch, R.id.ddSubjects, "English Language");
        choose(launch, R.id.ddPaper, "English Language 1 (Objective)");
        launch.findViewById(R.id.btnContinue).performClick();
        // The intent LaunchActivity started, or null if Continue started nothing.
        return shadowOf(launch).getNextStartedActivity();
    }

    private static void choose(Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by toString, which for a Subject is its name. If nothing matches,
            // the selection stays as it was; if several items match, the last one wins.
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTundeShown(Activity screen, TextView dob, TextView gender) {
        assertEquals("Tunde Balogun", text(screen, R.id.lblCandidateName));
        // The exam number starts with the centre code checked on the next line.
        assertEquals("2510101002", text(screen, R.id.lblExamno));
        assertEquals("2510101", text(screen, R.id.lblCentreCode));
        assertEquals("2007-11-02", dob.getText().toString());
        assertEquals("M", gender.getText().toString());
        ListView subjects = screen.findViewById(R.id.listSubjects);
        assertEquals(1, subjects.getAdapter().getCount());
        assertEquals("101", subjects.getAdapter().getItem(0));
        BitmapDrawable passport = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgPassport)).getDrawable();
        assertEquals(30, passport.getBitmap().getWidth());
        // Exactly one attendance row: exam number 2510101002, subject 101, paper 1011.
        assertEquals("1|2510101002|101|1011", attendance());
    }

    private void assertRefused(Activity screen) {
        assertEquals("No matching fingerprint found, please try again", resultMessage());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cand_data).getVisibility());
        // With no rows, count is 0 and each max is SQL NULL, which getString returns as null and
        // concatenation prints as "null".
        assertEquals("0|null|null|null", attendance());
    }

    private static long syncLoopers() {
        // Threads are matched by the suffix of their class name, because the nested thread class
        // of BiometricsManager is not referenced directly here.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("BiometricsManager$SyncLooperThread")).count();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Rows of AttendanceRecord, then the last row's exam number, subject and paper. */
    private String attendance() {
        // Opened read-only and closed after each call, so no connection is left open between
        // checks.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Each max is taken separately and text compares by characters. In the two-row test both
        // rows have subject 101, and max(ExamNo) picks 2510101002 over 2510101001.
        try (Cursor c = database.rawQuery("SELECT count(*), max(ExamNo), max(SubjectCode), max(PaperCode) FROM AttendanceRecord", null)) {
            c.moveToFirst();
            return c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3);
        } finally {
            database.close();
        }
    }

    /** Waits for the verification dialog (the progress dialog aside) and gives its message. */
    private static String resultMessage() {
        // A one-element array lets the lambda record the dialog, since a local captured by a
        // lambda must be effectively final.
        AlertDialog[] shown = new AlertDialog[1];
        ExamHost.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is excluded explicitly; if several
                // dialogs qualify, the last one in the list wins.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        return shadowOf(shown[0]).getMessage().toString();
    }

    /** A 256x360 gray ridge image with several singular points, different for each n. */
    private static byte[] finger(int n) {
        // Seeding with n makes finger(n) identical on every call, so a template built in @Before
        // matches the image placed during the test.
        Random random = new Random(n);
        double[] x0 = new double[8];
        double[] y0 = new double[8];
        double[] sign = new double[8];
        for (int i = 0; i < 8; i++) {
            x0[i] = random.nextInt(LAPI.WIDTH);
            y0[i] = random.nextInt(LAPI.HEIGHT);
            sign[i] = random.nextBoolean() ? 1 : -1;
        }
        byte[] gray = new byte[LAPI.IMAGE_SIZE];
        for (int y = 0; y < LAPI.HEIGHT; y++) {
            for (int x = 0; x < LAPI.WIDTH; x++) {
                // Base pattern of rings around the image centre; the phase grows by 2π for every 9
                // pixels of radius, giving a ridge period of 9 pixels.
                double phase = 2 * Math.PI * Math.hypot(x - LAPI.WIDTH / 2, y - LAPI.HEIGHT / 2) / 9;
                for (int i = 0; i < 8; i++) {
                    // Each point adds plus or minus atan2 around itself, which turns by 2π on a
                    // loop around the point and bends the rings there.
                    phase += sign[i] * Math.atan2(y - y0[i], x - x0[i]);
                }
                // Values range from 1 to 255: phase π/2 gives 128 + 127 = 255, and 3π/2 gives 1.
                // The cast keeps the low 8 bits, so 255 is stored as byte -1.
                gray[y * LAPI.WIDTH + x] = (byte) (128 + 127 * Math.sin(phase));
            }
        }
        return gray;
    }

    /** The candidate's stored template: ANSI INCITS 378-2004 made by SourceAFIS from finger n. */
    private static byte[] template(int n) {
        // SourceAFIS reads the image as 500 dpi. The sensors later get the same gray bytes, so the
        // capture and the stored template come from one image.
        return FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate(new FingerprintImage(
                LAPI.WIDTH, LAPI.HEIGHT, finger(n), new FingerprintImageOptions().dpi(500))));
    }

    private static Bitmap bitmap(byte[] gray) {
        int[] pixels = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            // Masking with & 0xff undoes Java's signed byte, so byte -1 becomes 255 before it is
            // used as red, green and blue.
            pixels[i] = Color.rgb(gray[i] & 0xff, gray[i] & 0xff, gray[i] & 0xff);
        }
        // LAPI.WIDTH by LAPI.HEIGHT, the same size as the array from finger.
        return Bitmap.createBitmap(pixels, LAPI.WIDTH, LAPI.HEIGHT, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void hyfCaptureStoppedByPauseLetsTheOfficialTryAgain() {
        ActivityController<WaecVerificationSDKForHYFActivity> controller = Robolectric.buildActivity(
                WaecVerificationSDKForHYFActivity.class, continueFromLaunch("Alps", "vericheck")).setup();
        WaecVerificationSDKForHYFActivity screen = controller.get();
        ExamHost.await(() -> "Device open successful".equals(screen.tvLAPImsg.getText().toString()));
        screen.btnverify.performClick();
        // Pause and resume come while the capture waits for a finger that never arrives; the
        // screen must then end the capture and enable verify again.
        controller.pause().resume();

        ExamHost.await(() -> screen.btnverify.isEnabled());
        assertEquals("Capture failed", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progress.isShowing());
    }

    @Test
    public void credenceGrabWithNoFingerLetsTheOfficialTryAgain() {
        WaecVerificationSDKForCredenceActivity screen = credenceScreen();
        // No finger is placed, so the grab has to end with a toast and verify enabled again.
        screen.btnverify.performClick();

        ExamHost.await(() -> screen.btnverify.isEnabled());
        assertEquals("Fingerprint not loaded", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progress.isShowing());
    }

    @Test
    public void credenceVerificationKeepsUnsynchedAttendanceOfOthers() {
        // An unsynched row (SynchStatus 0) for candidate 2510101001 exists before verification;
        // both rows must remain afterwards, hence a count of 2.
        ExamHost.execute(db, "INSERT INTO AttendanceRecord (Id, ExamNo, SubjectCode, SynchStatus) VALUES (7, '2510101001', '101', 0)");
        WaecVerificationSDKForCredenceActivity screen = credenceScreen();
        BiometricsService.placeFinger(bitmap(finger(TUNDE_LEFT)));
        screen.btnverify.performClick();

        assertEquals("Verification Completed!\nCandidate registered for the subject.", resultMessage());
        assertEquals("2|2510101002|101|1011", attendance());
    }
}
