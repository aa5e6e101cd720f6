// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move, worked out on Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A change of camera, made by {@link CameraUpdateFactory} and applied by {@link GoogleMap}.
 */
public abstract class CameraUpdate {
    /**
     * Pixels of the whole world at zoom 0, per density unit.
     */
    static final double WORLD_SIZE = 256;

    CameraUpdate() {
    }

    /**
     * The new position, from the current one and the map view's size in pixels.
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);

    /**
     * Longitude to a world fraction, 0 (west) to 1 (east).
     */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Latitude to a world fraction, 0 (north) to 1 (south).
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
