// Stand-in for the MoPub SDK (ad service): GDPR state and consent. gdprApplies stays unknown
// (null) until a test sets it.
package com.mopub.common.privacy;

public class PersonalInfoManager {

    private Boolean mGdprApplies = null;
    private boolean mConsentRevoked = false;

    // Null means unknown.
    public Boolean gdprApplies() {
        return mGdprApplies;
    }

    // Test hook.
    public void setGdprApplies(Boolean gdprApplies) {
        mGdprApplies = gdprApplies;
    }

    public void revokeConsent() {
        mConsentRevoked = true;
    }

    public void grantConsent() {
        mConsentRevoked = false;
    }

    // Read by MoPub.canCollectPersonalInformation().
    public boolean canCollectPersonalInformation() {
        return !mConsentRevoked;
    }
}
