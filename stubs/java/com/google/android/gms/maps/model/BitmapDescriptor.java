// Stand-in for Google Maps' BitmapDescriptor (Play services), which can't be had here.
package com.google.android.gms.maps.model;

/** An image for a marker, named by its drawable resource. */
public final class BitmapDescriptor {
    final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }

    public int getResourceId() {
        return mResId;
    }
}
