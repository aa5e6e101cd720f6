// Stand-in for New Relic's ApplicationStateMonitor: counts started screens to tell whether the
// app is in the foreground.
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor sInstance = new ApplicationStateMonitor();

    private int mStartedCount;

    public static ApplicationStateMonitor getInstance() {
        return sInstance;
    }

    public synchronized void activityStarted() {
        mStartedCount++;
    }

    public synchronized void activityStopped() {
        if (mStartedCount > 0) mStartedCount--;
    }

    public synchronized boolean isForegrounded() {
        return mStartedCount > 0;
    }
}
