// Stand-in for the MoPub SDK (ad service): a full-screen ad for one ad unit. It serves only the
// line item set with MoPub.setLineItem, through the named BaseAd class; otherwise loads fail with
// NO_FILL.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.network.ImpressionsEmitter;

import java.util.HashMap;
import java.util.Map;

/**
 * Each load looks up the unit's line item, creates the named BaseAd by reflection and gives it
 * listeners that check isStale, so that only callbacks from the current base ad of an undestroyed
 * interstitial reach the app's listener. show works only after that base ad has reported
 * onAdLoaded, and a later load or destroy invalidates it.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AdViewController mAdViewController = new AdViewController();
    private InterstitialAdListener mListener;
    private String mKeywords;
    private Map<String, Object> mLocalExtras = new HashMap<>();
    private MoPub.LineItem mLineItem;
    private BaseAd mBaseAd;
    private boolean mReady = false;
    private boolean mDestroyed = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Keywords are only stored here and never reach the load, whereas MoPub sends them with its ad
     * request.
     */
    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = localExtras != null ? new HashMap<>(localExtras) : new HashMap<String, Object>();
    }

    public Map<String, Object> getLocalExtras() {
        return mLocalExtras;
    }

    public AdViewController getAdViewController() {
        return mAdViewController;
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    // Loads on the main Looper. A new load drops the previously loaded ad.
    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadNow();
            }
        });
    }

    private void loadNow() {
        if (mDestroyed) {
            return;
        }
        invalidateBaseAd();
        mReady = false;

        mLineItem = MoPub.getLineItem(mAdUnitId);
        if (mLineItem == null) {
            mAdViewController.setBaseAdClassName(null);
            notifyFailed(MoPubErrorCode.NO_FILL);
            return;
        }
        mAdViewController.setBaseAdClassName(mLineItem.getBaseAdClassName());

        final BaseAd baseAd;
        try {
            baseAd = (BaseAd) Class.forName(mLineItem.getBaseAdClassName())
                    .getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            notifyFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        baseAd.mLoadListener = new AdLifecycleListener.LoadListener() {
            @Override
            public void onAdLoaded() {
                if (isStale(baseAd)) {
                    return;
                }
                mReady = true;
                if (mListener != null) {
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }

            @Override
            public void onAdLoadFailed(MoPubErrorCode errorCode) {
                if (isStale(baseAd)) {
                    return;
                }
                mReady = false;
                notifyFailed(errorCode);
            }
        };

        // Set before load, since an adapter may report onAdLoaded from inside load.
        mBaseAd = baseAd;
        // Exceptions thrown by the adapter's load are not caught.
        baseAd.load(mActivity, new AdData(mLineItem.getExtras()));
    }

    // Shows a loaded ad; returns false when nothing is ready. It stays ready until dismissed.
    public boolean show() {
        if (!isReady() || mBaseAd == null) {
            return false;
        }
        final BaseAd baseAd = mBaseAd;
        final MoPub.LineItem lineItem = mLineItem;

        baseAd.mInteractionListener = new AdLifecycleListener.InteractionListener() {
            @Override
            public void onAdShown() {
                if (!isStale(baseAd) && mListener != null) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                }
            }

            @Override
            public void onAdImpression() {
                // Sent even without impression data; listeners then get null.
                if (!isStale(baseAd)) {
                    ImpressionsEmitter.send(mAdUnitId, lineItem.getImpressionData());
                }
            }

            @Override
            public void onAdClicked() {
                if (!isStale(baseAd) && mListener != null) {
                    mListener.onInterstitialClicked(MoPubInterstitial.this);
                }
            }

            @Override
            public void onAdDismissed() {
                mReady = false;
                if (!isStale(baseAd) && mListener != null) {
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }

            @Override
            public void onAdFailed(MoPubErrorCode errorCode) {
                mReady = false;
                if (!isStale(baseAd)) {
                    notifyFailed(errorCode);
                }
            }
        };
        baseAd.show();
        return true;
    }

    // Invalidates the base ad and drops the listener; no callbacks are delivered afterwards.
    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mHandler.removeCallbacksAndMessages(null);
        invalidateBaseAd();
        mListener = null;
    }

    private void invalidateBaseAd() {
        BaseAd baseAd = mBaseAd;
        mBaseAd = null;
        if (baseAd != null) {
            baseAd.onInvalidate();
            baseAd.mLoadListener = null;
            baseAd.mInteractionListener = null;
        }
    }

    // True when the callback comes from a base ad that is no longer current.
    private boolean isStale(BaseAd baseAd) {
        return mDestroyed || baseAd != mBaseAd;
    }

    private void notifyFailed(MoPubErrorCode errorCode) {
        if (!mDestroyed && mListener != null) {
            mListener.onInterstitialFailed(this, errorCode);
        }
    }
}
