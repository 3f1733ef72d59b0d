// Stand-in for the AppsFlyer SDK (ad attribution service). Result callback for a tracked
// event; here AppsFlyerLib always reports success.
package com.appsflyer;

public interface AppsFlyerTrackingRequestListener {

    void onTrackingRequestSuccess();

    void onTrackingRequestFailure(String error);
}
