// Stand-in for Fabric's Kit, which can't be had here.
package io.fabric.sdk.android;

/** A Fabric component (Crashlytics) handed to Fabric.with. */
public abstract class Kit {
}
