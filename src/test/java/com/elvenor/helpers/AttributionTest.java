/*
 * Feeds AppsFlyer conversion data to the listener the app registered at launch. It then checks
 * what the app keeps in preferences, sets as Firebase user properties, logs as events and places
 * in the next interstitial's keywords. Repeated success and failure callbacks are each expected to
 * be logged once.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Attribution from AppsFlyer's conversion data. */
public class AttributionTest extends AppTestSupport {

    private static AppsFlyerConversionListener listener() {
        // The listener exists only after launch, so each test launches first.
        return AppsFlyerLib.getInstance().getConversionListener();
    }

    @Test
    public void nonOrganicConversionDataIsKeptAndSentOnce() {
        launch();
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "fbads");
        data.put("campaign", "Campaign Solitaire GP");
        data.put("is_first_launch", "true");
        listener().onConversionDataSuccess(data);
        // A second identical callback must not log the attribution events again.
        listener().onConversionDataSuccess(data);

        assertEquals("fbads", prefs().getString("AF_Attr-mediaSource", ""));
        // The user property holds a value the app derives from the campaign, while the keywords
        // below still carry the full campaign name.
        assertEquals("C 2", FirebaseAnalytics.getInstance(null).getUserProperties().get("AF_CAMPAIGN"));
        assertEquals(1, count("cAFAttributionData"));
        assertEquals("fbads", params("cAFAttributionData").getString("cAFMediaSource"));
        // The string "true" is sent as the long 1.
        assertEquals(1L, params("cAFAttributionData").getLong("cAFIsFirstLaunch"));
        assertEquals(1, count("cAppsFlyerLoadedAttrData"));
        assertTrue(nextAdKeywords().contains(",afMediaSource:fbads,isOrganic:NO,afCampaign:Campaign Solitaire GP,"));
    }

    @Test
    public void organicConversionDataMarksTheInstallOrganic() {
        launch();
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", "false");
        listener().onConversionDataSuccess(data);

        // With no campaign, the user property is "tos_null", while the event's campaign reads
        // "Organic".
        assertEquals("tos_null", FirebaseAnalytics.getInstance(null).getUserProperties().get("AF_CAMPAIGN"));
        assertEquals("Organic", params("cAFAttributionData").getString("cAFCampaign"));
        assertEquals(0, count("cAppsFlyerLoadedAttrData")); // not a first launch
        // The logged-time flag is saved even though the first-launch event was skipped.
        assertTrue(prefs().getBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", false));
        assertTrue(nextAdKeywords().contains("isOrganic:YES"));
    }

    @Test
    public void aConversionDataFailureIsLoggedOnce() {
        launch();
        listener().onConversionDataFail("timeout");
        listener().onConversionDataFail("timeout");

        assertEquals(1, count("cAppsFlyerLoadedAttrDataFail"));
        assertEquals("timeout", params("cAppsFlyerLoadedAttrDataFail").getString("errorMessage"));
    }
}
