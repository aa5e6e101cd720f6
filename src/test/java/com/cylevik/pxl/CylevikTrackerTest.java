/*
 * Calls trackCylevikConversion twice with tracking switched on in the loaded app data, then checks
 * the tracker hits on a MYTStandInServer. The first call sends the install conversion to /cn/.
 * Once Pref records the install as sent, the second call sends the start event to /ae/ with the
 * Start phase.
 */
package com.cylevik.pxl;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.cylevik.pxl.utils.Pref;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the install conversion is sent, each later app start sends the tracker its start event.
 */
@RunWith(RobolectricTestRunner.class)
public class CylevikTrackerTest {

    private final MYTStandInServer mServer = new MYTStandInServer();

    @After
    public void tearDown() {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void aLaterStartSendsTheStartEvent() throws Exception {
        TestSetup.startServer(mServer);
        TestSetup.loadConfig();
        // Tracking is switched on in the loaded app data before getBuildAttributes reads it below.
        MYTApplication.getApplicationModel().getAppData().mBuildAttributes = "{\"cylevik_sdk\": true}";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MYTAdTrackingUtil.trackCylevikConversion(MYTAdTrackingUtil.getBuildAttributes(), activity);
        waitForHits(1);
        // The second call counts as a later start only once Pref records the install as sent, so
        // the test waits for that.
        waitFor(() -> Pref.wasInstallSent(activity));
        MYTAdTrackingUtil.trackCylevikConversion(MYTAdTrackingUtil.getBuildAttributes(), activity);
        waitForHits(2);

        List<String> hits = mServer.getTrackerHits();
        assertTrue(hits.get(0), hits.get(0).startsWith("/cn/?package=com.alsanix.android.app1033&"));
        assertTrue(hits.get(1), hits.get(1).startsWith("/ae/?package=com.alsanix.android.app1033&"));
        assertTrue(hits.get(1), hits.get(1).contains("&phase=" + CylevikTracker.AppPhase.Start.value));
    }

    private void waitForHits(int count) throws InterruptedException {
        // The first start waits 5 s for the install referrer before it sends the install.
        waitFor(() -> mServer.getTrackerHits().size() >= count);
        // The wait stops at "at least count" hits; this checks there is no extra hit.
        assertEquals(count, mServer.getTrackerHits().size());
    }
}
