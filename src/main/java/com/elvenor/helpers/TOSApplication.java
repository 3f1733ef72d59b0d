package com.elvenor.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The app's Application: holds the contexts and the preferences file the helpers share, and
 * passes every activity's start and stop on to TOSLifecycle.
 */
public class TOSApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static TOSApplication sInstance;
    /** The activity in front: the latest one created, started or resumed. */
    private static Activity sActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(this);

        TOSLifecycle.getInstance().mainApplicationOnCreate();
    }

    public static Context getAppContext() {
        return sInstance == null ? null : sInstance.getApplicationContext();
    }

    public static Activity getActivityContext() {
        return sActivity;
    }

    /** The one preferences file of the app, also written by TOSDialogCustomInterstitial. */
    public static SharedPreferences getSharedPrefs() {
        return sInstance.getSharedPreferences(TOSDialogCustomInterstitial.filename, MODE_PRIVATE);
    }

    // ----- ActivityLifecycleCallbacks -----

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        sActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sActivity = activity;
        TOSLifecycle.getInstance().lifecycleOnStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TOSLifecycle.getInstance().lifecycleOnStop();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }
}
