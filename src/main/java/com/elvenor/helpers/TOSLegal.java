/*
 * Keeps one process-wide record of the player's legal and privacy choices and drives the legal
 * dialogs for privacy, terms, data requests, data deletion and opt-outs. getInstance rebuilds the
 * record from a JSON string in shared preferences, and saveState writes it back, both on stop and
 * at key steps inside the dialogs. At start, onStartFromTOSLifecycle reads the advertising ID off
 * the main thread, resends data or delete events whose AppsFlyer delivery was never confirmed, and
 * moves an old data request to ready. The dialogs branch out from showLegalDialog, and the menu
 * offered depends on the device country and the stored GDPR flag.
 */
package com.elvenor.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvenor.blocksSudokuSGGP.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.elvenor.helpers.Common.NOW_MICROS;
import static com.elvenor.helpers.Common.SHOW_DEBUG_LOGS;
import static com.elvenor.helpers.TOSLegal.TOSDataRequestStatus.*;

/**
 * Serializable together with readResolve keeps Java deserialization from producing a second live
 * copy. The JSON path in loadState is separate and assigns its result directly to the singleton
 * slot.
 */
public class TOSLegal implements Serializable {

    //Singleton
    private static volatile TOSLegal sSoleInstance;

    //private constructor.
    private TOSLegal() {

        //Prevent form the reflection api.
        if (sSoleInstance != null) {
            // This guard only works once the slot is filled, so a second reflective construction
            // fails. When loadState restores from JSON, this constructor is not involved.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        //Reset to Defaults
        cGDPRAppliesString = "UNKNOWN";
        // These defaults apply only when there is no saved JSON. A restored instance takes its
        // values from the JSON instead.
        dataRequestStatus = TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;

    }

    /**
     * This is the only entry point. The first call restores any saved state, creates a fresh
     * instance if nothing was restored, and then attaches the preference handles. Every later call
     * returns the same object without touching storage.
     */
    public static TOSLegal getInstance() {

        // The unsynchronized null check on the volatile field lets later calls skip the lock. The
        // check is repeated inside the lock because loadState may already have filled the slot.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (TOSLegal.class) {

                //Check for the saved state.
                loadState();

                // This is reached only when loadState found no saved JSON, for example on the very
                // first launch where the stored value falls back to the empty-string default.
                if (sSoleInstance == null) sSoleInstance = new TOSLegal();

                //Pull prefs from TOSApplication
                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                // prefs and editor are set here after every load because they carry the
                // TOSExcludeFromGson marker. They must be present before saveState runs, since
                // saveState writes through editor.
                sSoleInstance.editor = sSoleInstance.prefs.edit();
            }
        }

        // If another thread filled the slot between the outer check and the lock, the instance it
        // built is the one returned here.
        return sSoleInstance;
    }

    //Make singleton from serialize and deserialize operation.
    protected TOSLegal readResolve() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - readResolve()");
        // The deserialized object is dropped in favour of the shared instance, so every field the
        // stream carried is discarded.
        return getInstance();
    }

    //Saved State
    public void saveState() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - saveState()");

        // The exclusion strategy is built fresh on each save. It matches the one in loadState, so
        // both sides agree on which fields appear in the JSON.
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();

        // This serializes the static singleton, not `this`. Both are the same object only when the
        // instance came from getInstance.
        String json = gson.toJson(sSoleInstance);
        editor.putString("TOSLegal-sSoleInstance-Object", json);
        // commit writes synchronously and blocks until the value is stored. This matters because
        // the dialogs call saveState right before sending events that may later need a retry.
        editor.commit();
    }
    /**
     * This replaces the singleton slot whenever saved JSON exists, even if an instance is already
     * live. getInstance calls it only while the slot is still empty.
     */
    public static void loadState() {
        if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - loadState()");
        //LOAD TOSLegal State if there was one
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // It reads through TOSApplication and not through editor, because editor is not set yet
        // when this runs inside getInstance.
        String savedJson = TOSApplication.getSharedPrefs().getString("TOSLegal-sSoleInstance-Object","");
        if (!savedJson.equals("")) {
            if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - loadState() loaded from saved state");
            // Gson builds the object from the JSON, so the private constructor's guard and
            // defaults do not run. prefs and editor remain unset until getInstance assigns them.
            sSoleInstance = gson.fromJson(savedJson, TOSLegal.class);
        }
    }

    //LIFECYCLE
    public void handleLifecycleOnStop() { if(SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - handleLifecycleOnStop()"); saveState(); }
    /**
     * This runs the start-up tasks. It starts an async advertising-ID lookup, resends a pending
     * data request, retries an unconfirmed delete, and checks whether a sent request has aged to
     * ready. Status changes made here, and by the AppsFlyer callbacks, reach storage only at the
     * next saveState, such as the one on stop.
     */
    public void onStartFromTOSLifecycle() {

        //Get AdvertisingId asynchronously
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // adInfo stays null if any of the three Play Services or IO failures below is
                // caught.
                AdvertisingIdClient.Info adInfo = null;
                String advertisingId = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TOSApplication.getAppContext());
                } catch (GooglePlayServicesNotAvailableException e) {e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {e.printStackTrace();
                } catch (IOException e) {e.printStackTrace();}

                //Get AdvertisingId
                try {
                    // When adInfo is null, this throws, the exception is caught, and advertisingId
                    // stays null. That null is what stops onPostExecute from writing anything.
                    advertisingId = adInfo.getId();
                } catch (NullPointerException e) {e.printStackTrace();}

                //Get isLimitAdTrackingEnabled from advertisingCLient
                if (adInfo != null) cLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                // cLimitAdTrackingEnabled was written on the background thread above.
                // onPostExecute then reads it on the main thread after this value comes back.
                return advertisingId;
            }

            // The preference is written only when an ID was actually obtained, so a failed lookup
            // leaves the old stored flag as it was.
            @Override
            protected void onPostExecute(String advertisingId) {
                // the ad keywords read the flag from this preference
                if (advertisingId != null) editor.putBoolean("limitAdTrackingSetting", cLimitAdTrackingEnabled).apply();
            }
        }.execute();

        //Resend a data request that is still in the requesting state
        if (dataRequestStatus == TOS_DATA_REQUEST_STATUS_REQUESTING) {
            // The same cDataRequestId is resent, so a retried request keeps the ID shown later on
            // the ready page.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("cDataRequestId", cDataRequestId);
            AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                    "cDataRequest",
                    eventValue, new AppsFlyerTrackingRequestListener() {
                        @Override
                        public void onTrackingRequestSuccess() { // Handle success
                            // This is the only place besides the request dialog that moves
                            // REQUESTING to REQUESTED. If the send fails, the status stays
                            // REQUESTING and the event is resent at the next start.
                            dataRequestStatus = TOS_DATA_REQUEST_STATUS_REQUESTED;
                        }
                        @Override
                        public void onTrackingRequestFailure(String error) { // Handle failure

                        }
                    });

            // Firebase gets the same event on every attempt, whether or not AppsFlyer succeeds.
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cDataRequest", TOSUtilities.analyticsMapToBundle(eventValue));
        }

        //Retry a delete data request that has not been confirmed yet.
        if (retryDeleteDataRequest) {
            // retryDeleteDataRequest is set and saved in showDialogDeleteMyData before the first
            // send. A delete that was never confirmed is therefore repeated at each start until
            // AppsFlyer reports success.
            AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                    "cDeleteDataRequest",
                    null, new AppsFlyerTrackingRequestListener() {
                        @Override
                        public void onTrackingRequestSuccess() { // Handle success
                            retryDeleteDataRequest = false;
                        }
                        @Override
                        public void onTrackingRequestFailure(String error) { // Handle failure
                        }
                    });

            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cDeleteDataRequest", null);
        }


        //Check to see if dataRequestedDate is set.
        if (dataRequestedDate != null) {

            // Only a request whose send was confirmed can age to READY. A request still in
            // REQUESTING does not age, even though its date was set.
            if (dataRequestStatus == TOS_DATA_REQUEST_STATUS_REQUESTED) { //If status is requested then we can check to see if it should be completed.
                Long timeRequested;
                Integer dayRequested;
                // The elapsed time is treated as microseconds and truncated to whole seconds, then
                // to whole days.
                timeRequested = NOW_MICROS() - dataRequestedDate;
                timeRequested = timeRequested/1000000;
                dayRequested = (int) (timeRequested/86400);

                // The test is strictly greater than 7 days, so at least 8 whole days must pass.
                // For example, 648,000,000,000 µs is 648,000 s, which is 7 days and does not
                // count. 700,000,000,000 µs is 700,000 s, which is 8 days and sets READY.
                if (dayRequested > 7) { //Requests complete after 7 days.
                    dataRequestStatus = TOS_DATA_REQUEST_STATUS_READY;
                }
            }
        }
    }

    //Values
    public Long cTermsAndPrivacyAcceptedDate;
    public boolean cTermsAndPrivacyAccepted;
    public boolean cTermsAndPrivacyNoticeShown;
    public boolean cLimitAdTrackingEnabled;
    /**
     * The dialogs compare this only against "YES", so "UNKNOWN" or any other value counts as not
     * applying.
     */
    public String cGDPRAppliesString;
    /**
     * A data request moves forward in one direction only. NEVER_REQUESTED becomes REQUESTING when
     * the code phrase is entered, REQUESTING becomes REQUESTED when AppsFlyer succeeds, and
     * REQUESTED becomes READY after more than 7 days. No step shown here moves it back.
     */
    public enum TOSDataRequestStatus {
        TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED,
        TOS_DATA_REQUEST_STATUS_REQUESTING,
        TOS_DATA_REQUEST_STATUS_REQUESTED,
        TOS_DATA_REQUEST_STATUS_READY
    }
    public TOSDataRequestStatus dataRequestStatus;
    /**
     * This is set from NOW_MICROS when the request is made. It is the start point for the day
     * count in onStartFromTOSLifecycle.
     */
    public Long dataRequestedDate;
    /**
     * This is an 8-character random ID created with each new request. It is sent with the event
     * and shown to the player once the data is ready.
     */
    public String cDataRequestId;

    public boolean doNotSell;
    /**
     * This stays true from the moment the delete phrase is accepted until an AppsFlyer send
     * succeeds, and the saved copy carries it across restarts.
     */
    public boolean retryDeleteDataRequest;

    //CACHED VALUES
    @TOSExcludeFromGson private SharedPreferences prefs;
    /**
     * Like prefs, this is filled in only by getInstance. saveState fails on any instance that did
     * not come through there.
     */
    @TOSExcludeFromGson private SharedPreferences.Editor editor;

    /**
     * This shows the top legal menu. The Data entry appears only for US or BR devices, or when the
     * GDPR flag is "YES". Choosing it leads straight to the data menu, or through the zip code
     * check for US devices without the GDPR flag.
     */
    public void showLegalDialog() {

        //Send Analytic Once - Will go to the backlog and be sent at the next send.
        TOSAnalytics.getInstance().sendEventOnce("cLegalTapped");

        // The site for the privacy and terms pages is picked by whether the lower-cased package
        // name contains a fixed substring.
        final String domainName = (TOSApplication.getAppContext().getPackageName().toLowerCase().contains("elvenor")) ? "https://www.first-studio.example/" : "https://www.second-studio.example/";
        final String privacyURL = domainName+"privacy";
        final String termsURL = domainName+"terms-of-use";


        //Get Country Code for Location
        final String countryCode = TOSApplication.getAppContext().getResources().getConfiguration().locale.getCountry();

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());

        // set title
        builder.setTitle("Legal");

        //Options List
        List<String> options = new ArrayList<>();

        //Privacy
        options.add(TOSApplication.getAppContext().getString(R.string.privacy_policy));

        //Custom Data Process List Button Adding - region based.
        //United States and Brazil needs a Data Button to present the option to remove data.
        final boolean hasDataOption;
        // An empty country code matches none of these tests, so the Data entry then depends only
        // on the GDPR flag.
        if (countryCode.equals("US") || countryCode.equals("BR") || cGDPRAppliesString.equals("YES") ) {
            options.add("Data");
            hasDataOption = true;
        } else {
            hasDataOption = false;
        }

        //Terms
        options.add(TOSApplication.getAppContext().getString(R.string.terms_of_use));
        // Cancel is always last: index 3 with the Data entry, index 2 without it. Either way it
        // ends up in the default branch.
        options.add(TOSApplication.getAppContext().getString(R.string.Cancel));

        // set dialog message
        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                //Remap item if the Data Option was not included. IE: Position 1 (Terms) will now be 2. 0 (Privacy) will have to remain as 0.
                if (!hasDataOption && item > 0) item = item + 1;
                switch(item) {
                    case 0:
                        //Launch Privacy Policy
                        TOSUtilities.goToUrl(privacyURL);
                        TOSAnalytics.getInstance().sendEventOnce("cLegalPrivacyTapped");
                        break;
                    case 1:
                        // BR and GDPR are checked before US, so a US device with the GDPR flag
                        // goes straight to the data menu and skips the zip code step.
                        if ( countryCode.equals("BR") || cGDPRAppliesString.equals("YES") ) {
                            //Show Request Data or Delete My Data GDPR READY
                            showDialogData();
                        } else if (countryCode.equals("US")) {
                            //Check to see what region for Data
                            showDataZipCodeCheck();
                        }
                        break;
                    case 2:
                        //Launch Terms of Use
                        TOSUtilities.goToUrl(termsURL);
                        TOSAnalytics.getInstance().sendEventOnce("cLegalTermsTapped");
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This is the data submenu, with four fixed entries. Request My Data shows the page for the
     * current stage of dataRequestStatus. Options picks a consent page by region, and Close at
     * index 3 falls to the default branch.
     */
    private void showDialogData() {

        //Get Country Code for Location
        final String countryCode = TOSApplication.getAppContext().getResources().getConfiguration().locale.getCountry();

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());

        // set title
        builder.setTitle("Data");

        //Options List
        List<String> options = new ArrayList<>();
        options.add("Request My Data");
        options.add("Delete My Data");
        options.add("Options");
        options.add("Close");

        // set dialog message
        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The country code is read again when the dialog is built, not when the item is
                // tapped. A US device without the GDPR flag reaches this menu only after a passing
                // zip code.
                switch(item) {
                    case 0:
                        //Request My Data
                        switch (dataRequestStatus) {
                            case TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED:
                                //Present Are you sure syou want request your data page and then present request my data page
                                showDialogRequestMyDataWarning();
                                break;
                            case TOS_DATA_REQUEST_STATUS_REQUESTING:
                                //Present Sending Request Page
                                showDialogRequestMyDataSendingRequestPage();
                                break;
                            case TOS_DATA_REQUEST_STATUS_REQUESTED:
                                //Present Request Requested Page
                                showDialogRequestMyDataRequestedPage();
                                break;
                            case TOS_DATA_REQUEST_STATUS_READY:
                                //Present Request Ready Page
                                showDialogRequestMyDataReadyPage();
                                break;
                            default:
                                if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSError: Problem determining data request status.");
                                break;
                        }
                        break;
                    case 1:
                        //Delete My Data
                        showDialogDeleteMyDataWarning();
                        break;
                    case 2:

                        //Consent Status - region based
                        if ( countryCode.equals("BR") || cGDPRAppliesString.equals("YES") ) {
                            //Present GDPR Status Page with Options
                            showDialogGDPRConsentStatus();
                        } else if (countryCode.equals("US")) {
                            //Present Do Not Sell Status Page with Options
                            showDialogDoNotSellStatus();
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataShown");
    }

    /**
     * This confirmation step comes first, so a request starts only after two taps and then a typed
     * code phrase.
     */
    private void showDialogRequestMyDataWarning() {
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        warningBuilder.setTitle("Request My Data");
        warningBuilder.setMessage("Data Request can take up to 30 days to retrieve");

        //Continue Button
        warningBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showDialogRequestMyData();
            }
        });

        //Cancel Button
        warningBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog warningDialog = warningBuilder.create();
        warningDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataReqWarnShown");

    }

    /**
     * The request proceeds only if the typed text equals the code phrase exactly. The match is
     * case-sensitive with no trimming, so "retrieve data" or a trailing space fails. On a mismatch
     * the same dialog opens again.
     */
    private void showDialogRequestMyData() {
        AlertDialog.Builder RequestDataAlertBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        RequestDataAlertBuilder.setTitle("Request My Data");
        RequestDataAlertBuilder.setMessage("To Request your data enter the following code below: "+"RETRIEVE DATA");

        // Set an EditText view to get user input
        final EditText input = new EditText(TOSApplication.getAppContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF444444);
        RequestDataAlertBuilder.setView(input);

        //Request Data Button
        RequestDataAlertBuilder.setPositiveButton("Request My Data", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String textEntered = input.getText().toString();
                if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered "+textEntered);

                if (textEntered.equals("RETRIEVE DATA")) {
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered Matched");

                    //Set Status Requesting
                    dataRequestStatus = TOS_DATA_REQUEST_STATUS_REQUESTING;
                    // The date and a new ID are replaced on each accepted request. Because the
                    // state is saved before the send, a crash or failed send leaves REQUESTING on
                    // disk, and the next start resends the request.
                    dataRequestedDate = NOW_MICROS();

                    //Generate new ID
                    cDataRequestId = TOSUtilities.randomStringWithLength(8);

                    //Save State
                    saveState();

                    //Send AppsFlyer Data Request
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("cDataRequestId", cDataRequestId);
                    AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                            "cDataRequest",
                            eventValue, new AppsFlyerTrackingRequestListener() {
                                @Override
                                public void onTrackingRequestSuccess() { // Handle success
                                    // On success the status moves to REQUESTED in memory only. It
                                    // persists at the next saveState.
                                    dataRequestStatus = TOS_DATA_REQUEST_STATUS_REQUESTED;
                                }
                                @Override
                                public void onTrackingRequestFailure(String error) { // Handle failure

                                }
                            });

                    FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cDataRequest", TOSUtilities.analyticsMapToBundle(eventValue));


                    //Show Request My Data Sent Page
                    showDialogRequestMyDataSendingRequestPage();

                } else {
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Didn't Match");
                    //Re-show request dialog
                    showDialogRequestMyData();
                }
            }
        });

        //Cancel Button
        RequestDataAlertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        //Show Dialog
        AlertDialog RequestDataAlertDialog = RequestDataAlertBuilder.create();
        RequestDataAlertDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestShown");
    }

    /**
     * This is shown both right after a request is sent and whenever the status is still
     * REQUESTING. It only tells the player to wait.
     */
    private void showDialogRequestMyDataSendingRequestPage() {
        AlertDialog.Builder sendingBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        sendingBuilder.setTitle("Sending Data Request...");
        sendingBuilder.setMessage("Please close the app and check back in a few minutes.");

        //Close Button
        sendingBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog sendingDialog = sendingBuilder.create();
        sendingDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestingShown");
    }

    /**
     * This is shown while the status is REQUESTED, which means the send was confirmed but the
     * 7-day wait has not passed.
     */
    private void showDialogRequestMyDataRequestedPage() {
        AlertDialog.Builder requestedBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        requestedBuilder.setTitle("Data Request Sent");

        requestedBuilder.setMessage("Data request can take up to 30 days. Please check back here later to receive your data.");

        //Close Button
        requestedBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog requestedDialog = requestedBuilder.create();
        requestedDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestedShown");
    }

    /**
     * This is shown once the status is READY. It gives the player a support address and the stored
     * request ID to quote.
     */
    private void showDialogRequestMyDataReadyPage() {
        AlertDialog.Builder readyBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        readyBuilder.setTitle("Data has been retrieved");

        //Get domain from package name
        final String domainName = (TOSApplication.getAppContext().getPackageName().toLowerCase().contains("elvenor")) ? "@first-studio.example" : "@second-studio.example";
        final String supportEmail = "support"+domainName;
        readyBuilder.setMessage("To receive your data please email "+supportEmail+" with subject \n\n REQUEST MY DATA ID "+cDataRequestId);

        //Close Button
        readyBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog readyDialog = readyBuilder.create();
        readyDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDataReadyShown");
    }
    /**
     * This is the first step before deletion. Continue opens the code-phrase dialog, and Close
     * does nothing.
     */
    private void showDialogDeleteMyDataWarning() {
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        warningBuilder.setTitle("Delete My Data");
        warningBuilder.setMessage("Warning: All stats and data will be deleted. Do you want to continue?");

        //Continue Button
        warningBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showDialogDeleteMyData();
            }
        });

        //Cancel Button
        warningBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Do Nothing
            }
        });

        //Show Dialog
        AlertDialog warningDialog = warningBuilder.create();
        warningDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteWarningShown");

    }
    /**
     * This works like the request dialog, but with its own phrase. An exact match marks the delete
     * as pending, saves that state, sends the event, calls TOSUniques, and shows a final page. A
     * mismatch reopens this dialog.
     */
    private void showDialogDeleteMyData() {
        //Delete My Data
        AlertDialog.Builder built = new AlertDialog.Builder(TOSApplication.getActivityContext());
        built.setTitle("Delete My Data");
        built.setMessage("To delete your data enter the following code below: "+"DATA WILL BE LOST");

        // Set an EditText view to get user input
        final EditText input = new EditText(TOSApplication.getAppContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF444444);
        built.setView(input);

        built.setPositiveButton("Delete My Data", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String textEntered = input.getText().toString();
                if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered "+textEntered);

                if (textEntered.equals("DATA WILL BE LOST")) {
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered Matched");

                    //Send UserDeleteRequest if button is pressed
                    retryDeleteDataRequest = true;
                    saveState();

                    AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                            "cDeleteDataRequest",
                            null, new AppsFlyerTrackingRequestListener() {
                                @Override
                                public void onTrackingRequestSuccess() { // Handle success
                                    retryDeleteDataRequest = false;
                                }
                                @Override
                                public void onTrackingRequestFailure(String error) { // Handle failure

                                }
                            });

                    FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cDeleteDataRequest", null);

                    //Delete My Data From TOSUniques
                    TOSUniques.getInstance().handleDeleteDataRequest();

                    //Show Confirmation Page
                    showDialogDeleteMyDataConfirmPage();

                } else {
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Didn't Match");
                    //Re-show delete dialog
                    showDialogDeleteMyData();
                }
            }
        });

        //Cancel Button
        built.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog alertedDelete = built.create();
        alertedDelete.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteShown");
    }
    /**
     * This page is not cancelable and has no buttons. Back and outside taps do not dismiss it, so
     * it stays until the app is closed.
     */
    private void showDialogDeleteMyDataConfirmPage() {
        //Shows when they hit Delete My Data
        AlertDialog.Builder built = new AlertDialog.Builder(TOSApplication.getActivityContext());
        built.setTitle("Force Close App");
        built.setMessage("Your data will be deleted within 30 days.");
        built.setCancelable(false);
        AlertDialog alert = built.create();
        alert.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteConfirmShown");
    }
    /**
     * This asks for a zip code each time and keeps no answer. A valid five-digit code from 90000
     * to 96199 inclusive opens the data menu, and any other input shows the no-options page.
     */
    private void showDataZipCodeCheck() {
        //Request these values every time it is viewed. Values requested in California - CCPA
        AlertDialog.Builder DataZipCodeCheckAlertBuilder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        DataZipCodeCheckAlertBuilder.setTitle("Data Options");
        DataZipCodeCheckAlertBuilder.setMessage("Please enter your zip code to see relevant data options.");

        // Set an EditText view to get user input
        final EditText input = new EditText(TOSApplication.getAppContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF444444);
        DataZipCodeCheckAlertBuilder.setView(input);

        //Apply Button
        DataZipCodeCheckAlertBuilder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                //Check Zip Code for California
                String textEntered = input.getText().toString();
                if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered "+textEntered);

                //check if zip code is valid - 5 digits
                boolean validZipCodeLength = false;
                // The text must be all digits and exactly five characters long. This also
                // guarantees parseInt below cannot fail, since five digits always fit in an int.
                if (textEntered.matches("\\d+") && textEntered.length() == 5) {
                    //Valid Formatting
                    validZipCodeLength = true;
                }
                // Leading zeros pass the format check but fail the range. For example, "01234"
                // parses to 1234 and is rejected, "94105" passes, and "96200" is just past the
                // upper bound.
                if (validZipCodeLength && (Integer.parseInt(textEntered) >= 90000 && Integer.parseInt(textEntered) <= 96199)) {
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Valid California zip code");
                    //Valid zip

                    //Analytic Valid CA
                    AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                            "cLegalDataValidZip",
                            null);

                    FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cLegalDataValidZip", null);

                    //Now show the Data Options
                    showDialogData();


                } else {
                    //Invalid zip
                    if (SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Invalid Zip Code");
                    //Analytic
                    AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(),
                            "cLegalDataInvalidZip",
                            null);

                    FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cLegalDataInvalidZip", null);

                    //Now show the no Data Options for your Area
                    showDataOptionsNoOptionsForZip();

                }

            }
        });

        //Cancel Button
        DataZipCodeCheckAlertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Do Nothing
            }
        });

        //Show Dialog
        AlertDialog DataZipCodeCheckAlertDialog = DataZipCodeCheckAlertBuilder.create();
        DataZipCodeCheckAlertDialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalZipCodeCheckShown");

    }
    /**
     * The message is fixed text and reads no stored field, so it looks the same whatever the
     * player chose.
     */
    private void showDialogGDPRConsentStatus() {
        //GDPR Consent Status
        AlertDialog.Builder built = new AlertDialog.Builder(TOSApplication.getActivityContext());
        built.setTitle("GDPR Consent Status");
        built.setMessage("Consent granted: No");

        //Close Button
        built.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        //Show Dialog
        AlertDialog alert = built.create();
        alert.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalGDPRConsentStatusShown");
    }
    /**
     * The status line shows doNotSell as it was when the dialog opened. Enable and Disable each
     * call TOSUniques first, then store and save the new flag, even if it did not change.
     */
    private void showDialogDoNotSellStatus() {
        //Do Not Sell My Data
        //Do Not Sell My Data Status - Disabled or Enabled
        AlertDialog.Builder built = new AlertDialog.Builder(TOSApplication.getActivityContext());
        built.setTitle("Do Not Sell");
        built.setMessage("Do Not Sell My Data Status: "+((doNotSell) ? "Enabled" : "Disabled"));


        //Enable Button
        built.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                TOSUniques.getInstance().enableDoNotSell();

                //Remember
                doNotSell = true;
                // The state is saved at once, so the choice survives a crash before the next stop.
                saveState();

                TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellEnabled");
            }
        });

        //Disable Button
        built.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                TOSUniques.getInstance().disableDoNotSell();

                //Remember
                doNotSell = false;
                saveState();

                TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellDisabled");
            }
        });

        //Show Dialog
        AlertDialog alert = built.create();
        alert.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellShown");
    }

    /**
     * This is reached only from the zip code check when the input fails the format or range test.
     * It is a dismiss-only dialog.
     */
    private void showDataOptionsNoOptionsForZip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("No Options");
        builder.setMessage("There are currently no data options in your area.");

        //Cancel Button
        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        //Show Dialog
        AlertDialog dialog = builder.create();
        dialog.show();

        TOSAnalytics.getInstance().sendEventOnce("cLegalNoOptionsForZipShown");
    }

}
