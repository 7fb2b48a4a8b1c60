/*
 * Declares the device queries: screen size, density and orientation, model and OS version,
 * advertising ID, app version, carrier name, volume level and network connectivity.
 */
package com.elvovia.oemad;

import android.content.Context;

interface DeviceInfo {
  int getScreenWidth();
  int getScreenHeight();
  int getOrientation();
  String getDeviceModel();
  String getOsVersion();
  AdId getAdvertisingId();
  String getAppVersion();
  String getSimOperator();
  float getScreenDensity();
  int dpToPx(int dp);
  double getVolumeRatio();
  boolean isNetworkConnected(Context context);
}
