// Stand-in for Google Maps' SupportMapFragment (Play services), which can't be had here.
// Its view is a plain stand-in: a flat background with a cross at the camera's centre, the
// centre's coordinates, and each visible marker's icon placed by a Web Mercator projection at the
// camera's zoom.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    /**
     * Unlike the library's getMap, which gives null until the map's view exists, this returns the
     * same map from construction on.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new MapView(inflater.getContext(), mMap);
        return mMap.mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.mView = null;
    }

    /**
     * This view ignores the camera's bearing and handles no touches, so unlike the library's map
     * it neither pans nor reports marker clicks.
     */
    private static final class MapView extends View {
        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
            mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        }

        /** The screen point of a position, in pixels from the view's centre. */
        private float[] offset(LatLng p) {
            double scale = 256 * Math.pow(2, mMap.mCamera.zoom) * getResources().getDisplayMetrics().density;
            LatLng c = mMap.mCamera.target;
            return new float[]{(float) ((x(p) - x(c)) * scale), (float) ((y(p) - y(c)) * scale)};
        }

        private static double x(LatLng p) {
            return (p.longitude + 180) / 360;
        }

        private static double y(LatLng p) {
            double s = Math.sin(Math.toRadians(p.latitude));
            return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        }

        private Bitmap icon(Marker marker) {
            return marker.getIcon() == null ? null
                    : BitmapFactory.decodeResource(getResources(), marker.getIcon().getResourceId());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(cx - 20, cy, cx + 20, cy, mPaint);
            canvas.drawLine(cx, cy - 20, cx, cy + 20, mPaint);
            LatLng c = mMap.mCamera.target;
            canvas.drawText(String.format(Locale.US, "%.5f, %.5f", c.latitude, c.longitude), 16, getHeight() - 16, mPaint);
            for (Marker marker : mMap.mMarkers) {
                Bitmap icon = icon(marker);
                if (!marker.isVisible() || marker.getPosition() == null || icon == null) {
                    continue;
                }
                float[] o = offset(marker.getPosition());
                canvas.drawBitmap(icon, cx + o[0] - icon.getWidth() / 2f, cy + o[1] - icon.getHeight(), mPaint);
            }
        }
    }
}
