// Stand-in for the Google Play services advertising id client (ad id service on the device).
// There are no Play services here, so getAdvertisingIdInfo throws unless a test has set an id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    // Play services "service missing" status code.
    private static final int SERVICE_MISSING = 1;

    private static volatile Info testInfo;

    private AdvertisingIdClient() {}

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        Info info = testInfo;
        if (info == null) throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
        return info;
    }

    // Test hook

    /** Makes getAdvertisingIdInfo return this id; a null id undoes it (throws again). */
    public static void setTestInfo(String id, boolean limitAdTrackingEnabled) {
        testInfo = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }
}
