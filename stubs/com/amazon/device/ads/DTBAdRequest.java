// Stand-in for Amazon Publisher Services ads (ad service). No bidder can be reached, so a
// request answers "no bid" on the main Looper, unless a test has set a bid for the slot.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DTBAdRequest {

    // slot UUID -> MoPub keywords of the test bid
    private static final Map<String, String> testBids = new HashMap<>();

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest() {}

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes == null ? new DTBAdSize[0] : sizes.clone();
    }

    public void loadAd(DTBAdCallback callback) {
        // Look the bid up now; answer later, as a network reply would.
        String keywords = null;
        for (DTBAdSize size : sizes) {
            keywords = testBid(size.getSlotUUID());
            if (keywords != null) break;
        }
        final String bid = keywords;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bid != null) {
                callback.onSuccess(new DTBAdResponse(bid));
            } else {
                callback.onFailure(new AdError("No bid"));
            }
        });
    }

    private static String testBid(String slotUUID) {
        synchronized (testBids) {
            return testBids.get(slotUUID);
        }
    }

    // Test hooks

    /** Makes requests for this slot get a bid with these keywords (null keywords removes it). */
    public static void setTestBid(String slotUUID, String mopubKeywords) {
        synchronized (testBids) {
            if (mopubKeywords == null) {
                testBids.remove(slotUUID);
            } else {
                testBids.put(slotUUID, mopubKeywords);
            }
        }
    }

    /** Removes every test bid. */
    public static void clearTestBids() {
        synchronized (testBids) {
            testBids.clear();
        }
    }
}
