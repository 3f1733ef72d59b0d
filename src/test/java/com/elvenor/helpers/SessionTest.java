/*
 * Checks session handling in TOSAnalytics. Only a return after more than 30 minutes away starts a
 * session, and that start sends the return, daily-open and install-window events that fit the gap.
 * Every stop saves the helper singletons into prefs, and a restart reads them back.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** Sessions, and the helpers' saved state. */
public class SessionTest extends AppTestSupport {

    private static final long MINUTE = 60;

    @Test
    public void onlyAReturnAfterMoreThan30MinutesStartsANewSession() {
        launch();
        TOSAnalytics analytics = TOSAnalytics.getInstance();

        // 29 minutes is under the threshold, so the count and the start event stay at one.
        backgroundFor(29 * MINUTE);
        assertEquals(1, analytics.cLTSeshCount);
        assertEquals(1, count("cSessionStart"));

        backgroundFor(31 * MINUTE);
        assertEquals(2, analytics.cLTSeshCount);
        assertEquals(2, count("cSessionStart"));
        // signum compares the bank with zero without the scale mattering, as BigDecimal.equals
        // would.
        assertTrue(analytics.lifetimeSecondsActiveBank.signum() > 0); // the first session's time
        assertNull(TOSAdalytics.getInstance().adSessionGeneralData.get("full")); // new ad session
        // Requests counted after the new ad session began show that fetching started again.
        assertTrue(adCount("full", "req") > 0);
        assertEquals(analytics.latestMainActivityOnStopTimestamp, analytics.previousSeshEndTimestamp);
    }

    @Test
    public void aReturnSendsTheDailyOpenAndReturnedEventsTheGapCallsFor() {
        launch();
        TOSAnalytics analytics = TOSAnalytics.getInstance();

        // 84 hours in microseconds is 3.5 days, enough for the 72-hour return but not the 168-hour
        // one.
        analytics.previousSeshStartTimestamp = Common.NOW_MICROS() - 84L * 3600 * 1000000; // 3.5 days
        backgroundFor(31 * MINUTE);
        assertEquals(1, count("cReturned72"));
        assertEquals(0, count("cReturned168"));
        assertEquals(2, count("cDailyOpen"));
        assertEquals(0, count("cDailyOpenTodayAndYest"));
        assertEquals(1, count("cLTDaysActive2"));

        Calendar yesterdayNoon = Calendar.getInstance();
        yesterdayNoon.add(Calendar.DATE, -1);
        yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        // Yesterday noon, converted from milliseconds to microseconds, makes the gap exactly one
        // calendar day, so this return counts as an open today and yesterday.
        analytics.previousSeshStartTimestamp = yesterdayNoon.getTimeInMillis() * 1000;
        backgroundFor(24 * 60 * MINUTE);
        assertEquals(1, count("cDailyOpenTodayAndYest"));
        // The install day, the 3.5-day return and this return make three active days.
        assertEquals(3, analytics.cDaysActive);
        // every event of the session start reads the end of the session before it
        assertEquals(1, params("cDailyOpenTodayAndYest").getLong("cDaysSincePreviousSesh"));
        assertEquals(1, params("cSessionStart").getLong("cDaysSincePreviousSesh"));
    }

    @Test
    public void aSecondSessionSendsTheOpenWindowEventsOfItsTimeSinceInstall() {
        launch();
        // 30 hours back fits the after-24, 24–48 and 24–168 windows, but not within-24 or
        // after-168.
        TOSAnalytics.getInstance().installTimestamp -= 30L * 3600 * 1000000;
        backgroundFor(31 * MINUTE);

        assertEquals(1, count("cOpenAfter24"));
        assertEquals(1, count("cOpenBetween24And48"));
        assertEquals(1, count("cOpenBetween24And168"));
        assertEquals(0, count("cOpenWithin24"));
        assertEquals(0, count("cOpenAfter168"));
    }

    @Test
    public void everyStopSavesTheHelpersAndTheyAreRestoredAfterARestart() throws Exception {
        launch();
        String tosId = TOSAnalytics.getInstance().tosId;
        controller.pause().stop();
        // Every helper writes its singleton under a key ending in -sSoleInstance-Object.
        for (String key : new String[] {"Analytics", "TOSUniques", "TOSLegal", "TOSAdalytics"}) {
            assertFalse(prefs().getString(key + "-sSoleInstance-Object", "").isEmpty());
        }

        restartProcess();
        assertTrue(TOSAdalytics.getInstance().adSessionGeneralData.isEmpty()); // the new process's session
        assertEquals(1, adCount("banner", "req")); // the lifetime counts
        launch();
        assertFalse(TOSLifecycle.getInstance().isFirstLaunch);
        assertEquals(tosId, TOSAnalytics.getInstance().tosId);
        // The return happens within 30 minutes, so the session count stays at one and the
        // session's active time survives the restart.
        assertEquals(1, TOSAnalytics.getInstance().cLTSeshCount); // back within 30 minutes
        assertTrue(TOSAnalytics.getInstance().seshSecondsActiveBank.signum() > 0);
        assertEquals(1, count("cFirstOpen")); // sendEventOnce holds across the restart
        // Each process start counts a cold launch, while cFirstOpen stays at one.
        assertEquals(2, count("cColdLaunch"));
    }
}
