package com.elvenor.helpers;

import static com.elvenor.helpers.Common.SHOW_DEBUG_LOGS;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This app's own part of the TOS helpers: its ad units, banner, on-resume rule, privacy choices
 * and the migration of the helpers saved before the TOS SDK.
 */
public class TOSUniques implements Serializable {

    // ----- ad units (the project's own placeholder ids) -----
    public static final String MP_FULL_PHONE = "blocks-sudoku-full-phone";
    public static final String MP_FULL_TABLET = "blocks-sudoku-full-tablet";
    public static final String MP_FULL_ONRESUME_PHONE = "blocks-sudoku-full-onresume-phone";
    public static final String MP_FULL_ONRESUME_PHONE_LAND = "blocks-sudoku-full-onresume-phone-land";
    public static final String MP_FULL_ONRESUME_TABLET = "blocks-sudoku-full-onresume-tablet";
    public static final String MP_FULL_ONRESUME_TABLET_LAND = "blocks-sudoku-full-onresume-tablet-land";
    public static final String MP_BANNER_PHONE = "blocks-sudoku-banner-phone";
    public static final String MP_BANNER_TABLET = "blocks-sudoku-banner-tablet";
    public static final String MP_INIT_AD_ID = MP_BANNER_PHONE;

    /** Each device class's interstitial units, its on-resume ones included. */
    public static final ArrayList<String> allMPFullPhoneAdIds = new ArrayList<>(Arrays.asList(MP_FULL_PHONE, MP_FULL_ONRESUME_PHONE, MP_FULL_ONRESUME_PHONE_LAND));
    public static final ArrayList<String> allMPFullTabletAdIds = new ArrayList<>(Arrays.asList(MP_FULL_TABLET, MP_FULL_ONRESUME_TABLET, MP_FULL_ONRESUME_TABLET_LAND));

    /** Amazon (APS) slot of a MoPub unit, and its inverse. */
    public static final Map<String, String> apsIdFromMpId = new HashMap<>();
    static {
        apsIdFromMpId.put(MP_FULL_PHONE, "blocks-sudoku-aps-video-phone");
        apsIdFromMpId.put(MP_FULL_TABLET, "blocks-sudoku-aps-video-tablet");
        apsIdFromMpId.put(MP_BANNER_PHONE, "blocks-sudoku-aps-banner-phone");
        apsIdFromMpId.put(MP_BANNER_TABLET, "blocks-sudoku-aps-banner-tablet");
    }
    public static final Map<String, String> mpIdFromApsId = TOSUtilities.invertStringMap(apsIdFromMpId);

    /** Seconds a banner stays before the next one is fetched. */
    private static final long BANNER_REFRESH_SECONDS = 60;

    //Singleton
    private static volatile TOSUniques sSoleInstance;

    //private constructor.
    private TOSUniques() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static TOSUniques getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSUniques.class) {
                loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSUniques();

                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                sSoleInstance.editor = sSoleInstance.prefs.edit();
            }
        }
        return sSoleInstance;
    }

    protected TOSUniques readResolve() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - readResolve()");
        return getInstance();
    }

    //Saved State
    public void saveState() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - saveState()");
        if (dataDeleted) return;
        editor.putString("TOSUniques-sSoleInstance-Object", gson().toJson(sSoleInstance));
        editor.commit();
    }

    public static void loadState() {
        String savedJson = TOSApplication.getSharedPrefs().getString("TOSUniques-sSoleInstance-Object", "");
        if (!savedJson.equals("")) {
            if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - loadState() loaded from saved state");
            sSoleInstance = gson().fromJson(savedJson, TOSUniques.class);
        }
    }

    private static Gson gson() {
        return new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
    }

    //LIFECYCLE
    public void handleLifecycleOnStop() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - handleLifecycleOnStop()");
        // no banner is fetched while the app is in the background
        if (bannerTimerHandler != null) bannerTimerHandler.removeCallbacks(bannerTimerRunnable);
        saveState();
    }

    //Values
    @TOSExcludeFromGson public ArrayList<String> adIdsToSkipForCachingAndRefresh = new ArrayList<>();
    @TOSExcludeFromGson private SharedPreferences prefs;
    @TOSExcludeFromGson private SharedPreferences.Editor editor;
    /** Set by a delete data request: the helpers save nothing more until the process ends. */
    @TOSExcludeFromGson public boolean dataDeleted;
    @TOSExcludeFromGson private Handler bannerTimerHandler;
    @TOSExcludeFromGson private final Runnable bannerTimerRunnable = new Runnable() {
        @Override
        public void run() {
            TOSAdHelper.getInstance().fetchBanner(bannerAdUnitId());
        }
    };

    /** True only on the very first open of the app: no helpers were saved before the TOS SDK. */
    public static boolean isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod() {
        SharedPreferences prefs = TOSApplication.getSharedPrefs();
        return prefs.getString("Analytics-sSoleInstance-Object", "").equals("")
                && prefs.getString("TOSUniques-sSoleInstance-Object", "").equals("")
                && prefs.getString("TOSLegal-sSoleInstance-Object", "").equals("");
    }

    /** Carries the values saved before the TOS SDK into the helpers, and saves them. */
    public void migrateToTosSdk(String oldAnalyticsJson, String oldUniquesJson, String oldLegalJson) {
        migrateInto(oldAnalyticsJson, TOSAnalytics.getInstance());
        migrateInto(oldUniquesJson, this);
        migrateInto(oldLegalJson, TOSLegal.getInstance());

        TOSAnalytics.getInstance().saveState();
        saveState();
        TOSLegal.getInstance().saveState();
    }

    /** Reads the old JSON into the existing helper: only the fields it holds are overwritten. */
    private static <T> void migrateInto(String oldJson, final T helper) {
        if (oldJson == null || oldJson.equals("")) return;
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(new TOSGsonExclusionStrategy())
                .registerTypeAdapter(helper.getClass(), (InstanceCreator<T>) type -> helper)
                .create();
        try {
            gson.fromJson(oldJson, helper.getClass());
        } catch (JsonParseException e) {
            if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - could not migrate " + helper.getClass().getSimpleName() + ": " + e);
        }
    }

    // ----- banner -----

    public void mopubInitAndStartupFinished() {
        TOSAdHelper.getInstance().fetchBanner(bannerAdUnitId());
    }

    /** Restarts the timer that fetches the next banner (autorefresh is off). */
    public void resetBannerTimer() {
        if (bannerTimerHandler == null) bannerTimerHandler = new Handler(Looper.getMainLooper());
        bannerTimerHandler.removeCallbacks(bannerTimerRunnable);
        bannerTimerHandler.postDelayed(bannerTimerRunnable, BANNER_REFRESH_SECONDS * 1000);
    }

    public boolean bannerEnabled() {
        return true;
    }

    /**
     * On a return from background, fetches a banner if none loaded in this session. A new main
     * screen has no banner in place until MoPub's start-up, which fetches it.
     */
    public void handleMainActivityOnStart() {
        if (MoPub.isSdkInitialized() && !TOSAdHelper.getInstance().anyBannerLoadedInSession
                && TOSAdHelper.getInstance().mpBannerForUnitId(bannerAdUnitId()) != null) {
            TOSAdHelper.getInstance().fetchBanner(bannerAdUnitId());
        }
    }

    private static String bannerAdUnitId() {
        return Common.IS_TABLET() ? MP_BANNER_TABLET : MP_BANNER_PHONE;
    }

    // ----- interstitials -----

    /** The on-resume ad is not shown in the install's first session. */
    public boolean showThisOnResumeInterstitial(MoPubInterstitial interstitial) {
        return TOSAnalytics.getInstance().cLTSeshCount > 1;
    }

    // ----- privacy -----

    /** Stops the sale of personal data: MoPub may no longer collect personal information. */
    public void enableDoNotSell() {
        MoPub.getPersonalInformationManager().revokeConsent();
    }

    public void disableDoNotSell() {
        MoPub.getPersonalInformationManager().grantConsent();
    }

    /** Erases what the app keeps of the user; the Legal state stays so the request is retried. */
    public void handleDeleteDataRequest() {
        boolean hadFirstSession = prefs.getBoolean("alreadyHadFirstSession", false);
        editor.clear();
        editor.putBoolean("alreadyHadFirstSession", hadFirstSession);
        editor.commit();
        dataDeleted = true;
        TOSLegal.getInstance().saveState();
    }

    // ----- analytics -----

    /** Keywords of this app; ends with its own separator. */
    public String getUniqueKeywords() {
        return "app:blocksSudokuSGGP,deviceClass:" + (Common.IS_TABLET() ? "tablet" : "phone") + ",";
    }

    public Map<String, Object> uniqueAdalytics2EventParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cApp", "blocksSudokuSGGP");
        params.put("cDeviceClass", Common.IS_TABLET() ? "tablet" : "phone");
        return params;
    }

    public void handleStartOfSession() {
        // this app has nothing of its own to do at the start of a session
    }

    public void firstSeshSDKsInitialized() {
        // this app has nothing of its own to set up on the first launch
    }

    public void firstTOSSDKSeshSDKsInitialized() {
        // this app has nothing of its own to set up on the first launch with the TOS SDK
    }

    public void initOptionalAdNetworks() {
        // this app uses no optional ad networks
    }
}
