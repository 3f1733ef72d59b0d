/*
 * Puts impression data on the banner line item and checks the cAd2_imp event the app logs on the
 * impression. A Marketplace impression passes its publisher revenue, currency and precision. An
 * APS network impression takes its revenue from the ad group name and reports the Amazon unit id.
 * Data the app cannot read yields cMPILRDException instead of cAd2_imp.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mopub.network.ImpressionData;

import org.json.JSONObject;
import org.junit.Test;

/** Impression-level revenue. */
public class ImpressionRevenueTest extends AppTestSupport {

    private static ImpressionData impression(String json) throws Exception {
        // Parses the JSON into MoPub's impression data. A malformed string throws JSONException.
        return new ImpressionData(new JSONObject(json));
    }

    @Test
    public void aMarketplaceImpressionSendsItsRevenue() throws Exception {
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", impression("{\"adunit_id\":\"" + TOSUniques.MP_BANNER_PHONE
                + "\",\"adgroup_type\":\"Marketplace\",\"publisher_revenue\":0.0123,\"precision\":\"exact\",\"currency\":\"USD\"}"));
        launch();

        Bundle revenue = params("cAd2_imp");
        assertEquals(0.0123, revenue.getDouble("value"), 1e-9);
        assertEquals("USD", revenue.getString("currency"));
        // The precision "exact" is reported as mp_exact.
        assertEquals("mp_exact", revenue.getString("cPrecision"));
        assertEquals(TOSUniques.MP_BANNER_PHONE, revenue.getString("cAdUnitId"));
        assertEquals("blocksSudokuSGGP", revenue.getString("cApp"));
    }

    @Test
    public void anApsImpressionSendsTheRevenueInItsAdGroupName() throws Exception {
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", impression("{\"adunit_id\":\"" + TOSUniques.MP_BANNER_PHONE
                + "\",\"adgroup_type\":\"network\",\"adgroup_name\":\"Banner APS $2500\"}"));
        launch();

        Bundle revenue = params("cAd2_imp");
        // The ad group name carries 2500 and the event value is 2.5, so the number in the name is
        // read at a thousandth of its size.
        assertEquals(2.5, revenue.getDouble("value"), 1e-9);
        assertEquals("APS", revenue.getString("cPrecision"));
        // The reported unit id is the Amazon id mapped from the MoPub banner unit.
        assertEquals(TOSUniques.apsIdFromMpId.get(TOSUniques.MP_BANNER_PHONE), revenue.getString("cAdUnitId"));
    }

    @Test
    public void impressionDataThatCannotBeReadSendsTheErrorEvent() throws Exception {
        // Only an ad unit id is given. The app hits a NullPointerException on the missing fields
        // and reports it in cDetails.
        lineItem(TOSUniques.MP_BANNER_PHONE, "placeholder", impression("{\"adunit_id\":\"x\"}"));
        launch();

        assertEquals(0, count("cAd2_imp"));
        assertTrue(params("cMPILRDException").getString("cDetails").contains("NullPointerException"));
    }
}
