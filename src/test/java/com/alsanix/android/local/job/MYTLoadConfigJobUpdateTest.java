/*
 * Each test starts the server and does a plain first load in setUp, so the database already holds
 * the packaged content before the load that checks for updates runs. Results are read from the
 * returned tours, from the tour table and from the model's pages, so the saved copy and the
 * in-memory model are checked separately.
 */
package com.alsanix.android.local.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.standin.MYTStandInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checking for updates downloads the app data in each supported language and saves it; a server
 * error keeps what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLoadConfigJobUpdateTest {

    private final Context mContext = MYTApplication.getContext();
    private final MYTApplicationModel mModel = MYTApplication.getApplicationModel();
    private final MYTStandInServer mServer = new MYTStandInServer();

    @Before
    public void setUp() throws Exception {
        TestSetup.startServer(mServer);
        load(false);
    }

    @After
    public void tearDown() {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void checkingForUpdatesSavesTheServersAppData() throws Exception {
        List<MYTTour> tours = load(true);

        // The first request must be to the app data endpoint; the failure message lists every
        // request made.
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().get(0).startsWith("GET /api/v2/app"));
        assertEquals("Old Town and Harbour Walk", tours.get(0).mName);
        // The server's new name for tour 201 is written to its table row as well as returned.
        assertEquals("Old Town and Harbour Walk", MYTApplication.getDbHelper().getTable(MYTTour.class)
                .queryForEq(MYTTour.VERSION_GROUP_ID_COLUMN, 201).get(0).mName);
        // A third page appears in both languages, so the data was fetched and saved per language.
        assertEquals("What's new", mModel.getAppPages("en").get(2).mTitle);
        assertEquals("Nouveautés", mModel.getAppPages("fr").get(2).mTitle);
    }

    @Test
    public void aServerErrorKeepsWhatIsStored() throws Exception {
        // Every response now has status 500, so the name, table row and two English pages stay as
        // the first load left them.
        mServer.setFailureStatus(500);
        List<MYTTour> tours = load(true);

        assertEquals("Old Town Walk", tours.get(0).mName);
        assertEquals("Old Town Walk", MYTApplication.getDbHelper().getTable(MYTTour.class)
                .queryForEq(MYTTour.VERSION_GROUP_ID_COLUMN, 201).get(0).mName);
        assertEquals(2, mModel.getAppPages("en").size());
    }

    private List<MYTTour> load(boolean checkForUpdates) throws Exception {
        List<MYTTour> tours = new MYTLoadConfigJob().execute(mContext, MYTLoadConfigJob.buildBundle(checkForUpdates), null, null);
        // Idles the main looper so work the job posted there updates the model before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return tours;
    }
}
