/*
 * Checks that the main menu shows the version pair stored in the Versions preferences. It also
 * checks that each button starts its screen and finishes the menu, that the exam search target
 * depends on the device manufacturer and model, and that exit finishes the menu.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void buttonsOpenTheirScreensAndSearchFollowsTheDeviceModel() {
        // what the splash's device tracker task keeps for the menu
        RuntimeEnvironment.getApplication().getSharedPreferences("Versions", 0).edit()
                .putString("app", "2.0.1").putString("db", "0.0.0.1").commit();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The label joins the two stored versions as an App_Version:- line and a Db_Version:-
        // line.
        assertEquals("App_Version:-2.0.1\nDb_Version:-0.0.0.1",
                ((TextView) menu.findViewById(R.id.lblVersion)).getText().toString());

        assertEquals(LaunchActivity.class.getName(), press(R.id.btnVerification).getComponent().getClassName());
        assertEquals(CaptureMalpracticeActivity.class.getName(), press(R.id.btnMalpractice).getComponent().getClassName());

        // Each row pairs a manufacturer and model with the expected search activity; the last row,
        // a pair not otherwise listed, also gets the HYF search.
        String[][] models = {{"Alps", "vericheck", "VerificationSearchForHYFActivity"},
                {"Samsung", "GT-I8190", "VerificationSearchForCredenceActivity"},
                {"ZalraFen", "CID", "VerificationSearchForCredenceActivity"},
                {"Google", "Pixel 8", "VerificationSearchForHYFActivity"}};
        for (String[] model : models) {
            ShadowBuild.setManufacturer(model[0]);
            ShadowBuild.setModel(model[1]);
            Intent search = press(R.id.btnExamSearch);
            // The model serves as the failure message, naming the row that went wrong.
            assertEquals(model[1], "com.dalsato.activities." + model[2], search.getComponent().getClassName());
            assertTrue(search.getBooleanExtra("search", false));
        }

        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnmenuexit).performClick();
        assertTrue(menu.isFinishing());
    }

    /**
     * Builds a new menu for every press, since a click finishes the menu; idling runs posted work
     * before the started intent is read.
     */
    private static Intent press(int button) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        return shadowOf(menu).getNextStartedActivity();
    }
}
