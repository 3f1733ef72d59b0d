package com.elvenor.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

/**
 * App-wide flags and small helpers shared by the TOS helpers.
 */
public class Common {

    /** Ads are requested and shown only while this is true. */
    public static boolean SHOW_ADS = true;
    /** Sent with the ad keywords as isDeveloper. */
    public static boolean IS_DEVELOPER = false;

    /** Microseconds since the epoch; every helper timestamp uses this unit. */
    public static long NOW_MICROS() {
        return System.currentTimeMillis() * 1000L;
    }

    /** Debug logs are shown in debuggable (debug) builds only. */
    public static boolean SHOW_DEBUG_LOGS() {
        Context context = TOSApplication.getAppContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A tablet has a smallest screen width of 600dp or more. */
    public static boolean IS_TABLET() {
        return currentConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean IS_PORTRAIT() {
        return currentConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private static Configuration currentConfiguration() {
        return TOSApplication.getAppContext().getResources().getConfiguration();
    }
}
