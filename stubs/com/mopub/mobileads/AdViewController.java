// Stand-in for the MoPub SDK (ad service): tells which base ad class the last load used.
package com.mopub.mobileads;

public class AdViewController {

    private String mBaseAdClassName;

    AdViewController() {
    }

    // The line item's base ad class, or null before a load or without a line item.
    public String getBaseAdClassName() {
        return mBaseAdClassName;
    }

    void setBaseAdClassName(String baseAdClassName) {
        mBaseAdClassName = baseAdClassName;
    }
}
