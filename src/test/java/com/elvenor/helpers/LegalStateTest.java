/*
 * Checks the TOSLegal state that must outlive a background stay or a process restart. A pending
 * data or delete request is sent again at the next start, saved flags are read back, and the
 * advertising id's tracking limit flows into the ad keywords.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.common.MoPub;

import org.junit.Test;

/** The Legal state across starts. */
public class LegalStateTest extends AppTestSupport {

    @Test
    public void aPendingDataOrDeleteRequestIsSentAgainAtTheNextStart() {
        launch();
        TOSLegal legal = TOSLegal.getInstance();
        // REQUESTING with an id set is a request whose send was never confirmed. A return after 60
        // seconds resends it with the same id and moves the status to REQUESTED.
        legal.dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTING;
        legal.cDataRequestId = "ABCDEFGH";
        legal.retryDeleteDataRequest = true;

        backgroundFor(60);
        assertEquals("ABCDEFGH", params("cDataRequest").getString("cDataRequestId"));
        assertEquals(TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED, legal.dataRequestStatus);
        assertEquals(1, count("cDeleteDataRequest"));
        // The retry flag is cleared after one delete send, so the event is counted only once.
        assertFalse(legal.retryDeleteDataRequest);
    }

    @Test
    public void theLegalStateIsRestoredAfterARestart() throws Exception {
        launch();
        TOSLegal.getInstance().doNotSell = true;
        TOSLegal.getInstance().cTermsAndPrivacyAccepted = true;
        // restartProcess rebuilds the singletons from prefs, so the flags set above must come back
        // from storage.
        restartProcess();

        assertTrue(TOSLegal.getInstance().doNotSell);
        assertTrue(TOSLegal.getInstance().cTermsAndPrivacyAccepted);
        launch();
        assertFalse(MoPub.canCollectPersonalInformation());
        // The keywords are comma-separated name:YES/NO pairs. Matching the commas at both ends
        // pins the exact neighbours and not just a substring.
        assertTrue(nextAdKeywords().contains(",doNotSell:YES,cTermsAndPrivacyNoticeShown:NO,cTermsAndPrivacyAccepted:YES,"));
    }

    @Test
    public void theAdvertisingIdsTrackingLimitReachesTheAdKeywords() {
        // The second argument is the limit flag, so false gives an id that is available and
        // usable.
        AdvertisingIdClient.setTestInfo("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        launch();
        assertFalse(TOSLegal.getInstance().cLimitAdTrackingEnabled);
        assertTrue(nextAdKeywords().contains(",isLimited:NO,cMPCanCollectPersonalInfo:YES,adIdAvailableAndUsable:YES,"));

        // After the flag is flipped, the return from background reads the id again. The keywords
        // then report the limit and an unusable id, while MoPub's collect flag stays YES.
        AdvertisingIdClient.setTestInfo("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        backgroundFor(60);
        assertTrue(nextAdKeywords().contains(",isLimited:YES,cMPCanCollectPersonalInfo:YES,adIdAvailableAndUsable:NO,"));
    }
}
