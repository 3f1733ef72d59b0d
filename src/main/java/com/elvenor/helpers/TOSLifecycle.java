/*
 * Tracks app launches, sessions and usage time for analytics, and passes the Android lifecycle on
 * to the ad and attribution SDKs, from a single shared instance. mainApplicationOnCreate uses a
 * shared-preferences flag to decide whether this is a first launch or a first run of the tos-sdk
 * helpers, migrates older helper data, and starts AppsFlyer. mainActivityOnCreate sets up Firebase
 * Analytics, the AppsFlyer conversion listener and MoPub, and on a cold launch records install
 * data and starts the first session. Each later mainActivityOnStart may start a new session after
 * more than 30 minutes away and starts a one-second timer for usage milestones. mainActivityOnStop
 * stops that timer and adds the active seconds to the session bank. Most counters and timestamps
 * live on the TOSAnalytics singleton; one-time flags live in SharedPreferences.
 */
package com.elvenor.helpers;

import static com.elvenor.helpers.Common.NOW_MICROS;
import static com.elvenor.helpers.Common.SHOW_DEBUG_LOGS;
import static com.elvenor.helpers.TOSUtilities.limitStrTo100;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.elvenor.blocksSudokuSGGP.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Singleton class that handles onCreate, onStart, onStop, and onDestroy('s) for both Application
 * and Activity context
 */

public class TOSLifecycle implements Serializable {

    // - - - - - INITIALIZING SINGLETON VARIABLES - - - - -
    private static volatile TOSLifecycle sSoleInstance;
    /**
     * private constructor. Prevents instantiation from other classes. Correctly instantiates
     * object for Serializable.
     * Also initializes booleans and any non-static variables.
     */
    private TOSLifecycle() {
        // Once sSoleInstance is set, any further construction fails, so only the first getInstance
        // call can build the object.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // Every process begins as a cold-launch session, and lifecycleOnStop clears the flag. The
        // start counter begins at 0, so the first mainActivityOnStart raises it to 1.
        coldLaunchSession = true;
        postLaunchLifecycleOnStartCount = 0;

        // The one editor made here serves every write in this class, including writes from the SDK
        // listeners that run later.
        prefs = TOSApplication.getSharedPrefs();
        editor = prefs.edit();
    }
    /** Get singleton instance of class. */
    public static TOSLifecycle getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists,
        // and the volatile field makes the finished object visible to other threads.
        if (sSoleInstance == null) {
            synchronized (TOSLifecycle.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new TOSLifecycle();
                }
            }
        }
        return sSoleInstance;
    }
    /**
     * This method is needed for making sure the object doesn't get re-created when deserializing
     * during unpacking bundle of saved instance. This is a special method used for the
     * Serializable interface.
     */
    protected TOSLifecycle readResolve() {
        // Deserialization goes through readResolve, which returns the live singleton instead of
        // the freshly read copy, so saved-state restores share one instance.
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - readResolve()");
        }
        return getInstance();
    }
    // - - - - - - INSTANCE VARIABLES - - - - - -
    @TOSExcludeFromGson
    private SharedPreferences prefs;
    /**
     * Editor opened on prefs; puts from any method reach storage only through a later apply or
     * commit.
     */
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;
    /**
     * Handler that drives the one-second timer. It is null while the main activity is stopped and
     * is replaced on every mainActivityOnStart.
     */
    @TOSExcludeFromGson
    private Handler delegateTimerHandler;
    /**
     * Microsecond time of the most recent lifecycleOnStop of any activity.
     */
    public Long latestLifecycleOnStopTimestamp;
    /**
     * True only when the flag was unset and TOSUniques reports the very first open, so a true
     * isFirstLaunch always comes with a true isFirstTOSSDKLaunch.
     */
    public boolean isFirstLaunch;
    public boolean isFirstTOSSDKLaunch;
    /**
     * Microsecond base for cSecSinceActive. It is set at application creation and again at every
     * main-activity start.
     */
    public Long cActivityOnStartTimestamp;
    /**
     * True from process start until the first lifecycleOnStop.
     */
    public boolean coldLaunchSession;
    /**
     * Number of mainActivityOnStart calls in this process. A value of 1 marks the launch start,
     * which mainActivityOnCreate has already treated as a session start.
     */
    public Integer postLaunchLifecycleOnStartCount;
    // - - - Runnables used by handlers - - -
    private Runnable delegateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself before doing its work, which keeps a one-second cadence.
            // The chain ends only when the handler's callbacks are removed in mainActivityOnStart
            // or mainActivityOnStop.
            delegateTimerHandler.postDelayed(delegateTimerRunnable, 1000);

            delegateTimerRunMethod();
        }
    };


    // ----- lifecycle related code used in TOSApplication (Application context) -----

    /** fires once, when TOS-Application is created */
    public void mainApplicationOnCreate() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainApplicationOnCreate");
        }

        // Gives cSecSinceActive a base even before any activity has started.
        cActivityOnStartTimestamp = NOW_MICROS();

        // The flag defaults to false, so it reads as false until the else branch below has run
        // once on this install.
        boolean hasHadFirstTOSSDKSession = prefs.getBoolean("alreadyHadFirstSession", false);
        if (hasHadFirstTOSSDKSession) { // Already had first session

            isFirstLaunch = false;
            isFirstTOSSDKLaunch = false;

        } else { // Has not yet had a session with tos-sdk installed

            // a "first launch" is only the very first open of the app ever
            if (TOSUniques.isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod()) {
                isFirstLaunch = true;
            } else {
                // the app was used before tos-sdk was installed
                isFirstLaunch = false;
            }

            // makes it so this branch is only taken once
            editor.putBoolean("alreadyHadFirstSession", true);
            // apply writes asynchronously, so the flag is saved even though nothing waits on it
            // here.
            editor.apply();

            isFirstTOSSDKLaunch = true;

        }

        // Must come after both launch flags are set, because migration runs only when
        // isFirstLaunch is false and isFirstTOSSDKLaunch is true.
        initHelpersAndMigrateIfNeeded();

        // Runs after the helper singletons exist, since initHelpersAndMigrateIfNeeded creates
        // them.
        TOSAnalytics.getInstance().makeAndSetIdsAndGroups();

        if (SHOW_DEBUG_LOGS()) { // don't show debug logs in prod builds
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
        // AppsFlyer starts with the dev key from resources and no conversion listener. The
        // listener is registered later, in initSDKsForApp.
        AppsFlyerLib.getInstance().init(TOSApplication.getAppContext().getString(R.string.af_dev_key), null, TOSApplication.getAppContext());
        AppsFlyerLib.getInstance().startTracking(TOSApplication.getAppContext());
    }

    // ----- lifecycle related code used in MainActivity class -----

    public void mainActivityOnCreate() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnCreate");
        }

        // SDK setup runs on every main-activity creation, including recreations that hit the early
        // return below.
        initSDKsForApp();
        TOSAnalytics.getInstance().setTosIdAndGroupsProperties();

        // Forwards the activity's creation to MoPub.
        MoPub.onCreate(TOSApplication.getActivityContext());

        // A main screen made again in the same process (a rotation, or back and reopen) is no
        // launch: the counter is above 0, and its mainActivityOnStart checks the session.
        if (postLaunchLifecycleOnStartCount > 0) {
            return;
        }

        // On the very first open, install time and previous-session end are both set to now, the
        // install version fields get fixed values, and saveState persists them.
        if (isFirstLaunch) {
            if (SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER", "TOSLifecycle - first launch!");
            }

            TOSAnalytics.getInstance().installTimestamp = NOW_MICROS();
            TOSAnalytics.getInstance().previousSeshEndTimestamp = NOW_MICROS();
            TOSUniques.getInstance().firstSeshSDKsInitialized();

            TOSAnalytics.getInstance().firstInstallVersionCode = 7;
            TOSAnalytics.getInstance().firstInstallVersion = "1.32";
            TOSAnalytics.getInstance().saveState();

        }

        // This is also true on a first launch, because the branch that sets isFirstLaunch always
        // sets isFirstTOSSDKLaunch as well.
        if (isFirstTOSSDKLaunch) {
            TOSUniques.getInstance().firstTOSSDKSeshSDKsInitialized();
        }

        startNewSessionIfAppropriate(); // the initial session start of a cold launch

        // cColdLaunch is sent on every cold launch, whether or not a new session was started.
        TOSAnalytics.getInstance().sendEvent("cColdLaunch");

    }

    /**
     * Starts a session when shouldStartNewSession allows it. It banks the previous session's
     * seconds, updates timestamps and day counters, sends the daily, return and install-age
     * events, and then calls the TOSUniques hook. It is called from mainActivityOnCreate for the
     * launch and from mainActivityOnStart for later starts.
     */
    private void startNewSessionIfAppropriate() {

        // One captured instant is used throughout, so every comparison and every stored timestamp
        // agree.
        long nowMicro = NOW_MICROS();

        if (shouldStartNewSession()) {

            if (SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER", "TOSLifecycle - starting new session");
            }

            // The counter goes up before the checks below, so cLTSeshCount > 1 means "not the very
            // first session": the first session makes it 1.
            TOSAnalytics.getInstance().cLTSeshCount++;

            // move the active time of the last session into the lifetime bank

            TOSAnalytics.getInstance().lifetimeSecondsActiveBank = TOSAnalytics.getInstance().lifetimeSecondsActiveBank.add(TOSAnalytics.getInstance().seshSecondsActiveBank);
            TOSAnalytics.getInstance().cSeshStartTimestamp = nowMicro;
            // The session bank is cleared only after it has been added to the lifetime bank, so
            // each second counts once. For example, a lifetime of 100 plus a session of 40 gives a
            // lifetime of 140 and a session of 0.
            TOSAnalytics.getInstance().seshSecondsActiveBank = BigDecimal.ZERO;

            // the previous session ended at the main activity's latest stop; every event below reads it
            if (TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp != null) {
                TOSAnalytics.getInstance().previousSeshEndTimestamp = TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp;
            }

            // reset ad session data on sessions after the launch session
            if (postLaunchLifecycleOnStartCount > 1) {
                // On the launch call from mainActivityOnCreate the counter is still 0, so the map
                // is kept; a later start calls in with the counter at 2 or more.
                TOSAdalytics.getInstance().adSessionGeneralData = new HashMap<>();
            }

            // ----- logic for sending dailyOpen events -----

            Date now = new Date(nowMicro / 1000);
            Date lastOpen = new Date((TOSAnalytics.getInstance().previousSeshStartTimestamp / 1000));

            // Comparing yyyy-MM-dd strings compares calendar days. For example, 23:59 on one day
            // and 00:01 on the next give different strings even though only two minutes passed.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
            // The first group of events uses the device's local days.
            formater.setTimeZone(TimeZone.getDefault());

            String lastOpenStr = formater.format(lastOpen);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(nowMicro / 1000));
            calendar.add(Calendar.DATE, -1);
            // Yesterday is now minus one calendar day in the default zone's calendar, kept as an
            // instant.
            Date yesterday = calendar.getTime();

            // A new local day adds one to cDaysActive and sends cDailyOpen. If the last open falls
            // on the day before, for example day D-1 at 23:00 and now day D at 08:00, it also
            // sends cDailyOpenTodayAndYest.
            if (!lastOpenStr.equals(formater.format(now))) {
                // only increment days if NOT same day
                TOSAnalytics.getInstance().cDaysActive++;
                TOSAnalytics.getInstance().sendEvent("cDailyOpen");

                // the previous session started yesterday
                if (lastOpenStr.equals(formater.format(yesterday))) {
                    TOSAnalytics.getInstance().sendEvent("cDailyOpenTodayAndYest");
                }
            }

            // overwrite to GMT
            formater.setTimeZone(TimeZone.getTimeZone("GMT"));

            // send equivalent UTC events
            String nowStrUtc = formater.format(now);
            String lastOpenStrUtc = formater.format(lastOpen);
            // The same check by GMT days. A change of local day need not be a change of GMT day,
            // so cDaysActive and cDaysActiveUTC can drift apart.
            if (!nowStrUtc.equals(lastOpenStrUtc)) {
                // only increment days if NOT same day
                TOSAnalytics.getInstance().cDaysActiveUTC++;
                TOSAnalytics.getInstance().sendEvent("cDailyOpenUTC");
                // The yesterday instant comes from the local calendar but is formatted here in
                // GMT.
                if (lastOpenStrUtc.equals(formater.format(yesterday))) { // compare GMT date strings
                    TOSAnalytics.getInstance().sendEvent("cDailyOpenTodayAndYestUTC");
                }
            }

            // Milestone counts of active days.
            ArrayList values = new ArrayList(Arrays.asList(1, 2, 3, 5, 7, 14, 30, 60, 75, 90, 120, 180, 365, 730));

            // Milestones follow the UTC day counter. On reaching 7, for example, the key becomes
            // cLTDaysActive7 and goes through sendEventOnce.
            if (values.contains(TOSAnalytics.getInstance().cDaysActiveUTC)) {
                // milestone numbers of active days
                String daysActiveKey = "cLTDaysActive" + TOSAnalytics.getInstance().cDaysActiveUTC;
                TOSAnalytics.getInstance().sendEventOnce(daysActiveKey);
            }

            // The microsecond gap divided by 1,000,000. It must be read before
            // previousSeshStartTimestamp is overwritten below. For example, a gap of 700,000 s
            // (about 8.1 days) exceeds 1, 2, 3 and 7 days, so it fires cReturned24, 48, 72 and 168
            // in one session start.
            long secondsSinceLastSesh = (nowMicro - TOSAnalytics.getInstance().previousSeshStartTimestamp) / 1000000;

            // no point to fire it on very first session
            if (TOSAnalytics.getInstance().cLTSeshCount > 1) {
                // The thresholds add up and use a strict >. A gap of exactly 86400 s fires
                // nothing, and 200,000 s fires cReturned24 and cReturned48.
                if (secondsSinceLastSesh > 86400) {
                    TOSAnalytics.getInstance().sendEvent("cReturned24");
                }
                if (secondsSinceLastSesh > 86400*2) {
                    TOSAnalytics.getInstance().sendEvent("cReturned48");
                }
                if (secondsSinceLastSesh > 86400*3) {
                    TOSAnalytics.getInstance().sendEvent("cReturned72");
                }
                if (secondsSinceLastSesh > 86400*7) {
                    TOSAnalytics.getInstance().sendEvent("cReturned168");
                }
                if (secondsSinceLastSesh > 86400*14) {
                    TOSAnalytics.getInstance().sendEvent("cReturned336");
                }
                if (secondsSinceLastSesh > 86400*30) {
                    TOSAnalytics.getInstance().sendEvent("cReturned720");
                }
            }

            if (TOSAnalytics.getInstance().installTimestamp == null) {
                TOSAnalytics.getInstance().installTimestamp = nowMicro;
            }

            // Gives the previous-session end a value when neither the first launch nor a recorded
            // stop has set it.
            if (TOSAnalytics.getInstance().previousSeshEndTimestamp == null) {
                TOSAnalytics.getInstance().previousSeshEndTimestamp = nowMicro;
            }

            // Overwritten only after the gap above is computed, so the next session measures its
            // gap from this start.
            TOSAnalytics.getInstance().previousSeshStartTimestamp = nowMicro;

            // Whole seconds from install to this session start, in microseconds divided by
            // 1,000,000.
            long secondsSinceInstallTime = (nowMicro - TOSAnalytics.getInstance().installTimestamp) / 1000000;

            // no point to call these on the first session
            if (TOSAnalytics.getInstance().cLTSeshCount > 1) {
                // Within-24 and after-24 exclude each other, but the later windows overlap. At
                // 432,000 s (5 days), cOpenAfter24 and cOpenBetween24And168 fire, while 24And48
                // and 144And168 do not.
                if (secondsSinceInstallTime <= 86400) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenWithin24");
                } else {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenAfter24");
                }
                if (secondsSinceInstallTime > 86400 && secondsSinceInstallTime <= 86400*2) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween24And48");
                }
                if (secondsSinceInstallTime > 86400 && secondsSinceInstallTime <= 86400*7) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween24And168");
                }
                if (secondsSinceInstallTime > 86400*6 && secondsSinceInstallTime <= 86400*7) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween144And168");
                }
                if (secondsSinceInstallTime > 86400*7) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenAfter168");
                    // Fires only when this is the second session ever and it starts more than 7
                    // days after install.
                    if (TOSAnalytics.getInstance().cLTSeshCount == 2) {
                        TOSAnalytics.getInstance().sendEventOnce("cOpen2ndAfter168");
                    }
                }
            }

            // cSessionStart is sent after every counter and timestamp for the new session is in
            // place.
            TOSAnalytics.getInstance().sendEvent("cSessionStart");

            TOSUniques.getInstance().handleStartOfSession();

        }

    }

    /** fires everytime SOME activity's onStart runs */
    public void lifecycleOnStart() {
        // Only logs; the start work is done in mainActivityOnStart.
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - lifecycleOnStart");
        }

    }

    public void mainActivityOnStart() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnStart");
        }

        // Incrementing first makes the launch start see 1, which skips the session check already
        // done in mainActivityOnCreate.
        postLaunchLifecycleOnStartCount++;

        TOSAnalytics.getInstance().setTosIdAndGroupsProperties();

        TOSLegal.getInstance().onStartFromTOSLifecycle();

        // Resets the base for active time. mainActivityOnStop adds the seconds from here to the
        // session bank.
        cActivityOnStartTimestamp = NOW_MICROS();

        if (postLaunchLifecycleOnStartCount > 1) {
            // the first start is handled by mainActivityOnCreate
            startNewSessionIfAppropriate();
        }

        // Ad and TOSUniques start hooks run after any new session has been set up.
        TOSAdHelper.getInstance().handleMainActivityOnStart();

        TOSUniques.getInstance().handleMainActivityOnStart();

        if (this.delegateTimerHandler != null) {
            // Clears pending ticks from an older handler so two timers never run at once.
            this.delegateTimerHandler.removeCallbacksAndMessages(null);
        }

        // A no-argument Handler binds to the calling thread's Looper, which is the main thread for
        // activity callbacks.
        this.delegateTimerHandler = new Handler();
        this.delegateTimerHandler.postDelayed(delegateTimerRunnable, 1000);

        // Runs one tick at once; the posted runnable then ticks every second after that.
        delegateTimerRunMethod(); // runs before first seconds triggers

        // Forwards the start to MoPub.
        MoPub.onStart(TOSApplication.getActivityContext());

        TOSAnalytics.getInstance().sendEventOnce("cUsage0Seconds");

        // Both events go through sendEventOnce on every start.
        TOSAnalytics.getInstance().sendEventOnce("cFirstOpen");
    }

    public void mainActivityOnResume() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnResume");
        }

        // Forwards the resume to MoPub.
        MoPub.onResume(TOSApplication.getActivityContext());
    }

    public void mainActivityOnPause() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnPause");
        }

        // Forwards the pause to MoPub.
        MoPub.onPause(TOSApplication.getActivityContext());
    }

    public void mainActivityOnStop() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnStop");
        }

        // Forwards the stop to MoPub.
        MoPub.onStop(TOSApplication.getActivityContext());


        if (this.delegateTimerHandler != null) {
            // Removing callbacks ends the self-reposting runnable, and setting the field to null
            // marks the timer as stopped.
            this.delegateTimerHandler.removeCallbacksAndMessages(null);
            this.delegateTimerHandler = null;
        }

        // Adds the time since the last start. For example, a stop 90 s after mainActivityOnStart
        // adds 90 to the session bank.
        TOSAnalytics.getInstance().seshSecondsActiveBank = TOSAnalytics.getInstance().seshSecondsActiveBank.add(cSecSinceActive());

        // shouldStartNewSession measures its 30 minutes from this time, and the next session
        // copies it as the previous session's end.
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp = NOW_MICROS();
    }

    /** fires everytime SOME activity's onStop runs */
    public void lifecycleOnStop() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - lifecycleOnStop");
        }

        // Each helper gets its stop hook on the stop of any activity, not only the main one.
        TOSUniques.getInstance().handleLifecycleOnStop();
        TOSAdalytics.getInstance().handleLifecycleOnStop();
        TOSLegal.getInstance().handleLifecycleOnStop();
        TOSAnalytics.getInstance().handleLifecycleOnStop();

        // The first stop of any activity ends the cold-launch session.
        coldLaunchSession = false;
        latestLifecycleOnStopTimestamp = NOW_MICROS();
    }

    public void mainActivityOnDestroy() {
        if (SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - mainActivityOnDestroy");
        }

        // Ad helper cleanup runs before MoPub is told of the destroy.
        TOSAdHelper.getInstance().handleMainActivityOnDestroy();

        MoPub.onDestroy(TOSApplication.getActivityContext());
    }
    // ----- END lifecycle related code used in MainActivity class  -----


    // ----- METHODS -----

    private boolean shouldStartNewSession() {
        // With no main-activity stop recorded yet, a session always starts. Otherwise the gap must
        // exceed 1800 s: 1700 s away gives false, 1801 s gives true, and exactly 1800 s gives
        // false.
        if (TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp == null) {
            return true;
        } else {

            // 1800 is 30 minutes
            long waitTime = (NOW_MICROS() - TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp) / 1000000;
            if (waitTime > 1800) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Moves the older helpers' saved JSON into backup keys and hands it to TOSUniques. This
     * happens only when the app was used before but the tos-sdk flag was never set; in every case
     * the four helper singletons are created in a fixed order.
     */
    public void initHelpersAndMigrateIfNeeded() {

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - --
        // - - - - - - - - - START MIGRATION TO TOS-SDK - - - - - - - - - - - - - - - - - -
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - --

        String oldAnalyticsJson="", oldUniquesJson="", oldLegalJson="";

        // An app used before the tos-sdk helpers existed: not a first launch, but a first tos-sdk
        // launch.
        if (!this.isFirstLaunch && this.isFirstTOSSDKLaunch) { // need old data to migrate over

            if (SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER", "TOSLifecycle - Migrating old helpers to tos-sdk");
            }

            // A missing key reads as the empty string.
            oldAnalyticsJson = prefs.getString("Analytics-sSoleInstance-Object", "");
            oldUniquesJson = prefs.getString("TOSUniques-sSoleInstance-Object", "");
            oldLegalJson = prefs.getString("TOSLegal-sSoleInstance-Object", "");

            // The old values are copied under preTosSdk keys before the original keys are blanked.
            editor.putString("preTosSdkAnalytics-sSoleInstance-Object", oldAnalyticsJson);
            editor.putString("preTosSdkUniques-sSoleInstance-Object", oldUniquesJson);
            editor.putString("preTosSdkLegal-sSoleInstance-Object", oldLegalJson);
            // erase old objects from shared prefs
            editor.putString("Analytics-sSoleInstance-Object", "");
            editor.putString("TOSUniques-sSoleInstance-Object", "");
            editor.putString("TOSLegal-sSoleInstance-Object", "");
            // persist synchronously before the helpers are created
            editor.commit();
        }

        TOSUniques.getInstance(); // initialize TOSUniques before TOSAdalytics and TOSAnalytics
        // TOSLegal is created before TOSAnalytics and TOSAdalytics, after TOSUniques.
        TOSLegal.getInstance();
        TOSAnalytics.getInstance();
        TOSAdalytics.getInstance();

        // The strings read above are passed on; outside this case they stay empty and no migration
        // call is made.
        if (!this.isFirstLaunch && this.isFirstTOSSDKLaunch) {
            TOSUniques.getInstance().migrateToTosSdk(oldAnalyticsJson, oldUniquesJson, oldLegalJson);
        }

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - --
        // - - - - - - - - - END MIGRATION TO TOS-SDK - - - - - - - - - - - -
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    }

    private void initSDKsForApp() {
        // A Firebase Performance trace measures the whole setup and is stopped on the last line.
        Trace initSDKsForAppTrace = FirebasePerformance.startTrace("initSDKsForAppTrace");

        // ----- CODE THAT DEPENDS ON TOSLegal SINGLETON BEING INSTANTIATED -----

        if (TOSLegal.getInstance().doNotSell) {
            // The do-not-sell setting from TOSLegal is copied to TOSUniques on every main-activity
            // creation.
            TOSUniques.getInstance().enableDoNotSell();
        } else {
            TOSUniques.getInstance().disableDoNotSell();
        }

        // Must be set before the listeners below and the deep-link logging use firebaseAnalytics.
        TOSAnalytics.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(TOSApplication.getActivityContext());

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

                // Dumps every attribution key in debug builds.
                for (String attrName : conversionData.keySet()) {
                    if (SHOW_DEBUG_LOGS()) {
                        Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer onInstallConversionDataLoaded: attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                // String.valueOf turns a missing key into the text "null". That gives a
                // three-state value: "TRUE" becomes 1, "false" becomes 0, and a missing key stays
                // -1.
                String isFirstLaunchStr = String.valueOf(conversionData.get("is_first_launch"));

                int isFirstLaunch = -1; // sets it to a status of "not set yet"

                if (isFirstLaunchStr.equalsIgnoreCase("true") || isFirstLaunchStr.equalsIgnoreCase("false")) {
                    isFirstLaunch = Boolean.valueOf(isFirstLaunchStr) ? 1 : 0;
                }

                // If the status is neither Non-organic nor Organic, nothing is saved or sent; only
                // the first-launch timing step below runs.
                String attrStatus = String.valueOf(conversionData.get("af_status"));

                if (attrStatus.equals("Non-organic")) {
                    // Missing keys become the text "null" rather than Java null.
                    String mediaSource = String.valueOf(conversionData.get("media_source"));
                    String campaign = String.valueOf(conversionData.get("campaign"));
                    String siteId = String.valueOf(conversionData.get("af_siteid"));
                    String sub1 = String.valueOf(conversionData.get("af_sub1"));
                    String sub2 = String.valueOf(conversionData.get("af_sub2"));
                    String sub3 = String.valueOf(conversionData.get("af_sub3"));
                    String sub4 = String.valueOf(conversionData.get("af_sub4"));
                    String sub5 = String.valueOf(conversionData.get("af_sub5"));

                    // values are overwritten with the latest attribution
                    editor.putString("AF_Attr-mediaSource", mediaSource);
                    editor.putString("AF_Attr-campaign", campaign);
                    editor.putString("AF_Attr-siteId", siteId);
                    editor.putString("AF_Attr-sub1", sub1);
                    editor.putString("AF_Attr-sub2", sub2);
                    editor.putString("AF_Attr-sub3", sub3);
                    editor.putString("AF_Attr-sub4", sub4);
                    editor.putString("AF_Attr-sub5", sub5);

                    if (SHOW_DEBUG_LOGS()) {
                        Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer: This is a non organic install. Media source: " + mediaSource + " Campaign: " + campaign);
                    }

                    // shortened campaign name for the user property
                    String shortCampaign = campaign.replace("Campaign", "C").replace("Solitaire GP", "2");

                    // These user properties are set on every callback; only the event below is
                    // limited to one send.
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_MEDIA_SOURCE", mediaSource);
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_CAMPAIGN", shortCampaign);
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_SITE_ID", siteId);

                    // Sent once per install. The flag is put only after sending and reaches
                    // storage through the apply at the end of the callback.
                    if (!prefs.getBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", false)) {

                        HashMap<String, Object> cAppsFlyerProps = new HashMap<>();

                        // Each value is passed through limitStrTo100 before it is logged.
                        cAppsFlyerProps.put("cAFMediaSource", limitStrTo100(mediaSource));
                        cAppsFlyerProps.put("cAFCampaign", limitStrTo100(campaign));
                        cAppsFlyerProps.put("cAFClickId", limitStrTo100(String.valueOf(conversionData.get("clickid"))));
                        cAppsFlyerProps.put("cAFSiteId", limitStrTo100(siteId));
                        cAppsFlyerProps.put("cAFSub1", limitStrTo100(sub1));
                        cAppsFlyerProps.put("cAFSub2", limitStrTo100(sub2));
                        cAppsFlyerProps.put("cAFSub3", limitStrTo100(sub3));
                        cAppsFlyerProps.put("cAFSub4", limitStrTo100(sub4));
                        cAppsFlyerProps.put("cAFSub5", limitStrTo100(sub5));
                        cAppsFlyerProps.put("cAFKeywords", limitStrTo100(String.valueOf(conversionData.get("af_keywords"))));
                        cAppsFlyerProps.put("cAFClickTime", limitStrTo100(String.valueOf(conversionData.get("click_time"))));
                        cAppsFlyerProps.put("cAFInstallTime", limitStrTo100(String.valueOf(conversionData.get("install_time"))));
                        cAppsFlyerProps.put("cAFAgency", limitStrTo100(String.valueOf(conversionData.get("agency"))));
                        cAppsFlyerProps.put("cAFIsFB", limitStrTo100(String.valueOf(conversionData.get("is_fb"))));
                        cAppsFlyerProps.put("cAFFBAdId", limitStrTo100(String.valueOf(conversionData.get("ad_id"))));
                        cAppsFlyerProps.put("cAFFBCampaignId", limitStrTo100(String.valueOf(conversionData.get("campaign_id"))));
                        cAppsFlyerProps.put("cAFFBAdSet", limitStrTo100(String.valueOf(conversionData.get("adset"))));
                        cAppsFlyerProps.put("cAFFBAdSetId", limitStrTo100(String.valueOf(conversionData.get("adset_id"))));
                        cAppsFlyerProps.put("cAFOrigCost", limitStrTo100(String.valueOf(conversionData.get("orig_cost"))));
                        cAppsFlyerProps.put("cAFCostCentsUSD", limitStrTo100(String.valueOf(conversionData.get("cost_cents_USD"))));

                        cAppsFlyerProps.put("cAFIsFirstLaunch", isFirstLaunch); // Integer -> 0 = false, 1 = true, -1 = not set yet

                        cAppsFlyerProps.put("TOS_ID", TOSAnalytics.getInstance().tosId);

                        // The same map goes to Firebase as a bundle and to AppsFlyer as an event.
                        TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cAFAttributionData", TOSUtilities.analyticsMapToBundle(cAppsFlyerProps));
                        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), "cAFAttributionData", cAppsFlyerProps);

                        editor.putBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", true);
                    }


                } else if (attrStatus.equals("Organic")) {

                    // Only the media-source key is updated here; the other AF_Attr keys keep
                    // whatever they held before.
                    editor.putString("AF_Attr-mediaSource", "Organic");

                    if (SHOW_DEBUG_LOGS()) {
                        Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer: This is an organic install.");
                    }

                    // Campaign and site id get the "tos_null" text in place of real values.
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_MEDIA_SOURCE", "Organic");
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_CAMPAIGN", "tos_null");
                    TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_SITE_ID", "tos_null");

                    if (!prefs.getBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", false)) {

                        HashMap<String, Object> cAppsFlyerProps = new HashMap<>();

                        // Every field is filled with "Organic" so this event has the same keys as
                        // the non-organic one.
                        cAppsFlyerProps.put("cAFMediaSource", "Organic");
                        cAppsFlyerProps.put("cAFCampaign", "Organic");
                        cAppsFlyerProps.put("cAFClickId", "Organic");
                        cAppsFlyerProps.put("cAFSiteId", "Organic");
                        cAppsFlyerProps.put("cAFSub1", "Organic");
                        cAppsFlyerProps.put("cAFSub2", "Organic");
                        cAppsFlyerProps.put("cAFSub3", "Organic");
                        cAppsFlyerProps.put("cAFSub4", "Organic");
                        cAppsFlyerProps.put("cAFSub5", "Organic");
                        cAppsFlyerProps.put("cAFKeywords", "Organic");
                        cAppsFlyerProps.put("cAFClickTime", "Organic");
                        cAppsFlyerProps.put("cAFInstallTime", "Organic");
                        cAppsFlyerProps.put("cAFAgency", "Organic");
                        cAppsFlyerProps.put("cAFIsFB", "Organic");
                        cAppsFlyerProps.put("cAFFBAdId", "Organic");
                        cAppsFlyerProps.put("cAFFBCampaignId", "Organic");
                        cAppsFlyerProps.put("cAFFBAdSet", "Organic");
                        cAppsFlyerProps.put("cAFFBAdSetId", "Organic");
                        cAppsFlyerProps.put("cAFOrigCost", "Organic");
                        cAppsFlyerProps.put("cAFCostCentsUSD", "Organic");

                        cAppsFlyerProps.put("cAFIsFirstLaunch", isFirstLaunch); // Integer -> 0 = false, 1 = true, -1 = not set yet

                        cAppsFlyerProps.put("TOS_ID", TOSAnalytics.getInstance().tosId);

                        TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cAFAttributionData", TOSUtilities.analyticsMapToBundle(cAppsFlyerProps));
                        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), "cAFAttributionData", cAppsFlyerProps);

                        editor.putBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", true);
                    }

                }

                // This local isFirstLaunch is the tri-state from attribution and hides the field
                // of the same name.
                if (isFirstLaunch == 1) {

                    if (!prefs.getBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", false)) {

                        // logs how long the attribution data took to load, only once
                        HashMap<String, Object> timeCheck = new HashMap<>();
                        // Records the current session time at the moment the attribution data
                        // arrived.
                        timeCheck.put("cSecondsToLoad", TOSAnalytics.getInstance().cCurrentSeshTime());
                        TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cAppsFlyerLoadedAttrData", TOSUtilities.analyticsMapToBundle(timeCheck));
                        editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);

                    }

                } else {
                    // not a first launch, so the load time is never logged
                    editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);
                }

                // One apply saves every put made in this callback.
                editor.apply();

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                if (SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer onInstallConversionDataLoaded:" + "error getting conversion data: " + errorMessage);
                }

                // Success and failure share the same time-logged flag, so only whichever outcome
                // comes first is ever logged.
                if (!prefs.getBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", false)) {

                    // logs how long the failed load took, only once
                    HashMap<String, Object> timeCheck = new HashMap<>();
                    timeCheck.put("cSecondsToLoad", TOSAnalytics.getInstance().cCurrentSeshTime());
                    timeCheck.put("errorMessage", limitStrTo100(errorMessage));
                    TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cAppsFlyerLoadedAttrDataFail", TOSUtilities.analyticsMapToBundle(timeCheck));
                    editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);
                    editor.apply();

                }

            }

            // App-open attribution is ignored.
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            // Attribution failures are ignored.
            @Override
            public void onAttributionFailure(String errorMessage) {

            }
        };

        // Each call of initSDKsForApp registers a new listener instance with AppsFlyer.
        AppsFlyerLib.getInstance().registerConversionListener(TOSApplication.getAppContext(), conversionDataListener);
        // Stores the AppsFlyer id as a Firebase user property.
        TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("AF_ID", AppsFlyerLib.getInstance().getAppsFlyerUID(TOSApplication.getAppContext()));
        // ----- END CODE THAT DEPENDS ON TOSLegal SINGLETON BEING INSTANTIATED -----

        TOSAdHelper.getInstance().registerMPImpListener();

        // MoPub logging is DEBUG in debug builds and NONE otherwise.
        SdkConfiguration sdkConfiguration = SHOW_DEBUG_LOGS()
                ? new SdkConfiguration.Builder(TOSUniques.MP_INIT_AD_ID).withLogLevel(MoPubLog.LogLevel.DEBUG).build()
                : new SdkConfiguration.Builder(TOSUniques.MP_INIT_AD_ID)
                        .withLogLevel(MoPubLog.LogLevel.NONE) // supressed logs
                        .build();
        SdkInitializationListener initSdkListener = new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                if (SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER", "MoPub SDK: onInitializationFinished");
                }

                // gdprApplies returns a Boolean that can be null, so both the manager and its
                // answer are checked before unboxing.
                if (MoPub.getPersonalInformationManager() != null && MoPub.getPersonalInformationManager().gdprApplies() != null) {
                    // cGDPRAppliesString is only set once, while it is still "UNKNOWN"
                    if (TOSLegal.getInstance().cGDPRAppliesString.equals("UNKNOWN")) {
                        TOSLegal.getInstance().cGDPRAppliesString = (MoPub.getPersonalInformationManager().gdprApplies()) ? "YES" : "NO";
                    }
                    // When GDPR applies, consent is revoked and the preference records that
                    // personal data may not be collected.
                    if (MoPub.getPersonalInformationManager().gdprApplies()) {
                        MoPub.getPersonalInformationManager().revokeConsent(); // consentStatus: DENIED
                        editor.putBoolean("GDPR_CanCollectPersonalInformation", false);
                        editor.apply();
                    }
                }

                // Ad startup finishes only after MoPub initialization, whether or not GDPR status
                // was known.
                TOSAdHelper.getInstance().finishMoPubInitAndStartup();

            }
        };

        MoPub.initializeSdk(TOSApplication.getActivityContext(), sdkConfiguration, initSdkListener);

        String intentDataString = TOSApplication.getActivityContext().getIntent().getDataString(); // set when the app is launched from a link
        // The data string is null for an ordinary launch, and then no deep-link event is sent.
        if (intentDataString != null) {

            HashMap<String, Object> params = new HashMap<>();

            // The link text is cut to at most 100 characters before logging.
            params.put("cIntentDataString", limitStrTo100(intentDataString));

            TOSAnalytics.getInstance().firebaseAnalytics.logEvent("cDeepLinkLaunch", TOSUtilities.analyticsMapToBundle(params));
            AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), "cDeepLinkLaunch", params);
        }

        // Optional ad networks are set up after MoPub initialization has been requested.
        TOSUniques.getInstance().initOptionalAdNetworks();

        // Ends the performance trace started at the top of this method.
        initSDKsForAppTrace.stop();
    }

    /**
     * This method is called by a timer that runs every second while the main activity is
     * started. Fires the lifetime usage events, each only for a new second of lifetime
     * session time.
     */
    private void delegateTimerRunMethod() {
        // Defaults to -1, so the first tick on an install never matches a real second. The value
        // is kept across processes.
        long lastSecondSinceInstall = prefs.getLong("latestcLTSeshTimeFiredFor", -1);

        // The current value of TOSAnalytics.cLTSeshTime, used as the second count for every check
        // below.
        long secondSinceInstall = TOSAnalytics.getInstance().cLTSeshTime();

        // Deduplicates ticks within one second, such as the immediate run at mainActivityOnStart
        // followed by a handler tick.
        if (lastSecondSinceInstall == secondSinceInstall) {
            // this second was already handled
            return;
        } else {
            editor.putLong("latestcLTSeshTimeFiredFor", secondSinceInstall);
            editor.apply();
        }

        // Fires on exact multiples of 600: 1200 fires, 1201 does not.
        if (secondSinceInstall%600 == 0) {
            TOSAnalytics.getInstance().sendEvent("cUsageInterval10m");
        }

        // The thresholds add up. At 65 s, the 10, 20, 30 and 60-second events are each passed to
        // sendEventOnce.
        if (secondSinceInstall > 10) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage10Seconds");
        }

        if (secondSinceInstall > 20) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage20Seconds");
        }

        if (secondSinceInstall > 30) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage30Seconds");
        }

        if (secondSinceInstall > 60) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage60Seconds");
        }

        if (secondSinceInstall > 120) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage120Seconds");
        }

        if (secondSinceInstall > 300) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage300Seconds");
        }

        if (secondSinceInstall > 600) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage600Seconds");
        }

        if (secondSinceInstall > 1800) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage1800Seconds");
        }

        if (secondSinceInstall > 3600) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage3600Seconds");
        }

        if (secondSinceInstall > 3600*10) {
            TOSAnalytics.getInstance().sendEventOnce("cUsage36000Seconds");
        }

        // - - - - - IMPORTANT - - - - -
        // MoPub must be initialized before refreshing interstitials
        if (secondSinceInstall%1800 == 0 && MoPub.isSdkInitialized()) {
            // Refreshes stale interstitials on each multiple of 1800 seconds, provided MoPub is
            // ready.
            TOSAdHelper.getInstance().refreshStaleMPInterstitialsSkipCheck(false);
        }

    }

    /** Seconds since the main activity last started. */
    public BigDecimal cSecSinceActive() {

        // The difference is in microseconds despite the name; dividing by 1,000,000 gives seconds,
        // so 2,500,000 µs becomes 2.5.
        double rawSeshSeconds = NOW_MICROS() - cActivityOnStartTimestamp;

        return BigDecimal.valueOf(rawSeshSeconds /1000000d);
    }
}
