// Stand-in for Google Play services' ConnectionResult, which can't be had here.
package com.google.android.gms.common;

/** The status codes the app compares against. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
