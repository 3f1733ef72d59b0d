// Stand-in for the AppsFlyer SDK (ad attribution service). Nothing is sent anywhere: tracked
// events are kept in memory for tests, the conversion listener is only stored, and the
// AppsFlyer id is made once per install and kept in its own SharedPreferences file.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final String PREFS_NAME = "appsflyer-data";
    private static final String KEY_UID = "AF_UID";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One tracked event as the app handed it over (values copied, or null). */
    public static class TrackedEvent {
        public final String name;
        public final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final List<TrackedEvent> trackedEvents = new ArrayList<>();
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile boolean debugLog;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        if (listener != null) conversionListener = listener;
    }

    public void startTracking(Context context) {
        // Nothing to start: no service is reached.
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    /** Same id for the life of the install: made on first call, then read back from prefs. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            long random = new SecureRandom().nextLong() & Long.MAX_VALUE;
            uid = System.currentTimeMillis() + "-" + random;
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    public void trackEvent(Context context, String name, Map<String, Object> values) {
        synchronized (trackedEvents) {
            trackedEvents.add(new TrackedEvent(name, values == null ? null : new HashMap<>(values)));
        }
    }

    public void trackEvent(Context context, String name, Map<String, Object> values,
                           AppsFlyerTrackingRequestListener listener) {
        trackEvent(context, name, values);
        if (listener != null) listener.onTrackingRequestSuccess();
    }

    // Test hooks

    /** Snapshot of every event tracked so far, oldest first. */
    public List<TrackedEvent> getTrackedEvents() {
        synchronized (trackedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(trackedEvents));
        }
    }

    /** The listener last given to init or registerConversionListener, or null. */
    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }
}
