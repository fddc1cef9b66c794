/*
 * Checks the splash screen's start-up path. The splash makes the app's storage folders, loads the
 * settings from the exam database and starts the device and sync services. After a delay it opens
 * the main menu, which shows the app and database versions. A second test makes
 * Calendar.getInstance report a date before 2018. The splash then shows a warning, never reaches
 * the menu, and finishes once the warning is cancelled. The needed permissions are granted before
 * each test, so the splash never stops to ask for them.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalsato.ExamHost;
import com.dalsato.dbcontoller.Global;
import com.dalsato.services.AutoSyncService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void splashMakesFoldersLoadsSettingsStartsServicesThenShowsMenuWithVersions() {
        ExamHost.examDatabase(ExamHost.SAMPLE_DATA);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        File app = new File(Environment.getExternalStorageDirectory(), "CredenceFleetApp");
        for (String folder : new String[] {"StudentPassport", "FingerTemplateANSI", "Malpractice"}) {
            assertTrue(folder, new File(app, folder).isDirectory());
        }
        // These settings come from the sample exam database and are kept in the Global singleton.
        assertEquals(1, Global.getInstance().getSetting().getCountryID());
        assertEquals(2026, Global.getInstance().getSetting().getExamYear());
        List<String> started = startedServices(splash);
        assertTrue(started.contains(FleetBioForHYFService.class.getName()));
        assertTrue(started.contains(FleetBioForCredenceService.class.getName()));
        assertTrue(started.contains(AutoSyncService.class.getName()));
        // The menu is not opened at once. The main looper has to run on by five seconds before the
        // delayed launch fires.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        assertEquals("App_Version:-2.0.1\nDb_Version:-0.0.0.0",
                ((TextView) menu.findViewById(R.id.lblVersion)).getText().toString());
    }

    @Test
    public void deviceDateBefore2018ShowsWarningAndStaysOffTheMenu() {
        ExamHost.examDatabase(ExamHost.SAMPLE_DATA);
        Calendar deviceDate = Calendar.getInstance();
        deviceDate.set(2017, Calendar.DECEMBER, 31);
        SplashScreenActivity splash;
        // CALLS_REAL_METHODS keeps every other static Calendar method real. Only getInstance is
        // faked, and only while the activity is built, because closing the mock restores it.
        try (MockedStatic<Calendar> clock = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            clock.when(Calendar::getInstance).thenReturn(deviceDate);
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        }

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Device date is not set", shadowOf(warning).getMessage().toString());
        // Even ten seconds later no menu has been opened, so the warning blocks the delayed
        // launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
        warning.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the warning finishes the splash. The device service was never started.
        assertTrue(splash.isFinishing());
        assertFalse(startedServices(splash).contains(FleetBioForHYFService.class.getName()));
    }

    private static List<String> startedServices(SplashScreenActivity splash) {
        List<String> started = new ArrayList<>();
        // Each call takes one intent off the queue of started services, so the loop drains it. A
        // second call for the same activity finds nothing left.
        for (Intent i; (i = shadowOf(splash).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }
}
