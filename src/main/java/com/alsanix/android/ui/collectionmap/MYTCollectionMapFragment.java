/*
 * Shows a collection's located items as clustered markers on a Google map. getMapAsync in onCreate
 * leads to onMapReady, which builds the ClusterManager and its renderer, passes the map's camera,
 * marker and info-window events through that manager, and starts the first load. Every load reads
 * the collection id, category and search from the host, cancels any earlier task, runs a database
 * job in the background and replaces all cluster items with the result. Taps on info windows reach
 * the host's viewCollectionItemFromMap, either directly or through a selection dialog that calls
 * back into collectionItemSelected. Whether the map view is hidden is saved and restored across
 * recreation.
 */
package com.alsanix.android.ui.collectionmap;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.local.job.MYTGetCollectionItemsForMapDbJob;
import com.alsanix.android.ui.dialog.MYTMapCollectionItemSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

/**
 * The map side of a collection: the items with a location, narrowed by the chosen category and
 * the search, as clustered markers. An item's info window opens the item; a cluster's lets the
 * user choose one of its items first. The map starts hidden: the activity shows the grid first.
 */
public class MYTCollectionMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        ClusterManager.OnClusterInfoWindowClickListener<MYTCollectionMapFragment.MyClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MYTCollectionMapFragment.MyClusterItem>,
        MYTMapCollectionItemSelectionDialogFragment.FragmentListener
{
    /**
     * Bundle key for whether the map view was not visible when state was saved.
     */
    private static final String STATE_HIDDEN = "state_hidden";

    /**
     * Set in onAttach; the activity must implement this interface or the cast fails.
     */
    private FragmentListener mFragmentListener;
    private GoogleMap mMap;
    private ClusterManager<MyClusterItem> mClusterManager;
    /**
     * The latest load task. It is kept so that a newer load or onDestroy can cancel it.
     */
    private AsyncTask<?, ?, ?> mTask;

    public interface FragmentListener
    {
        int getCollectionId();

        void viewCollectionItemFromMap(MYTMapCollectionItem mapCollectionItem);

        @Nullable
        MYTDbCategory getFilteredCategory();

        @Nullable
        String getSearchQuery();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The map is delivered asynchronously to onMapReady; until then mMap stays null and
        // loadItems does nothing.
        getMapAsync(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The activity shows the grid first; after a restore it has already shown the map if it was showing.
        if (savedInstanceState == null || savedInstanceState.getBoolean(STATE_HIDDEN))
        {
            // Hides the view on first creation (no saved state) and when the saved flag is true.
            // Only a saved false leaves it as it is.
            getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A missing view is saved as not hidden. A VISIBLE view saves false; a GONE or INVISIBLE
        // view saves true.
        outState.putBoolean(STATE_HIDDEN, getView() != null && getView().getVisibility() != View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mTask != null)
        {
            // A cancelled AsyncTask does not run onPostExecute, so a result that arrives after
            // destruction never reaches the map.
            mTask.cancel(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        mMap = map;
        mClusterManager = new ClusterManager<>(getActivity(), map);
        // The same renderer instance is also given to the info window adapter below.
        ClusterRenderer renderer = new ClusterRenderer(getActivity(), map, mClusterManager);
        mClusterManager.setRenderer(renderer);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // The map passes camera changes, marker clicks and info-window clicks to the
        // ClusterManager. That lets clusters be recomputed as the camera moves and sends clicks to
        // the two listeners set above.
        map.setOnCameraChangeListener(mClusterManager);
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);
        map.setInfoWindowAdapter(new MYTMapUtil.MYTCollectionsInfoWindowAdapter(renderer, getActivity().getLayoutInflater()));
        // The first load happens here, because loadItems returns early until mMap is set.
        loadItems();
    }

    public void onCategoryChanged()
    {
        loadItems();
    }

    public void onSearchChanged()
    {
        loadItems();
    }

    /**
     * Loads the items for the current category and search; a newer load replaces one still running.
     */
    private void loadItems()
    {
        // Filter changes made before the map is ready are not lost: onMapReady loads with whatever
        // the host reports at that point.
        if (mMap == null)
        {
            return;
        }
        if (mTask != null)
        {
            // Cancelling stops the older task's onPostExecute, so an older result cannot overwrite
            // a newer one if the two finish out of order.
            mTask.cancel(true);
        }
        mTask = new JSABackgroundJobAsyncTask<List<MYTMapCollectionItem>>(new MYTGetCollectionItemsForMapDbJob(), getActivity(),
                MYTGetCollectionItemsForMapDbJob.buildBundle(mFragmentListener.getCollectionId(), mFragmentListener.getFilteredCategory(), mFragmentListener.getSearchQuery()))
        {
            @Override
            protected void onPostExecute(List<MYTMapCollectionItem> items)
            {
                // Skips the result if the fragment is no longer attached, since showItems calls
                // getResources, which needs an attached fragment. A null result is shown as an
                // empty list, which clears the markers.
                if (isAdded())
                {
                    showItems(items == null ? new ArrayList<MYTMapCollectionItem>() : items);
                }
            }
        }.execute();
    }

    private void showItems(List<MYTMapCollectionItem> items)
    {
        // All previous markers are removed first, so each load fully replaces the map contents;
        // cluster() then redraws.
        mClusterManager.clearItems();
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MYTMapCollectionItem item : items)
        {
            MyClusterItem clusterItem = new MyClusterItem(item);
            mClusterManager.addItem(clusterItem);
            builder.include(clusterItem.getPosition());
        }
        mClusterManager.cluster();
        // LatLngBounds.Builder.build throws when no point was included, so the camera is only
        // moved when there is at least one item.
        if (!items.isEmpty())
        {
            final int padding = getResources().getDimensionPixelSize(R.dimen.content_margin);
            // newLatLngBounds with padding needs the map to be laid out, so the camera move waits
            // for the map-loaded callback. Each call replaces the previous callback, so only the
            // latest bounds are used.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                }
            });
        }
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MyClusterItem> cluster)
    {
        // The cluster's items are copied into an ArrayList for the dialog. The dialog reports its
        // choice back to this fragment through collectionItemSelected.
        MYTMapCollectionItemSelectionDialogFragment dialog = MYTMapCollectionItemSelectionDialogFragment.newInstance(new ArrayList<>(cluster.getItems()));
        dialog.setFragmentListener(this);
        MYTUtil.showDialogFragment(getActivity(), dialog, MYTMapCollectionItemSelectionDialogFragment.TAG);
    }

    @Override
    public void onClusterItemInfoWindowClick(MyClusterItem item)
    {
        collectionItemSelected(item);
    }

    // MYTMapCollectionItemSelectionDialogFragment.FragmentListener
    @Override
    public void collectionItemSelected(MyClusterItem item)
    {
        // Both the single-item tap and the cluster dialog end here, handing the wrapped map item
        // to the host.
        mFragmentListener.viewCollectionItemFromMap(item.mItem);
    }

    /**
     * A collection item as a map cluster item.
     */
    public static class MyClusterItem implements ClusterItem, Parcelable
    {
        /**
         * The wrapped item supplies the position and the parcel contents; mName and mImageUrl are
         * copies of its fields that the dialog rows read.
         */
        public final MYTMapCollectionItem mItem;
        public String mName;
        public String mImageUrl;

        public MyClusterItem(MYTMapCollectionItem item)
        {
            mItem = item;
            mName = item.name;
            mImageUrl = item.imageUrl;
        }

        @Override
        public LatLng getPosition()
        {
            // A new LatLng is built from the item's coordinates on every call.
            return new LatLng(mItem.latitude, mItem.longitude);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The write order (int, string, double, double, string) must match the read order in
            // createFromParcel.
            dest.writeInt(mItem.id);
            dest.writeString(mItem.name);
            dest.writeDouble(mItem.latitude);
            dest.writeDouble(mItem.longitude);
            dest.writeString(mItem.imageUrl);
        }

        public static final Parcelable.Creator<MyClusterItem> CREATOR = new Parcelable.Creator<MyClusterItem>()
        {
            @Override
            public MyClusterItem createFromParcel(Parcel in)
            {
                MYTMapCollectionItem item = new MYTMapCollectionItem();
                item.id = in.readInt();
                item.name = in.readString();
                item.latitude = in.readDouble();
                item.longitude = in.readDouble();
                item.imageUrl = in.readString();
                // The constructor copies name and image URL from the rebuilt item, so those fields
                // come back as well.
                return new MyClusterItem(item);
            }

            @Override
            public MyClusterItem[] newArray(int size)
            {
                return new MyClusterItem[size];
            }
        };
    }

    /**
     * Items and clusters in the app's marker colours; a cluster shows its size.
     */
    public class ClusterRenderer extends DefaultClusterRenderer<MyClusterItem>
    {
        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MyClusterItem> clusterManager)
        {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions)
        {
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            // A single item's icon carries no text (null), while a cluster's icon shows its size;
            // for example, a cluster of 7 items shows "7". Both icons read the palette at render
            // time.
            markerOptions.icon(MYTMapUtil.getMarkerIcon(colorPalette.getMapClusterItemMarkerIcon(), null, colorPalette.getMapMarkerTextColor()));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyClusterItem> cluster, MarkerOptions markerOptions)
        {
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            markerOptions.icon(MYTMapUtil.getMarkerIcon(colorPalette.getMapClusterMarkerIcon(), String.valueOf(cluster.getSize()), colorPalette.getMapMarkerTextColor()));
        }
    }
}
