// Stand-in for Google Maps' Marker (Play services), which can't be had here.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public boolean isVisible() {
        return mOptions.mVisible;
    }
}
