// Stand-in for Google Maps' com.google.android.gms.maps.model.Tile: one map tile image.
package com.google.android.gms.maps.model;

/**
 * The encoded image (e.g. PNG) of one tile and its size in pixels.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
