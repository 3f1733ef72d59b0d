// Stand-in for Firebase Performance Monitoring (analytics service). Starts a local Trace that
// only records its times; nothing is reported.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private FirebasePerformance() {}

    public static Trace startTrace(String name) {
        return new Trace(name);
    }
}
