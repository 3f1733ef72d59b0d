/*
 * Checks the phone banner. With a line item on the banner unit, launch puts one MoPubView into
 * bannerContainer and counts request, load, impression and click in TOSAdalytics. A 60-second
 * looper advance swaps in a new banner and destroys the old one. It also checks that recreating
 * the activity yields one banner per request, that two clicks within five seconds count once, and
 * that a return with no banner loaded fetches one.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.elvenor.blocksSudokuSGGP.R;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The banner. */
public class BannerTest extends AppTestSupport {

    private static MoPubView banner() {
        return TOSAdHelper.getInstance().mpBannerForUnitId(TOSUniques.MP_BANNER_PHONE);
    }

    @Test
    public void theBannerIsShownOnTheMainScreenAndReplacedWhenItsTimerRunsOut() {
        // Any base-ad class name fills the unit here. Without a line item the load fails, as the
        // last test shows.
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", null);
        List<String> notifications = listenForNotifications();
        MainActivity activity = launch();
        ViewGroup container = activity.findViewById(R.id.bannerContainer);

        assertSame(banner(), container.getChildAt(0));
        assertTrue(notifications.containsAll(Arrays.asList("AdHelperBannerCreated", "AdHelperBannerLoaded")));
        assertEquals(TOSUniques.MP_BANNER_PHONE, prefs().getString("mpBannerPlacementId", ""));
        assertEquals(1, adCount("banner", "imp"));
        assertTrue(banner().getKeywords().endsWith(",endofKeywords:YES"));

        MoPubView first = banner();
        // After 60 seconds the refresh has run, so the load count is 2: the first banner and its
        // replacement.
        idleFor(60);
        assertEquals(2, adCount("banner", "load"));
        assertNotSame(first, banner());
        assertEquals(0, first.getChildCount()); // the replaced one is destroyed
        assertSame(banner(), container.getChildAt(0));
    }

    @Test
    public void aNewMainScreenShowsOneBannerFromOneRequest() {
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", null);
        launch();
        MoPubView first = banner();
        // recreate destroys and rebuilds the activity, so req and imp both reach 2, yet only the
        // new banner sits in the container.
        controller.recreate();
        idle();

        assertEquals(2, adCount("banner", "req"));
        assertEquals(2, adCount("banner", "imp"));
        assertNotSame(first, banner());
        assertSame(banner(), ((ViewGroup) controller.get().findViewById(R.id.bannerContainer)).getChildAt(0));
    }

    @Test
    public void clicksAreCountedAtMostOnceInFiveSeconds() throws Exception {
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", null);
        launch();
        banner().getChildAt(0).performClick();
        banner().getChildAt(0).performClick();
        assertEquals(1, adCount("banner", "click"));

        set(TOSAdHelper.class, TOSAdHelper.getInstance(), "lastMPBannerTappedAt", Common.NOW_MICROS() - 6 * 1000000L);
        // The set just above moved the last tap 6 seconds back, past the five-second window, so
        // this click counts.
        banner().getChildAt(0).performClick();
        assertEquals(2, adCount("banner", "click"));
    }

    @Test
    public void aReturnWithNoBannerLoadedInTheSessionFetchesOne() {
        launch();
        assertEquals(1, adCount("banner", "fail")); // no line item: no fill

        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", null);
        // The line item is added only now, so the fetch on return fills: req goes from 1 to 2 and
        // load from 0 to 1.
        backgroundFor(60);
        assertEquals(2, adCount("banner", "req"));
        assertEquals(1, adCount("banner", "load"));
    }
}
