// Stand-in for the MoPub SDK (ad service): the data a base ad is loaded with (the line item's
// extras).
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;

public class AdData {

    private final Map<String, String> mExtras;

    public AdData(Map<String, String> extras) {
        mExtras = extras != null ? new HashMap<>(extras) : new HashMap<String, String>();
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }
}
