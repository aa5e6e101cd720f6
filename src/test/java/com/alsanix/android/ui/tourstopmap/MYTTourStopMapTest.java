/*
 * Robolectric tests of MYTTourStopMapActivity against a MYTStandInServer. Before each test, tours
 * 201 and 202 are downloaded. openMap sets the tour colours, builds the launch intent as the tour
 * stop screen does, starts the map activity and waits for the tile overlay and zoom 15. The tests
 * then check the route, the offline tiles, the clustered marker and its stop list, the question
 * raised for a tour without tiles, and the directions intent given to a maps app.
 */
package com.alsanix.android.ui.tourstopmap;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.ui.MYTTourStopMapActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map of a downloaded tour: tour 201 has two stops near the harbour, a route and tiles at
 * zoom 15; tour 202 has no tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopMapTest
{
    /**
     * Shared application model: openMap sets the colour palette on it, and one test reads its
     * online-maps flag.
     */
    private final MYTApplicationModel mModel = MYTApplication.getApplicationModel();
    private MYTStandInServer mServer;
    private MYTTourStopMapActivity mActivity;
    private GoogleMap mMap;

    @Before
    public void downloadTours() throws Exception
    {
        TestSetup.prepareDevice();
        mServer = TestSetup.startServer(new MYTStandInServer());
        TestSetup.loadConfig();
        // Both downloads must succeed before any map opens.
        assertTrue(MYTDownloadTourFileJob.execute(mModel.getTour(201), null));
        assertTrue(MYTDownloadTourFileJob.execute(mModel.getTour(202), null));
    }

    @After
    public void stopServer()
    {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void theMapHoldsStopsRouteAndOfflineTilesAndAStopsWindowReturnsToIt() throws Exception
    {
        openMap(201);
        // The first polyline is tour 201's route, with three points.
        assertEquals(3, mMap.getPolylines().get(0).getPoints().size());
        TileProvider tiles = mMap.getTileOverlays().get(0).getTileProvider();
        // Tile x 32292, y 20516 at zoom 15 is in the tour's offline set; x 32300 on the same row
        // is outside it, so the provider gives null.
        assertNotNull(tiles.getTile(32292, 20516, 15));
        assertNull(tiles.getTile(32300, 20516, 15));

        // At zoom 15 the two stops share one marker.
        assertEquals(1, mMap.getMarkers().size());
        mMap.performMarkerClick(mMap.getMarkers().get(0));
        // The info window title is maps_x_stops formatted with 2, the number of stops in the
        // cluster.
        assertEquals(mActivity.getString(R.string.maps_x_stops, 2), ((TextView) mMap.getInfoWindowView().findViewById(R.id.title)).getText().toString());
        mMap.performInfoWindowClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same selection dialog as on the home map lists the cluster's two stops.
        ListView stops = (ListView) mActivity.getSupportFragmentManager().findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG).getView().findViewById(R.id.listview);
        assertEquals(2, stops.getCount());
        // Picking row 1 must finish the activity with RESULT_OK and return 1 in GO_TO_STOP_EXTRA.
        stops.performItemClick(null, 1, 0);

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(1, shadowOf(mActivity).getResultIntent().getIntExtra(MYTTourStopMapActivity.GO_TO_STOP_EXTRA, -1));
    }

    @Test
    @Config(qualifiers = "ar")
    public void offlineTilesAreFoundWhereNumbersAreWrittenInArabicDigits() throws Exception
    {
        // Under the ar locale, default-locale number formatting gives Arabic-Indic digits, yet
        // tile 32292, 20516 must still be found.
        openMap(201);
        assertNotNull(mMap.getTileOverlays().get(0).getTileProvider().getTile(32292, 20516, 15));
    }

    @Test
    public void aTourWithoutTilesOffersOnlineMaps() throws Exception
    {
        openMap(202);
        // Tour 202 has no tiles, so a question is shown, and until it is answered the map's
        // maximum zoom stays at 15.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.maps_no_offline_map), shadowOf(question).getMessage().toString());
        assertEquals(15, mMap.getMaxZoomLevel(), 0);

        // Accepting sets the model's online flag and raises the maximum zoom to 21.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mModel.useMapsOnline());
        assertEquals(21, mMap.getMaxZoomLevel(), 0);
    }

    @Test
    public void directionsOpenAMapsAppAtTheCurrentStop() throws Exception
    {
        // An activity with a filter for ACTION_VIEW on geo: URIs is registered so that the
        // directions intent resolves.
        ComponentName mapsApp = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(MYTApplication.getContext().getPackageManager()).addActivityIfNotPresent(mapsApp);
        shadowOf(MYTApplication.getContext().getPackageManager()).addIntentFilterForActivity(mapsApp, geo);
        openMap(201);

        shadowOf(mActivity).clickMenuItem(R.id.menu_directions);
        Intent directions = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The URI gives the stop's latitude and longitude to six decimals, followed by the stop
        // name passed in openMap as the label.
        assertEquals("geo:-41.284000,174.779000?q=-41.284000,174.779000(Old Museum)", directions.getData().toString());
    }

    /** Opens the map as the tour stop screen does, at stop 2, with that screen's tour colours. */
    private void openMap(int tourVersionGroupId) throws Exception
    {
        MYTTour tour = mModel.getTour(tourVersionGroupId);
        // The map takes its tour colours from the model, so the palette is set before the activity
        // starts.
        mModel.setTourColorPalette(new MYTColorPalette(tour, mModel.getAppData()));
        // A plain activity gives startActivity the context it needs to build the intent.
        Activity tourStopScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // Arguments: tour version group id, stop 2, tour name, and the current stop's name.
        Intent intent = MYTTourStopMapActivity.startActivity(tourStopScreen, tourVersionGroupId, 2, tour.mName, "Old Museum");
        mActivity = Robolectric.buildActivity(MYTTourStopMapActivity.class, intent).setup().get();
        mMap = ((MYTTourStopMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment)).getMap();
        // The tile overlay and the initial zoom of 15 are both set asynchronously.
        waitFor(() -> !mMap.getTileOverlays().isEmpty() && mMap.getCameraPosition().zoom == 15);
    }
}
