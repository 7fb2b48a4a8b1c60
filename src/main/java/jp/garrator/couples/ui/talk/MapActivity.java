/*
 * Shows a map centred on a coordinate passed in the starting intent and, when the IS_SENT extra is
 * true, lets the user pan the map and hand back the centre point as the activity result. onCreate
 * checks Play services, reads the coordinate and gets the map from the layout fragment, stopping
 * if either check fails. The camera-change listener keeps mCurrentLatLng equal to the camera
 * target, and the text tap returns that value. When IS_SENT is false, a flag marker is placed
 * instead and the pick controls are hidden; tapping the marker opens an info window whose address
 * text MapInfoAdapter looks up.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.LocationHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.LogUtils;

public class MapActivity extends BaseActivity implements View.OnClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraChangeListener {

    /**
     * Boolean extra; when false or absent, a fixed marker is shown and the flag and text views are
     * hidden, so no coordinate can be returned.
     */
    public static final String KEY_BUNDLE_MAP_ACTIVITY_IS_SENT = "jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_IS_SENT";

    /**
     * Used both to read the starting coordinate from the intent and as the key in the result
     * intent built by onClick.
     */
    public static final String KEY_BUNDLE_MAP_ACTIVITY_LATITUDE = "jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LATITUDE";

    public static final String KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE = "jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE";

    /**
     * Zoom applied once by setCameraLocation; the user can change it afterwards with gestures.
     */
    private static final float ZOOM_RATE = 19.0f;

    /**
     * A bearing of 0 keeps north at the top of the map.
     */
    private static final float BEARING = 0.0f;

    /**
     * Starts as the intent coordinate and is then overwritten by onCameraChange with each new
     * camera target.
     */
    private LatLng mCurrentLatLng;

    private GoogleMap mMap;

    private MapInfoAdapter mMapInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On failure the check has already shown a toast and called finish, so no layout is set
        // and nothing else runs.
        final boolean isAvailable = confirmGooglePlayServiceAvailable();
        if (isAvailable) {
            setContentView(R.layout.activity_map);
            setTitle(getString(R.string.map_activity_action_bar_title));
            initLatLng();
            initMap();
            // The later steps all dereference mMap, so the activity must end here when initMap
            // could not obtain a map.
            if (mMap == null) {
                finish();
                return;
            }
            findViewById(R.id.activity_map_text).setOnClickListener(this);
            // A missing extra defaults to false, which means view-only mode.
            if (!getIntent().getBooleanExtra(KEY_BUNDLE_MAP_ACTIVITY_IS_SENT, false)) {
                setMarker();
                findViewById(R.id.activity_map_flag).setVisibility(View.GONE);
                findViewById(R.id.activity_map_text).setVisibility(View.GONE);
            }
            setCameraLocation();
        }
    }

    /**
     * Google Play Service が使用可能かどうか確認するメソッド
     *
     * @return GooglePlayService 使用可能か否か
     */
    private boolean confirmGooglePlayServiceAvailable() {
        // Any result other than SUCCESS, including ones the user might resolve, is treated as
        // unavailable.
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean isAvailable = false;
        switch (result) {
            case ConnectionResult.SUCCESS:
                isAvailable = true;
                break;
            default:
                ToastHelper.longMessage(this, getString(R.string.map_activity_not_available));
                finish();
                break;
        }
        return isAvailable;
    }

    /**
     * intentからLatLngを初期化するメソッド
     */
    private void initLatLng() {
        double latitude;
        double longitude;
        // Missing extras default to 0, so the map then opens at latitude 0, longitude 0.
        latitude = getIntent().getDoubleExtra(KEY_BUNDLE_MAP_ACTIVITY_LATITUDE, 0);
        longitude = getIntent().getDoubleExtra(KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE, 0);
        mCurrentLatLng = new LatLng(latitude, longitude);
    }

    /**
     * 地図を初期化するメソッド
     */
    private void initMap() {
        // Initialised before the factories used later, such as BitmapDescriptorFactory and
        // CameraUpdateFactory.
        MapsInitializer.initialize(getApplicationContext());
        final SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment);
        // getMap can return null while the map is not ready; onCreate finishes in that case.
        mMap = fragment.getMap();
        // Mapがnullでなければ情報ウィンドウを設定する
        if (mMap == null) {
            ToastHelper.longMessage(this, getString(R.string.map_activity_cannot_use_google_map));
        } else {
            mMapInfoAdapter = new MapInfoAdapter(this);
            mMap.setInfoWindowAdapter(mMapInfoAdapter);
        }
    }

    /**
     * 選択された位置の値でカメラのポジションを変更するメソッド
     */
    private void setCameraLocation() {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(mCurrentLatLng)
                .zoom(ZOOM_RATE)
                .bearing(BEARING)
                .build();

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // From now on every camera change replaces mCurrentLatLng, so the result reflects where
        // the user left the view.
        mMap.setOnCameraChangeListener(this);
    }

    /**
     * 現在の位置にマーカーを設置するメソッド
     */
    private void setMarker() {
        MarkerOptions options = new MarkerOptions();
        options.position(mCurrentLatLng);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_flag));
        options.draggable(false);
        options.visible(true);
        // The listener returns false, so the map keeps its default marker handling and opens the
        // info window.
        mMap.setOnMarkerClickListener(this);
        mMap.addMarker(options);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.activity_map_text:
                intent = new Intent();
                LogUtils.LOGE("MapActivity:latitude", String.valueOf(mCurrentLatLng.latitude));
                LogUtils.LOGE("MapActivity:latitude", String.valueOf(mCurrentLatLng.longitude));
                // Sends the camera target at tap time, which may differ from the coordinate the
                // activity was started with.
                intent.putExtra(KEY_BUNDLE_MAP_ACTIVITY_LATITUDE, mCurrentLatLng.latitude);
                intent.putExtra(KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE, mCurrentLatLng.longitude);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map centre on the marker and show the info window from
        // MapInfoAdapter.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mCurrentLatLng = cameraPosition.target;
    }

    /**
     * Inflates one TextView and reuses it for every window; getInfoWindow returns it as the whole
     * window.
     */
    private class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private Context mContext;
        private TextView mTitle;

        public MapInfoAdapter(Context context) {
            View view = getLayoutInflater().inflate(R.layout.item_map_info_window, null);
            mContext = context;
            mTitle = getTv(view, R.id.item_map_info_window_text);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // The address is looked up from the marker's position each time the window opens.
            setTitle(LocationHelper.getAddressStrFromLocation(mContext,
                    marker.getPosition().latitude,
                    marker.getPosition().longitude));
            return mTitle;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Only consulted when getInfoWindow returns null, which it never does here.
            return null;
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the activity without setting a result.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
