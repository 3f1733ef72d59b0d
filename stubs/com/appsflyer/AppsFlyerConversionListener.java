// Stand-in for the AppsFlyer SDK (ad attribution service). Callback for install conversion
// data; here nothing calls it unless a test does, via AppsFlyerLib.getConversionListener().
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
