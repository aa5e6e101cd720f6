// Stand-in for Google Maps' com.google.android.gms.maps.model.TileProvider.
package com.google.android.gms.maps.model;

/**
 * Gives the tile images of a tile overlay; null means "none yet", NO_TILE "none here".
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
