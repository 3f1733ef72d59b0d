// Stand-in for the MoPub SDK (ad service): told about each ad impression.
package com.mopub.network;

public interface ImpressionListener {
    // impressionData is null when the line item has none.
    void onImpression(String adUnitId, ImpressionData impressionData);
}
