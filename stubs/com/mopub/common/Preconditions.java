// Stand-in for the MoPub SDK (ad service): argument checks used by ad adapters.
package com.mopub.common;

public class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
