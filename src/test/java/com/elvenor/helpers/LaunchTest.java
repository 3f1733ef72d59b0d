/*
 * Checks a cold launch. A first start sets up the helpers, the id and the groups, logs the session
 * events to Firebase and AppsFlyer, and initializes MoPub. Data saved by an app from before the
 * SDK is copied to a backup key and carried into the new helpers, including Do Not Sell. With GDPR
 * applying, consent ends up revoked, and a launch by a deep-link intent is logged with its data
 * string.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cold launch. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void firstLaunchSetsUpSdksAndSendsTheLaunchSession() {
        launch();

        assertTrue(prefs().getBoolean("alreadyHadFirstSession", false));
        assertTrue(TOSLifecycle.getInstance().isFirstLaunch);
        assertTrue(TOSLifecycle.getInstance().isFirstTOSSDKLaunch);
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        // The id has 16 characters and the group lies between 1 and 10.
        assertEquals(16, analytics.tosId.length());
        assertTrue(analytics.tosGroup >= 1 && analytics.tosGroup <= 10);
        assertNotNull(analytics.installTimestamp);
        // The first install version is the build's versionCode 7.
        assertEquals(Integer.valueOf(7), analytics.firstInstallVersionCode);
        assertEquals(1, analytics.cLTSeshCount);

        // containsAll ignores order and any other events logged.
        assertTrue(events().containsAll(java.util.Arrays.asList("cColdLaunch", "cSessionStart", "cDailyOpen", "cDailyOpenUTC", "cLTDaysActive1", "cUsage0Seconds", "cFirstOpen")));
        assertEquals(analytics.tosId, FirebaseAnalytics.getInstance(null).getUserProperties().get("TOS_ID"));
        assertNotNull(FirebaseAnalytics.getInstance(null).getUserProperties().get("AF_ID"));
        assertNotNull(AppsFlyerLib.getInstance().getConversionListener());
        assertTrue(MoPub.isSdkInitialized());
        // events go to AppsFlyer too
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().stream().anyMatch(e -> e.name.equals("cColdLaunch")));
    }

    @Test
    public void anAppUsedBeforeTheSdkCarriesItsOldHelpersOver() throws Exception {
        // Helper JSON as the old app saved it. installTimestamp is in microseconds.
        String oldAnalytics = "{\"tosId\":\"OLDID\",\"tosGroup\":4,\"cLTSeshCount\":5,\"installTimestamp\":1500000000000000}";
        // commit writes synchronously, so the helpers built by restartProcess see this data.
        prefs().edit().clear()
                .putString("Analytics-sSoleInstance-Object", oldAnalytics)
                .putString("TOSLegal-sSoleInstance-Object", "{\"doNotSell\":true,\"cGDPRAppliesString\":\"NO\"}")
                .commit();
        // No activity exists yet, so this only resets the helpers and replays onCreate, which does
        // the carry-over.
        restartProcess();

        assertFalse(TOSLifecycle.getInstance().isFirstLaunch);
        assertTrue(TOSLifecycle.getInstance().isFirstTOSSDKLaunch);
        // The old JSON is kept unchanged under the preTosSdk key.
        assertEquals(oldAnalytics, prefs().getString("preTosSdkAnalytics-sSoleInstance-Object", ""));
        assertEquals("OLDID", TOSAnalytics.getInstance().tosId);
        assertEquals(Integer.valueOf(4), TOSAnalytics.getInstance().tosGroup);
        assertTrue(TOSLegal.getInstance().doNotSell);
        assertEquals("NO", TOSLegal.getInstance().cGDPRAppliesString);

        launch();
        // The old session count of 5 becomes 6 on the first launch after the carry-over.
        assertEquals(6, TOSAnalytics.getInstance().cLTSeshCount);
        assertFalse(MoPub.canCollectPersonalInformation()); // Do Not Sell is applied at start
        // The helpers save back under the same key, still with the old id.
        assertTrue(prefs().getString("Analytics-sSoleInstance-Object", "").contains("OLDID"));
    }

    @Test
    public void gdprRevokesConsentAndADeepLinkIsReported() {
        // Set before the activity is built, so the launch sees GDPR applying.
        MoPub.getPersonalInformationManager().setGdprApplies(true);
        // Built directly instead of through launch so that a VIEW intent with a deep-link URI can
        // be passed. controller is still set, so the usual teardown applies.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("blockssudoku://open/level"))).setup();
        idle();

        assertEquals("YES", TOSLegal.getInstance().cGDPRAppliesString);
        assertFalse(MoPub.canCollectPersonalInformation());
        assertEquals("blockssudoku://open/level", params("cDeepLinkLaunch").getString("cIntentDataString"));
    }
}
