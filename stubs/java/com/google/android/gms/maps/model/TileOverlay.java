// Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlay: a tile layer held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Tiles from a {@link TileProvider} laid over a {@link GoogleMap}.
 */
public final class TileOverlay {
    private final GoogleMap mMap;
    private final TileProvider mTileProvider;

    /**
     * Made by {@link GoogleMap#addTileOverlay}.
     */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        mMap = map;
        mTileProvider = options.getTileProvider();
    }

    /**
     * The provider the overlay takes its tiles from.
     */
    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public void clearTileCache() {
        mMap.invalidate();
    }
}
