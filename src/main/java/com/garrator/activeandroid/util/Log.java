package com.garrator.activeandroid.util;

/**
 * Logs of the ORM under one tag.
 */
public final class Log {
    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }
}
