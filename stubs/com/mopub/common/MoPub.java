// Stand-in for the MoPub SDK (ad service): SDK entry point. Initialization finishes on the main
// Looper, and ads are only served from line items that tests or examples set with setLineItem.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.network.ImpressionData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MoPub {

    private static volatile boolean sInitialized = false;
    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();
    private static final Map<String, LineItem> sLineItems = new HashMap<>();

    private MoPub() {
    }

    // Activity lifecycle calls are accepted and ignored.
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    // Finishes asynchronously: marks the SDK initialized and tells the listener on the main Looper.
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    // True unless consent was revoked.
    public static boolean canCollectPersonalInformation() {
        return sPersonalInfoManager.canCollectPersonalInformation();
    }

    // Test hook: the ad unit serves the given base ad class with these extras and, when not null,
    // this impression data. Replaces any earlier line item for the unit.
    public static synchronized void setLineItem(String adUnitId, String baseAdClassName,
                                                Map<String, String> extras,
                                                ImpressionData impressionData) {
        sLineItems.put(adUnitId, new LineItem(baseAdClassName, extras, impressionData));
    }

    // Test hook: removes all line items, so every ad unit gets NO_FILL.
    public static synchronized void clearLineItems() {
        sLineItems.clear();
    }

    // Used by the stand-in ad classes; null when the unit has no line item.
    public static synchronized LineItem getLineItem(String adUnitId) {
        return sLineItems.get(adUnitId);
    }

    // What a unit serves: a base ad class name, its extras and optional impression data.
    public static final class LineItem {
        private final String mBaseAdClassName;
        private final Map<String, String> mExtras;
        private final ImpressionData mImpressionData;

        LineItem(String baseAdClassName, Map<String, String> extras, ImpressionData impressionData) {
            mBaseAdClassName = baseAdClassName;
            mExtras = extras != null
                    ? Collections.unmodifiableMap(new HashMap<>(extras))
                    : Collections.<String, String>emptyMap();
            mImpressionData = impressionData;
        }

        public String getBaseAdClassName() {
            return mBaseAdClassName;
        }

        public Map<String, String> getExtras() {
            return mExtras;
        }

        // May be null.
        public ImpressionData getImpressionData() {
            return mImpressionData;
        }
    }
}
