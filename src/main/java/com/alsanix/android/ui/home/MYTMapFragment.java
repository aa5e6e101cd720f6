/*
 * Shows every tour that has a location as a clustered marker on a Google map. onCreate requests
 * the map asynchronously; onMapReady creates the ClusterManager, routes the map's camera, marker
 * and info-window events through it and does the first load, and later tours-loaded events reload
 * only once the map exists. Marker and cluster taps record what was tapped in two public fields
 * that the info window adapter reads. A tour's info window opens the tour, while a cluster's shows
 * a selection dialog that calls back tourSelected.
 */
package com.alsanix.android.ui.home;

import android.os.Bundle;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourOverviewActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * The home map: every tour with a location as a clustered marker. A tour's info window opens the
 * tour; a cluster's info window lets the user choose one of its tours first.
 */
public class MYTMapFragment extends SupportMapFragment implements OnMapReadyCallback, JSAOnEventListener<JSAPropertyChangeEvent>,
        ClusterManager.OnClusterClickListener<MYTMapUtil.MyItem>, ClusterManager.OnClusterItemClickListener<MYTMapUtil.MyItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MYTMapUtil.MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MYTMapUtil.MyItem>,
        MYTMapTourSelectionDialogFragment.FragmentListener
{
    /**
     * What was tapped last, read by {@link MYTMapUtil.MYTHomeInfoWindowAdapter}; one of the two is null.
     */
    public Cluster<MYTMapUtil.MyItem> mClickedCluster;
    public MYTMapUtil.MyItem mClickedClusterItem;

    /**
     * Null until onMapReady; onEvent checks it before touching the map or the cluster manager.
     */
    private GoogleMap mMap;
    /**
     * Created in onMapReady, so updateTours must not run before then.
     */
    private ClusterManager<MYTMapUtil.MyItem> mClusterManager;

    public static MYTMapFragment newInstance()
    {
        return new MYTMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onMapReady is called once the map is available, which can be after this method returns.
        getMapAsync(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        mMap = map;
        // The map's own listeners must point at the ClusterManager; otherwise clusters are not
        // recomputed on zoom and taps never reach the cluster callbacks below.
        mClusterManager = new ClusterManager<>(getActivity(), map);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        map.setOnCameraChangeListener(mClusterManager);
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);
        // The adapter gets this fragment so it can read mClickedCluster and mClickedClusterItem
        // when drawing a window.
        map.setInfoWindowAdapter(new MYTMapUtil.MYTHomeInfoWindowAdapter(this, getActivity().getLayoutInflater()));
        updateTours();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // Before the map is ready mClusterManager is still null; onMapReady does the first load
        // itself, so earlier events can be skipped.
        if (mMap != null && MYTApplicationModel.EVENT_TOURS_LOADED.equals(event.getPropertyName()))
        {
            updateTours();
        }
    }

    private void updateTours()
    {
        // All items are collected first, then replace the old markers in one pass, and cluster()
        // redraws them.
        final List<MYTMapUtil.MyItem> items = new ArrayList<>();
        addTours(MYTApplication.getApplicationModel().getTours(), items);
        mClusterManager.clearItems();
        mClusterManager.addItems(items);
        mClusterManager.cluster();
        // LatLngBounds.Builder.build throws when no point was included, so with no located tours
        // the camera is left where it is.
        if (!items.isEmpty())
        {
            final int padding = getResources().getDimensionPixelSize(R.dimen.content_margin);
            // newLatLngBounds with padding needs the map to be laid out, so the camera move waits
            // for the map-loaded callback; the final items list is captured for it.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (MYTMapUtil.MyItem item : items)
                    {
                        builder.include(item.getPosition());
                    }
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                }
            });
        }
    }

    /**
     * The tours of the list and of its groups that have a location.
     */
    private static void addTours(List<MYTTour> tours, List<MYTMapUtil.MyItem> items)
    {
        // A null list, such as tours not loaded or a group without tours, adds nothing.
        if (tours == null)
        {
            return;
        }
        for (MYTTour tour : tours)
        {
            // Groups are never markers themselves; recursion brings in the tours of nested groups
            // at any depth.
            if (tour.isGroup())
            {
                addTours(tour.getTours(), items);
            }
            else if (tour.mLatitude != 0 || tour.mLongitude != 0)
            {
                // A tour counts as located unless both coordinates are exactly zero; for example
                // latitude 0 and longitude 5 is still added, while 0 and 0 is skipped.
                items.add(new MYTMapUtil.MyItem(tour.mLatitude, tour.mLongitude, tour.mName, tour, tour.mThumbImageSmall));
            }
        }
    }

    // Cluster callbacks: a tap shows the info window, which reads what was tapped.
    @Override
    public boolean onClusterClick(Cluster<MYTMapUtil.MyItem> cluster)
    {
        mClickedCluster = cluster;
        mClickedClusterItem = null;
        // Returning false lets the cluster manager and map do their default handling, which shows
        // the info window that reads the fields just set.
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
        // The cluster's items are copied into a new list for the dialog's factory method.
        MYTMapTourSelectionDialogFragment dialog = MYTMapTourSelectionDialogFragment.newInstance(new ArrayList<>(cluster.getItems()), true);
        // The listener is set directly on the dialog, so its choice comes back to tourSelected
        // here.
        dialog.setFragmentListener(this);
        MYTUtil.showDialogFragment(getActivity(), dialog, MYTMapTourSelectionDialogFragment.TAG);
    }

    @Override
    public void onClusterItemInfoWindowClick(MYTMapUtil.MyItem item)
    {
        // Opening a single marker's tour goes through the same path as a choice in the selection
        // dialog.
        tourSelected(item.mTour);
    }

    // MYTMapTourSelectionDialogFragment.FragmentListener
    @Override
    public void tourSelected(MYTTour tour)
    {
        MYTTourOverviewActivity.startActivity(getActivity(), tour);
    }

    /**
     * Left empty: the map offers tours only, so there is no stop choice to act on.
     */
    @Override
    public void stopSelected(int position)
    {
    }
}
