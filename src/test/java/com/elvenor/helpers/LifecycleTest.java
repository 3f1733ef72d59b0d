/*
 * Checks that destroying the main activity releases what TOSAdHelper built. The banner and
 * interstitial drop out of its unit-id lookups, the banner view loses its children, the
 * interstitial stops being ready, and the one impression listener leaves MoPub's
 * ImpressionsEmitter.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionsEmitter;

import org.junit.Test;

import java.util.Collection;

/** Pause, resume and destroy of the main activity. */
public class LifecycleTest extends AppTestSupport {

    @Test
    public void destroyDisposesOfTheAds() throws Exception {
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", null);
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "display_message", "buttons", "1", "dismiss", "OK");
        launch();
        // A pause and resume come first, so the checks start from a resumed activity with both ads
        // loaded.
        controller.pause().resume();
        MoPubView banner = TOSAdHelper.getInstance().mpBannerForUnitId(TOSUniques.MP_BANNER_PHONE);
        MoPubInterstitial interstitial = TOSAdHelper.getInstance().mpInterstitialForUnitId(TOSUniques.MP_FULL_PHONE);
        assertTrue(interstitial.isReady());
        // The static listener set is private, so it is read by reflection. Exactly one entry
        // exists while the activity lives.
        assertEquals(1, ((Collection<?>) get(ImpressionsEmitter.class, null, "sListeners")).size());

        // Teardown follows Android's order of pause, stop and destroy.
        controller.pause().stop().destroy();
        assertNull(TOSAdHelper.getInstance().mpBannerForUnitId(TOSUniques.MP_BANNER_PHONE));
        assertNull(TOSAdHelper.getInstance().mpInterstitialForUnitId(TOSUniques.MP_FULL_PHONE));
        assertEquals(0, banner.getChildCount());
        assertTrue(!interstitial.isReady());
        assertEquals(0, ((Collection<?>) get(ImpressionsEmitter.class, null, "sListeners")).size());
    }
}
