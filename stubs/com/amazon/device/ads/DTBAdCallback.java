// Stand-in for Amazon Publisher Services ads (ad service). Told whether a bid request got a bid.
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
