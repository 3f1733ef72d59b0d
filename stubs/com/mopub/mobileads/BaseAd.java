// Stand-in for the MoPub SDK (ad service): base class of ad adapters. MoPubInterstitial creates
// one by class name, sets its listeners, then calls load and show.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.LifecycleListener;

public abstract class BaseAd {

    // Set by MoPubInterstitial before load and before show.
    protected AdLifecycleListener.LoadListener mLoadListener;
    protected AdLifecycleListener.InteractionListener mInteractionListener;

    // Only kept; impressions and clicks come from the adapter's own listener calls here.
    private boolean mAutomaticImpressionAndClickTracking = true;

    public BaseAd() {
    }

    protected abstract void load(Context context, AdData adData);

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData);

    protected abstract void show();

    protected abstract void onInvalidate();

    protected abstract LifecycleListener getLifecycleListener();

    public abstract String getAdNetworkId();

    protected void setAutomaticImpressionAndClickTracking(boolean enabled) {
        mAutomaticImpressionAndClickTracking = enabled;
    }
}
