// Stand-in for New Relic's TraceFieldInterface: a class the agent can hand its current trace to.
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
