// Stand-in for Google Play services (ad id service on the device). Declared so callers can
// catch it; nothing here throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private static final long serialVersionUID = 1L;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
    }
}
