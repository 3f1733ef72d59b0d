// Stand-in for the MoPub SDK (ad service): adapter logging, written to android.util.Log with
// tag "MoPub".
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {

    private static final String TAG = "MoPub";

    public enum LogLevel {
        DEBUG,
        NONE
    }

    public enum AdapterLogEvent {
        LOAD_ATTEMPTED,
        LOAD_SUCCESS,
        LOAD_FAILED,
        SHOW_ATTEMPTED,
        SHOW_FAILED,
        CLICKED
    }

    private MoPubLog() {
    }

    // Logs "title | EVENT | extra1, extra2, ...". The title may be null.
    public static void log(String title, AdapterLogEvent event, Object... extras) {
        StringBuilder message = new StringBuilder();
        message.append(title).append(" | ").append(event);
        if (extras != null && extras.length > 0) {
            message.append(" |");
            for (int i = 0; i < extras.length; i++) {
                message.append(i == 0 ? " " : ", ").append(extras[i]);
            }
        }
        Log.d(TAG, message.toString());
    }
}
