/*
 * Drives the Legal dialog through Robolectric. Each test opens the dialog from the main activity's
 * Legal button, taps list items or dialog buttons, and reads back the newest AlertDialog after
 * every step. The locale qualifier decides what the list offers: Great Britain has no data item,
 * the US adds a zip check in front of the data options, Brazil runs the request and delete flows,
 * and Germany shows the GDPR status. Each test then checks the started intents, the counted
 * analytics events, TOSLegal's fields, MoPub's consent flag and the saved preferences.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.elvenor.blocksSudokuSGGP.MainActivity;
import com.elvenor.blocksSudokuSGGP.R;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Legal dialog and the data options. */
public class LegalDialogTest extends AppTestSupport {

    /**
     * Launched lazily by openLegal and kept for the rest of the test, so later calls reuse this
     * activity and intent checks read its shadow.
     */
    private MainActivity activity;

    /**
     * Every call clicks the Legal button again, so each flow starts from a fresh Legal dialog
     * instead of one a previous step has closed.
     */
    private AlertDialog openLegal() {
        if (activity == null) activity = launch();
        activity.findViewById(R.id.btnLegal).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click lets the dismissal and any follow-up dialog run
     * first. The returned dialog is therefore the one the click led to, or the same dialog if
     * nothing new opened.
     */
    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's custom view must be a bare EditText, or the cast fails. Typing and then
     * pressing the positive button is how the code-entry and zip-check dialogs are answered.
     */
    private static AlertDialog enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        return press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void outsideTheUsAndBrazilThereIsNoDataItem() {
        AlertDialog legal = openLegal();
        assertArrayEquals(new CharSequence[] {"Privacy Policy", "Terms of Use", "Cancel"}, shadowOf(legal).getItems());

        // Index 1 is Terms of Use here because no data item sits before Cancel.
        choose(legal, 1);
        assertEquals("https://www.first-studio.example/terms-of-use", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, count("cLegalTermsTapped"));
        // One tap counts both the item's own event and the general Legal tap event.
        assertEquals(1, count("cLegalTapped"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void inTheUsThePrivacyLinkAndTheZipCheckLeadToTheDataOptions() {
        choose(openLegal(), 0);
        assertEquals("https://www.first-studio.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

        // In the US, index 1 opens a zip check instead of Terms, and the dialog it returns takes
        // the typed zip.
        AlertDialog zipCheck = choose(openLegal(), 1);
        // Two different zips lead to different outcomes: this one ends in a No Options dialog,
        // while the next one opens the Data list.
        assertEquals("No Options", title(enter(zipCheck, "96200")));
        zipCheck = choose(openLegal(), 1);
        AlertDialog data = enter(zipCheck, "90210");
        assertEquals("Data", title(data));

        // Index 2 of the Data list is Do Not Sell. Pressing positive sets the flag, turns off
        // MoPub collection and saves the flag into the TOSLegal JSON held in prefs.
        AlertDialog doNotSell = choose(data, 2);
        assertEquals("Do Not Sell My Data Status: Disabled", shadowOf(doNotSell).getMessage().toString());
        press(doNotSell, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TOSLegal.getInstance().doNotSell);
        assertFalse(MoPub.canCollectPersonalInformation());
        assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("\"doNotSell\":true"));

        // The whole path is walked again because the earlier dialogs have closed. Pressing
        // negative clears the flag and lets MoPub collect again.
        doNotSell = choose(enter(choose(openLegal(), 1), "90210"), 2);
        press(doNotSell, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(TOSLegal.getInstance().doNotSell);
        assertTrue(MoPub.canCollectPersonalInformation());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void requestMyDataGoesFromSendingToRequestedToReadyAfterSevenDays() {
        // In Brazil, index 1 opens the data list directly, with no zip step. Index 0 there is
        // Request My Data, and its positive button leads to the code-entry dialog.
        AlertDialog request = press(choose(choose(openLegal(), 1), 0), DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = enter(request, "retrieve data");
        assertEquals("Request My Data", title(again)); // wrong code: asked again

        // Only the exact upper-case phrase moves the flow on to sending.
        assertEquals("Sending Data Request...", title(enter(again, "RETRIEVE DATA")));
        TOSLegal legal = TOSLegal.getInstance();
        // The request id is eight characters long, and the same id travels in the cDataRequest
        // event parameters.
        assertEquals(8, legal.cDataRequestId.length());
        assertEquals(legal.cDataRequestId, params("cDataRequest").getString("cDataRequestId"));
        assertEquals(TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED, legal.dataRequestStatus);
        // While the status is REQUESTED, reopening the item shows that the request was sent
        // instead of starting a new one.
        assertEquals("Data Request Sent", title(choose(choose(openLegal(), 1), 0)));

        // Times are in microseconds, so 8 × 86400 × 1,000,000 moves the request date eight days
        // back, past the seven-day wait. The return from a 60-second background stay rechecks the
        // request, and the message then ends with its id.
        legal.dataRequestedDate -= 8L * 86400 * 1000000;
        backgroundFor(60);
        AlertDialog ready = choose(choose(openLegal(), 1), 0);
        assertTrue(shadowOf(ready).getMessage().toString().endsWith("REQUEST MY DATA ID " + legal.cDataRequestId));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void deleteMyDataSendsTheRequestAndErasesWhatTheAppKeeps() throws Exception {
        openLegal();
        // These keys are seeded so the test can check that the delete erases them. openLegal runs
        // first so the activity, and with it the prefs, exist.
        prefs().edit().putString("AF_Attr-mediaSource", "fbads").putInt("intDialogRate", 3).commit();
        AlertDialog delete = press(choose(choose(openLegal(), 1), 1), DialogInterface.BUTTON_POSITIVE);
        // A partial phrase leaves the user in the Delete My Data dialog.
        assertEquals("Delete My Data", title(enter(delete, "DATA WILL BE")));

        AlertDialog confirm = enter(ShadowAlertDialog.getLatestAlertDialog(), "DATA WILL BE LOST");
        assertEquals("Force Close App", title(confirm));
        // The Force Close dialog cannot be cancelled, so the user cannot return to the app from
        // it.
        assertFalse(shadowOf(confirm).isCancelable());
        assertEquals(1, count("cDeleteDataRequest"));
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().stream().anyMatch(e -> e.name.equals("cDeleteDataRequest")));
        assertFalse(TOSLegal.getInstance().retryDeleteDataRequest); // the send succeeded
        // The erase removes app keys but keeps the first-session flag and the saved TOSLegal
        // object, so the retry flag can survive it.
        assertFalse(prefs().contains("AF_Attr-mediaSource"));
        assertFalse(prefs().contains("intDialogRate"));
        assertTrue(prefs().getBoolean("alreadyHadFirstSession", false));
        assertTrue(prefs().contains("TOSLegal-sSoleInstance-Object"));

        // the user leaves the app; the erase stays, and a request still unconfirmed is sent again
        String tosId = TOSAnalytics.getInstance().tosId;
        // Marks the delete send as unconfirmed, so the next start sends it again.
        TOSLegal.getInstance().retryDeleteDataRequest = true;
        restartProcess();
        launch();
        // A new tosId and a session count back at 1 show the erase held across the restart. The
        // second cDeleteDataRequest is the resend.
        assertNotEquals(tosId, TOSAnalytics.getInstance().tosId);
        assertEquals(1, TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(2, count("cDeleteDataRequest"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void whereGdprAppliesTheOptionsShowTheConsentStatus() {
        // GDPR is made to apply through MoPub's manager, so index 2 of the data list shows the
        // consent status instead of Do Not Sell.
        MoPub.getPersonalInformationManager().setGdprApplies(true);
        AlertDialog options = choose(choose(openLegal(), 1), 2);
        assertEquals("GDPR Consent Status", title(options));
        assertEquals(1, count("cLegalGDPRConsentStatusShown"));
    }
}
