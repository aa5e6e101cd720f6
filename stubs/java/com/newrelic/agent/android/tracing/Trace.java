// Stand-in for New Relic's Trace: one named, timed span of work; the app only hands it on, so it holds nothing.
package com.newrelic.agent.android.tracing;

public class Trace {
}
