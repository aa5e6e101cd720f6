// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline: a line held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on a {@link GoogleMap}.
 */
public final class Polyline {
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /**
     * Made by {@link GoogleMap#addPolyline}.
     */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
