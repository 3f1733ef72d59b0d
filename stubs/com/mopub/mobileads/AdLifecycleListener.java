// Stand-in for the MoPub SDK (ad service): the listeners a base ad reports its load and its
// interactions to.
package com.mopub.mobileads;

public interface AdLifecycleListener {

    interface LoadListener {
        void onAdLoaded();

        void onAdLoadFailed(MoPubErrorCode errorCode);
    }

    interface InteractionListener {
        void onAdShown();

        void onAdImpression();

        void onAdClicked();

        void onAdDismissed();

        void onAdFailed(MoPubErrorCode errorCode);
    }
}
