// Stand-in for the MoPub SDK (ad service): impression-level revenue data, read from a JSONObject.
// Absent keys give null.
package com.mopub.network;

import org.json.JSONObject;

public class ImpressionData {

    private final JSONObject mJson;

    public ImpressionData(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
    }

    public JSONObject getJsonRepresentation() {
        return mJson;
    }

    public String getAdUnitId() {
        return getString("adunit_id");
    }

    public String getAdGroupType() {
        return getString("adgroup_type");
    }

    public String getAdGroupName() {
        return getString("adgroup_name");
    }

    // Null when absent or not a number.
    public Double getPublisherRevenue() {
        if (!mJson.has("publisher_revenue") || mJson.isNull("publisher_revenue")) {
            return null;
        }
        double revenue = mJson.optDouble("publisher_revenue");
        return Double.isNaN(revenue) ? null : revenue;
    }

    public String getPrecision() {
        return getString("precision");
    }

    public String getCurrency() {
        return getString("currency");
    }

    private String getString(String key) {
        if (!mJson.has(key) || mJson.isNull(key)) {
            return null;
        }
        return mJson.optString(key);
    }
}
