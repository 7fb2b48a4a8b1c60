/*
 * Answers the DeviceInfo queries from the Android context passed to the constructor, mostly by
 * reading system services, resources and Build fields on each call. The advertising identifier is
 * the only cached value. It comes from Google Play services when that lookup works, and otherwise
 * from a UUID kept in the default shared preferences. The first value stored in the cache wins.
 * Many failures fall back to a default instead of throwing, such as a version of "0" or an empty
 * carrier name.
 */
package com.elvovia.oemad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * デバイス情報の取得
 */
class DeviceInfoImpl implements DeviceInfo {
  private static final String TAG = DeviceInfoImpl.class.toString();
  private static final String SP_UUID_KEY = "com.elvovia.oemad.uuid";
  private final Context context;

  DeviceInfoImpl(Context context) {
    this.context = context;
  }

  @Override
  public final String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Holds the first resolved ID. It stays null until one getAdvertisingId call completes and is
   * never cleared afterwards.
   */
  private final AtomicReference<AdId> advertisingIdCache = new AtomicReference<>(null);

  /**
   * 端末識別情報を取得する
   *
   * @return 端末識別情報
   */
  @Override
  public final AdId getAdvertisingId() {
    // Two threads can both see null and both fetch. compareAndSet keeps only the first result, so
    // every caller then receives the same object. getAdvertisingIdInfo is a blocking call.
    if (advertisingIdCache.get() == null) {
      AdId idInfo = fetchAdvertisingId();
      if (idInfo == null) {
        idInfo = loadOrCreateUuid();
      }
      advertisingIdCache.compareAndSet(null, idInfo);
    }

    return advertisingIdCache.get();
  }

  @Nullable
  private AdId fetchAdvertisingId() {
    // check if play-service is available
    try {
      // Class.forName throws when the Play services ad-identifier classes are not on the
      // classpath, and that case goes to the null fallback.
      Class check = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      if (check != null) {
        try {
          // Only the three listed checked exceptions are caught here. The limit-ad-tracking flag
          // is passed to AdId unchanged.
          AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
          String result = idInfo.getId();
          boolean isLimited = idInfo.isLimitAdTrackingEnabled();
          return new AdId(result, isLimited);
        } catch (GooglePlayServicesRepairableException |
            GooglePlayServicesNotAvailableException |
            IOException e) {
          // fallback
        }
      }
    } catch (final ClassNotFoundException e) {
      // play-service is not available
    }

    // null tells getAdvertisingId to use the UUID stored in preferences instead.
    return null;
  }

  @NonNull
  private AdId loadOrCreateUuid() {
    // PCなど一部の実機は、g-play ないため、IDが取得できないことがある。
    // そのため、替わりに、プリファレンスからIDを取得する。
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String result = null;
    try {
      // A value of another type stored under the key throws ClassCastException and is treated as
      // absent, so a freshly generated UUID overwrites it.
      result = sp.getString(SP_UUID_KEY, null);
    } catch (final ClassCastException e) {
      // unable to retrieve uuid
    }

    String uuid;

    if (result != null) {
      uuid = result;
    } else {
      uuid = UUID.randomUUID().toString();

      // The prefix records where the ID was created. It is 'e' when Build.FINGERPRINT starts with
      // "generic" and 'r' otherwise, so the stored ID is the letter followed by the 36-character
      // random UUID.
      boolean isEmulator = Build.FINGERPRINT.startsWith("generic");
      if (isEmulator) {
        // emulator UUID
        uuid = "e" + uuid;
      } else {
        // real UUID
        uuid = "r" + uuid;
      }
      final SharedPreferences.Editor editor = sp.edit();
      editor.putString(SP_UUID_KEY, uuid);
      // commit writes synchronously, so later calls and later launches read the same stored ID
      // until the app's data is cleared.
      editor.commit();
    }
    // An ID created locally is always reported with limited tracking set to false.
    return new AdId(uuid, false);
  }

  /**
   * アプリケーションのバージョンを取得する
   *
   * @return string アプリケーションのバージョン
   */
  @Override
  public final String getAppVersion() {
    final Context context = this.context;

    // Stays "0" when the package lookup or any other step throws.
    String version = "0";
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      version = packageInfo.versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      // 必ずパッケージ名が取得されている前提
    } catch (Throwable t) {
      // その他の例外でも "0" を返す
    }
    return version;
  }

  /**
   * 通信事業者の名前(MNO)を取得する
   *
   * @return 通信事業者名
   */
  @Override
  public final String getSimOperator() {
    String name = "";
    final Context context = this.context;
    // When READ_PHONE_STATE is not granted to this package, the method returns the empty string
    // without touching TelephonyManager.
    int res = context.getPackageManager().checkPermission(
        "android.permission.READ_PHONE_STATE", context.getPackageName());
    if (res != PackageManager.PERMISSION_GRANTED) {
      return name;
    }
    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      name = tm.getSimOperatorName();
    }
    return name;
  }

  /**
   * 端末のモデル情報を取得する
   *
   * @return 端末のモデル情報
   */
  @Override
  public final String getDeviceModel() {
    return Build.MODEL;
  }

  /**
   * デバイスの画面幅を取得する
   *
   * @return デバイスの画面幅
   */
  @Override
  public final int getScreenWidth() {
    return this.context.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * デバイスの画面高さを取得する
   *
   * @return デバイスの画面高さ
   */
  @Override
  public final int getScreenHeight() {
    return this.context.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * 音量を取得する
   *
   * @return 音量
   */
  @Override
  public final double getVolumeRatio() {
    AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // When the context is an Activity, that window's volume-control stream replaces the music
    // stream. If the stream id is invalid, IllegalArgumentException leaves the values read so far
    // in place.
    if (this.context instanceof Activity) {
      try {
        int stream = ((Activity) this.context).getWindow().getVolumeControlStream();
        current = audioManager.getStreamVolume(stream);
        max = audioManager.getStreamMaxVolume(stream);
      } catch (final IllegalArgumentException e) {
        // invalid target stream.
      }
    }

    // Gives the ratio of the current level to the maximum. For example, level 7 of 15 gives about
    // 0.467.
    return (double) current / (double) max;
  }

  @Nullable
  @Override
  public final int getOrientation() {
    Configuration config = this.context.getResources().getConfiguration();

    // Maps the configuration orientation to the SlotType constants. Any other value, including
    // undefined, yields 0.
    int result = 0;
    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
      result = SlotType.PORTRAIT;
    } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      result = SlotType.LANDSCAPE;
    } else if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
      result = 0;
    }
    return result;
  }

  @Override
  public final float getScreenDensity() {
    // Reads density from the default display's metrics, not from the context resources used by
    // dpToPx. For example, it is 2.0 where 1 dp is 2 px.
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    return dm.density;
  }

  @Override
  public final int dpToPx(int dp) {
    // Converts using the resources' display metrics and truncates toward zero. For example, 10 dp
    // at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, which becomes 4.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics());
  }

  @Override
  public final boolean isNetworkConnected(Context context) {
    // Uses the context passed in, not the stored one. The result is true only when an active
    // network exists and reports that it is connected.
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return ((netInfo != null) && netInfo.isConnected());
  }
}
