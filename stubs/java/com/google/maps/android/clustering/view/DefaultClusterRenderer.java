// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer: one marker per cluster of two or more, else one per item.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Redraws all markers on each change; subclasses dress each marker in the onBefore... hooks.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap mMap;
    private final Map<Marker, Cluster<T>> mClusters = new HashMap<>();
    private final Map<Marker, T> mItems = new HashMap<>();

    /**
     * The context and clusterManager arguments go unused, and markers are added at once on the
     * calling thread, without the background rendering and animation of the library.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        onRemove();
        for (Cluster<T> cluster : clusters) {
            // Two items are already enough for a cluster marker here, while the library's default
            // renderer needs a larger cluster.
            if (cluster.getSize() >= 2) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = mMap.addMarker(options);
                mClusters.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mMap.addMarker(options);
                    mItems.put(marker, item);
                }
            }
        }
    }

    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        for (Marker marker : mClusters.keySet()) {
            marker.remove();
        }
        for (Marker marker : mItems.keySet()) {
            marker.remove();
        }
        mClusters.clear();
        mItems.clear();
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return mClusters.get(marker);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return mItems.get(marker);
    }
}
