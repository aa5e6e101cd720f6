// Stand-in for New Relic's Trace: one named, timed span of work.
package com.newrelic.agent.android.tracing;

public class Trace {

    public final String displayName;
    public final long entryTimestamp = System.currentTimeMillis();

    public Trace(String displayName) {
        this.displayName = displayName;
    }
}
