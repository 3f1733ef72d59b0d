/*
 * Checks when the on-resume interstitial shows. It stays hidden in the install's first session,
 * shows on a return that starts a new session and then waits out a ten-minute cooldown, shows at
 * launch from the second session on, and is refetched rather than shown when the loaded ad is a
 * dialog ad.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The on-resume interstitial. */
public class OnResumeTest extends AppTestSupport {

    /**
     * A value in seconds, as backgroundFor takes it. Being just over 30 minutes, every return
     * counts as a new session.
     */
    private static final long HALF_HOUR_AND_A_MINUTE = 31 * 60;

    @Test
    public void itShowsOnAReturnFromBackgroundWithATenMinuteCooldown() {
        lineItem(TOSUniques.MP_FULL_ONRESUME_PHONE, PlainAd.class.getName(), null);
        launch();
        assertEquals(0, count("cOnResumeShown")); // not in the install's first session

        backgroundFor(HALF_HOUR_AND_A_MINUTE);
        assertEquals(1, count("cOnResumeShown"));
        assertEquals(1, adCount("full", "imp"));

        // The next return is held back. Only moving the last impression ten minutes (in
        // microseconds) into the past lets the third return show the ad.
        backgroundFor(HALF_HOUR_AND_A_MINUTE);
        assertEquals(1, count("cOnResumeShown"));

        TOSAdHelper.getInstance().lastOnResumeImpTimestamp -= 10 * 60 * 1000000L;
        backgroundFor(HALF_HOUR_AND_A_MINUTE);
        assertEquals(2, count("cOnResumeShown"));
    }

    @Test
    public void atLaunchItShowsFromTheSecondSessionOn() throws Exception {
        lineItem(TOSUniques.MP_FULL_ONRESUME_PHONE, PlainAd.class.getName(), null);
        launch();
        controller.pause().stop().destroy();
        controller = null;
        // 31 × 60 × 1,000,000 microseconds moves the last stop back so the restart counts as a new
        // session. saveState writes it out before the process is dropped.
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp -= HALF_HOUR_AND_A_MINUTE * 1000000L;
        TOSAnalytics.getInstance().saveState();

        restartProcess();
        launch();
        assertEquals(2, TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(1, count("cOnResumeShown"));
    }

    @Test
    public void aDialogOnResumeAdIsNotShownOnAReturnButFetchedAgain() {
        // This line item loads as a dialog-style ad.
        dialogLineItem(TOSUniques.MP_FULL_ONRESUME_PHONE, "action", "display_message", "buttons", "1", "dismiss", "OK");
        launch();
        MoPubInterstitial loaded = TOSAdHelper.getInstance().mpInterstitialForUnitId(TOSUniques.MP_FULL_ONRESUME_PHONE);

        lineItem(TOSUniques.MP_FULL_ONRESUME_PHONE, PlainAd.class.getName(), null); // what the fetch gets
        backgroundFor(HALF_HOUR_AND_A_MINUTE);
        // No dialog shows on the return. Instead the interstitial object is replaced, and the
        // replacement comes from the plain line item set just above.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotSame(loaded, TOSAdHelper.getInstance().mpInterstitialForUnitId(TOSUniques.MP_FULL_ONRESUME_PHONE));
        assertEquals(1, count("cOnResumeShown")); // the new one, shown as it loads early in the session
    }
}
