// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.ClusterRenderer.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/**
 * Puts clusters on the map as markers and knows which marker stands for what.
 */
public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void onAdd();

    void onRemove();

    /**
     * The cluster a marker stands for, or null.
     */
    Cluster<T> getCluster(Marker marker);

    /**
     * The single item a marker stands for, or null.
     */
    T getClusterItem(Marker marker);
}
