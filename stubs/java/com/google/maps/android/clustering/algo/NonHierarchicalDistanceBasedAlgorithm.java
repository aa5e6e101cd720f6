// Stand-in for android-maps-utils' com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * In the order items were added, each item not yet taken starts a cluster at its own position and
 * takes every free item within MAX_DISTANCE_AT_ZOOM map units (256 per world width at zoom 0) of it,
 * on both axes, at the given zoom.
 */
public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> {
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final Set<T> mItems = new LinkedHashSet<>();

    public synchronized void addItem(T item) {
        mItems.add(item);
    }

    public synchronized void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public synchronized void clearItems() {
        mItems.clear();
    }

    public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
        // Fractional zoom counts here; the library truncates it first.
        double span = MAX_DISTANCE_AT_ZOOM / 256.0 / Math.pow(2, zoom);
        List<T> free = new ArrayList<>(mItems);
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        while (!free.isEmpty()) {
            T seed = free.remove(0);
            double x = x(seed), y = y(seed);
            StaticCluster<T> cluster = new StaticCluster<>(seed.getPosition());
            cluster.add(seed);
            for (Iterator<T> it = free.iterator(); it.hasNext(); ) {
                T item = it.next();
                // The first seed in range keeps an item; the library gives it to the nearest seed.
                if (Math.abs(x(item) - x) <= span && Math.abs(y(item) - y) <= span) {
                    cluster.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(ClusterItem item) {
        return (item.getPosition().longitude + 180.0) / 360.0;
    }

    private static double y(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, item.getPosition().latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
