// Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlay: a tile layer held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Tiles from a {@link TileProvider} laid over a {@link GoogleMap}.
 */
public final class TileOverlay {
    private final GoogleMap mMap;
    private final String mId;
    private final TileProvider mTileProvider;
    private final float mZIndex;
    private boolean mVisible;

    /**
     * Made by {@link GoogleMap#addTileOverlay}.
     */
    public TileOverlay(GoogleMap map, String id, TileOverlayOptions options) {
        mMap = map;
        mId = id;
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
        mVisible = options.isVisible();
    }

    public String getId() {
        return mId;
    }

    /**
     * The provider the overlay takes its tiles from.
     */
    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMap.invalidate();
    }

    public void clearTileCache() {
        mMap.invalidate();
    }

    public void remove() {
        mMap.remove(this);
    }
}
