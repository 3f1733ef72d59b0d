// Stand-in for the MoPub SDK (ad service): reasons an ad failed. The int codes are this stub's
// own numbering.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(1),
    ADAPTER_CONFIGURATION_ERROR(2);

    private final int mIntCode;

    MoPubErrorCode(int intCode) {
        mIntCode = intCode;
    }

    public int getIntCode() {
        return mIntCode;
    }
}
