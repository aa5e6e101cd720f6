// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap or a drawable resource.
 */
public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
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
}
