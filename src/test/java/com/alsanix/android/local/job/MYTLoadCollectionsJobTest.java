/*
 * Runs the configuration load twice against a local MYTStandInServer, first without and then with
 * the update check. After each load it runs, through ServiceRunner, the collections-loading
 * service that load starts. It then reads collections 11 and 12 back from the database and scans
 * the requests the server recorded. The server starts before and stops after each test, so its
 * base URL system property does not outlive it.
 */
package com.alsanix.android.local.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.standin.MYTStandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The collections loader's update: only the collections the server changed are downloaded, and
 * their changed, new and deleted items reach the database.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLoadCollectionsJobTest {

    private final Context mContext = MYTApplication.getContext();
    private final MYTStandInServer mServer = new MYTStandInServer();

    @Before
    public void setUp() throws Exception {
        TestSetup.startServer(mServer);
    }

    @After
    public void tearDown() {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void checkingForUpdatesLoadsTheChangedCollections() throws Exception {
        // The first load fills the database from the packaged content; the second asks the server
        // for changes, so the expected names come from the server's answer.
        load(false);
        load(true);

        List<String> names = new ArrayList<>();
        for (MYTDbCollectionItem item : MYTGetCollectionDbJob.execute(mContext, 11).getItems()) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("Ship's Bell", "Brass Sextant (restored)", "Ship's Wheel"), names);
        assertEquals(2, MYTGetCollectionDbJob.execute(mContext, 12).getItems().size());
        // Collection 12 still has its two items and no request path named it, so it was left alone
        // rather than downloaded again.
        for (String request : mServer.getRequests()) {
            assertFalse(request, request.contains("/collections/12/"));
        }
    }

    private void load(boolean checkForUpdates) throws Exception {
        new MYTLoadConfigJob().execute(mContext, MYTLoadConfigJob.buildBundle(checkForUpdates), null, null);
        // Each load must start exactly one collections service; runStarted also drops any other
        // started services, so they don't carry into the next load.
        assertEquals(1, ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class));
    }
}
