/*
 * Each test starts the server, gives the device an Android id and mounted storage, and loads the
 * configuration so tour 201 is in the model. Downloads go either through MYTDownloadToursService,
 * built by Robolectric and sent DOWNLOAD or CANCEL intents with rising start ids, or straight
 * through MYTDownloadTourFileJob.execute. Progress is polled with waitFor, which also idles the
 * main looper. The result is judged by the tour's state, whether the zip is on disk and the tour
 * stop rows in the database.
 */
package com.alsanix.android.service;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTTourUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A tour package download: cancelled part way, resumed from the partial file, installed into the
 * database and deleted again; a whole kept zip installs; a failed download, or one without
 * storage, leaves the tour to download again; other background jobs don't wait for a download.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTDownloadToursServiceTest {

    private static final int OLD_TOWN_WALK = 201;
    private final Context mContext = MYTApplication.getContext();
    private final MYTStandInServer mServer = new MYTStandInServer();

    @Before
    public void setUp() throws Exception {
        TestSetup.startServer(mServer);
        TestSetup.prepareDevice();
        TestSetup.loadConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void aCancelledDownloadResumesInstallsAndDeletes() throws Exception {
        final MYTTour tour = MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK);
        // The partial download is written to this file, so its length tracks progress and its
        // absence after install shows it was removed.
        final File zip = MYTTourUtil.latestNormativeTourFile(tour);
        ServiceController<MYTDownloadToursService> service = Robolectric.buildService(MYTDownloadToursService.class).create();
        // A 50 ms delay per package chunk keeps the download running long enough to cancel it
        // after more than 2048 bytes.
        mServer.setPackageChunkDelay(50);
        service.withIntent(intent(MYTDownloadToursService.Action.DOWNLOAD)).startCommand(0, 1);
        waitFor(() -> zip.length() > 2048);
        service.withIntent(intent(MYTDownloadToursService.Action.CANCEL)).startCommand(0, 2);
        waitFor(() -> !tour.isDownloading());
        // Gives any write still in flight time to finish, so partial is the file's final length.
        Thread.sleep(200);
        long partial = zip.length();
        assertFalse(tour.isDownloaded());

        mServer.setPackageChunkDelay(0);
        service.withIntent(intent(MYTDownloadToursService.Action.DOWNLOAD)).startCommand(0, 3);
        waitFor(() -> MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK).isDownloaded() && !zip.exists());
        List<String> requests = mServer.getRequests();
        // The last request must carry a range starting at the partial length, so the download
        // resumed instead of starting over.
        assertTrue(requests.toString(), requests.get(requests.size() - 1).endsWith(" [bytes=" + partial + "-]"));
        // Installing gives three stops in the database and stop files in the tour's storage
        // folder.
        assertEquals(3, stops().size());
        assertTrue(new File(MYTFileUtil.getTourStorageFolder(OLD_TOWN_WALK), "point_1001.xml").isFile());

        // Deleting the tour must clear its downloaded state, its stop rows and its storage folder.
        new MYTDatabaseUtil.DeleteTourFileAsyncTask(mContext, MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK), false).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK).isDownloaded());
        assertEquals(0, stops().size());
        assertFalse(MYTFileUtil.getTourStorageFolder(OLD_TOWN_WALK).exists());
    }

    @Test
    public void aFailedDownloadLeavesTheTourNotDownloaded() throws Exception {
        mServer.setFailureStatus(500);
        MYTTour tour = MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK);

        // With every response at status 500 the job returns false and writes no stops.
        assertFalse(MYTDownloadTourFileJob.execute(tour, null));
        assertFalse(MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK).isDownloaded());
        assertEquals(0, stops().size());

        mServer.setFailureStatus(0);
        // With storage unmounted, a DOWNLOAD request must put the tour back in the DOWNLOADABLE
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ServiceController<MYTDownloadToursService> service = Robolectric.buildService(MYTDownloadToursService.class).create();
        service.withIntent(intent(MYTDownloadToursService.Action.DOWNLOAD)).startCommand(0, 1);
        // The service queues its work on the HandlerThread in its mThread field; idling that
        // thread's looper runs the queued request.
        shadowOf(ReflectionHelpers.<HandlerThread>getField(service.get(), "mThread").getLooper()).idle();
        waitFor(() -> tour.getCurrentState() == MYTTour.TourState.DOWNLOADABLE);
    }

    @Test
    public void aWholeKeptZipInstallsWithoutDownloadingAgain() throws Exception {
        MYTTour tour = MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK);
        File zip = MYTTourUtil.latestNormativeTourFile(tour);
        // Fetches the whole package with the app's basic auth header and saves it at the download
        // path, so the job finds a complete zip and installs it.
        HttpGet get = new HttpGet(MYTTourUtil.getDownloadUrl(tour));
        get.addHeader(MYTServerRequestUtil.constructBasicAuthHeader());
        Files.copy(new DefaultHttpClient().execute(get).getEntity().getContent(), zip.toPath());

        assertTrue(MYTDownloadTourFileJob.execute(tour, null));
        assertEquals(3, stops().size());
        assertFalse(zip.exists());
    }

    @Test
    public void otherBackgroundJobsFinishWhileADownloadRuns() throws Exception {
        MYTTour tour = MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK);
        // A 100 ms delay per chunk keeps the download busy while the coupon task runs.
        mServer.setPackageChunkDelay(100);
        ServiceController<MYTDownloadToursService> service = Robolectric.buildService(MYTDownloadToursService.class).create();
        service.withIntent(intent(MYTDownloadToursService.Action.DOWNLOAD)).startCommand(0, 1);
        waitFor(tour::isDownloading);

        // The coupon task must finish within five seconds while the download is still running, so
        // it is not queued behind it.
        new MYTServerRequestUtil.SubmitCouponAsyncTask(mContext, "203", "MUSEUM-NONE", "visitor@example.com").execute().get(5, TimeUnit.SECONDS);
        assertTrue(tour.isDownloading());
        // Cancels the download so it does not keep running after the test.
        service.withIntent(intent(MYTDownloadToursService.Action.CANCEL)).startCommand(0, 2);
    }

    private Intent intent(MYTDownloadToursService.Action action) {
        return new Intent(mContext, MYTDownloadToursService.class)
                .putExtra(MYTDownloadToursService.TOUR_VERSION_GROUP_ID_EXTRA, OLD_TOWN_WALK)
                .putExtra(MYTDownloadToursService.ACTION_EXTRA, action);
    }

    private static List<MYTTourStop> stops() throws Exception {
        // The stop rows whose tour_version_group_id is tour 201.
        return MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryForEq("tour_version_group_id", OLD_TOWN_WALK);
    }
}
