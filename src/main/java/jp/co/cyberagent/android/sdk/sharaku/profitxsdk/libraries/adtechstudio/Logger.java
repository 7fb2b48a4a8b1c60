package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.util.Log;

/**
 * Log output of the SDK. Level 0 writes nothing, 1 and above write errors, 4 and above debug lines.
 */
public class Logger {
    private static final String TAG = "ProFitX";
    private static int sLevel = 0;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void debug(String message) {
        if (sLevel >= 4) Log.d(TAG, "" + message);
    }

    public static void debug(Class<?> cls, String method, String message) {
        debug(cls.getSimpleName() + "#" + method + " " + message);
    }

    public static void error(String message) {
        if (sLevel >= 1) Log.e(TAG, "" + message);
    }
}
