package com.elvenor.helpers;

import static com.elvenor.helpers.Common.SHOW_DEBUG_LOGS;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that counts the ad events per ad type ("full", "banner") for the session and the
 * lifetime, and sends the ad analytics events. Its state is saved like TOSLegal's.
 */
public class TOSAdalytics implements Serializable {

    //Singleton
    private static volatile TOSAdalytics sSoleInstance;

    //private constructor.
    private TOSAdalytics() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static TOSAdalytics getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAdalytics.class) {
                loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSAdalytics();

                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                sSoleInstance.editor = sSoleInstance.prefs.edit();
            }
        }
        return sSoleInstance;
    }

    protected TOSAdalytics readResolve() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - readResolve()");
        return getInstance();
    }

    //Saved State
    public void saveState() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - saveState()");
        if (TOSUniques.getInstance().dataDeleted) return;
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        editor.putString("TOSAdalytics-sSoleInstance-Object", gson.toJson(sSoleInstance));
        editor.commit();
    }

    public static void loadState() {
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String savedJson = TOSApplication.getSharedPrefs().getString("TOSAdalytics-sSoleInstance-Object", "");
        if (!savedJson.equals("")) {
            if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - loadState() loaded from saved state");
            sSoleInstance = gson.fromJson(savedJson, TOSAdalytics.class);
        }
    }

    //LIFECYCLE
    public void handleLifecycleOnStop() { if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - handleLifecycleOnStop()"); saveState(); }

    //Values: ad type -> event ("req", "load", "fail", "imp", "click") -> count. The value type is
    //written out so the counts read back as Integer after a restart. The session's counts are not
    //saved, so a session begun by a cold launch starts with none.
    @TOSExcludeFromGson public HashMap<String, HashMap<String, Integer>> adSessionGeneralData = new HashMap<>();
    public HashMap<String, HashMap<String, Integer>> adLTGeneralData = new HashMap<>();

    @TOSExcludeFromGson private SharedPreferences prefs;
    @TOSExcludeFromGson private SharedPreferences.Editor editor;

    public void logGeneralAdDataEvent(String event, String adType) {
        countEvent(adSessionGeneralData, event, adType);
        countEvent(adLTGeneralData, event, adType);
    }

    private static void countEvent(HashMap<String, HashMap<String, Integer>> data, String event, String adType) {
        HashMap<String, Integer> counts = data.get(adType);
        if (counts == null) {
            counts = new HashMap<>();
            data.put(adType, counts);
        }
        Integer count = counts.get(event);
        counts.put(event, count == null ? 1 : count + 1);
    }

    /** APS events: "aps_req", "aps_bid", "aps_no_bid". */
    public void adalytics2NonImpEvent(String event, String apsId) {
        Map<String, Object> values = new HashMap<>();
        values.put("cAdUnitId", apsId);
        sendAdalytics2Event("cAd2_" + event, values);
    }

    /** An impression with its revenue. */
    public void adalytics2Imp(String adUnitId, Double revenue, String precision, String currency) {
        Map<String, Object> values = new HashMap<>();
        values.put("cAdUnitId", adUnitId);
        values.put("value", revenue);
        values.put("cPrecision", precision);
        values.put("currency", currency);
        sendAdalytics2Event("cAd2_imp", values);
    }

    /** An interstitial that was to be shown had not loaded yet. */
    public void adalytics2FullLoadNotReadyToShow(MoPubInterstitial interstitial) {
        Map<String, Object> values = new HashMap<>();
        values.put("cAdUnitId", interstitial.getLocalExtras().get("mp_ad_unit_id"));
        sendAdalytics2Event("cAd2_full_not_ready", values);
    }

    private void sendAdalytics2Event(String eventName, Map<String, Object> values) {
        Map<String, Object> eventValues = new HashMap<>(TOSUniques.getInstance().uniqueAdalytics2EventParams());
        eventValues.putAll(TOSAnalytics.getInstance().TOSAnalyticsEventParams());
        eventValues.putAll(values);

        TOSAnalytics.getInstance().firebaseAnalytics.logEvent(eventName, TOSUtilities.analyticsMapToBundle(eventValues));
        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), eventName, eventValues);
    }
}
