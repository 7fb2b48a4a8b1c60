// Stand-in for Google Maps' GoogleMap (Play services), which can't be had here: no tiles are
// drawn. It keeps the camera and the markers and reports camera moves; SupportMapFragment's
// plain view shows them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final List<Marker> mMarkers = new ArrayList<>();
    CameraPosition mCamera = new CameraPosition.Builder().build();
    OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    View mView;

    GoogleMap() {
    }

    /**
     * The adapter is only stored; no info window is drawn.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
        if (mView != null) {
            mView.invalidate();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        // The marker shares these options, so later changes to them move it, unlike the library,
        // where such changes have no effect.
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        if (mView != null) {
            mView.invalidate();
        }
        return marker;
    }
}
