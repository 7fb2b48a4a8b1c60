/*
 * Static setup point for the toolkit. init stores the context in ContextCache and records the
 * debug flag that isDebuggable returns. AssertionToaster shows a short toast through Toaster when
 * an assertion is false, or always for assertMessage.
 */
package com.yuyakaido.android.androidtoolkit;

import android.content.Context;

import com.yuyakaido.android.androidtoolkit.internal.ContextCache;
import com.yuyakaido.android.androidtoolkit.internal.Toaster;

public class Toolkit {

  private Toolkit() {}

  /**
   * Stays false until init is called.
   */
  private static boolean mDebuggable = false;

  /**
   * Call in onCreate of {@link android.app.Application} class.
   * @param context   Application Context
   */
  public static void init(Context context, boolean debuggable) {
    ContextCache.set(context);
    mDebuggable = debuggable;
  }

  public static boolean isDebuggable() {
    return mDebuggable;
  }

  public static class AssertionToaster {
    public static void assertTrue(boolean expr, String message) {
      if (expr == false) {
        Toaster.showShortToast(message);
      }
    }

    public static void assertMessage(String message) {
      Toaster.showShortToast(message);
    }
  }

}
