/*
 * Exercises malpractice capture against a database seeded from an exam-data script in a temporary
 * file: the newer capture screen, the older one, and the camera screen both use for evidence.
 * Robolectric does not run started activities, create preview surfaces or fire camera callbacks,
 * so helpers do it by hand. openCamera builds the camera screen from the recorded intent and
 * creates its surface, takePhoto delivers a JPEG to the stored callback and saves, and backFrom
 * hands the result back. Native graphics mode gives real bitmaps, so saved and shown photos can be
 * decoded and measured.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.dalsato.ExamHost;
import com.dalsato.dbcontoller.DbFileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MalpracticeTest {

    /**
     * Settings give country 3 and exam type 2, which saved records copy; centre 4120305 is the
     * prefix of the valid exam numbers, Biology has two papers and Chemistry one, and offence
     * codes 11 and 12 sit at spinner positions 1 and 2.
     */
    private static final String EXAM_DATA =
            "INSERT INTO Settings (CountryID, ExamType, ExamYear) VALUES (3, 2, 2025);\n"
            + "INSERT INTO Centre (Id, Center, CentreCode, CustodianPointId) VALUES (7, 'Riverside Academy', '4120305', 1);\n"
            + "INSERT INTO subjects (SubjectCode, Subject) VALUES ('301', 'Biology');\n"
            + "INSERT INTO subjects (SubjectCode, Subject) VALUES ('302', 'Chemistry');\n"
            + "INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('3011', 'Biology 1', 'Objective', '301');\n"
            + "INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('3013', 'Biology 3 (Practical)', 'Practical', '301');\n"
            + "INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('3021', 'Chemistry 1', 'Objective', '302');\n"
            + "INSERT INTO offence (code, name) VALUES ('11', 'Collusion');\n"
            + "INSERT INTO offence (code, name) VALUES ('12', 'Smuggling of foreign material');\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Database file of the started app, read by values and altered directly by the failing-save
     * test.
     */
    private File db;

    @Before
    public void startApp() throws Exception {
        // The script is written to disk because startedApp is given a file path.
        File data = tmp.newFile("exam-data.sql");
        Files.write(data.toPath(), EXAM_DATA.getBytes(StandardCharsets.UTF_8));
        db = ExamHost.startedApp(data.getAbsolutePath());
    }

    @Test
    public void malpracticeFromMenuIsSavedWithItsEvidence() {
        // Starting from the menu checks that its button launches this screen, which is then built
        // from the exact intent the menu recorded.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnMalpractice).performClick();
        idle();
        CaptureMalpracticeActivity screen = Robolectric.buildActivity(CaptureMalpracticeActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("-select-", "Collusion", "Smuggling of foreign material"), items(screen.ddoffence));
        assertEquals(Arrays.asList("-select item-", "Biology", "Chemistry"), items(screen.ddsubjects));
        // Picking Biology reloads the papers to its two; paper position 2 is 3013 and offence
        // position 2 is code 12.
        select(screen.ddsubjects, 1);
        assertEquals(Arrays.asList("-select item-", "Biology 1", "Biology 3 (Practical)"), items(screen.ddPapers));
        select(screen.ddPapers, 2);
        select(screen.ddoffence, 2);
        fill(screen, "4120305017", "Mrs Okafor", "Notes in a calculator case");
        // One 80x40 photo is captured and returned before saving, so the record gets one evidence
        // image.
        takePhoto(screen, openCamera(screen, screen.btnevidence), photo());
        screen.btnsave.performClick();

        assertEquals("Record saved successfully", ShadowToast.getTextOfLatestToast());
        // Only the first 11 characters of DateTime are compared, the UTC date plus the T
        // separator, so the time part does not matter.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = utc.format(new Date());
        // The row's own Id is selected last and reused as the expected value, so the assertion
        // covers the other columns and the id links the record to its image row.
        List<String> record = values("select ExamNo, PaperCode, OffenceCode, OffenceDetails, ExamYear, CountryId,"
                + " ExamType, SynchStatus, substr(DateTime, 1, 11), Id from MalpracticeRecord");
        String id = record.get(9);
        // CountryId 3 and ExamType 2 come from the Settings row, SynchStatus 0 marks the record
        // unsynchronised, and ExamYear is compared with the year of today's UTC date.
        assertEquals(Arrays.asList("4120305017", "3013", "12", "Notes in a calculator case",
                today.substring(0, 4), "3", "2", "0", today, id), record);
        List<String> images = values("select MalpracticeId, SynchStatus, Filename from MalpracticeImages");
        assertEquals(Arrays.asList(id, "0"), images.subList(0, 2));
        // Filename holds a full path in the malpractice folder, named by the record id and
        // followed by a comma, so the comma is stripped before decoding.
        String folder = DbFileManager.getMalpracticeFolder().getAbsolutePath() + File.separator;
        String filename = images.get(2);
        assertTrue(filename, filename.startsWith(folder) && filename.endsWith("/" + id + ".jpg,"));
        Bitmap saved = BitmapFactory.decodeFile(filename.substring(0, filename.length() - 1));
        // The 80x40 photo is stored as 40x80, a quarter turn.
        assertEquals(Arrays.asList(40, 80), Arrays.asList(saved.getWidth(), saved.getHeight()));
        // After a save the form is reset: exam number cleared, paper back to the placeholder and
        // the evidence count back to 0.
        assertEquals("", screen.txtexamno.getText().toString());
        assertEquals(0, screen.ddPapers.getSelectedItemPosition());
        assertEquals("0 Evidence Captured", screen.captureImageText.getText().toString());

        // The second record is saved on the same screen with no photo, showing evidence is
        // optional; Chemistry's only paper 3021 and offence 11 are chosen.
        fill(screen, "4120305021", "Mrs Okafor", "");
        select(screen.ddsubjects, 2);
        select(screen.ddPapers, 1);
        select(screen.ddoffence, 1);
        assertTrue("next record without a photo", says(screen.btnsave, "Record saved successfully"));
        // Ordered by rowid, both records appear in save order.
        assertEquals(Arrays.asList("4120305017", "3013", "4120305021", "3021"),
                values("select ExamNo, PaperCode from MalpracticeRecord order by rowid"));
    }

    @Test
    public void refusedSubmissionsSaveNothing() {
        CaptureMalpracticeActivity screen = Robolectric.buildActivity(CaptureMalpracticeActivity.class).setup().get();
        // Nine digits are refused for length; the ten-digit numbers used elsewhere pass.
        fill(screen, "412030501", "Mrs Okafor", "");
        assertTrue(says(screen.btnsave, "Ensure you input the full Examination Number"));
        fill(screen, "4120305017", "Mrs Okafor", "");
        // Each missing field, offence, then paper, then invigilator, gives the same Data required
        // toast, so the assertion labels tell the steps apart.
        assertTrue("no offence", says(screen.btnsave, "Data required"));
        select(screen.ddoffence, 1);
        assertTrue("no paper", says(screen.btnsave, "Data required"));
        // Chemistry and its paper are chosen so the only gap left is the cleared invigilator.
        select(screen.ddsubjects, 2);
        select(screen.ddPapers, 1);
        screen.txtinvigilator.setText("");
        assertTrue("no invigilator", says(screen.btnsave, "Data required"));
        // Prefix 4120399 matches no centre row, so the number is refused as an unknown centre
        // although its length is right.
        fill(screen, "4120399017", "Mrs Okafor", "");
        assertTrue(says(screen.btnsave, "Invalid center name"));
        // None of the refused attempts wrote a row.
        assertEquals(Collections.emptyList(), values("select * from MalpracticeRecord"));
        fill(screen, "4120305017", "Mrs Okafor", "");
        // Dropping the table makes the app's insert fail, which must be reported with the form
        // left filled.
        ExamHost.execute(db, "DROP TABLE MalpracticeRecord");
        assertTrue("database refuses the record", says(screen.btnsave, "Record not saved"));
        assertEquals("4120305017", screen.txtexamno.getText().toString());
    }

    @Test
    public void evidencePhotoFromCameraShowsRotatedAndCounted() {
        CaptureMalpracticeActivity screen = Robolectric.buildActivity(CaptureMalpracticeActivity.class).setup().get();
        // The camera is opened through the evidence button, and openCamera's surface callbacks set
        // the preview running.
        CameraActivity camera = openCamera(screen, screen.btnevidence);
        Camera device = camera.mCamera;
        assertTrue(shadowOf(device).isPreviewing());
        // The display orientation is 90 degrees and the preview size equals the 640x480 that
        // openCamera emits.
        assertEquals(90, shadowOf(device).getDisplayOrientation());
        Camera.Size previewSize = device.getParameters().getPreviewSize();
        assertEquals(Arrays.asList(640, 480), Arrays.asList(previewSize.width, previewSize.height));

        takePhoto(screen, camera, photo());

        // After capture and save, the capture button is disabled, the camera released and the
        // camera screen finishing.
        assertFalse(camera.btncapture.isEnabled());
        assertTrue(shadowOf(device).isReleased());
        assertTrue(camera.isFinishing());
        assertEquals(View.VISIBLE, screen.imgsnappedpix.getVisibility());
        // The shown bitmap is 40x80 with red on top and blue below: a clockwise quarter turn moves
        // the photo's left half, x below 40, to rows below 40, and the loose thresholds allow for
        // JPEG blur.
        Bitmap shown = ((BitmapDrawable) screen.imgsnappedpix.getDrawable()).getBitmap();
        assertEquals(Arrays.asList(40, 80), Arrays.asList(shown.getWidth(), shown.getHeight()));
        assertTrue(Color.red(shown.getPixel(20, 10)) > 200 && Color.blue(shown.getPixel(20, 10)) < 60);
        assertTrue(Color.blue(shown.getPixel(20, 70)) > 200 && Color.red(shown.getPixel(20, 70)) < 60);
        assertEquals("1 Evidence Captured", screen.captureImageText.getText().toString());

        CameraActivity again = openCamera(screen, screen.btnevidence);
        // Leaving with back returns no photo, so the count stays at 1.
        again.btnback.performClick();
        backFrom(again, screen);
        assertEquals("back without saving adds nothing", "1 Evidence Captured", screen.captureImageText.getText().toString());
    }

    @Test
    public void cameraIsReleasedWhenTheScreenIsDestroyed() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        Camera device = controller.get().mCamera;
        // Recreating destroys the first instance, which must release its camera, while the new
        // instance holds its own open camera.
        controller.recreate();
        assertTrue(shadowOf(device).isReleased());
        assertFalse(shadowOf(controller.get().mCamera).isReleased());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsReportedAndTheCameraScreenCloses() {
        // With open throwing, the camera screen shows a toast and finishes during setup.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(camera.isFinishing());
        assertEquals("Camera is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderScreenValidatesAndStoresTheRecordWithItsEvidence() {
        MalpracticeCaptureActivity screen = Robolectric.buildActivity(MalpracticeCaptureActivity.class).setup().get();
        assertEquals(Arrays.asList("-select-", "Collusion", "Smuggling of foreign material"), items(screen.ddoffence));
        screen.txtexamno.setText("4120305017");
        screen.txtinvigilator.setText("Mr Bello");
        // The older screen takes the centre code as typed text and refuses one that matches no
        // centre.
        screen.txtmalCenters.setText("4120305");
        assertTrue("no offence", says(screen.btnsave, "Data required"));
        select(screen.ddoffence, 1);
        screen.txtmalCenters.setText("4120399");
        assertTrue(says(screen.btnsave, "Invalid center name"));
        screen.txtmalCenters.setText("4120305");
        screen.txtDetails.setText("Phone in pocket");
        // This screen also takes its evidence from the camera before saving.
        takePhoto(screen, openCamera(screen, screen.btnevidence), photo());
        assertTrue(says(screen.btnsave, "Record saved successfully"));
        assertEquals("", screen.txtexamno.getText().toString());

        // The camera is opened and then left with back, so the second record gets no evidence
        // path.
        CameraActivity again = openCamera(screen, screen.btnevidence);
        again.btnback.performClick();
        backFrom(again, screen);
        screen.txtexamno.setText("4120305021");
        screen.txtinvigilator.setText("Mr Bello");
        screen.txtmalCenters.setText("4120305");
        select(screen.ddoffence, 2);
        assertTrue("next record, camera left with back", says(screen.btnsave, "Record saved successfully"));

        // Each row yields seven values, so the first row spans indexes 0 to 6 and the second 7 to
        // 13; Offence holds the code, and the second EvidencePixUrl is null because no photo came
        // back.
        List<String> records = values("select Examno, Invigilator, Detail, Offence, Centercode, IsSync, EvidencePixUrl"
                + " from Malpractice order by rowid");
        assertEquals(Arrays.asList("4120305017", "Mr Bello", "Phone in pocket", "11", "4120305", "0"), records.subList(0, 6));
        // The first record's evidence path decodes to the rotated 40x80 image.
        Bitmap saved = BitmapFactory.decodeFile(records.get(6));
        assertEquals(Arrays.asList(40, 80), Arrays.asList(saved.getWidth(), saved.getHeight()));
        assertEquals(Arrays.asList("4120305021", "Mr Bello", "", "12", "4120305", "0", null), records.subList(7, 14));
    }

    /** The device's camera service refuses to connect, as when another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replacing the static open makes every camera open in the annotated test throw, as when
         * the camera service refuses a connection.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Evidence button, then Android's part: the camera screen starts and its preview surface is created. */
    private static CameraActivity openCamera(Activity screen, View evidence) {
        // The click only records a for-result intent; peeking leaves it queued so backFrom can
        // take it later.
        evidence.performClick();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
        // The preview SurfaceView is the first child of the camera_preview frame; its fake holder
        // never creates a surface, so each registered callback is told directly and then a 640x480
        // change is emitted.
        SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        // assertSame confirms the camera was given this holder as its preview display.
        assertSame(holder, shadowOf(camera.mCamera).getPreviewDisplay());
        return camera;
    }

    /** Capture, the camera delivering the JPEG to the callback takePicture was given, Save, and the result back. */
    private static void takePhoto(Activity screen, CameraActivity camera, byte[] jpeg) {
        Camera device = camera.mCamera;
        camera.btncapture.performClick();
        // The shadow camera keeps the JPEG callback passed to takePicture in a private field;
        // calling it hands over the photo as the hardware would.
        Camera.PictureCallback delivered = ReflectionHelpers.getField(device, "mJpegCallback");
        delivered.onPictureTaken(jpeg, device);
        // Save returns the photo as the camera screen's result, which backFrom then delivers.
        camera.btnsave.performClick();
        backFrom(camera, screen);
    }

    /** The camera screen's result handed to the screen that started it. */
    private static void backFrom(CameraActivity camera, Activity screen) {
        // Takes the queued for-result start and passes its intent, with the camera's result code
        // and data, to receiveResult, which calls the starting screen's onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
    }

    /** An 80x40 JPEG, red on the left half and blue on the right. */
    private static byte[] photo() {
        // Pixels with x below 40 are red and the rest blue; quality 95 keeps the two halves
        // distinct after compression.
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, x < 40 ? Color.RED : Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static boolean says(View button, String message) {
        // Clearing earlier toasts means only a toast from this click can match.
        ShadowToast.reset();
        button.performClick();
        return ShadowToast.showedToast(message);
    }

    private static void fill(CaptureMalpracticeActivity screen, String examNumber, String invigilator, String details) {
        screen.txtexamno.setText(examNumber);
        screen.txtinvigilator.setText(invigilator);
        screen.txtDetails.setText(details);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * Lists every entry in order, placeholder first.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items;
    }

    /**
     * Opens the file read-only on its own connection and flattens all rows, column by column, into
     * strings with SQL NULL as null; no rows give an empty list.
     */
    private List<String> values(String sql) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery(sql, null)) {
            List<String> values = new ArrayList<>();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    values.add(cursor.getString(i));
                }
            }
            return values;
        } finally {
            database.close();
        }
    }

    /**
     * Runs tasks queued on the main looper, such as the spinner selection callbacks that refill
     * dependent spinners.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
