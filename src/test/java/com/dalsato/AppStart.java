/*
 * Robolectric test that boots the app from its launcher entry on the sample exam database and
 * prints what the screen after the splash shows. It grants permissions, builds the database
 * through ExamHost, starts whatever activity the launch intent names, and binds the app's
 * services. It then advances the main looper five seconds, builds the activity the splash started
 * and prints its visible text.
 */
package com.dalsato;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as Android would, on the sample exam data, and prints what the main menu shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExamHost.examDatabase(ExamHost.SAMPLE_DATA);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent, so the test follows
        // whichever activity is declared as the entry.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        ExamHost.bindServices();
        // idleFor advances the main looper's clock by five seconds and runs every message that
        // becomes due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Only the intent is recorded; the next activity has to be built by hand. This is null if
        // the splash started nothing, and then getComponent throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + menu.getClass().getSimpleName());
        print(menu.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints visible TextViews in child order, including Buttons and
     * EditTexts, which are TextViews. Visibility is checked only on the TextView itself, so a
     * visible label inside a hidden parent is still printed.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
