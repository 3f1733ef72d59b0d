// Stand-in for Amazon Publisher Services ads (ad service). A bid, carrying the keywords to pass
// on to the MoPub request.
package com.amazon.device.ads;

public class DTBAdResponse {

    private final String moPubKeywords;

    public DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
