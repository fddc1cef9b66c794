/*
 * Checks the exam search screen that the main menu opens. The menu picks the screen class from the
 * device's make and model. The screen takes an exam number through a search dialog, shows the
 * candidate's details and subjects, and loads the passport photo from the passport database of a
 * centre. Each stored photo is a solid colour, so the pixel at the centre of the image shows which
 * photo was loaded. Centre 1 holds photos 1001 (red), 1002 (blue) and 1003 (red). Centre 2 holds
 * only 1003 (green).
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsato.ExamHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationSearchActivityTest {

    @Before
    public void examDataAndPhotos() {
        // No Credence device service on this host: Android fails these binds.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.zalrafen.service.SERVICE");
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.zalrafen.algorithms.SERVICE");
        ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        ExamHost.bindServices();
        File centre1 = ExamHost.passportDatabase("1");
        ExamHost.execute(centre1, "insert into CandidatePix (id, Pix) values (?, ?)", 1001, ExamHost.jpeg(Color.RED));
        ExamHost.execute(centre1, "insert into CandidatePix (id, Pix) values (?, ?)", 1002, ExamHost.jpeg(Color.BLUE));
        ExamHost.execute(centre1, "insert into CandidatePix (id, Pix) values (?, ?)", 1003, ExamHost.jpeg(Color.RED));
        File centre2 = ExamHost.passportDatabase("2");
        // Id 1003 is in both centres with different colours. Getting green proves that the photo
        // was read from centre 2 and not from centre 1.
        ExamHost.execute(centre2, "insert into CandidatePix (id, Pix) values (?, ?)", 1003, ExamHost.jpeg(Color.GREEN));
    }

    @Test
    public void hyfSearchShowsCandidateAndPhotoThatEnlargesOnTap() throws Exception {
        VerificationSearchForHYFActivity screen = (VerificationSearchForHYFActivity) searchScreen("Alps", "vericheck");

        // The spaces around the number must be trimmed, because the details are expected to show
        // the number without them.
        search(screen, " 2510101002 ");

        // Blue is photo 1002 from centre 1.
        assertDetails(screen, "Tunde Balogun", "2510101002", "2510101", "2007-11-02", "M", "[101]", Color.BLUE);
        screen.findViewById(R.id.imgPassport).performClick();
        AlertDialog enlarged = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(enlarged.isShowing());
        // The enlarged dialog shows the same blue photo.
        assertColour(Color.BLUE, (ImageView) enlarged.findViewById(R.id.imageView));
    }

    @Test
    public void credenceSearchTakesPhotoFromCentreOfExamNumberAndKeepsIt() throws Exception {
        Activity screen = searchScreen("ZalraFen", "CID");
        assertEquals(VerificationSearchForCredenceActivity.class, screen.getClass());

        search(screen, "2510102001");

        assertDetails(screen, "Ngozi Eze", "2510102001", "2510102", "2008-07-21", "F", "[101, 102]", Color.GREEN);
        // The Credence screen keeps the last candidate's ids in the default shared preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(screen).getString("custid", null));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(screen).getString("centerid", null));
    }

    @Test
    public void searchFromMenuWithUnknownExamNumberSaysCandidateNotFound() throws Exception {
        Activity screen = searchScreen("Alps", "vericheck");
        // The search dialog opens by itself when the screen starts. Dismissing it with the
        // negative button lets the test reopen it from the menu item.
        searchDialog(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(screen).clickMenuItem(R.id.cand_data);
        search(screen, "2510101999");

        assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
        // An unknown number shows only a toast, and the details panel stays invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cand_data).getVisibility());
    }

    /** Main menu's Exam search on a device of the given make and model. */
    private static Activity searchScreen(String manufacturer, String model) throws ClassNotFoundException {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // The menu is built after the make and model are set, so it picks the screen class for
        // that device.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnExamSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // The screen is built from whichever activity class the menu's intent names, using that
        // same intent.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    private static AlertDialog searchDialog(Activity screen) {
        // The looper is idled first so that the dialog fragment has been shown and attached before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SearchDialog");
        assertTrue(dialog.getDialog().isShowing());
        return (AlertDialog) dialog.getDialog();
    }

    private static void search(Activity screen, String examNumber) {
        AlertDialog dialog = searchDialog(screen);
        ((EditText) shadowOf(dialog).getView()).setText(examNumber);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDetails(Activity screen, String name, String examNumber, String centreCode, String dob,
                                      String gender, String subjects, int photoColour) {
        assertEquals(View.VISIBLE, ((LinearLayout) screen.findViewById(R.id.cand_data)).getVisibility());
        assertEquals(name, text(screen, R.id.lblCandidateName));
        assertEquals(examNumber, text(screen, R.id.lblExamno));
        assertEquals(centreCode, text(screen, R.id.lblCentreCode));
        assertEquals(dob, text(screen, R.id.lblDobt));
        assertEquals(gender, text(screen, R.id.lblGender));
        ListView list = (ListView) screen.findViewById(R.id.listSubjects);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        // The subject items are compared through the list's toString form, for example "[101,
        // 102]".
        assertEquals(subjects, shown.toString());
        assertColour(photoColour, (ImageView) screen.findViewById(R.id.imgPassport));
        // A successful search also shows the verification completed dialog.
        assertEquals("Verification Completed!\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertColour(int expected, ImageView view) {
        Bitmap photo = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixel at the centre of the photo is sampled. Each colour channel may differ from the
        // expected value by less than 8, which allows for JPEG loss. The pixel is printed in hex
        // when the check fails.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 8
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 8);
    }
}
