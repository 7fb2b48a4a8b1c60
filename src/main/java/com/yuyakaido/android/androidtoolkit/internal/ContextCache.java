/*
 * Holds the last context passed to set only weakly, so it can be collected; get returns null
 * before set or afterwards.
 */
package com.yuyakaido.android.androidtoolkit.internal;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextCache {

  private static WeakReference<Context> mWeakContext;

  public static void set(Context context) {
    mWeakContext = new WeakReference<>(context);
  }

  public static Context get() {
    return mWeakContext == null ? null : mWeakContext.get();
  }

}
