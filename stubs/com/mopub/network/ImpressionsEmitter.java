// Stand-in for the MoPub SDK (ad service): hands impressions from MoPubInterstitial and MoPubView
// to the registered listeners.
package com.mopub.network;

import java.util.ArrayList;
import java.util.List;

public class ImpressionsEmitter {

    private static final List<ImpressionListener> sListeners = new ArrayList<>();

    private ImpressionsEmitter() {
    }

    public static void addListener(ImpressionListener listener) {
        synchronized (sListeners) {
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeListener(ImpressionListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    // Calls every listener; impressionData may be null. Listeners may add or remove listeners.
    public static void send(String adUnitId, ImpressionData impressionData) {
        List<ImpressionListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (ImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
