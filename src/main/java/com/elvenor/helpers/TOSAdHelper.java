/*
 * Runs the app's MoPub interstitial and banner ads from one lazily created singleton. Requests
 * start in fetchInterstitial or fetchBanner, which try an APS bid first once the lifetime
 * impression count reaches four and the unit has an APS id; either way they end in a MoPub request
 * that carries any bid keywords plus the targeting string from getKeyWords. Live ad objects are
 * kept in maps keyed by MoPub unit id. This class is also their listener, so its load, fail, show,
 * click and dismiss callbacks update the load-time and failure maps, retry or refetch, log
 * analytics and send local broadcasts. finishMoPubInitAndStartup has to run before those callbacks
 * and before the stale refresh, because it creates the maps they use.
 */
package com.elvenor.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.appsflyer.AppsFlyerLib;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for every banner and interstitial it creates, so all their callbacks land
 * in this one instance. Interstitial callbacks find their unit through the local extras; banner
 * callbacks use the view's own unit id.
 */
public class TOSAdHelper implements MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

    /**
     * Set when any banner loads and cleared on each qualifying return from the background in
     * handleMainActivityOnStart, so it covers only the current foreground stretch.
     */
    public boolean anyBannerLoadedInSession = false;
    /**
     * Time of the last banner tap in microseconds from Common.NOW_MICROS(). Click logs within 5
     * seconds of it are dropped; it stays null until the first tap.
     */
    private Long lastMPBannerTappedAt;
    /**
     * Live interstitial per MoPub unit id. fetchMPInterstitial destroys the old entry when it puts
     * a new one, so the map holds at most one object per unit.
     */
    private Map<String, MoPubInterstitial> mpInterstitialControllers;
    /**
     * Live banner view per MoPub unit id, kept under the same replace-and-destroy rule as the
     * interstitials.
     */
    private Map<String, MoPubView> adViews;

    /**
     * Consecutive load failures per unit, reset to 0 on a successful load. A unit is retried only
     * while its count is 1 or 2.
     */
    private Map<String, Integer> mpInterstitialLoadFailCount;
    /**
     * Load time in microseconds of each unit's current interstitial. A missing entry means nothing
     * is loaded, which makes the stale refresh request the unit again.
     */
    private Map<String, Long> mpInterstitialLoadTimes;
    /**
     * Start of the 30-second refresh cooldown. It stays null until prefetchAllInterstitials sets
     * it, and the stale refresh does nothing while it is null.
     */
    private Long lastMPInterstitialRefreshCheck;

    /**
     * Preferences from TOSApplication, read for keyword values and written through the editor when
     * a banner unit id is cached.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Time in microseconds of the last on-resume interstitial shown; it starts the 10-minute
     * cooldown checked in allowOnResumeAd.
     */
    public Long lastOnResumeImpTimestamp;

    /**
     * Kept so handleMainActivityOnDestroy can unregister the listener that registerMPImpListener
     * added.
     */
    private ImpressionListener mImpressionListener;

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile TOSAdHelper sSoleInstance;

    private TOSAdHelper() {
        // Refuses a second construction, such as one through reflection, once the singleton
        // exists.
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        this.prefs = TOSApplication.getSharedPrefs();
        this.editor = prefs.edit();
    }

    /**
     * Returns the single instance and creates it on first use. The outer null check skips locking
     * once the instance exists. The inner check, made under the class lock, stops two threads that
     * passed the outer check together from both constructing it.
     */
    public static TOSAdHelper getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (TOSAdHelper.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new TOSAdHelper();
                }
            }
        }

        return sSoleInstance;
    }

    // Ad Methods
    public void handleMainActivityOnStart() {
        // check if we've been resumed from background
        if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp != null && TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp != null) {
            // If either stop time is still null the whole method does nothing. It also returns
            // when the lifecycle stop is older than the main activity's stop, so the banner flag
            // reset and all ad logic below run only when the lifecycle stop is the same or newer.
            if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp < TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp) {
                return; // activity was restarted by something else than resuming a backgrounded app
            }

            // ad stuff
            anyBannerLoadedInSession = false;

            // The on-resume ad is tried only from the second lifetime session on, outside the
            // 10-minute cooldown after the last on-resume impression, and once the MoPub SDK has
            // initialized.
            if (TOSAnalytics.getInstance().cLTSeshCount > 1 && allowOnResumeAd() && MoPub.isSdkInitialized()) {
                String onResumeAdUnitId;
                // Device type and orientation pick one of four on-resume unit ids. A null or empty
                // landscape id falls back to the portrait id for the same device type.
                if (Common.IS_TABLET()) {
                    // if the landscape id is left empty, fall back to the portrait one
                    if (Common.IS_PORTRAIT()) {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_TABLET;
                    } else {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_TABLET_LAND;
                    }
                    if (onResumeAdUnitId == null || onResumeAdUnitId.length() == 0) {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_TABLET;
                    }
                } else {
                    if (Common.IS_PORTRAIT()) {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_PHONE;
                    } else {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_PHONE_LAND;
                    }
                    if (onResumeAdUnitId == null || onResumeAdUnitId.length() == 0) {
                        onResumeAdUnitId = TOSUniques.MP_FULL_ONRESUME_PHONE;
                    }
                }

                // Only an interstitial already fetched for that unit is considered. When the map
                // has no entry, neither branch below runs and nothing is requested here.
                MoPubInterstitial interstitial = mpInterstitialForUnitId(onResumeAdUnitId);

                String baseAdClassName;
                if (interstitial != null && interstitial.getAdViewController() != null) {
                    baseAdClassName = interstitial.getAdViewController().getBaseAdClassName();
                } else {
                    baseAdClassName = null;
                }

                // An interstitial whose loaded base ad class is TOSDialogCustomInterstitial is not
                // shown. It is destroyed and removed together with its load time, and a fresh one
                // is requested for the same unit.
                if (baseAdClassName != null && baseAdClassName.contains("TOSDialogCustomInterstitial")) { // custom event for adalytics
                    disposeOfMPInterstitialWithID(onResumeAdUnitId);
                    fetchInterstitial(onResumeAdUnitId);
                } else if (interstitial != null) {
                    // A ready interstitial is shown only if TOSUniques approves it. A ready one
                    // that TOSUniques declines is neither shown nor reported; an unready one is
                    // reported to TOSAdalytics.
                    if (interstitial.isReady() && TOSUniques.getInstance().showThisOnResumeInterstitial(interstitial)) {
                        interstitial.show();
                    }
                    if (!interstitial.isReady()) {
                        TOSAdalytics.getInstance().adalytics2FullLoadNotReadyToShow(interstitial);
                    }
                }
            }

            // The stale refresh can replace map entries through fetchInterstitial, which destroys
            // the old object. Running it after the show attempt keeps it from swapping out the
            // on-resume ad first. It is skipped on first launch and keeps its own 30-second
            // cooldown.
            if (MoPub.isSdkInitialized() && !TOSLifecycle.getInstance().isFirstLaunch) { // important to run after checking the On Resume stuff
                refreshStaleMPInterstitialsSkipCheck(false);
            }

        }
    }

    /**
     * Unregisters the impression listener, destroys every banner and interstitial, and drops both
     * object maps; the failure and load-time maps are left in place. Lookups then return null
     * until new fetches rebuild the maps.
     */
    public void handleMainActivityOnDestroy() {
        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - handleMainActivityOnDestroy()");
        if (this.mImpressionListener != null) {
            ImpressionsEmitter.removeListener(this.mImpressionListener);
            this.mImpressionListener = null;
        }

        if (adViews != null) {
            for (MoPubView adView : adViews.values()) {
                if (adView != null) {
                    adView.destroy();
                }
            }
        }
        adViews = null;

        if (mpInterstitialControllers != null) {
            for (MoPubInterstitial in : mpInterstitialControllers.values()) {
                if(in != null) {
                    in.destroy();
                }
            }
        }
        mpInterstitialControllers = null;

    }

    /**
     * Requests every interstitial unit for the current device type except those on the TOSUniques
     * skip list. It does nothing when Common.SHOW_ADS is off.
     */
    public void prefetchAllInterstitials() {
        if (!Common.SHOW_ADS) return;

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - prefetchAllInterstitials");

        ArrayList<String>allAdIds = Common.IS_TABLET() ? TOSUniques.allMPFullTabletAdIds : TOSUniques.allMPFullPhoneAdIds;

        // start initial timer immediately
        lastMPInterstitialRefreshCheck =  Common.NOW_MICROS();

        for (final String adId : allAdIds) {
            // The stale refresh applies the same skip list, so a listed unit is neither prefetched
            // nor refreshed by these two methods.
            if (TOSUniques.getInstance().adIdsToSkipForCachingAndRefresh.contains(adId)) continue;

            fetchInterstitial(adId);
        }
    }

    /**
     * Chooses between an APS bid first and a plain MoPub request for one unit. Both paths end in
     * fetchMPInterstitial, which replaces any interstitial already held for the unit.
     */
    public void fetchInterstitial(final String adUnitId) {
        if (!Common.SHOW_ADS) return;

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - fetchInterstitial()");

        String aps_id = TOSUniques.apsIdFromMpId.get(adUnitId);
        Integer impCount = 0;
        // Reads the lifetime interstitial impression count. A missing full entry or a non-Integer
        // value throws, and the exception is swallowed, leaving 0; a missing imp key yields null.
        try {
            impCount = (Integer) TOSAdalytics.getInstance().adLTGeneralData.get("full").get("imp");
        } catch (Exception e) {}
        // APS is tried only after at least 4 impressions. A count of 3 or null goes straight to
        // MoPub; a count of 4 goes to APS when the unit has an APS id.
        boolean shouldFetchAPS = impCount != null && impCount >=4;

        if (aps_id == null || !shouldFetchAPS) {
            fetchMPInterstitial(adUnitId, "");
        } else {
            fetchAPSVideo(aps_id);
        }

    }

    /**
     * Requests one APS video bid, then loads the matching MoPub interstitial whatever the outcome:
     * with the bid's MoPub keywords on success and with none on failure.
     */
    private void fetchAPSVideo(final String aps_id) {

        final String mp_id = TOSUniques.mpIdFromApsId.get(aps_id);

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "AdHelper APS: fetchAPSVideo() MPID: " + mp_id + " APSID: " + aps_id);

        DTBAdRequest loader = new DTBAdRequest();
        // Asks for a single 480 by 320 video slot under this APS id.
        loader.setSizes(new DTBAdSize.DTBVideo(480,320,aps_id));
        // aps_req is logged before the request goes out; aps_bid or aps_no_bid follows from the
        // callback.
        TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_req", aps_id);

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "AdHelper APS: Failed to load video ad for MPID: " + mp_id + " APSID: " + aps_id + "with Error: " + adError.getMessage());
                TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_no_bid", aps_id);
                // A failed auction still leads to a MoPub request, only without bid keywords.
                fetchMPInterstitial(mp_id, "");
            }
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_bid", aps_id);
                fetchMPInterstitial(mp_id, dtbAdResponse.getMoPubKeywords());
            }
        });
    }

    /**
     * Each call builds a new interstitial and replaces, and destroys, any existing map entry for
     * this unit id.
     */
    private void fetchMPInterstitial(String adUnitId, String mopubKeywords) {
        // Binds the new interstitial to the current activity context from TOSApplication and makes
        // this helper its listener, so the interstitial callbacks below receive it.
        final MoPubInterstitial interstitial =  new MoPubInterstitial(TOSApplication.getActivityContext(), adUnitId);
        interstitial.setInterstitialAdListener(this);

        if (mopubKeywords == null) mopubKeywords = "";

        // Bid keywords and app keywords are joined by one comma. For example, "k:v" becomes "k:v,"
        // followed by getKeyWords(). Null or empty bid keywords leave the app keywords standing
        // alone.
        String keywords = !mopubKeywords.equals("") ? mopubKeywords + "," : mopubKeywords;
        keywords += getKeyWords();

        interstitial.setKeywords(keywords);

        // Every interstitial callback reads mp_ad_unit_id back from these local extras to learn
        // which unit fired.
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("mp_ad_unit_id", adUnitId);
        interstitial.setLocalExtras(localExtras);

        if (mpInterstitialControllers == null) {
            mpInterstitialControllers = new HashMap<>();
        }

        // The interstitial it replaces is destroyed, so it lets go of its activity and listener.
        MoPubInterstitial replaced = mpInterstitialControllers.put(adUnitId, interstitial);
        if (replaced != null) {
            replaced.destroy();
        }

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - MoPub fetchMPFull for " + adUnitId + " with Keywords (" + keywords.length() + ") - " + keywords);

        // Each call counts one request under the full ad type, whichever path led here.
        interstitial.load();
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "full");
    }

    /**
     * Returns the held interstitial for the unit. Returns null when the unit has none, or when the
     * map is not yet created or was cleared on destroy.
     */
    public MoPubInterstitial mpInterstitialForUnitId(String adUnitId) {
        if (mpInterstitialControllers == null) {
            return null;
        }

        return mpInterstitialControllers.get(adUnitId);
    }

    /**
     * Makes the same APS-then-MoPub choice as fetchInterstitial, but for banners. It uses the
     * banner impression count and is also gated by TOSUniques.bannerEnabled().
     */
    public void fetchBanner(String adUnitId) {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().bannerEnabled()) return;

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - fetchBanner()");

        String aps_id = TOSUniques.apsIdFromMpId.get(adUnitId);
        Integer impCount = 0;
        // As with interstitials, a failing lookup leaves 0 and a missing imp key gives null;
        // either one skips APS.
        try {
            impCount = (Integer) TOSAdalytics.getInstance().adLTGeneralData.get("banner").get("imp");
        } catch (Exception e) {}
        boolean shouldFetchAPS = impCount != null && impCount >=4;

        if (aps_id == null || !shouldFetchAPS) {
            fetchMPBanner(adUnitId, "");
        } else {
            fetchAPSBanner(aps_id);
        }

    }

    /**
     * Requests a 320 by 50 APS banner bid, then loads the MoPub banner whatever the outcome,
     * passing the bid keywords only on success.
     */
    private void fetchAPSBanner(final String aps_id) {

        final String mp_id = TOSUniques.mpIdFromApsId.get(aps_id);

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper APS: fetchAPSBanner() MPID: " + mp_id + " APSID: " + aps_id);

        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(new DTBAdSize(320, 50, aps_id));
        TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_req", aps_id);

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper APS: Failed to load banner ad" + adError.getMessage());
                TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_no_bid", aps_id);
                fetchMPBanner(mp_id, "");
            }
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                TOSAdalytics.getInstance().adalytics2NonImpEvent("aps_bid", aps_id);
                fetchMPBanner(mp_id, dtbAdResponse.getMoPubKeywords());
            }
        });
    }

    /**
     * Builds a new 50-pixel-high banner for the unit, stores it in adViews, starts its load and
     * tells local receivers it exists.
     */
    private void fetchMPBanner(String adUnitId, String mopubKeywords) {
        // cache AdUnitID
        this.editor.putString("mpBannerPlacementId",adUnitId);
        // apply() writes the last requested banner unit id asynchronously; each banner fetch
        // overwrites the stored value.
        this.editor.apply();

        MoPubView adView = new MoPubView(TOSApplication.getActivityContext());
        adView.setAdUnitId(adUnitId);
        adView.setBannerAdListener(this);
        // With auto-refresh off, a new ad for this unit comes only from another fetchBanner call,
        // which builds a fresh view.
        adView.setAutorefreshEnabled(false);

        if (mopubKeywords == null) mopubKeywords = "";

        String keywords = !mopubKeywords.equals("") ? mopubKeywords + "," : mopubKeywords;
        keywords += getKeyWords();

        adView.setKeywords(keywords);

        adView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);

        if (adViews == null) {
            adViews = new HashMap<>();
        }

        // The banner it replaces is destroyed, so it lets go of its activity and ad resources.
        MoPubView replaced = adViews.put(adUnitId, adView);
        if (replaced != null) {
            replaced.destroy();
        }

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - MoPub fetchMPBanner for " + adUnitId + " with Keywords (" + keywords.length() + ") - " + keywords);

        // The AdHelperBannerCreated broadcast goes out after the view is in adViews, so a receiver
        // can get it from mpBannerForUnitId straight away, before it has loaded.
        adView.loadAd();
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "banner");

        Intent intent = new Intent("tos-custom-notification");
        intent.putExtra("message", "AdHelperBannerCreated");
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(intent);

    }

    /**
     * Returns the banner view for the unit, or null when none was fetched or the map was cleared
     * on destroy.
     */
    public MoPubView mpBannerForUnitId(String adUnitId) {
        if (adViews == null) {
            return null;
        }

        return adViews.get(adUnitId);
    }

    // MPBannerAdListener
    @Override
    public void onBannerLoaded(MoPubView adView) {
        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Banners - onBannerLoaded for MPID: " + adView.getAdUnitId());
        // Each banner load counts as both a load and an impression. It then marks the foreground
        // stretch as having a banner, broadcasts AdHelperBannerLoaded and resets the TOSUniques
        // banner timer.
        TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "banner");
        TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "banner");
        anyBannerLoadedInSession = true;

        Intent intent = new Intent("tos-custom-notification");
        intent.putExtra("message", "AdHelperBannerLoaded");
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(intent);

        TOSUniques.getInstance().resetBannerTimer();

    }

    @Override
    public void onBannerFailed(MoPubView adView, MoPubErrorCode errorCode) {
        // Only logs the failure; banners get no retry here, unlike interstitials.
        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Banners - onBannerFailed for MPID: " + adView.getAdUnitId() + " with error: " + errorCode);
        TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "banner");
    }

    @Override
    public void onBannerClicked(MoPubView adView) {
        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Banners - onBannerClicked for MPID: " + adView.getAdUnitId());
        // check enough time has passed between tracking taps to reduce chances of double tracking
        if (lastMPBannerTappedAt != null) {
            // The debounce measures from the previous tap, logged or not, because every tap moves
            // the reference. Taps at 0 s, 3 s and 7 s log only the first, since the third is 4 s
            // after the second. A tap at 9 s instead of 7 s would log, 6 s after the reference.
            if ((Common.NOW_MICROS() - lastMPBannerTappedAt) / 1000000d > 5) {
                TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner");
            }
        } else {
            TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner");
        }

        lastMPBannerTappedAt = Common.NOW_MICROS();
    }

    @Override
    public void onBannerExpanded(MoPubView adView) {
        // no op
    }

    @Override
    public void onBannerCollapsed(MoPubView adView) {
        // no op
    }


    // MPInterstitialListener
    public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
        // The fail-count and load-time maps used below exist only after finishMoPubInitAndStartup
        // has run.
        String adUnitId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - onInterstitialLoaded for MPID: " + adUnitId);
        mpInterstitialLoadFailCount.put(adUnitId, 0); // reset count
        // The stale refresh compares this load time against its one-hour limit.
        mpInterstitialLoadTimes.put(adUnitId, Common.NOW_MICROS());

        // A freshly loaded interstitial can be shown at once if it is the current on-resume unit
        // early in the session; see checkAndShowOnResume.
        checkAndShowOnResume(interstitial);

        TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "full");
    }

    /**
     * Clears the unit's load time, counts the failure and may schedule a retry through
     * fetchInterstitial, so a retry can go through APS again.
     */
    public void onInterstitialFailed(final MoPubInterstitial interstitial, final MoPubErrorCode errorCode) {
        final String adUnitId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - interstitialDidFailToLoadAd for MPID: " + adUnitId + " with error: " + errorCode.toString());

        if (mpInterstitialLoadTimes.get(adUnitId) != null) {
            mpInterstitialLoadTimes.remove(adUnitId); // nothing loaded, so remove time
        }

        // A unit with no count starts from 0, so its first failure records 1.
        Integer failCount = mpInterstitialLoadFailCount.get(adUnitId) != null ? mpInterstitialLoadFailCount.get(adUnitId) : 0;
        failCount++;

        // keep track of failures
        mpInterstitialLoadFailCount.put(adUnitId, failCount);

        // Only counts 1 and 2 schedule a fetch 11000 ms later. A third consecutive failure
        // schedules nothing here, though the stale refresh can still request the unit. Only a
        // successful load resets the count.
        if (failCount <= 2) {
            //Retry with delay
            Handler mHandler = new Handler();
            // new Handler() binds to the looper of the thread running this callback, and the
            // delayed fetch runs on that same thread.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Common.SHOW_DEBUG_LOGS())
                        Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - Attempting to reload interstitial for MPID: " + adUnitId);
                    fetchInterstitial(adUnitId);
                }
            }, 11000);
        }

        TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "full");
    }

    /**
     * Starts the on-resume cooldown when the shown unit matches any of the four on-resume ids,
     * whatever the current device or orientation. It then logs the impression and broadcasts
     * onInterstitialShown with the unit id.
     */
    public void onInterstitialShown(final MoPubInterstitial interstitial) {
        String adUnitId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - onInterstitialShown for MPID: " + adUnitId);

        ArrayList<String>onResumeUnitIds = new ArrayList<String>();
        if (TOSUniques.MP_FULL_ONRESUME_PHONE != null) {
            onResumeUnitIds.add(TOSUniques.MP_FULL_ONRESUME_PHONE);
        }
        if (TOSUniques.MP_FULL_ONRESUME_PHONE_LAND != null) {
            onResumeUnitIds.add(TOSUniques.MP_FULL_ONRESUME_PHONE_LAND);
        }
        if (TOSUniques.MP_FULL_ONRESUME_TABLET != null) {
            onResumeUnitIds.add(TOSUniques.MP_FULL_ONRESUME_TABLET);
        }
        if (TOSUniques.MP_FULL_ONRESUME_TABLET_LAND != null) {
            onResumeUnitIds.add(TOSUniques.MP_FULL_ONRESUME_TABLET_LAND);
        }

        if (onResumeUnitIds.contains(adUnitId)) {
            lastOnResumeImpTimestamp = Common.NOW_MICROS();
            TOSAnalytics.getInstance().sendEvent("cOnResumeShown");
        }

        TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "full");

        Intent intent = new Intent("tos-custom-notification");
        intent.putExtra("message", "onInterstitialShown");
        intent.putExtra("adUnitId", adUnitId);
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(intent);

    }

    /**
     * Logs every interstitial click with no debounce, unlike banner taps.
     */
    public void onInterstitialClicked(final MoPubInterstitial interstitial)  {
        String adUnitId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - onInterstitialClicked for MPID: " + adUnitId);

        TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "full");
    }

    public void onInterstitialDismissed(final MoPubInterstitial interstitial) {
        String adUnitId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper MoPub Interstitials - onInterstitialDismissed for MPID: " + adUnitId);

        // Requests a replacement at once so the unit has an ad ready again; the new interstitial
        // replaces, and destroys, the dismissed one in the map.
        fetchInterstitial(adUnitId);

        // The broadcast goes out after the replacement request starts and carries the unit id of
        // the interstitial that closed.
        Intent intent = new Intent("tos-custom-notification");
        intent.putExtra("message", "onInterstitialDismissed");
        intent.putExtra("adUnitId", adUnitId);
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(intent);

    }

    /**
     * Registers one impression-level revenue listener with ImpressionsEmitter and keeps its
     * reference so it can be removed on destroy.
     */
    public void registerMPImpListener() {
        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(String adUnit, ImpressionData impressionData) {

                if(Common.SHOW_DEBUG_LOGS()) Log.i("ILRD", "MOPUB impression for adUnitId= " + adUnit);

                // An impression without data is only logged in debug builds and is reported
                // nowhere else.
                if (impressionData == null) {
                    if(Common.SHOW_DEBUG_LOGS()) Log.w("ILRD", "MOPUB impression data not available for adUnitId= " + adUnit);

                } else {
                    try {
                        if(Common.SHOW_DEBUG_LOGS()) Log.i("ILRD", "MOPUB impression data adUnitId= " + adUnit + "data=\n" + impressionData.getJsonRepresentation().toString(2));

                        // Marketplace and advanced_bidding_mpx groups report publisher revenue
                        // directly. Other groups count only if their name contains " APS ". A null
                        // group type or group name falls into the outer catch.
                        if (impressionData.getAdGroupType().toLowerCase().equals("marketplace") || impressionData.getAdGroupType().toLowerCase().equals("advanced_bidding_mpx")) {
                            Double rev = impressionData.getPublisherRevenue();
                            if (rev != null) {
                                // When a precision p is present it is sent as mp_p; a null
                                // precision is passed on as null.
                                String precision = impressionData.getPrecision() != null ? "mp_" + impressionData.getPrecision() : null;

                                TOSAdalytics.getInstance().adalytics2Imp(impressionData.getAdUnitId(),rev,precision,impressionData.getCurrency());
                            }
                        } else if (impressionData.getAdGroupName().contains(" APS ")) {
                            // The text between the first and second $ of the group name is parsed,
                            // divided by 1000 and sent in USD under the APS id mapped from the
                            // MoPub unit. A name ending "$2500" gives 2.5. A name with no $ or a
                            // non-numeric price is dropped by the inner catch.
                            try {
                                TOSAdalytics.getInstance().adalytics2Imp(TOSUniques.apsIdFromMpId.get(impressionData.getAdUnitId()), Double.parseDouble(impressionData.getAdGroupName().split("\\$")[1])/1000,"APS","USD");
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {
                        // Any other failure while reading the data is reported as a
                        // cMPILRDException event to both Firebase Analytics and AppsFlyer, with
                        // the exception text under cDetails.
                        if(Common.SHOW_DEBUG_LOGS()) Log.e("ILRD", "MOPUB Error processing impression data. e=" + e.toString());

                        Map<String, Object> analyticsMap = new HashMap<>();
                        analyticsMap.put("cDetails",TOSUtilities.limitStrTo100(e.toString()));
                        TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cMPILRDException", TOSUtilities.analyticsMapToBundle(analyticsMap));
                        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), "cMPILRDException", analyticsMap);
                    }
                }
            }
        };

        ImpressionsEmitter.addListener(mImpressionListener);
    }

    /**
     * Creates all four maps fresh, prefetches every interstitial (which also starts the refresh
     * timer) and finally notifies TOSUniques.
     */
    public void finishMoPubInitAndStartup() {
        // init dictionaries
        adViews = new HashMap<>();
        mpInterstitialControllers = new HashMap<>();
        mpInterstitialLoadFailCount = new HashMap<>();
        mpInterstitialLoadTimes = new HashMap<>();

        // The prefetch comes after the maps exist, because the callbacks of its requests write to
        // the failure and load-time maps.
        prefetchAllInterstitials();


        TOSUniques.getInstance().mopubInitAndStartupFinished();

    }
    /**
     * Discards and re-requests both on-resume units, portrait and landscape, for the current
     * device type, leaving out null ids. The skip list is not consulted here.
     */
    public void refreshOnResumeMPInterstitials() {
        ArrayList<String>allOnResumeIdsArray = new ArrayList<String>();
        if (Common.IS_TABLET()) {
            if (TOSUniques.MP_FULL_ONRESUME_TABLET != null) {
                allOnResumeIdsArray.add(TOSUniques.MP_FULL_ONRESUME_TABLET);
            }
            if (TOSUniques.MP_FULL_ONRESUME_TABLET_LAND != null) {
                allOnResumeIdsArray.add(TOSUniques.MP_FULL_ONRESUME_TABLET_LAND);
            }
        } else {
            if (TOSUniques.MP_FULL_ONRESUME_PHONE != null) {
                allOnResumeIdsArray.add(TOSUniques.MP_FULL_ONRESUME_PHONE);
            }
            if (TOSUniques.MP_FULL_ONRESUME_PHONE_LAND != null) {
                allOnResumeIdsArray.add(TOSUniques.MP_FULL_ONRESUME_PHONE_LAND);
            }
        }
        for (String adUnitId : allOnResumeIdsArray) {
            // Disposing first also removes the load time, so the unit counts as unloaded until the
            // new request loads.
            disposeOfMPInterstitialWithID(adUnitId);
            fetchInterstitial(adUnitId);

        }
    }

    /**
     * Removes the unit's interstitial and load time, then destroys the object, keeping its failure
     * count. Nothing happens when no interstitial is held; when one is held,
     * mpInterstitialLoadTimes must already exist.
     */
    public void disposeOfMPInterstitialWithID(String adUnitId) {
        MoPubInterstitial interstitial = mpInterstitialForUnitId(adUnitId);
        if (interstitial != null) {
            if (mpInterstitialControllers.get(adUnitId) != null) {
                mpInterstitialControllers.remove(adUnitId);
            }
            if (mpInterstitialLoadTimes.get(adUnitId) != null) {
                mpInterstitialLoadTimes.remove(adUnitId);
            }
            interstitial.destroy();
        }
    }

    // private Helper Methods
    private boolean allowOnResumeAd() {
        // Allows an on-resume ad when none has been shown yet or when at least 10 whole minutes
        // have passed. Integer division floors, so 599 seconds gives 9 minutes and blocks, while
        // 600 seconds gives 10 and allows.
        if (lastOnResumeImpTimestamp != null) {
            Long cooldownDuration = 10L;
            if ((((Common.NOW_MICROS() - lastOnResumeImpTimestamp)/1000000L) / 60L) < cooldownDuration) {
                return false;
            }
        }
        return true;
    }

    private void checkAndShowOnResume(MoPubInterstitial interstitial) {
        // Shows a just-loaded interstitial only when it is the on-resume unit for the current
        // device and orientation, TOSUniques approves it, the current session time is below 2.5
        // and the cooldown has passed.
        if(!Common.SHOW_ADS) return;
        Boolean showOR = true;

        String theOnResumeInt;
        // No portrait fallback is applied here, so when the landscape id is null no loaded unit
        // matches in landscape.
        if(Common.IS_TABLET()) {
            theOnResumeInt = Common.IS_PORTRAIT() ? TOSUniques.MP_FULL_ONRESUME_TABLET : TOSUniques.MP_FULL_ONRESUME_TABLET_LAND;
        } else {
            theOnResumeInt = Common.IS_PORTRAIT() ? TOSUniques.MP_FULL_ONRESUME_PHONE : TOSUniques.MP_FULL_ONRESUME_PHONE_LAND;
        }
        String interstitialId = (String) interstitial.getLocalExtras().get("mp_ad_unit_id");

        if (theOnResumeInt != null && theOnResumeInt.equals(interstitialId)) {
            if (!TOSUniques.getInstance().showThisOnResumeInterstitial(interstitial)) {
                return;
            }
            if(Common.SHOW_DEBUG_LOGS()) Log.d("Developer","TOSAdHelper Interstitials - On Resume Load time: " + TOSAnalytics.getInstance().cCurrentSeshTime());
            // A load that completes at a session time of 2.5 or more stays unshown here; for
            // example, 1.0 shows and 2.5 does not.
            if (TOSAnalytics.getInstance().cCurrentSeshTime() >= 2.5) {
                showOR = false;
            }
            // A matching interstitial that is not ready at this point is reported to TOSAdalytics
            // instead of shown.
            if (showOR&& allowOnResumeAd()) {
                if (interstitial != null) {
                    if (interstitial.isReady()) {
                        interstitial.show();
                    } else {
                        TOSAdalytics.getInstance().adalytics2FullLoadNotReadyToShow(interstitial);
                    }
                }
            }
        }
    }

    /**
     * Re-requests every non-skipped unit that has no load time, loaded more than an hour ago, or
     * is held but not ready. It runs at most once per 30 seconds unless skipCheck is true.
     */
    public void refreshStaleMPInterstitialsSkipCheck(boolean skipCheck) {
        if(Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdHelper - refreshStaleInterstitials");

        // Nothing runs until prefetchAllInterstitials has set the refresh timer, or while ads are
        // off.
        if (!Common.SHOW_ADS || lastMPInterstitialRefreshCheck == null) return;

        Long nowMicros = Common.NOW_MICROS();
        Long cooldownDurationSecs = 30L;

        // With skipCheck false, a call within 30 whole seconds of the last pass returns early:
        // 29.9 seconds floors to 29 and returns, while 30 continues.
        if (!skipCheck) {
            // check if enough time has passed before continuing
            if ((((nowMicros - lastMPInterstitialRefreshCheck)/1000000L)) < cooldownDurationSecs) return;
        }
        // update last "RefreshCheck"
        lastMPInterstitialRefreshCheck = nowMicros;

        ArrayList<String>allAdIds = Common.IS_TABLET() ? TOSUniques.allMPFullTabletAdIds : TOSUniques.allMPFullPhoneAdIds;
        for (final String adUnitId : allAdIds) {
            if (TOSUniques.getInstance().adIdsToSkipForCachingAndRefresh.contains(adUnitId)) continue;

            // A missing load time covers units that never loaded, failed or were disposed; the
            // else branch below requests all of them again.
            if (mpInterstitialLoadTimes.get(adUnitId) != null) {
                MoPubInterstitial interstitial = (mpInterstitialControllers != null && mpInterstitialControllers.get(adUnitId) != null) ? mpInterstitialControllers.get(adUnitId) : null;
                Long loadTime = mpInterstitialLoadTimes.get(adUnitId);

                // Checks that interstitial was loaded > 1hour ago
                if (((nowMicros - loadTime)/1000000L) > 3600L) {
                    // Past 3600 whole seconds the cached ad is replaced by a fresh request, which
                    // destroys the held object.
                    fetchInterstitial(adUnitId);
                } else {
                    // check status for good measure
                    if (interstitial != null && !interstitial.isReady()) {
                        // Within the hour a held but unready interstitial is also re-requested. A
                        // unit with a load time but no held object is left alone.
                        fetchInterstitial(adUnitId);
                    }
                }
            } else {
                fetchInterstitial(adUnitId);
            }
        }
    }

    /* General Helper methods */
    private String getKeyWords() {
        // Builds the comma-separated key:value targeting string sent with every MoPub request. It
        // reads live state from TOSAnalytics, TOSLegal, MoPub, the preferences and the package
        // manager on each call, with nothing cached.
        StringBuilder keywords = new StringBuilder();
        keywords.append(TOSUniques.getInstance().getUniqueKeywords());
        // This fixed versionCode is compared below against the stored rate-prompt version codes.
        int versionCode = 7;
        String appVersion = "1.32";
        // appVersion: follows the TOSUniques keywords with no comma between them, so whatever
        // getUniqueKeywords() returns is joined straight onto it.
        keywords.append("appVersion:").append(appVersion);
        keywords.append(",versionCode:" + versionCode);
        keywords.append(",firstInstallVersionCode:" + TOSAnalytics.getInstance().firstInstallVersionCode);
        keywords.append(",firstInstallVersion:" + TOSAnalytics.getInstance().firstInstallVersion);
        // A null installer package is sent as tos_null. dtiInstaller is YES when the installer
        // name contains dti in any letter case.
        String installer = TOSApplication.getAppContext().getPackageManager().getInstallerPackageName(TOSApplication.getAppContext().getPackageName());
        keywords.append(",installer:").append(installer != null ? installer : "tos_null");
        boolean isDTIInstaller = installer != null && installer.toLowerCase().contains("dti");
        keywords.append(",dtiInstaller:").append(isDTIInstaller ? "YES" : "NO");

        // Stored version codes default to "0" and are parsed with Integer.parseInt, which throws
        // NumberFormatException on a non-numeric stored value.
        String ratePrepShownVersionCode = prefs.getString("RatePrepLastShownInVersionCode","0");
        String ratePrepNoClickedVersionCode = prefs.getString("RatePrepLastClickedNoVersionCode","0");
        String systemRatePromptVersionCode = prefs.getString("SystemRateLastRequestedInVersionCode","0");

        // YES means the stored code is at least this versionCode. With versionCode 7, a stored "7"
        // gives YES and the default "0" gives NO.
        if (versionCode > Integer.parseInt(ratePrepShownVersionCode)) {
            keywords.append(",ratePrepShownLatestVersion:NO");
        } else {
            keywords.append(",ratePrepShownLatestVersion:YES");
        }

        if (versionCode > Integer.parseInt(ratePrepNoClickedVersionCode)) {
            keywords.append(",ratePrepNoClickedLatestVersion:NO");
        } else {
            keywords.append(",ratePrepNoClickedLatestVersion:YES");
        }

        if (versionCode > Integer.parseInt(systemRatePromptVersionCode)) {
            keywords.append(",systemRateRequestedLatestVersion:NO");
        } else {
            keywords.append(",systemRateRequestedLatestVersion:YES");
        }

        keywords.append(",ratePrepShownAnyVersion:").append(prefs.getBoolean("RatePrepShownInAnyVersion", false) ? "YES" : "NO");
        keywords.append(",ratePrepNoClickedAnyVersion:").append(prefs.getBoolean("RatePrepNoClickedInAnyVersion", false) ? "YES" : "NO");
        keywords.append(",systemRateRequestedAnyVersion:").append(prefs.getBoolean("SystemRateLastRequestedInAnyVersion", false) ? "YES" : "NO"); // doesn't mean the prompt was actually shown

        keywords.append(",osVersion:" + Build.VERSION.RELEASE);
        keywords.append(",osVersionInt:" + Build.VERSION.SDK_INT);

        keywords.append(",isDevMode:").append(prefs.getBoolean("isDevModeEnabled", false) ? "YES" : "NO");
        keywords.append(",languageWithCountry:" + Locale.getDefault().toString()); // e.g. en_US
        keywords.append(",language:" + Locale.getDefault().getISO3Language()); // e.g. eng
        keywords.append(",isDeveloper:").append(Common.IS_DEVELOPER ? "YES" : "NO");

        // Attribution values from the AF_Attr- preferences default to not_set. isOrganic is YES
        // only when the media source is exactly Organic.
        String afMediaSource = prefs.getString("AF_Attr-mediaSource","not_set");
        keywords.append(",afMediaSource:" + afMediaSource);
        keywords.append(",isOrganic:").append(afMediaSource.equals("Organic") ? "YES" : "NO");
        String afCampaign = prefs.getString("AF_Attr-campaign","not_set");
        keywords.append(",afCampaign:" + afCampaign);
        String afSiteId = prefs.getString("AF_Attr-siteId","not_set");
        keywords.append(",afSiteId:" + afSiteId);


        // Experiment Group Stuff
        keywords.append(",tosGroup:" + TOSAnalytics.getInstance().tosGroup);
        keywords.append(",tosGroupSub:" + TOSAnalytics.getInstance().tosGroupSub);
        keywords.append(",tosGroupSubSub:" + TOSAnalytics.getInstance().tosGroupSubSub);

        // Generic Analytics / Segmentation Helpers
        keywords.append(",cDaysSinceInstall:" + TOSAnalytics.getInstance().cDaysSinceInstall());
        // Each GreaterThanN flag is a strict comparison, so a value equal to N gives NO. For
        // example, 7 days since install gives GreaterThan2:YES but GreaterThan7:NO.
        keywords.append(",cDaysSinceInstallGreaterThan0:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 0 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan1:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 1 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan2:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 2 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan7:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 7 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan14:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 14 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan30:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 30 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan60:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 60 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan180:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 180 ? "YES" : "NO");
        keywords.append(",cDaysSinceInstallGreaterThan365:").append(TOSAnalytics.getInstance().cDaysSinceInstall() > 365 ? "YES" : "NO");    
        keywords.append(",cDaysSincePreviousSesh:" + TOSAnalytics.getInstance().cDaysSincePreviousSesh());
        keywords.append(",cDaysSincePreviousSeshGreaterThan0:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 0 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan1:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 1 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan2:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 2 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan7:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 7 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan14:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 14 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan30:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 30 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan60:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 60 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan180:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 180 ? "YES" : "NO");
        keywords.append(",cDaysSincePreviousSeshGreaterThan365:").append(TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 365 ? "YES" : "NO");
        keywords.append(",cLTSeshCount:" + TOSAnalytics.getInstance().cLTSeshCount);
        keywords.append(",cLTSeshCountGreaterThan1:").append(TOSAnalytics.getInstance().cLTSeshCount > 1 ? "YES" : "NO");
        keywords.append(",cLTSeshCountGreaterThan3:").append(TOSAnalytics.getInstance().cLTSeshCount > 3 ? "YES" : "NO");
        keywords.append(",cLTSeshCountGreaterThan5:").append(TOSAnalytics.getInstance().cLTSeshCount > 5 ? "YES" : "NO");
        keywords.append(",cLTSeshCountGreaterThan10:").append(TOSAnalytics.getInstance().cLTSeshCount > 10 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan30:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 30 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan60:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 60 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan120:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 120 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan300:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 300 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan600:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 600 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan1800:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 1800 ? "YES" : "NO");
        keywords.append(",cCurrentSeshTimeGreaterThan3600:").append(TOSAnalytics.getInstance().cCurrentSeshTime() > 3600 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan30:").append(TOSAnalytics.getInstance().cLTSeshTime() > 30 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan60:").append(TOSAnalytics.getInstance().cLTSeshTime() > 60 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan300:").append(TOSAnalytics.getInstance().cLTSeshTime() > 300 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan600:").append(TOSAnalytics.getInstance().cLTSeshTime() > 600 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan1800:").append(TOSAnalytics.getInstance().cLTSeshTime() > 1800 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan3600:").append(TOSAnalytics.getInstance().cLTSeshTime() > 3600 ? "YES" : "NO");
        keywords.append(",cLTSeshTimeGreaterThan21600:").append(TOSAnalytics.getInstance().cLTSeshTime() > 21600 ? "YES" : "NO"); // 6 hours
        keywords.append(",cLTSeshTimeGreaterThan86400:").append(TOSAnalytics.getInstance().cLTSeshTime() > 86400 ? "YES" : "NO"); // 24 hours
        keywords.append(",cDaysActive:" + TOSAnalytics.getInstance().cDaysActive);
        keywords.append(",cDaysActiveGreaterThan0:").append(TOSAnalytics.getInstance().cDaysActive > 0 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan1:").append(TOSAnalytics.getInstance().cDaysActive > 1 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan3:").append(TOSAnalytics.getInstance().cDaysActive > 3 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan7:").append(TOSAnalytics.getInstance().cDaysActive > 7 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan30:").append(TOSAnalytics.getInstance().cDaysActive > 30 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan90:").append(TOSAnalytics.getInstance().cDaysActive > 90 ? "YES" : "NO");
        keywords.append(",cDaysActiveGreaterThan365:").append(TOSAnalytics.getInstance().cDaysActive > 365 ? "YES" : "NO");

        // Ad tracking / privacy
        keywords.append(",isLimited:").append(prefs.getBoolean("limitAdTrackingSetting", true) ? "YES" : "NO");
        keywords.append(",cMPCanCollectPersonalInfo:").append(MoPub.canCollectPersonalInformation() ? "YES" : "NO");
        // adIdAvailableAndUsable reads the same preference as isLimited, inverted, so the two are
        // always opposite. An unset preference reads as limited, giving isLimited:YES.
        keywords.append(",adIdAvailableAndUsable:").append(prefs.getBoolean("limitAdTrackingSetting", true) ? "NO" : "YES");

        // GDPR Stuff
        keywords.append(",cGDPRApplies:" + TOSLegal.getInstance().cGDPRAppliesString);
        keywords.append(",doNotSell:").append(TOSLegal.getInstance().doNotSell ? "YES" : "NO");
        keywords.append(",cTermsAndPrivacyNoticeShown:").append(TOSLegal.getInstance().cTermsAndPrivacyNoticeShown ? "YES" : "NO");
        keywords.append(",cTermsAndPrivacyAccepted:").append(TOSLegal.getInstance().cTermsAndPrivacyAccepted ? "YES" : "NO");

        // TOS SDK Helpers
        keywords.append(",hasTOSSDK:YES");
        // The SDK version and the cumulative Plus markers are fixed text; each marker is a bare
        // keyword with no value.
        keywords.append(",TOSSDKVersion:1.1.6");
        keywords.append(",TOSSDKv1.1.0Plus");
        keywords.append(",TOSSDKv1.1.2Plus");
        keywords.append(",TOSSDKv1.1.4Plus");
        keywords.append(",TOSSDKv1.1.5Plus");
        keywords.append(",TOSSDKv1.1.6Plus");

        // Lifetime Interstitial Interactions
        keywords.append(",intDialogDoSomething:" + prefs.getInt("intDialogDoSomething", 0));
        // Lifetime interaction counters default to 0 when never stored.
        keywords.append(",intDialogDoNothing:" + prefs.getInt("intDialogDoNothing", 0));
        keywords.append(",intDialogRate:" + prefs.getInt("intDialogRate", 0));
        keywords.append(",intDialogUrl:" + prefs.getInt("intDialogUrl", 0));
        keywords.append(",intIAPUrl:" + prefs.getInt("intIAPUrl", 0));


        //Endmark
        keywords.append(",endofKeywords:YES");

        return keywords.toString();
    }


}
