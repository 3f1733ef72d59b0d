// Stand-in for a Firebase Performance trace (analytics service). Keeps its name and its start
// and stop times; nothing is reported.
package com.google.firebase.perf.metrics;

public class Trace {

    private final String name;
    private final long startTimeMillis;
    private long stopTimeMillis = -1;

    /** Starts the trace now. */
    public Trace(String name) {
        this.name = name;
        this.startTimeMillis = System.currentTimeMillis();
    }

    public synchronized void stop() {
        if (stopTimeMillis < 0) stopTimeMillis = System.currentTimeMillis();
    }
}
