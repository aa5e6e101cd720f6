// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap, a drawable resource, or the default pin in a hue.
 */
public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResourceId;
    final float mHue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        mBitmap = bitmap;
        mResourceId = resourceId;
        mHue = hue;
    }

    /**
     * The bitmap given to {@link BitmapDescriptorFactory#fromBitmap}, else null.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The resource given to {@link BitmapDescriptorFactory#fromResource}, else 0.
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * The hue of a default pin (0-360), or -1 for an image.
     */
    public float getHue() {
        return mHue;
    }
}
