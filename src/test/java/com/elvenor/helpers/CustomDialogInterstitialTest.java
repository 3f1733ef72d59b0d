/*
 * Serves TOSDialogCustomInterstitial on interstitial units with extras set through dialogLineItem,
 * shows it, presses a button and checks what the app records. The action extra picks the
 * behaviour. rate counts shows and Yes or No answers in preferences and events, and passes them
 * into the next keywords. force_url opens its url, display_message only closes, and the terms
 * notice records its showing and acceptance in TOSLegal. Each press is followed by idle, so the
 * dismissal and the new fetch run before the checks.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elvenor.blocksSudokuSGGP.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The dialog interstitial served as an ad. */
public class CustomDialogInterstitialTest extends AppTestSupport {

    private static AlertDialog show(String adUnitId) {
        // The latest dialog is cast to the androidx AlertDialog, so any other dialog type throws
        // ClassCastException here.
        TOSAdHelper.getInstance().mpInterstitialForUnitId(adUnitId).show();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // idle after the click lets the dismissal and the re-fetch run on the main looper.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void theRateDialogCountsItsShowsAndItsAnswers() {
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "rate", "buttons", "2", "title", "Like it?",
                "confirm", "Yes", "dismiss", "No", "url", "market://details?id=blocks");
        launch();

        click(show(TOSUniques.MP_FULL_PHONE), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("intDialogRate", 0));
        // 7 is the app's versionCode, which the keywords also carry as versionCode:7.
        assertEquals("7", prefs().getString("RatePrepLastShownInVersionCode", ""));
        assertTrue(prefs().getBoolean("RatePrepYesClickedInAnyVersion", false));
        assertTrue(prefs().getBoolean("SystemRateLastRequestedInAnyVersion", false)); // the review flow
        assertEquals(1, count("cRateDoYouLikeYesTapped"));
        assertEquals(1, count("cRateDialogShouldShow"));
        // The event joins the confirm and dismiss labels with a pipe.
        assertEquals("Yes|No", params("cCustDialogClickPos").getString("cConfirmAndDismiss"));

        click(show(TOSUniques.MP_FULL_PHONE), DialogInterface.BUTTON_NEGATIVE); // fetched again on dismissal
        // The show counter goes from 1 to 2 across the two shows, whichever button is pressed.
        assertEquals(2, prefs().getInt("intDialogRate", 0));
        assertTrue(prefs().getBoolean("RatePrepNoClickedInAnyVersion", false));
        assertEquals(1, count("cRateDoYouLikeNoTapped"));
        String keywords = nextAdKeywords();
        // Each flag comes from one of the two answers: Yes led to the review request, and No set
        // the No flag.
        assertTrue(keywords.contains(",ratePrepShownLatestVersion:YES,ratePrepNoClickedLatestVersion:YES,systemRateRequestedLatestVersion:YES,"));
        assertTrue(keywords.contains(",intDialogRate:2,"));
    }

    @Test
    public void aForceUrlDialogOpensItsLinkAndAMessageOnlyCloses() {
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "force_url", "buttons", "1", "dismiss", "Update",
                "url", "https://store.example/update");
        dialogLineItem(TOSUniques.MP_FULL_ONRESUME_PHONE_LAND, "action", "display_message", "buttons", "1", "dismiss", "OK",
                "message", "New levels");
        MainActivity activity = launch();

        click(show(TOSUniques.MP_FULL_PHONE), DialogInterface.BUTTON_NEGATIVE);
        // Opening the link counts as an ad click.
        assertEquals(1, adCount("full", "click"));
        assertEquals("https://store.example/update", shadowOf(activity).getNextStartedActivity().getDataString());

        // Read before the second show, so the re-fetch after dismissal shows up as exactly one
        // more request.
        int requests = adCount("full", "req");
        click(show(TOSUniques.MP_FULL_ONRESUME_PHONE_LAND), DialogInterface.BUTTON_NEGATIVE);
        // Still 1, because closing the message dialog is not counted as a click.
        assertEquals(1, adCount("full", "click"));
        assertEquals(requests + 1, adCount("full", "req")); // dismissed and fetched again
        // No title extra was given, so the title part reads tos_null.
        assertEquals("tos_null|New levels", params("cCustDialogClickNeg").getString("cTitleAndMessage"));
    }

    @Test
    public void theTermsNoticeRecordsItsShowAndTheAcceptance() {
        dialogLineItem(TOSUniques.MP_FULL_PHONE, "action", "noticeTermsAndPrivacyWithClickableLinks", "buttons", "0",
                "title", "Terms", "message", "Please read");
        MainActivity activity = launch();

        // The neutral button opens the terms link and marks the notice shown, without accepting.
        click(show(TOSUniques.MP_FULL_PHONE), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(TOSLegal.getInstance().cTermsAndPrivacyNoticeShown);
        assertEquals("https://www.studio-one.example/terms-of-use", shadowOf(activity).getNextStartedActivity().getDataString());

        click(show(TOSUniques.MP_FULL_PHONE), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TOSLegal.getInstance().cTermsAndPrivacyAccepted);
        assertNotNull(TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate);
        // Acceptance is also saved as JSON under the TOSLegal key, the same key LaunchTest carries
        // over.
        assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("\"cTermsAndPrivacyAccepted\":true"));
        assertEquals(1, count("cTermsAndPrivacyAccepted"));
        // One click is counted over both presses.
        assertEquals(1, adCount("full", "click"));
    }
}
