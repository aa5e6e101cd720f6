/*
 * Shows a tour on a Google map. onCreate requests the map, and onMapReady loads the tour by the
 * host's id on a background task. onTourLoaded then adds the tile overlay, the zoom limits, the
 * route polylines and a cluster manager with an item for each stop that has a map point. Most
 * other methods use mMap, mTour and mStops and so depend on that load having finished, which is
 * why the menu stays hidden until then. Marker taps record what was tapped for the info window,
 * and info-window clicks open one stop or a list of the cluster's stops.
 */
package com.alsanix.android.ui.tourstopmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTGetTourFromDBJob;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.ui.dialog.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTCustomMarkerUtil;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The map of a tour: its stops as clustered markers (custom markers where the stop names one),
 * the route, and the tour's downloaded tiles (or online tiles once the user agrees). A stop's
 * info window returns to that stop.
 */
public class MYTTourStopMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<MYTMapUtil.MyItem>, ClusterManager.OnClusterItemClickListener<MYTMapUtil.MyItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MYTMapUtil.MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MYTMapUtil.MyItem>,
        MYTMapTourSelectionDialogFragment.FragmentListener
{
    /**
     * Codes of the "use online maps?" question, handed back to {@link #updateMapState(int)}.
     */
    public static final int QUESTION_NO_OFFLINE_MAP = 1;
    public static final int QUESTION_OUT_OF_BOUNDS = 2;
    public static final int QUESTION_LAYERS = 3;

    /**
     * What was tapped last, read by {@link MYTMapUtil.MYTTourStopInfoWindowAdapter}; one of the two is null.
     */
    public Cluster<MYTMapUtil.MyItem> mClickedCluster;
    public MYTMapUtil.MyItem mClickedClusterItem;

    private FragmentListener mFragmentListener;
    private GoogleMap mMap;
    private ClusterManager<MYTMapUtil.MyItem> mClusterManager;
    private MYTTour mTour;
    private List<MYTTourStop> mStops;
    /**
     * Created in onTourLoaded and shared with onDestroy, which tells it the map has been
     * destroyed.
     */
    private MYTTileProvider mTileProvider;
    private TileOverlay mTileOverlay;
    /**
     * Space in pixels left around the stops by centreMap, read from a dimension in onMapReady.
     */
    private int mPadding;

    /**
     * The tour id selects what LoadTourJob reads, the current stop number chooses the stop for
     * directions, and showPosition opens a stop by its position.
     */
    public interface FragmentListener
    {
        int getCurrentStopNumber();

        int getTourId();

        void showPosition(List<MYTTourStop> tourStops, int position);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement FragmentListener fails here with a ClassCastException.
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The map arrives asynchronously, and nothing else about the map is set up until
        // onMapReady.
        getMapAsync(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mTileProvider != null)
        {
            // The provider exists only after a tour has loaded, which is why this is null-checked.
            mTileProvider.mapWasDestroyed(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        mMap = map;
        mPadding = getResources().getDimensionPixelSize(R.dimen.content_margin);
        // buildBundle packs the host's tour id into the extras that LoadTourJob passes on to
        // MYTGetTourFromDBJob.
        new JSABackgroundJobAsyncTask<MYTTour>(new LoadTourJob(), getActivity(), MYTGetTourFromDBJob.buildBundle(mFragmentListener.getTourId()))
        {
            @Override
            protected void onPostExecute(MYTTour tour)
            {
                // A null tour (a failed load, see handleException) is skipped. So is a result that
                // arrives after the fragment was removed, because onTourLoaded needs the activity
                // and its resources.
                if (tour != null && isAdded())
                {
                    onTourLoaded(tour);
                }
            }
        }.execute();
    }

    private void onTourLoaded(MYTTour tour)
    {
        mTour = tour;
        mStops = tour.getTourStops();
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        // MAP_TYPE_NONE removes the base map, so only the tour's tile overlay supplies map
        // imagery.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mTileProvider = new MYTTileProvider(tour);
        mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
        // This must come after mTour is set, because applyZoomLimits reads the tour's zoom limits.
        applyZoomLimits();

        for (MYTPolyline polyline : tour.getPolylines())
        {
            // Each polyline gets its own options: the palette's title-bar colour and a width of 4
            // dp converted to pixels.
            PolylineOptions options = new PolylineOptions().color(colorPalette.getTitleBarColor()).width(JSADimensionUtil.getPixelsForDips(4, getActivity()));
            try
            {
                // mCoord is parsed as a JSON list of objects with lat and lng numbers; for
                // example, [{"lat":1.5,"lng":2.5}] adds one point.
                for (Map<String, Double> point : MYTJsonUtil.mapJsonListResult(new TypeReference<List<Map<String, Double>>>() {}, polyline.mCoord))
                {
                    options.add(new LatLng(point.get("lat"), point.get("lng")));
                }
            }
            catch (Exception e)
            {
                JSALogUtil.e("MYTTourStopMapFragment - bad polyline " + polyline.mID, e);
            }
            // addPolyline runs after the catch, so a parse failure is logged and any points read
            // before it are still drawn.
            mMap.addPolyline(options);
        }

        mClusterManager = new ClusterManager<>(getActivity(), mMap);
        mClusterManager.setRenderer(new StopRenderer(getActivity(), mMap, mClusterManager));
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // The map's camera, marker and info-window events all go to the cluster manager, which
        // passes them on to this fragment's cluster callbacks.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        // The adapter is given this fragment so it can read mClickedCluster and
        // mClickedClusterItem when it builds a window.
        mMap.setInfoWindowAdapter(new MYTMapUtil.MYTTourStopInfoWindowAdapter(this, getActivity().getLayoutInflater()));
        for (MYTTourStop stop : mStops)
        {
            // Stops without a map point get no marker, and centreMap skips them too.
            if (stop.isPointOnMap())
            {
                String imageUrl = stop.getTourStopImages().isEmpty() ? "" : stop.getFilePathUIL(stop.getTourStopImages().get(0));
                // The item keeps the stop's position, which findStop and stopSelected later use to
                // get back to the stop. Its image path is the first image, or an empty string when
                // there is none.
                mClusterManager.addItem(new MYTMapUtil.MyItem(stop.getLatitude(), stop.getLongitude(), stop.getName(), stop.getPosition(), stop.getStopNumber(), imageUrl));
            }
        }
        // cluster() is called once, after all items have been added.
        mClusterManager.cluster();

        // Centring waits until the map has loaded, because a bounds camera update with padding
        // needs the map's laid-out size.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                centreMap();
            }
        });

        // When the tour is used offline and has no tile bounds, there is no downloaded map to
        // show, so the user is asked about online maps.
        if (!MYTApplication.getApplicationModel().useMapsOnline() && MYTMapUtil.createBoundsForTiles(tour) == null)
        {
            askToUseMapsOnline(QUESTION_NO_OFFLINE_MAP, R.string.maps_no_offline_map);
        }
        // Re-runs onPrepareOptionsMenu, so the items hidden while mTour was null now show.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Called by the activity once the user has agreed to use online maps.
     */
    public void updateMapState(int code)
    {
        // Before the tour loads there is no overlay to refresh, and applyZoomLimits would have no
        // tour to read.
        if (mTileOverlay == null)
        {
            return;
        }
        // Clearing the cache makes the overlay request its tiles again under the new online or
        // offline setting.
        mTileOverlay.clearTileCache();
        applyZoomLimits();
        Location location = mMap.getMyLocation();
        // Only the out-of-bounds question moves the camera, to the location that raised it, and
        // only if a fix exists.
        if (code == QUESTION_OUT_OF_BOUNDS && location != null)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Downloaded tiles exist only between the tour's zoom limits.
     */
    private void applyZoomLimits()
    {
        Pair<Integer, Integer> zoomLimits = mTour.getZoomLimits();
        // Offline limits apply only when the tour's maximum zoom is positive. For example, limits
        // (12, 16) keep an offline map between zooms 12 and 16, while online use, or a maximum of
        // 0, allows 2 to 21.
        boolean offline = !MYTApplication.getApplicationModel().useMapsOnline() && zoomLimits.second > 0;
        mMap.setMinZoomPreference(offline ? zoomLimits.first : 2);
        mMap.setMaxZoomPreference(offline ? zoomLimits.second : 21);
    }

    private void centreMap()
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoints = false;
        for (MYTTourStop stop : mStops)
        {
            if (stop.isPointOnMap())
            {
                builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
                hasPoints = true;
            }
        }
        // With no mapped stops the builder has nothing to build, since build() throws on an empty
        // builder, so the camera is left as it is.
        if (hasPoints)
        {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mPadding));
        }
    }

    private void askToUseMapsOnline(int code, int messageRes)
    {
        MYTUtil.showDialogFragment(getActivity(), MYTSimpleQuestionDialogFragment.newInstance(getString(R.string.maps_use_online_maps), getString(messageRes), code),
                MYTSimpleQuestionDialogFragment.TAG);
    }

    private MYTTourStop getCurrentStop()
    {
        for (MYTTourStop stop : mStops)
        {
            // Stops are matched by the stop number the host reports. If none matches, the first
            // stop is used, and null is returned only for a tour with no stops.
            if (stop.getStopNumber() == mFragmentListener.getCurrentStopNumber())
            {
                return stop;
            }
        }
        return mStops.isEmpty() ? null : mStops.get(0);
    }

    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.tourstopmap_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        for (int i = 0; i < menu.size(); i++)
        {
            // Every item is hidden until the tour has loaded.
            menu.getItem(i).setVisible(mTour != null);
        }
        if (colorPalette != null && mMap != null)
        {
            menu.findItem(R.id.menu_centre).setIcon(colorPalette.getCenterMapMenuIcon(false));
            menu.findItem(R.id.menu_layers).setIcon(colorPalette.getLayersMenuIcon(false));
            // The location icon shows a filled or an empty arrow to match whether the location
            // layer is on.
            menu.findItem(R.id.menu_my_location).setIcon(mMap.isMyLocationEnabled() ? colorPalette.getMapArrowFilledMenuIcon(false) : colorPalette.getMapArrowEmptyMenuIcon(false));
            menu.findItem(R.id.menu_directions).setIcon(colorPalette.getMapDirectionsMenuIcon(false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_centre)
        {
            centreMap();
        }
        else if (id == R.id.menu_layers)
        {
            MYTApplicationModel model = MYTApplication.getApplicationModel();
            // Switching from online to offline happens at once. Switching to online needs the
            // user's agreement, and the activity then calls updateMapState.
            if (model.useMapsOnline())
            {
                model.setUseMapsOnline(false);
                updateMapState(QUESTION_LAYERS);
            }
            else
            {
                askToUseMapsOnline(QUESTION_LAYERS, R.string.maps_use_online_maps_message);
            }
        }
        else if (id == R.id.menu_my_location)
        {
            // Toggles the location layer. getMyLocation can still be null right after it is
            // enabled, in which case no bounds check is made.
            mMap.setMyLocationEnabled(!mMap.isMyLocationEnabled());
            Location location = mMap.getMyLocation();
            // When offline and outside the tour's bounds, the downloaded map cannot show the
            // user's position, so online maps are offered.
            if (location != null && !MYTApplication.getApplicationModel().useMapsOnline() && !MYTMapUtil.isLocationInTourBounds(location, mTour))
            {
                askToUseMapsOnline(QUESTION_OUT_OF_BOUNDS, R.string.maps_out_of_bounds);
            }
            getActivity().supportInvalidateOptionsMenu();
        }
        else if (id == R.id.menu_directions)
        {
            MYTTourStop stop = getCurrentStop();
            if (stop != null)
            {
                MYTMapUtil.openInGoogleMaps(getActivity(), stop.getLatitude(), stop.getLongitude(), stop.getName());
            }
        }
        else
        {
            // Only unhandled items go to the superclass; each handled item falls through to return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Cluster callbacks: a tap shows the info window, which reads what was tapped.
    @Override
    public boolean onClusterClick(Cluster<MYTMapUtil.MyItem> cluster)
    {
        mClickedCluster = cluster;
        mClickedClusterItem = null;
        // Returning false lets the default marker handling run and show the info window, which
        // reads the fields set just before.
        return false;
    }

    @Override
    public boolean onClusterItemClick(MYTMapUtil.MyItem item)
    {
        mClickedCluster = null;
        mClickedClusterItem = item;
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MYTMapUtil.MyItem> cluster)
    {
        // The cluster's items are copied into a list for the dialog, and the stop chosen there
        // comes back through stopSelected.
        MYTMapTourSelectionDialogFragment dialog = MYTMapTourSelectionDialogFragment.newInstance(new ArrayList<>(cluster.getItems()), false);
        dialog.setFragmentListener(this);
        MYTUtil.showDialogFragment(getActivity(), dialog, MYTMapTourSelectionDialogFragment.TAG);
    }

    @Override
    public void onClusterItemInfoWindowClick(MYTMapUtil.MyItem item)
    {
        stopSelected(item.mStopPosition);
    }

    // MYTMapTourSelectionDialogFragment.FragmentListener
    @Override
    public void tourSelected(MYTTour tour)
    {
    }

    @Override
    public void stopSelected(int position)
    {
        // The position is a stop's getPosition value, passed together with the whole stop list,
        // including stops that are not on the map.
        mFragmentListener.showPosition(mStops, position);
    }

    /**
     * Stops show their number on the tour's marker, or their custom marker; clusters show their size.
     */
    private class StopRenderer extends DefaultClusterRenderer<MYTMapUtil.MyItem>
    {
        /**
         * The palette is read once, when the renderer is created in onTourLoaded.
         */
        private final MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        StopRenderer(Context context, GoogleMap map, ClusterManager<MYTMapUtil.MyItem> clusterManager)
        {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MYTMapUtil.MyItem item, MarkerOptions markerOptions)
        {
            markerOptions.title(item.mName);
            // The item's stop position leads back to the stop that holds its custom-marker name.
            MYTTourStop stop = findStop(item.mStopPosition);
            Drawable customMarker = null;
            if (!MYTCustomMarkerUtil.NONE.equals(stop.getCustomMarkerName()))
            {
                try
                {
                    // A failed lookup is logged and leaves customMarker null, so the numbered
                    // marker below is used instead.
                    customMarker = MYTCustomMarkerUtil.getDrawable(mTour.mVersionGroupID, stop.getCustomMarkerName(), getResources());
                }
                catch (Exception e)
                {
                    JSALogUtil.e("MYTTourStopMapFragment - no custom marker " + stop.getCustomMarkerName(), e);
                }
            }
            // The custom marker is used only when it has a bitmap. Otherwise the stop's number is
            // drawn on the palette's marker; for example, stop 7 shows "7".
            if (customMarker != null && ((BitmapDrawable) customMarker).getBitmap() != null)
            {
                markerOptions.icon(MYTMapUtil.getMarkerIcon(customMarker, null, Color.TRANSPARENT));
            }
            else
            {
                markerOptions.icon(MYTMapUtil.getMarkerIcon(mColorPalette.getMapClusterItemMarkerIcon(), String.valueOf(item.mStopNumber), mColorPalette.getMapMarkerTextColor()));
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MYTMapUtil.MyItem> cluster, MarkerOptions markerOptions)
        {
            markerOptions.title(getString(R.string.maps_x_stops, cluster.getSize()));
            // Clusters show their size both in the title and on the icon; for example, five stops
            // show "5".
            markerOptions.icon(MYTMapUtil.getMarkerIcon(mColorPalette.getMapClusterMarkerIcon(), String.valueOf(cluster.getSize()), mColorPalette.getMapMarkerTextColor()));
        }
    }

    private MYTTourStop findStop(int position)
    {
        for (MYTTourStop stop : mStops)
        {
            if (stop.getPosition() == position)
            {
                return stop;
            }
        }
        // Returns null when no stop has this position.
        return null;
    }

    /**
     * Loads the tour with its stops, their images and the route.
     */
    private static class LoadTourJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTour>
    {
        @Override
        public MYTTour execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception
        {
            // Reads the tour through MYTGetTourFromDBJob with the same extras and background
            // arguments.
            MYTTour tour = new MYTGetTourFromDBJob().execute(context, extras, handler, stoppableProcess);
            if (tour != null)
            {
                for (MYTTourStop stop : tour.getTourStops())
                {
                    // The returned values are discarded; these getters run here on the background
                    // thread before onTourLoaded reads the same images and polylines.
                    stop.getTourStopImages();
                }
                tour.getPolylines();
            }
            return tour;
        }

        @Override
        public MYTTour handleException(Context context, Bundle extras, Exception e, Handler handler, JSAStoppableProcess stoppableProcess)
        {
            JSALogUtil.e("MYTTourStopMapFragment - loading the tour failed", e);
            // Returning null makes onPostExecute skip onTourLoaded, so the map gets no overlay,
            // markers or route.
            return null;
        }
    }
}
