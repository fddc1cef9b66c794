/*
 * Drives the launch screen under Robolectric against a database seeded from the sample data plus
 * extra rows. It covers the cascading state, custodian point, centre, subject and paper spinners,
 * the toasts that refuse Continue until each choice is made, and the verification activity
 * Continue opens for the simulated device. A second test checks that the country in the global
 * settings picks the first spinner's label. A third reads the attendance report dialog from the
 * options menu. Small helpers click Continue, select with a looper idle and read spinner entries.
 */
package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.dalsato.ExamHost;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.SettingsDetail;
import com.dalsato.services.FleetBioForHYFService;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void choicesNarrowEachOtherAndContinueOpensVerificationForTheDeviceModel() {
        // Starts the app with the sample data and returns its database file; the extra state,
        // custodian point, centre and candidate rows must be written before the launch activity is
        // built, because its first spinner is already filled right after setup.
        File db = ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        ExamHost.runSql(db, "INSERT INTO state (Id, State) VALUES (30, 'Oyo');\n"
                + "INSERT INTO CustodianPoint (ID, Name, stateId) VALUES (2, 'Ibadan Custodian Point', 30);\n"
                + "INSERT INTO CustodianPoint (ID, Name, stateId) VALUES (3, 'Oyo Town Custodian Point', 30);\n"
                + "INSERT INTO Centre (Id, Center, CentreCode, CustodianPointId) VALUES (3, 'Ibadan Grammar School', '3010201', 2);\n"
                + "INSERT INTO Centre (Id, Center, CentreCode, CustodianPointId) VALUES (4, 'Oyo Town High School', '3010301', 3);\n");
        // One synthetic template serves as both fingers of both candidates, since the test only
        // needs templates the service can load, not distinct ones.
        byte[] finger = ansiTemplate();
        String candidate = "INSERT INTO Candidates (Id, Name, ExamNum, CentreID, LeftfingerPrint, RightfingerPrint) VALUES (?, ?, ?, ?, ?, ?)";
        // Candidate 4 sits at centre 3, reached through Oyo and custodian point 2, and candidate 5
        // at centre 4 under point 3, so only the first should be loaded once centre 3 is chosen.
        ExamHost.execute(db, candidate, 4, "Bola Ade", "3010201001", 3, finger, finger);
        ExamHost.execute(db, candidate, 5, "Kemi Ojo", "3010301001", 4, finger, finger);
        // The manufacturer and model set here decide which verification activity Continue opens;
        // this pair leads to the HYF activity.
        ShadowBuild.setManufacturer("Alps");
        ShadowBuild.setModel("vericheck");
        // The template service bound here is the one later fetched through ExamHost.service and
        // polled for loaded templates.
        ExamHost.bindServices();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The spinner is labelled State here, the same label the second test expects when no
        // setting is present.
        assertEquals("State", launch.findViewById(R.id.ddState).getContentDescription());

        // Position 0 is the placeholder in every spinner checked here; Lagos comes from the sample
        // data and Oyo from the inserted row, so Oyo is position 2.
        assertEquals("[-select item-, Lagos, Oyo]", items(launch, R.id.ddState));
        // With nothing chosen, Continue is refused at the centre check and starts no activity.
        continueAndToast(launch, "Please select an Examination Center");
        // Choosing Oyo, state 30, refills the custodian points with the two rows whose stateId is
        // 30.
        choose(launch, R.id.ddState, 2);
        assertEquals("[-select item-, Ibadan Custodian Point, Oyo Town Custodian Point]", items(launch, R.id.ddCenterArea));
        // Ibadan Custodian Point has ID 2, so only centre 3, whose CustodianPointId is 2, is
        // offered; centre 4 belongs to point 3.
        choose(launch, R.id.ddCenterArea, 1);
        assertEquals("[-select item-, Ibadan Grammar School]", items(launch, R.id.ddCenter));
        choose(launch, R.id.ddCenter, 1);
        // A centre alone is not enough: the next refusal asks for a subject, and after that for a
        // paper.
        continueAndToast(launch, "Please select an Examination Subject");
        assertEquals("[-select item-, English Language, Mathematics]", items(launch, R.id.ddSubjects));
        // Position 2 is Mathematics, and the paper list then holds only that subject's two papers.
        choose(launch, R.id.ddSubjects, 2);
        assertEquals("[-select item-, Mathematics 1 (Objective), Mathematics 2 (Essay)]", items(launch, R.id.ddPaper));
        continueAndToast(launch, "Please select a Paper");
        choose(launch, R.id.ddPaper, 2);

        // With all five choices made, Continue stores the custodian point ID, centre ID and centre
        // code in the default preferences and starts verification.
        launch.findViewById(R.id.btnContinue).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launch);
        assertEquals("2", prefs.getString("custid", null));
        assertEquals("3", prefs.getString("centerid", null));
        assertEquals("3010201", prefs.getString("SavecentreCode", null));
        Intent hyf = shadowOf(launch).getNextStartedActivity();
        assertEquals(WaecVerificationSDKForHYFActivity.class.getName(), hyf.getComponent().getClassName());
        Attendance attendance = (Attendance) hyf.getSerializableExtra("attendance");
        // The attendance carries state 30 from the inserted row, the subject and paper codes the
        // sample data gives Mathematics and its second paper, centre code 3010201 and matching
        // type 1.
        assertEquals("30 102 1022 3010201 1", attendance.getStateid() + " " + attendance.getSubjectCode()
                + " " + attendance.getPaperCode() + " " + attendance.getCentercode() + " " + attendance.getMatchingType());
        // the HYF service loads the templates of the chosen centre's candidates only (two fingers each)
        FleetBioForHYFService service = ExamHost.service(FleetBioForHYFService.class);
        // Loading finishes asynchronously; the wait ends once the service reports its templates
        // loaded and a newer toast has replaced the paper prompt, so the next assertion reads the
        // service's own toast.
        ExamHost.await(() -> service.isFingerTemplatesLoaded()
                && !"Please select a Paper".equals(ShadowToast.getTextOfLatestToast()));
        // The two fingers of the single candidate at centre 3 give 2; counting candidate 5 as well
        // would give 4.
        assertEquals("2 Finger data loaded", ShadowToast.getTextOfLatestToast());

        // With this manufacturer and model the same Continue opens the other verification
        // activity, which also receives the centre ID, matching type and centre code as separate
        // extras.
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("GT-I8190");
        launch.findViewById(R.id.btnContinue).performClick();
        Intent credence = shadowOf(launch).getNextStartedActivity();
        assertEquals(WaecVerificationSDKForCredenceActivity.class.getName(), credence.getComponent().getClassName());
        assertEquals("3010201", ((Attendance) credence.getSerializableExtra("attendance")).getCentercode());
        assertEquals("3", credence.getStringExtra("id"));
        assertEquals(1, credence.getIntExtra("MatchingType", 0));
        assertEquals("3010201", credence.getStringExtra("centreCode"));
    }

    @Test
    public void unsetCountryGetsTheNigeriaLayoutAndAnotherCountryTheGeneralOne() {
        // Each activity is built after the global setting is replaced, so each one sees the value
        // set just before it.
        ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        ExamHost.bindServices();
        // A null setting is treated as an unset country and yields the State label.
        Global.getInstance().setSetting(null);
        assertEquals("State", Robolectric.buildActivity(LaunchActivity.class).setup().get()
                .findViewById(R.id.ddState).getContentDescription());
        // A setting with country ID 2 gives the general layout, where the same spinner is labelled
        // Region.
        SettingsDetail ghana = new SettingsDetail();
        ghana.setCountryID(2);
        Global.getInstance().setSetting(ghana);
        assertEquals("Region", Robolectric.buildActivity(LaunchActivity.class).setup().get()
                .findViewById(R.id.ddState).getContentDescription());
    }

    @Test
    public void attendanceReportCountsAllUnsynchedAndSynchedRecords() {
        File db = ExamHost.startedApp(ExamHost.SAMPLE_DATA);
        // Three records, one with SynchStatus 1 and two with 0, so the report reads 3 in total, 2
        // unsynched and 1 synched.
        ExamHost.runSql(db, "INSERT INTO AttendanceRecord (Id, ExamNo, SynchStatus) VALUES (1, '2510101001', 1);\n"
                + "INSERT INTO AttendanceRecord (Id, ExamNo, SynchStatus) VALUES (2, '2510101002', 0);\n"
                + "INSERT INTO AttendanceRecord (Id, ExamNo, SynchStatus) VALUES (3, '2510102001', 0);\n");
        ExamHost.bindServices();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The report opens from the options menu item as an alert dialog, and its whole message is
        // compared.
        shadowOf(launch).clickMenuItem(R.id.cand_data);
        assertEquals("Total number of Candidates: 3\nUnsynched Records: 2\nSynched Records: 1",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Clicks Continue, expects the latest toast to be the given refusal and checks that no
     * activity was started, which keeps a refused click from hiding behind an earlier start.
     */
    private static void continueAndToast(LaunchActivity launch, String message) {
        launch.findViewById(R.id.btnContinue).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    /**
     * Selection listeners run through the main looper, so idling it lets a choice refill the
     * dependent spinners before the caller reads them.
     */
    private static void choose(LaunchActivity launch, int spinner, int position) {
        ((Spinner) launch.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders every spinner entry, placeholder included, in List.toString form such as [-select
     * item-, Lagos, Oyo].
     */
    private static String items(LaunchActivity launch, int spinner) {
        Spinner s = launch.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) {
            items.add(String.valueOf(s.getItemAtPosition(i)));
        }
        return items.toString();
    }

    // ANSI 378 template of a synthetic ridge pattern with several singular points
    private static byte[] ansiTemplate() {
        // Builds a 300x300 gray image whose level follows the sine of a phase made of rings around
        // the image centre plus, for each point, plus or minus its angle around that point, which
        // bends the ridges into singular points.
        int size = 300;
        double[][] points = {{60, 80, 1}, {220, 70, -1}, {150, 150, 1}, {80, 230, -1}, {230, 220, 1}, {150, 40, -1}};
        byte[] gray = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // At (150,150) the ring term is 0 and nine pixels out it has advanced by a full
                // 2π, so the ridge period is 9 pixels.
                double phase = 2 * Math.PI * Math.hypot(x - 150, y - 150) / 9;
                for (double[] p : points) {
                    phase += p[2] * Math.atan2(y - p[1], x - p[0]);
                }
                // Levels stay between 8 and 248; the cast wraps those above 127 into negative
                // bytes while keeping the unsigned gray value, so 248 is stored as -8.
                gray[y * size + x] = (byte) (128 + 120 * Math.sin(phase));
            }
        }
        // SourceAFIS extracts a template at 500 dpi and serializes it in the ANSI 378 form that
        // the candidate fingerprint columns receive.
        return FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate(
                new FingerprintImage(size, size, gray, new FingerprintImageOptions().dpi(500))));
    }
}
