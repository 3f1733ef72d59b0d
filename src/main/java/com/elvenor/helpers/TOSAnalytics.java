package com.elvenor.helpers;

import static com.elvenor.helpers.Common.NOW_MICROS;
import static com.elvenor.helpers.Common.SHOW_DEBUG_LOGS;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends the analytics events and keeps the session figures, the TOS id and the
 * experiment groups. Its state is saved like TOSLegal's.
 */
public class TOSAnalytics implements Serializable {

    //Singleton
    private static volatile TOSAnalytics sSoleInstance;

    //private constructor.
    private TOSAnalytics() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static TOSAnalytics getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAnalytics.class) {
                loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSAnalytics();

                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                sSoleInstance.editor = sSoleInstance.prefs.edit();
            }
        }
        return sSoleInstance;
    }

    protected TOSAnalytics readResolve() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - readResolve()");
        return getInstance();
    }

    //Saved State
    public void saveState() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - saveState()");
        if (TOSUniques.getInstance().dataDeleted) return;
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        editor.putString("Analytics-sSoleInstance-Object", gson.toJson(sSoleInstance));
        editor.commit();
    }

    public static void loadState() {
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String savedJson = TOSApplication.getSharedPrefs().getString("Analytics-sSoleInstance-Object", "");
        if (!savedJson.equals("")) {
            if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - loadState() loaded from saved state");
            sSoleInstance = gson.fromJson(savedJson, TOSAnalytics.class);
        }
    }

    //LIFECYCLE
    public void handleLifecycleOnStop() { if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - handleLifecycleOnStop()"); saveState(); }

    //Values
    public String tosId;
    public Integer tosGroup;
    public Integer tosGroupSub;
    public Integer tosGroupSubSub;

    public int cLTSeshCount;
    public int cDaysActive;
    public int cDaysActiveUTC;
    public BigDecimal lifetimeSecondsActiveBank = BigDecimal.ZERO;
    public BigDecimal seshSecondsActiveBank = BigDecimal.ZERO;

    // Timestamps in microseconds. The first session start reads previousSeshStartTimestamp, so it
    // starts at the epoch: a day other than the first session's.
    public Long cSeshStartTimestamp;
    public Long previousSeshStartTimestamp = 0L;
    public Long previousSeshEndTimestamp;
    public Long installTimestamp;
    public Long latestMainActivityOnStopTimestamp;

    public Integer firstInstallVersionCode;
    public String firstInstallVersion;

    /** Events already sent by sendEventOnce, and those waiting to be sent. */
    public ArrayList<String> sentOnceEvents = new ArrayList<>();
    public ArrayList<String> sendOnceBacklog = new ArrayList<>();

    @TOSExcludeFromGson public FirebaseAnalytics firebaseAnalytics;
    @TOSExcludeFromGson private SharedPreferences prefs;
    @TOSExcludeFromGson private SharedPreferences.Editor editor;

    // ----- ids and groups -----

    /** Makes the TOS id and the groups (1 to 10) once per install. */
    public void makeAndSetIdsAndGroups() {
        SecureRandom rnd = new SecureRandom();
        if (tosId == null) tosId = TOSUtilities.randomStringWithLength(16);
        if (tosGroup == null) tosGroup = rnd.nextInt(10) + 1;
        if (tosGroupSub == null) tosGroupSub = rnd.nextInt(10) + 1;
        if (tosGroupSubSub == null) tosGroupSubSub = rnd.nextInt(10) + 1;
        saveState();
    }

    public void setTosIdAndGroupsProperties() {
        firebaseAnalytics.setUserProperty("TOS_ID", tosId);
        firebaseAnalytics.setUserProperty("TOS_GROUP", String.valueOf(tosGroup));
        firebaseAnalytics.setUserProperty("TOS_GROUP_SUB", String.valueOf(tosGroupSub));
        firebaseAnalytics.setUserProperty("TOS_GROUP_SUB_SUB", String.valueOf(tosGroupSubSub));
    }

    // ----- events -----

    public void sendEvent(String eventName) {
        sendBacklog();
        logEvent(eventName);
    }

    /**
     * Sends an event at most once per install. It goes to the backlog, which is sent now if
     * Firebase is set up, else at the next send.
     */
    public void sendEventOnce(String eventName) {
        if (sentOnceEvents.contains(eventName) || sendOnceBacklog.contains(eventName)) return;
        sendOnceBacklog.add(eventName);
        sendBacklog();
    }

    private void sendBacklog() {
        if (firebaseAnalytics == null) return;
        while (!sendOnceBacklog.isEmpty()) {
            String eventName = sendOnceBacklog.remove(0);
            sentOnceEvents.add(eventName);
            logEvent(eventName);
        }
    }

    private void logEvent(String eventName) {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - event " + eventName);
        Map<String, Object> params = TOSAnalyticsEventParams();
        firebaseAnalytics.logEvent(eventName, TOSUtilities.analyticsMapToBundle(params));
        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), eventName, params);
    }

    /** The parameters sent with every event. */
    public Map<String, Object> TOSAnalyticsEventParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("TOS_ID", tosId);
        params.put("cTosGroup", tosGroup);
        params.put("cTosGroupSub", tosGroupSub);
        params.put("cTosGroupSubSub", tosGroupSubSub);
        params.put("cLTSeshCount", cLTSeshCount);
        params.put("cDaysActive", cDaysActive);
        params.put("cDaysActiveUTC", cDaysActiveUTC);
        params.put("cDaysSinceInstall", cDaysSinceInstall());
        params.put("cDaysSincePreviousSesh", cDaysSincePreviousSesh());
        params.put("cCurrentSeshTime", cCurrentSeshTime());
        params.put("cLTSeshTime", cLTSeshTime());
        return params;
    }

    // ----- session figures -----

    /** Calendar days since the install; 0 before the install time is known. */
    public int cDaysSinceInstall() {
        return installTimestamp == null ? 0 : TOSUtilities.calendarDayDiff(installTimestamp, NOW_MICROS());
    }

    /** Calendar days since the previous session ended; 0 before there was one. */
    public int cDaysSincePreviousSesh() {
        return previousSeshEndTimestamp == null ? 0 : TOSUtilities.calendarDayDiff(previousSeshEndTimestamp, NOW_MICROS());
    }

    /** Active seconds of this session. */
    public double cCurrentSeshTime() {
        return seshSecondsActiveBank.add(TOSLifecycle.getInstance().cSecSinceActive()).doubleValue();
    }

    /** Active seconds over the install's lifetime. */
    public long cLTSeshTime() {
        return lifetimeSecondsActiveBank.add(BigDecimal.valueOf(cCurrentSeshTime())).longValue();
    }
}
