/*
 * A MoPub custom interstitial that shows a non-cancelable AlertDialog configured from the ad's
 * server extras instead of a network ad. load copies the extras into fields and calls loadDialog,
 * which builds the dialog's buttons and reports onAdLoaded. show displays the dialog, updates
 * SharedPreferences counters for the action, and reports the shown and impression events. The
 * action string picks the layout: a terms-and-privacy notice, a two-button prompt, or a single
 * dismiss button. Each button logs analytics through sendCustomDialogEvent and ends in
 * onAdDismissed, either directly or through redirectToURL or takeToStoreToRate. load must run
 * before show, because show uses mContext, action and dialogForAd.
 */
package com.elvenor.helpers;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.elvenor.blocksSudokuSGGP.R;

import java.util.HashMap;
import java.util.Map;

public class TOSDialogCustomInterstitial extends BaseAd {

    /**
     * Tag passed as the adapter name in every MoPubLog call in this class.
     */
    @NonNull private static final String ADAPTER_NAME = TOSDialogCustomInterstitial.class.getSimpleName();

    /**
     * Filled from the extras in load; a missing key leaves the field null, and buttons stays 0
     * until it is parsed.
     */
    private String dismiss;
    private String confirm;
    private String message;
    private String title;
    private String destURL;
    private String action;
    private int buttons;

    /**
     * Name of the private SharedPreferences file that show and the button handlers write their
     * counters and flags to.
     */
    public static String filename = "storedData";
    private Context mContext;
    /**
     * This is a builder, not a dialog; each call to show() on it creates and shows a new
     * AlertDialog.
     */
    private AlertDialog.Builder dialogForAd;

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // Automatic tracking is off, so show and the click handlers call onAdImpression and
        // onAdClicked themselves.
        setAutomaticImpressionAndClickTracking(false);
        mContext = context;
        Map<String, String> extras = adData.getExtras();

        // On failure the load listener gets a configuration error, and load returns before any
        // field is set or any dialog is built.
        if (!extrasAreValid(extras)) {
            MoPubLog.log(title, LOAD_FAILED, ADAPTER_NAME, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        // Missing extras give null. loadDialog skips a null title or message, but action must be
        // present, because loadDialog and show call equals on it.
        dismiss = extras.get("dismiss");
        confirm = extras.get("confirm");
        title = extras.get("title");
        message = extras.get("message");
        destURL = extras.get("url");
        action = extras.get("action");
        // Integer.parseInt throws NumberFormatException out of load if "buttons" is absent or not
        // a whole number.
        buttons = Integer.parseInt(extras.get("buttons"));

        // loadDialog reports onAdLoaded synchronously, so the dialog is ready for show by the time
        // load returns.
        loadDialog();

        MoPubLog.log(title, LOAD_ATTEMPTED, ADAPTER_NAME);
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                            @NonNull AdData adData) {
        // Returns false because there is no network SDK to start; the dialog needs only the
        // Context passed to load.
        return false;
    }

    @Override
    protected void show() {
        MoPubLog.log(title, SHOW_ATTEMPTED, ADAPTER_NAME);

        dialogForAd.show();

        // Counters start at 0 when the key is absent. A first rate dialog stores intDialogRate 1,
        // and a later one with 2 stored writes 3.
        SharedPreferences settings = mContext.getSharedPreferences(filename, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (action.equals("rate")){
            editor.putInt("intDialogRate", ( settings.getInt("intDialogRate", 0) + 1));

            // Records that the rate prompt was shown, using the version code and name strings
            // hard-coded here.
            editor.putString("RatePrepLastShownInVersionCode", String.valueOf(7));
            editor.putString("RatePrepLastShownInVersion", "1.32");
            editor.putBoolean("RatePrepShownInAnyVersion", true);
        }
        else if (action.equals("url")){
            editor.putInt("intDialogUrl", ( settings.getInt("intDialogUrl", 0) + 1));
        }
       else if (action.equals("noticeTermsAndPrivacyWithClickableLinks")){
            // Only an in-memory flag on the TOSLegal singleton is set here. Acceptance is
            // persisted only when Continue calls saveState.
            TOSLegal.getInstance().cTermsAndPrivacyNoticeShown = true;
        }

        // apply() writes the edits to disk in the background, so show does not wait on storage.
        editor.apply();



        // Both callbacks are sent here because automatic impression tracking was turned off in
        // load.
        if (mInteractionListener != null) {
            mInteractionListener.onAdShown();
            mInteractionListener.onAdImpression();
        }

        sendCustomDialogEvent("cCustDialogImp");
    }

    private void loadDialog() {
        // A fresh builder on each load keeps buttons from an earlier load from carrying over.
        dialogForAd = new AlertDialog.Builder(mContext);

        dialogForAd.setIcon(mContext.getResources().getDrawable(R.mipmap.ic_launcher));
        if (title != null) {
            dialogForAd.setTitle(title);
        }
        if (message != null) {
            dialogForAd.setMessage(message);
        }
        // Back presses and outside taps cannot close the dialog, so the user can leave only
        // through a button.
        dialogForAd.setCancelable(false);

        if (action.equals("noticeTermsAndPrivacyWithClickableLinks")) {

            // Both legal links share this prefix and differ only in the path appended below.
            String appPackageNameForLinks = "com.elvenor.blocksSudokuSGGP";
            String urlPrefix;
            if (appPackageNameForLinks.toLowerCase().contains("elvenor")) {
                urlPrefix = "https://www.studio-one.example/";
            } else {

                urlPrefix = "https://www.studio-two.example/";
            }

            String urlTerms = urlPrefix + "terms-of-use";
            String urlPrivacy = urlPrefix + "privacy";

            dialogForAd.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Continue records acceptance with a Common.NOW_MICROS() timestamp and saves
                    // it through TOSLegal before sending the analytics event.
                    TOSLegal.getInstance().cTermsAndPrivacyAccepted = true;
                    TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate = Common.NOW_MICROS();
                    TOSLegal.getInstance().saveState();
                    TOSAnalytics.getInstance()
                            .sendEvent("cTermsAndPrivacyAccepted");

                    sendCustomDialogEvent("cCustDialogClickPos");
                    MoPubLog.log(title, CLICKED, ADAPTER_NAME);

                    // Continue counts as a click and then as a dismissal, in that order.
                    if (mInteractionListener != null) {
                        mInteractionListener.onAdClicked();
                    }

                    if (mInteractionListener != null) {
                        mInteractionListener.onAdDismissed();
                    }
                }
            });

            // AlertDialog buttons close the dialog, so tapping Terms or Privacy leaves acceptance
            // unrecorded. redirectToURL reports the onAdDismissed.
            dialogForAd.setNeutralButton("Terms", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendCustomDialogEvent("cCustDialogClickNeut");
                    redirectToURL(urlTerms);
                }
            });

            // Privacy occupies the negative button slot, so it logs cCustDialogClickNeg, the same
            // event name as dismiss buttons. The cAction parameter tells them apart.
            dialogForAd.setNegativeButton("Privacy", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendCustomDialogEvent("cCustDialogClickNeg");
                    redirectToURL(urlPrivacy);
                }
            });

        }
        else if (buttons == 2) {

            dialogForAd.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The confirm tap is reported as a click before the action decides where it
                    // leads.
                    MoPubLog.log(title, CLICKED, ADAPTER_NAME);

                    if (mInteractionListener != null) {
                        mInteractionListener.onAdClicked();
                    }

                    sendCustomDialogEvent("cCustDialogClickPos");

                    //Rate Stuff
                    if (action.equals("rate")) {

                        // The Yes tap is recorded before the user leaves for the store.
                        SharedPreferences settings = mContext.getSharedPreferences(filename, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("RatePrepLastClickedYesVersionCode", String.valueOf(7));
                        editor.putString("RatePrepLastClickedYesVersion", "1.32");
                        editor.putBoolean("RatePrepYesClickedInAnyVersion", true);
                        editor.apply();

                        TOSAnalytics.getInstance()
                                .sendEvent("cRateDoYouLikeYesTapped");
                        // takeToStoreToRate reports the dismissal itself, so this branch sends no
                        // onAdDismissed of its own.
                        takeToStoreToRate();
                    }
                    else if (action.equals("url"))
                        redirectToURL(destURL);
                    else {
                        // For any other action, confirm simply closes the ad.
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdDismissed();
                        }
                    }
                }
            });

            // Every action dismisses on this button; only "rate" also records the No tap.
            dialogForAd.setNegativeButton(dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCustomDialogEvent("cCustDialogClickNeg");
                    if (action.equals("rate")) {
                        TOSAnalytics.getInstance()
                                .sendEvent("cRateDoYouLikeNoTapped");

                        SharedPreferences settings = mContext.getSharedPreferences(filename, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("RatePrepLastClickedNoVersionCode", String.valueOf(7));
                        editor.putString("RatePrepLastClickedNoVersion", "1.32");
                        editor.putBoolean("RatePrepNoClickedInAnyVersion", true);
                        editor.apply();
                    }

                    if (mInteractionListener != null) {
                        mInteractionListener.onAdDismissed();
                    }

                }
            });
        }
        else {
            dialogForAd.setNegativeButton(dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCustomDialogEvent("cCustDialogClickNeg");

                    if (action.equals("force_url")) {
                        MoPubLog.log(title, CLICKED, ADAPTER_NAME);
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdClicked();
                        }
                        redirectToURL(destURL);
                    }
                    else if (action.equals("display_message")) {
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdDismissed();
                        }
                    } else {
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdDismissed();
                        }
                    }
                }
            });
        }

        // Inform the load listener that the ad has loaded
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
        // Logged only after onAdLoaded has been sent to the listener.
        MoPubLog.log(title, LOAD_SUCCESS, ADAPTER_NAME);
    }

    @Override
    public void onInvalidate() {
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        // null means the adapter asks for no activity lifecycle callbacks.
        return null;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        return "";
    }

    private boolean extrasAreValid(@NonNull final Map<String, String> extras) {
        return true;
    }

    /**
     * onAdDismissed is sent before the URL is checked. A null url therefore reports onAdDismissed
     * followed by onAdFailed, and no activity starts.
     */
    public void redirectToURL(String url){

        if (mInteractionListener != null) {
            mInteractionListener.onAdDismissed();
        }
        if (url != null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mContext.startActivity(intent);
        }
        else {
            MoPubLog.log(title, SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }


    /**
     * The dismissal is reported and the request is stored before any store screen or review flow
     * opens.
     */
    public void takeToStoreToRate() {


        if (mInteractionListener != null) {
            mInteractionListener.onAdDismissed();
        }

        TOSAnalytics.getInstance().sendEvent("cRateDialogShouldShow");

        SharedPreferences settings = mContext.getSharedPreferences(filename, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("SystemRateLastRequestedInVersionCode", String.valueOf(7));
        editor.putString("SystemRateLastRequestedInVersion", "1.32");
        editor.putBoolean("SystemRateLastRequestedInAnyVersion", true);
        editor.apply();

        // The package literal here does not contain "amz", so the in-app review branch below is
        // the one that runs.
        if ("com.elvenor.blocksSudokuSGGP".toLowerCase().contains("amz")) {

            Uri uri = Uri.parse(destURL);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // The listing opens as its own document in a separate task and is kept out of the back
            // stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                mContext.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // If no app handles destURL, this falls back to the store's web listing for this
                // app's package.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + mContext.getPackageName())));
            }

        } else {

            try {

                // The try catches only synchronous failures while creating the manager or starting
                // the request. An unsuccessful task, or an exception inside the completion
                // listeners, never reaches the catch.
                ReviewManager manager = ReviewManagerFactory.create(TOSApplication.getActivityContext());
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        // launchReviewFlow needs an Activity, so the stored activity context is
                        // cast to MainActivity.
                        Task<Void> flow = manager.launchReviewFlow((MainActivity) TOSApplication.getActivityContext(), reviewInfo);
                        // Nothing runs after the flow ends; its completion is not used to record a
                        // rating.
                        flow.addOnCompleteListener(task2 -> {
                            // The flow has finished.
                        });
                    }
                });
            } catch (Exception e) {
                // Fall back to opening the store listing

                Uri uri = Uri.parse(destURL);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    mContext.startActivity(goToMarket);
                } catch (ActivityNotFoundException app) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                }

            }
        }

    }

    /**
     * Builds one parameter map and sends it to Firebase Analytics as a Bundle and to AppsFlyer,
     * both under the given event name. Null dialog fields become "tos_null"; for example, confirm
     * "Yes" with a null dismiss gives cConfirmAndDismiss "Yes|tos_null".
     */
    private void sendCustomDialogEvent(String successEvent) {

        Map<String, Object> eventValues = new HashMap<>();
        Map<String, Object> analyticsEventValues = TOSAnalytics.getInstance().TOSAnalyticsEventParams();

        // On a duplicate key the later putAll wins, so analytics params override unique params,
        // and the dialog keys below override both.
        eventValues.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());

        eventValues.putAll(analyticsEventValues);

        eventValues.put("cConfirmAndDismiss", (confirm == null ? "tos_null" : confirm)
                + "|"
                + (dismiss == null ? "tos_null" : dismiss));

        eventValues.put("cTitleAndMessage", (title == null ? "tos_null" : title)
                + "|"
                + (message == null ? "tos_null" : message));

        eventValues.put("cAction", (action == null ? "tos_null" : action));
        // Stays 0 if load never parsed a buttons value.
        eventValues.put("cButtons", buttons);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(TOSApplication.getAppContext());
        mFirebaseAnalytics.logEvent(successEvent, TOSUtilities.analyticsMapToBundle(eventValues));

        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), successEvent, eventValues);

    }

}
