/*
 * Obtains a single current location fix and hands it to a LocationChangedListener. It also turns
 * coordinates into a Japanese address string and opens MapActivity on given coordinates.
 * initLocation chooses between the Google Play services fused client and the platform
 * LocationManager, and both paths end in getCurrentLocation, which forwards the Location, possibly
 * null, to the caller's listener. All state lives in static fields, so a new initLocation call
 * replaces the manager, listener and running flag of the previous one. isLocationInfo reports
 * whether the platform path last found a usable provider.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.garrator.couples.ui.talk.MapActivity;
import jp.garrator.couples.util.Constants;
import jp.garrator.couples.util.LogUtils;

public class LocationHelper {

    /**
     * Fused-location client built per request in initFusedLocation and disconnected as soon as its
     * last known location has been read.
     */
    private static GoogleApiClient mLocationClient;
    /**
     * Platform manager used by the fallback path; cancelLocation and the timeout both unregister
     * the listener from it.
     */
    private static LocationManager mLocationManager;
    private static LocationListener mLocationListener;
    /**
     * True from requesting a platform update until the first fix arrives; the 30 second timeout
     * delivers null only while it is still true.
     */
    private static boolean mIsLocationRunning;
    private static int ZOOM_LEVEL = 19;

    /**
     * Set only by the platform path: false when no enabled non-passive provider matched, true
     * otherwise. It starts true, so it stays true if only the fused path has run.
     */
    private static boolean mIsLocationInfo = true;

    public interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    public interface LocationSettingFinishListener {
        void onLocationSettingFinish();
    }

    private LocationHelper() {
    }

    /**
     * Returns without any callback when context is null; otherwise the listener is called later on
     * the fused or platform path, and it may receive null.
     */
    public static void initLocation(Context context, final LocationChangedListener listener) {
        LogUtils.LOGE("location", "startlocation");

        if (context == null) {
            return;
        }

        int checkStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (checkStatus == ConnectionResult.SUCCESS) {
            // fusedを使う
            initFusedLocation(context, listener);
        } else {
            // 通常取得
            initNormalLocation(context, listener);
        }
    }

    private static void initNormalLocation(Context context, final LocationChangedListener listener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager == null) {
            LogUtils.LOGE("location", "mLocationManager is null");
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);

        // With enabledOnly true, getBestProvider returns only a currently enabled provider. A null
        // or passive result means there is no active source, so the flag is cleared and the
        // listener is never called.
        String provider = mLocationManager.getBestProvider(criteria, true);

        if (provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            setLocationInfo(false);
            return;
        }

        setLocationInfo(true);

        // Local holder that lets the anonymous listener record, through a final reference, whether
        // a fix was already delivered.
        class State {
            public boolean alreadyGetLocation = false;
        }

        final State state = new State();

        // 位置情報が変更された時のリスナー
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mIsLocationRunning) {
                    mIsLocationRunning = false;
                }

                // The guard plus removeUpdates keep the caller's listener from being called twice
                // if the provider reports again before unregistering takes effect.
                if (!state.alreadyGetLocation) {
                    getCurrentLocation(location, listener);
                }
                state.alreadyGetLocation = true;

                mLocationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // The update and the timeout both run on the calling thread's looper, so their callbacks
        // arrive on that same thread.
        Looper looper = Looper.myLooper();
        mIsLocationRunning = true;

        // 1回だけLocationの情報を取得する
        mLocationManager.requestSingleUpdate(criteria, mLocationListener, looper);

        // タイムアウトになったら終了させる
        Handler handler = new Handler(looper);
        // After 30000 ms, if no fix has cleared mIsLocationRunning, the request is dropped and the
        // listener receives null, so callers are not left waiting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsLocationRunning) {
                    mLocationManager.removeUpdates(mLocationListener);
                    getCurrentLocation(null, listener);
                }
            }
        }, 30000);
    }

    /**
     * Unregisters only the platform listener. The fused client is untouched and mIsLocationRunning
     * is not reset, so a pending timeout still calls the listener with null.
     */
    public static void cancelLocation() {
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    private static void initFusedLocation(Context context, final LocationChangedListener listener) {
        mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // getLastLocation returns the cached fix, which is null when none is
                        // available; the client is disconnected before delivery so it is not held
                        // open.
                        if (mLocationClient.isConnected()) {
                            Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                            mLocationClient.disconnect();
                            getCurrentLocation(location, listener);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    // On connection failure or suspension nothing is delivered, so the listener is
                    // never called on this path.
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .build();

        mLocationClient.connect();

    }

    /**
     * Checks only the GPS provider, not network sources; returns false when no LocationManager is
     * available.
     */
    public static boolean isGpsProviderEnable(Context context) {

        boolean isProvideEnable = false;

        LocationManager localLicationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (localLicationManager == null) {
            LogUtils.LOGE("location", "mLocationManager is null");
        } else {
            isProvideEnable = localLicationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return isProvideEnable;
    }

    /**
     * 取得した位置情報をリスナーに渡す
     */
    private static void getCurrentLocation(Location location, LocationChangedListener listener) {
        listener.onLocationChanged(location);
    }

    /**
     * Address取得
     */
    private static Address getAddressFromLocation(Context context, double mLatitude, double mLongitude) {
        // Asks the Geocoder for up to five Japanese-locale addresses and keeps the first; an empty
        // list or an IOException gives null.
        try {
            Geocoder coder = new Geocoder(context, Locale.JAPAN);

            List<Address> geocodeResults = coder.getFromLocation(mLatitude, mLongitude, 5);
            if (!geocodeResults.isEmpty()) {
                return geocodeResults.get(0);
            }
            LogUtils.LOGE("getAddressFromLocation", "address is Empty!");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * 指定された位置の住所を取得
     *
     * @return address
     */
    public static String getAddressStrFromLocation(Context context, Location location) {
        double mLatitude = location.getLatitude();
        double mLongitude = location.getLongitude();
        return getAddressStrFromLocation(context, mLatitude, mLongitude);
    }

    public static String getAddressStrFromLocation(Context context, double latitude, double longitude) {
        final Address address = LocationHelper.getAddressFromLocation(context, latitude, longitude);

        StringBuilder builder = new StringBuilder();
        // A missing address yields an empty string rather than null, so callers can display the
        // result directly.
        if(address == null) {
            return "";
        }
        // Line 0 holds only the country when more lines follow; a one-line address is all in line 0.
        for (int i = address.getMaxAddressLineIndex() > 0 ? 1 : 0; address.getAddressLine(i) != null; i++) {
            builder.append(address.getAddressLine(i).toString());
            if(address.getAddressLine(i + 1) != null) {
                builder.append("\n");
            }

        }

        return builder.toString();
    }

    public static void startMap(Context context, Location location, boolean isSent) {
        startMap(context, location.getLatitude(), location.getLongitude(), isSent);
    }

    /**
     * The three extras carry latitude, longitude and the isSent flag to MapActivity; this overload
     * starts it without expecting a result.
     */
    public static void startMap(Context context, double latitude, double longitude, boolean isSent) {
        Intent intent = new Intent(context, MapActivity.class);

        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LATITUDE", latitude);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE", longitude);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_IS_SENT", isSent);

        context.startActivity(intent);
    }

    public static void startMap(Fragment fragment, Location location, boolean isSent) {
        startMap(fragment, location.getLatitude(), location.getLongitude(), isSent);
    }

    /**
     * Uses the same extras as the Context overload, but starts the activity for result with
     * Constants.REQUEST_MAP_INVOKE, so the result comes back to this fragment.
     */
    public static void startMap(Fragment fragment, double latitude, double longitude, boolean isSent) {
        LogUtils.LOGE("location", "startMap");
        Intent intent = new Intent(fragment.getActivity(), MapActivity.class);

        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LATITUDE", latitude);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE", longitude);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_IS_SENT", isSent);

        fragment.startActivityForResult(intent, Constants.REQUEST_MAP_INVOKE);
    }

    /**
     * Stores the value as given; initNormalLocation passes false when no provider was usable and
     * true when one was.
     */
    public static void setLocationInfo(boolean isMissedLocationInfo) {
        mIsLocationInfo = isMissedLocationInfo;
    }

    public static boolean isLocationInfo() {
        return mIsLocationInfo;
    }

}
