/*
 * Opens the developer menu through btnDevMenu and checks its rows by position. The rows cover the
 * version, the group values and dev mode, plus items that toggle dev mode, show the ids, pick
 * group values, crash on purpose and log a JSON dump of the helpers under the DEVELOPER tag. The
 * activity is launched on the first openMenu and then reused, so each reopened menu reflects
 * choices made earlier.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.elvenor.blocksSudokuSGGP.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The developer menu. */
public class DeveloperMenuTest extends AppTestSupport {

    /**
     * JUnit makes a new test instance for each test, so this starts null and openMenu launches
     * once per test.
     */
    private MainActivity activity;

    private AlertDialog openMenu() {
        if (activity == null) activity = launch();
        activity.findViewById(R.id.btnDevMenu).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theMenuShowsTheAppsInfoAndTurnsDevModeOnAndOff() {
        AlertDialog menu = openMenu();
        // Rows are asserted by index, so adding a row shifts every later index in these tests.
        CharSequence[] rows = shadowOf(menu).getItems();
        assertEquals("App Version: 1.32", rows[0].toString());
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        assertEquals("Group/Sub/SubSub: " + analytics.tosGroup + "|" + analytics.tosGroupSub + "|" + analytics.tosGroupSubSub, rows[5].toString());
        assertEquals("Dev Mode: false", rows[6].toString());

        // Item 7 turns dev mode on and item 8 turns it off. The menu is reopened to see the new
        // text in row 6.
        choose(menu, 7);
        assertTrue(prefs().getBoolean("isDevModeEnabled", false));
        assertEquals("Dev Mode: true", shadowOf(openMenu()).getItems()[6].toString());
        choose(openMenu(), 8);
        assertFalse(prefs().getBoolean("isDevModeEnabled", true));
    }

    @Test
    public void theMenuShowsTheIdsAndChangesTheGroups() {
        AlertDialog ids = choose(openMenu(), 9);
        String shown = ((TextView) shadowOf(ids).getView()).getText().toString();
        assertEquals("AF_ID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(activity) + "\nTOS_ID: " + TOSAnalytics.getInstance().tosId, shown);

        // Items 10 to 12 each open a picker, and the picked position becomes the value: 3, 5 and
        // 10 give group 3, sub 5 and subsub 10.
        choose(choose(openMenu(), 10), 3);
        choose(choose(openMenu(), 11), 5);
        choose(choose(openMenu(), 12), 10);
        assertEquals(Integer.valueOf(3), TOSAnalytics.getInstance().tosGroup);
        assertEquals(Integer.valueOf(5), TOSAnalytics.getInstance().tosGroupSub);
        assertEquals(Integer.valueOf(10), TOSAnalytics.getInstance().tosGroupSubSub);
    }

    @Test
    public void theMenuCrashesOnPurposeAndDumpsEveryHelper() {
        AlertDialog menu = openMenu();
        // The crash is thrown inside the click listener, so clickOnItem itself throws.
        assertThrows("Test Crash", RuntimeException.class, () -> shadowOf(menu).clickOnItem(13));

        // Clearing first keeps log lines from launch out of the dump.
        ShadowLog.clear();
        choose(openMenu(), 14);
        // Joins every DEVELOPER message into one string before searching it.
        String dump = ShadowLog.getLogsForTag("DEVELOPER").stream().map(l -> l.msg).reduce("", String::concat);
        for (String helper : new String[] {"TOSLifecycle", "TOSUniques", "TOSAnalytics", "TOSLegal", "TOSAdalytics"}) {
            assertTrue(helper, dump.contains("Property Dump " + helper + ":"));
        }
        assertTrue(dump.contains("\"adLTGeneralData\""));
        assertTrue(dump.contains("\"tosId\": \"" + TOSAnalytics.getInstance().tosId + "\""));
    }
}
