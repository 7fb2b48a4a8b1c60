package com.yuyakaido.android.androidtoolkit.internal;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

  /**
   * Shows the message briefly with the cached context; does nothing before Toolkit.init.
   */
  public static void showShortToast(String message) {
    Context context = ContextCache.get();
    if (context != null) {
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
  }

}
