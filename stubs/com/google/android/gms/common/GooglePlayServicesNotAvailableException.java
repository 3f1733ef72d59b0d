// Stand-in for Google Play services (ad id service on the device). Thrown when Play services
// are missing, which is always the case here unless a test says otherwise.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
