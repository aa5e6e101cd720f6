// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves: to a point, or to fit bounds in the map view.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Fits the bounds in the map view; the view must have been laid out.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Layout has not yet happened for the map view.");
                }
                return fit(bounds, width, height, padding, density);
            }
        };
    }

    /**
     * The centre of the bounds at the largest zoom showing all of them within the padded size.
     */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        // Bounds crossing the 180th meridian (east < west) are not wrapped in this stub, unlike
        // Google Maps.
        double west = CameraUpdate.x(bounds.southwest.longitude);
        double east = CameraUpdate.x(bounds.northeast.longitude);
        double north = CameraUpdate.y(bounds.northeast.latitude);
        double south = CameraUpdate.y(bounds.southwest.latitude);
        double tile = CameraUpdate.WORLD_SIZE * density;
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / (tile * Math.max(east - west, 1e-9))) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / (tile * Math.max(south - north, 1e-9))) / Math.log(2);
        LatLng centre = CameraUpdate.fromWorld((west + east) / 2, (north + south) / 2);
        return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), 0, 0);
    }
}
