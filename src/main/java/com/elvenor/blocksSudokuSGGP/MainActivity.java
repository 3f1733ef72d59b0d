/*
 * Main screen that wires the Legal and developer-menu buttons, places loaded banners into its
 * container, and passes each lifecycle step to the TOSLifecycle singleton. A local broadcast
 * receiver lives from onCreate to onDestroy and calls showBanner when the ad helper reports a
 * loaded banner. The TOSLifecycle call comes after super in create, start and resume, and before
 * super in pause, stop and destroy.
 */
package com.elvenor.blocksSudokuSGGP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvenor.helpers.TOSAdHelper;
import com.elvenor.helpers.TOSApplication;
import com.elvenor.helpers.TOSLegal;
import com.elvenor.helpers.TOSLifecycle;
import com.elvenor.helpers.TOSUtilities;
import com.mopub.mobileads.MoPubView;

/**
 * The main screen: opens the Legal dialog and the developer menu, shows the banner, and hands its
 * lifecycle to TOSLifecycle.
 */
public class MainActivity extends AppCompatActivity {

    private FrameLayout bannerContainer;

    /**
     * Only the message extra "AdHelperBannerLoaded" matters here; calling equals on the literal
     * means a missing extra (null) does nothing instead of throwing.
     */
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("AdHelperBannerLoaded".equals(intent.getStringExtra("message"))) {
                showBanner();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bannerContainer = findViewById(R.id.bannerContainer);
        findViewById(R.id.btnLegal).setOnClickListener(v -> TOSLegal.getInstance().showLegalDialog());
        findViewById(R.id.btnDevMenu).setOnClickListener(v -> TOSUtilities.showDevModeDialog());

        // Registered for the activity's whole life; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("tos-custom-notification"));

        TOSLifecycle.getInstance().mainActivityOnCreate();
    }

    /** Puts the latest loaded banner into the banner container. */
    private void showBanner() {
        String adUnitId = TOSApplication.getSharedPrefs().getString("mpBannerPlacementId", "");
        MoPubView banner = TOSAdHelper.getInstance().mpBannerForUnitId(adUnitId);
        // Null means the helper has no banner for that unit; a banner already in this container
        // needs no move.
        if (banner == null || banner.getParent() == bannerContainer) return;

        // A view can have only one parent, so addView would throw if the banner were still
        // attached elsewhere.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        // Drops any earlier banner so the container holds exactly one.
        bannerContainer.removeAllViews();
        bannerContainer.addView(banner);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TOSLifecycle.getInstance().mainActivityOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TOSLifecycle.getInstance().mainActivityOnResume();
    }

    @Override
    protected void onPause() {
        TOSLifecycle.getInstance().mainActivityOnPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The activity's stop runs before the app-level lifecycleOnStop that super.onStop sends.
        TOSLifecycle.getInstance().mainActivityOnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        TOSLifecycle.getInstance().mainActivityOnDestroy();
        super.onDestroy();
    }
}
