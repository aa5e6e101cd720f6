// Stand-in for New Relic's ApplicationStateMonitor: the agent's foreground tracking. No agent reads
// it here, so the screens' start and stop calls do nothing.
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor sInstance = new ApplicationStateMonitor();

    public static ApplicationStateMonitor getInstance() {
        return sInstance;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }
}
