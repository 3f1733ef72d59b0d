/*
 * Checks the full-screen units. Launch fetches every phone unit, or every tablet unit under
 * sw600dp, and retries failed loads on timers. Keywords are built from app, device and helper
 * values. From the fourth impression, a fetch asks Amazon for a bid first and puts any returned
 * bid in front of the keywords. A dialog line item is shown, clicked and fetched again after
 * dismissal. refreshStaleMPInterstitialsSkipCheck fetches only units that are not loaded or whose
 * load time is over an hour old, and destroys what it replaces.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.amazon.device.ads.DTBAdRequest;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Interstitials. */
public class InterstitialTest extends AppTestSupport {

    private static MoPubInterstitial interstitial(String adUnitId) {
        return TOSAdHelper.getInstance().mpInterstitialForUnitId(adUnitId);
    }

    @Test
    public void launchPrefetchesThePhoneUnitsAndRetriesAFailedLoadTwice() {
        launch();
        // Each phone unit has an interstitial object after launch, and the tablet unit has none.
        for (String adUnitId : TOSUniques.allMPFullPhoneAdIds) assertNotNull(interstitial(adUnitId));
        assertNull(interstitial(TOSUniques.MP_FULL_TABLET));
        // Both counts are 3 right after launch because no line item fills.
        assertEquals(3, adCount("full", "req"));
        assertEquals(3, adCount("full", "fail")); // no line items: no fill

        // Each 11-second advance adds 3 more requests: 3, then 6, then 9, and then it stays at 9.
        // So a failed load is retried twice.
        idleFor(11);
        assertEquals(6, adCount("full", "req"));
        idleFor(11);
        assertEquals(9, adCount("full", "req"));
        idleFor(11);
        assertEquals(9, adCount("full", "req"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletPrefetchesTheTabletUnits() {
        launch();
        for (String adUnitId : TOSUniques.allMPFullTabletAdIds) assertNotNull(interstitial(adUnitId));
        assertNull(interstitial(TOSUniques.MP_FULL_PHONE));
        assertTrue(interstitial(TOSUniques.MP_FULL_TABLET).getKeywords().contains("deviceClass:tablet,"));
    }

    @Test
    public void keywordsCarryTheAppsAndTheHelpersValues() {
        launch();
        String keywords = interstitial(TOSUniques.MP_FULL_PHONE).getKeywords();
        // Keywords begin with fixed app fields in this order, with the build's appVersion 1.32 and
        // versionCode 7.
        assertTrue(keywords.startsWith("app:blocksSudokuSGGP,deviceClass:phone,appVersion:1.32,versionCode:7,"));
        assertTrue(keywords.contains(",cLTSeshCount:1,"));
        assertTrue(keywords.contains(",tosGroup:" + TOSAnalytics.getInstance().tosGroup + ","));
        // With no advertising id set, the id counts as limited and unusable, while MoPub may still
        // collect personal info.
        assertTrue(keywords.contains(",isLimited:YES,cMPCanCollectPersonalInfo:YES,adIdAvailableAndUsable:NO,"));
        assertTrue(keywords.endsWith(",endofKeywords:YES"));
    }

    @Test
    public void fromTheFourthImpressionOnAFetchAsksForAnApsBidFirstAlsoAfterARestart() throws Exception {
        launch();
        // Three impressions are not yet enough for an Amazon request.
        for (int i = 0; i < 3; i++) TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "full");
        TOSAdHelper.getInstance().fetchInterstitial(TOSUniques.MP_FULL_PHONE);
        assertEquals(0, count("cAd2_aps_req"));

        TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "full");
        // The fourth impression is logged before the restart, so its count must survive the
        // restart. The launch after the restart then makes the first Amazon request.
        restartProcess();
        launch();
        assertEquals(1, count("cAd2_aps_req"));
        // With no test bid set, the result is no_bid and the keywords start with app: as usual.
        assertEquals(1, count("cAd2_aps_no_bid"));
        assertTrue(interstitial(TOSUniques.MP_FULL_PHONE).getKeywords().startsWith("app:"));

        // A bid set for the Amazon id of the phone unit is returned on the next request.
        DTBAdRequest.setTestBid(TOSUniques.apsIdFromMpId.get(TOSUniques.MP_FULL_PHONE), "amzn_b:bid1");
        TOSAdHelper.getInstance().fetchInterstitial(TOSUniques.MP_FULL_PHONE);
        // idle runs the bid callback, after which the bid sits before app: in the keywords.
        idle();
        assertEquals(1, count("cAd2_aps_bid"));
        assertTrue(interstitial(TOSUniques.MP_FULL_PHONE).getKeywords().startsWith("amzn_b:bid1,app:"));
    }

    @Test
    public void aDialogInterstitialIsShownClickedAndFetchedAgainAfterItsDismissal() {
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "url", "buttons", "2", "title", "Sale",
                "message", "Half price", "confirm", "Open", "dismiss", "No", "url", "https://shop.example/sale");
        List<String> notifications = listenForNotifications();
        MainActivity activity = launch();
        MoPubInterstitial loaded = interstitial(TOSUniques.MP_FULL_PHONE);
        // The dialog line item loads at once, so the unit is ready right after launch.
        assertTrue(loaded.isReady());
        assertEquals(1, adCount("full", "load"));

        loaded.show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, adCount("full", "imp"));
        assertEquals("url", params("cCustDialogImp").getString("cAction"));

        // Positive opens the url and dismisses the dialog, and the dismissal fetches a new
        // interstitial for the unit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, adCount("full", "click"));
        assertEquals("https://shop.example/sale", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotSame(loaded, interstitial(TOSUniques.MP_FULL_PHONE)); // dismissed, so fetched again
        // The new object is ready because the line item still fills.
        assertTrue(interstitial(TOSUniques.MP_FULL_PHONE).isReady());
        assertTrue(notifications.containsAll(Arrays.asList("onInterstitialShown", "onInterstitialDismissed")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRefreshFetchesOnlyTheUnitsThatAreStaleOrNotLoaded() throws Exception {
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "display_message", "buttons", "1", "dismiss", "OK");
        launch();
        MoPubInterstitial loaded = interstitial(TOSUniques.MP_FULL_PHONE);
        int requests = adCount("full", "req");

        TOSAdHelper.getInstance().refreshStaleMPInterstitialsSkipCheck(false); // within 30 seconds
        assertEquals(requests, adCount("full", "req"));

        // true skips the 30-second gate, but a loaded unit with a recent load time is still left
        // alone.
        TOSAdHelper.getInstance().refreshStaleMPInterstitialsSkipCheck(true);
        assertEquals(requests + 2, adCount("full", "req")); // the two that failed
        assertSame(loaded, interstitial(TOSUniques.MP_FULL_PHONE));

        Map<String, Long> loadTimes = (Map<String, Long>) get(TOSAdHelper.class, TOSAdHelper.getInstance(), "mpInterstitialLoadTimes");
        // Load times are in microseconds. Going 3601 seconds back makes the unit older than an
        // hour, so the next refresh replaces it.
        loadTimes.put(TOSUniques.MP_FULL_PHONE, Common.NOW_MICROS() - 3601 * 1000000L);
        TOSAdHelper.getInstance().refreshStaleMPInterstitialsSkipCheck(true);
        assertNotSame(loaded, interstitial(TOSUniques.MP_FULL_PHONE));
        assertFalse(loaded.isReady()); // the replaced one is destroyed
    }
}
