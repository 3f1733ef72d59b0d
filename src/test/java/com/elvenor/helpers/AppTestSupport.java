/*
 * Base for Robolectric tests that launch MainActivity and then read what the app's helper
 * singletons and the ad and analytics SDK classes recorded. A test drives the activity through
 * launch, backgroundFor or restartProcess, advances the main looper with idle or idleFor, and
 * reads results through prefs, events, count, params and adCount. After each test,
 * resetStaticState empties the helper singletons, MoPub's line items and consent, the recorded
 * AppsFlyer and Firebase data, the test advertising id and the Amazon test bids. The get and set
 * methods reach private fields by reflection, both for that reset and for tests that move stored
 * timestamps.
 */
package com.elvenor.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.ads.DTBAdRequest;
import com.appsflyer.AppsFlyerLib;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as Robolectric starts it, with the stand-ins' and the helpers' static state reset
 * after each test (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * Set by launch. backgroundFor needs it, and restartProcess destroys its activity only when it
     * is set.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void runAsyncTasksInline() {
        // Runs each AsyncTask on the calling thread, so background work is finished before the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetStaticState() throws Exception {
        // Helpers are nulled first, so the next test builds fresh instances instead of seeing this
        // test's ones.
        resetHelpers();
        MoPub.clearLineItems();
        // Consent goes back to GDPR unset, because gdprRevokesConsentAndADeepLinkIsReported sets
        // it to applies.
        MoPub.getPersonalInformationManager().setGdprApplies(null);
        // After consent is granted back, the following lines empty the recorded impression
        // listeners, AppsFlyer events and Firebase events and user properties through their
        // private fields. get throws NoSuchFieldException if one of those fields is renamed.
        MoPub.getPersonalInformationManager().grantConsent();
        ((Collection<?>) get(ImpressionsEmitter.class, null, "sListeners")).clear();
        ((Collection<?>) get(AppsFlyerLib.class, AppsFlyerLib.getInstance(), "trackedEvents")).clear();
        ((Collection<?>) get(FirebaseAnalytics.class, FirebaseAnalytics.getInstance(null), "loggedEvents")).clear();
        ((Map<?, ?>) get(FirebaseAnalytics.class, FirebaseAnalytics.getInstance(null), "userProperties")).clear();
        // Clears any advertising id info a test has set.
        AdvertisingIdClient.setTestInfo(null, false);
        DTBAdRequest.clearTestBids();
    }

    /** What a new process has: no helper singletons, MoPub not initialized. */
    static void resetHelpers() throws Exception {
        // Each listed helper has its sSoleInstance nulled. A helper with a cached instance that is
        // missing from this list keeps its state into the next test.
        for (Class<?> c : new Class<?>[] {TOSLifecycle.class, TOSAnalytics.class, TOSUniques.class, TOSLegal.class, TOSAdalytics.class, TOSAdHelper.class}) {
            set(c, null, "sSoleInstance", null);
        }
        set(MoPub.class, null, "sInitialized", false);
    }

    // ----- the app -----

    protected MainActivity launch() {
        // setup runs create, start, post-create, resume and visible. idle then runs what those
        // steps posted to the main looper, such as ad loads and broadcasts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Stops the activity, moves the stop the given seconds into the past and starts it again. */
    protected void backgroundFor(long seconds) {
        controller.pause().stop();
        // Both stop times are in microseconds, so 60 seconds moves each back by 60,000,000. On
        // restart the app then sees a gap of that length.
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp -= seconds * 1000000L;
        TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp -= seconds * 1000000L;
        // restart then resume runs onRestart and onStart before onResume, which is the order of a
        // return from the background.
        controller.restart().resume();
        idle();
    }

    /** Ends the activity and the process (the saved state stays), then starts the app again. */
    protected void restartProcess() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // SharedPreferences are not touched, so the new helpers read what the old ones saved, as
        // LaunchTest relies on.
        resetHelpers();
        // Replays the application's onCreate on the fresh helpers. The caller still has to launch
        // to get an activity.
        TOSLifecycle.getInstance().mainApplicationOnCreate();
    }

    protected static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long seconds) {
        // Moves the looper clock forward and runs whatever falls due, such as ad retry and banner
        // refresh timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static SharedPreferences prefs() {
        return TOSApplication.getSharedPrefs();
    }

    /** The MoPub stand-in serves this dialog interstitial on the unit; extras as key, value pairs. */
    protected static void dialogLineItem(String adUnitId, String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        // Arguments are read two at a time: ("action", "rate", "buttons", "2") gives action=rate
        // and buttons=2. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) extras.put(keysAndValues[i], keysAndValues[i + 1]);
        // The class name tells MoPub which custom interstitial to build for the unit.
        MoPub.setLineItem(adUnitId, TOSDialogCustomInterstitial.class.getName(), extras, null);
    }

    protected static void lineItem(String adUnitId, String baseAdClassName, ImpressionData impressionData) {
        // When impressionData is not null, it is what ImpressionRevenueTest reads back from the
        // app's revenue event.
        MoPub.setLineItem(adUnitId, baseAdClassName, new HashMap<>(), impressionData);
    }

    /** An ad network's interstitial: loads at once; a show is shown and makes an impression. */
    public static class PlainAd extends BaseAd {
        /**
         * Reports the load from inside load itself, so the load completes synchronously.
         */
        @Override protected void load(Context context, AdData adData) { mLoadListener.onAdLoaded(); }
        @Override protected boolean checkAndInitializeSdk(Activity activity, AdData adData) { return false; }
        /**
         * One show reports both shown and impression, in that order.
         */
        @Override protected void show() { mInteractionListener.onAdShown(); mInteractionListener.onAdImpression(); }
        @Override protected void onInvalidate() { }
        @Override protected LifecycleListener getLifecycleListener() { return null; }
        @Override public String getAdNetworkId() { return ""; }
    }

    /** Collects the "message" of every "tos-custom-notification" broadcast. */
    protected static List<String> listenForNotifications() {
        List<String> messages = new ArrayList<>();
        // Tests register this before launch, so notifications sent during setup are caught. The
        // list fills as broadcasts arrive.
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("tos-custom-notification"));
        return messages;
    }

    /** The keywords sent with a new request for the phone interstitial. */
    protected static String nextAdKeywords() {
        // The fetch builds a new request, so the keywords reflect the helpers' state now rather
        // than at launch.
        TOSAdHelper.getInstance().fetchInterstitial(TOSUniques.MP_FULL_PHONE);
        return TOSAdHelper.getInstance().mpInterstitialForUnitId(TOSUniques.MP_FULL_PHONE).getKeywords();
    }

    /** Picks an item of a list dialog; returns the dialog shown last. */
    protected static AlertDialog choose(AlertDialog dialog, int item) {
        // When the clicked item opens another dialog, that dialog becomes the latest. This lets
        // calls nest, as in choose(choose(menu, 10), 3).
        shadowOf(dialog).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ----- what reached the analytics stand-ins -----

    protected static List<String> events() {
        List<String> names = new ArrayList<>();
        // Names come in logged order, with duplicates included.
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(null).getLoggedEvents()) names.add(e.name);
        return names;
    }

    protected static int count(String eventName) {
        int n = 0;
        for (String name : events()) if (name.equals(eventName)) n++;
        return n;
    }

    /** The params of the latest event of that name. */
    protected static Bundle params(String eventName) {
        Bundle params = null;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            // There is no break, so a later match overwrites an earlier one and the last logged
            // event wins. The result is null when none matches.
            if (e.name.equals(eventName)) params = e.params;
        }
        return params;
    }

    protected static int adCount(String adType, String event) {
        // adLTGeneralData maps ad type to event name to count, for example "banner" to "imp" to 1.
        // A missing type or event counts as 0.
        Map<String, Integer> counts = TOSAdalytics.getInstance().adLTGeneralData.get(adType);
        return counts == null || counts.get(event) == null ? 0 : counts.get(event);
    }

    // ----- private state -----

    protected static Object get(Class<?> c, Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself. target is null for a static
        // field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields take a null target, as resetHelpers passes.
        f.set(target, value);
    }
}
