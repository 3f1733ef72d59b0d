// Stand-in for Amazon Publisher Services ads (ad service). Error given when no bid comes back.
package com.amazon.device.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
