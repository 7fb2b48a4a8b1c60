/*
 * Supplies the device's network-based location. It registers for updates lazily on the first
 * getLocation() call and caches each fix the listener receives. The started flag keeps
 * registration to one, and a failed registration clears the flag so that a later call retries.
 * Callbacks run on the main looper.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class LocationTracker implements LocationProvider {

    private final Context context;
    private final LocationManager locationManager;
    private final LocationListener locationListener;
    /**
     * Holds the last fix from the listener; it is null until the first update arrives, so early
     * calls return null.
     */
    final AtomicReference<Location> location = new AtomicReference<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Minimum time between updates; the distance filter passed with it is 0, so only time limits
     * delivery.
     */
    private final long updateIntervalMs = 3600000L /* 1 hour */;

    LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Only location changes are acted on; status and provider callbacks are left empty.
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LocationTracker.this.location.set(location);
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
    }

    @Nullable
    @Override
    public Location getLocation() {
        // compareAndSet lets just one caller register, even if several call at once.
        if (started.compareAndSet(false, true)) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs, 0f,
                        locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // Missing location permission or an absent network provider ends up here; clearing
                // the flag lets the next call try again.
                started.set(false);
            }
        }
        return location.get();
    }
}
