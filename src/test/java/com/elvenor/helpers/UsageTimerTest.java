package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigDecimal;

/** The one-second usage timer. */
public class UsageTimerTest extends AppTestSupport {

    /** Makes the lifetime active time read the given seconds at the next tick. */
    private static void setLifetimeSeconds(double seconds) {
        TOSLifecycle.getInstance().cActivityOnStartTimestamp = Common.NOW_MICROS();
        TOSAnalytics.getInstance().lifetimeSecondsActiveBank = BigDecimal.valueOf(seconds + 0.5);
    }

    @Test
    public void usageEventsFireOnceEachAndTheIntervalOnEachTenMinutes() {
        launch();
        assertEquals(1, count("cUsageInterval10m")); // second 0 of the install

        setLifetimeSeconds(600);
        idleFor(1);
        assertEquals(2, count("cUsageInterval10m"));
        assertEquals(1, count("cUsage10Seconds"));
        assertEquals(1, count("cUsage300Seconds"));
        assertEquals(0, count("cUsage600Seconds"));
        controller.pause().stop();
        controller.restart().resume(); // the start's own run lands on the same second
        assertEquals(2, count("cUsageInterval10m"));

        setLifetimeSeconds(601);
        idleFor(1);
        assertEquals(1, count("cUsage600Seconds"));
        assertEquals(1, count("cUsage10Seconds"));
        assertEquals(2, count("cUsageInterval10m"));
    }

    @Test
    public void everyHalfHourTheStaleInterstitialsAreRefetched() throws Exception {
        launch();
        set(TOSAdHelper.class, TOSAdHelper.getInstance(), "lastMPInterstitialRefreshCheck", Common.NOW_MICROS() - 60 * 1000000L);
        int requests = adCount("full", "req");

        setLifetimeSeconds(1800);
        idleFor(1);
        // none of the three phone units has loaded (no line items), so each is fetched again
        assertEquals(requests + 3, adCount("full", "req"));
    }
}
