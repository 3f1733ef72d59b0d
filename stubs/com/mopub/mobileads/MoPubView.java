// Stand-in for the MoPub SDK (ad service): a banner view for one ad unit. With a line item set
// through MoPub.setLineItem it shows a plain "Ad" placeholder; otherwise loads fail with NO_FILL.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.network.ImpressionsEmitter;

/**
 * On a hit, loadNow draws the placeholder, emits the impression and reports loaded, in that order,
 * on the main Looper; destroy stops pending loads and later clicks.
 */
public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        /**
         * Never called in this stub; MoPub calls it when a banner ad expands.
         */
        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public enum MoPubAdSize {
        /**
         * The only size here, unlike MoPub, which also has larger heights.
         */
        HEIGHT_50(50);

        private final int mHeightDp;

        MoPubAdSize(int heightDp) {
            mHeightDp = heightDp;
        }

        public int getHeightDp() {
            return mHeightDp;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private BannerAdListener mListener;
    private boolean mAutorefreshEnabled = true;
    private String mKeywords;
    private MoPubAdSize mAdSize = MoPubAdSize.HEIGHT_50;
    private boolean mDestroyed = false;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    // Only kept: there is no refresh timer.
    public void setAutorefreshEnabled(boolean enabled) {
        mAutorefreshEnabled = enabled;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setAdSize(MoPubAdSize adSize) {
        mAdSize = adSize != null ? adSize : MoPubAdSize.HEIGHT_50;
    }

    // Loads on the main Looper.
    public void loadAd() {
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
        MoPub.LineItem lineItem = MoPub.getLineItem(mAdUnitId);
        if (lineItem == null) {
            if (mListener != null) {
                mListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
            return;
        }

        showPlaceholder();
        // Sent even without impression data; listeners then get null.
        ImpressionsEmitter.send(mAdUnitId, lineItem.getImpressionData());
        if (!mDestroyed && mListener != null) {
            mListener.onBannerLoaded(this);
        }
    }

    // Replaces the children with one white-on-dark-blue "Ad" text that reports clicks.
    private void showPlaceholder() {
        removeAllViews();

        TextView creative = new TextView(getContext());
        creative.setText("Ad");
        creative.setTextColor(Color.WHITE);
        creative.setBackgroundColor(Color.rgb(0, 0, 139));
        creative.setGravity(Gravity.CENTER);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDestroyed && mListener != null) {
                    mListener.onBannerClicked(MoPubView.this);
                }
            }
        });

        float density = getResources().getDisplayMetrics().density;
        int heightPx = (int) (mAdSize.getHeightDp() * density + 0.5f);
        addView(creative, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
    }

    // Drops pending loads, the placeholder and the listener.
    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        removeAllViews();
    }
}
