/*
 * Declares a single source for the current device location.
 */
package com.elvovia.oemad;

import android.location.Location;

interface LocationProvider {
    Location getLocation();
}
