/*
 * Wraps Android logging and debug toasts behind a compile-time debug switch. Because isDebug is
 * false, every logging method and toast returns without output. When enabled, the v-suffixed
 * variants also print a slice of the caller's stack.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class Logger {
    private static final String DEFAULT_TAG = "DAC-MA";
    private static final boolean isDebug = false;
    /**
     * The main-thread handler exists only when debugging is on, and toast reads it only behind the
     * same check.
     */
    private static final Handler uiHandler = isDebug ? new Handler(Looper.getMainLooper()) : null;
    private static Toast toast;

    public static void e(Object msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, Object msg) {
        if (isDebug()) Log.e(tag, msg.toString());
    }

    public static void d(Object msg) {
        // msg must not be null: toString runs before the debug check, so null throws even when
        // logging is off. The same holds for ev(Object) and dv(Object).
        d(DEFAULT_TAG, msg.toString());
    }

    public static void d(String tag, Object msg) {
        if (isDebug()) Log.d(tag, msg.toString());
    }

    public static void ev(Object msg) {
        ev(DEFAULT_TAG, msg.toString());
    }

    public static void ev(String tag, Object msg) {
        if (isDebug()) {
            Log.e(tag, msg.toString());
            stacktraceMessage();
        }
    }

    public static void dv(Object msg) {
        dv(DEFAULT_TAG, msg.toString());
    }

    public static void dv(String tag, Object msg) {
        if (isDebug()) {
            Log.d(tag, msg.toString());
            stacktraceMessage();
        }
    }

    public static void toast(final Context context, final Object message) {
        if (isDebug() && context != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancelling the previous toast keeps a burst of messages from stacking. The
                    // toast field is touched only on the main thread.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, String.valueOf(message), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    private static void stacktraceMessage() {
        // 4個遡る
        int depth = 4 + 16;

        // full stack debug
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder buff = new StringBuilder();
        // Skips the first four frames and prints at most sixteen after them, one per line as
        // ClassName#method():line, stopping early if the stack is shorter.
        for (int i = 4; i < depth; i++) {
            if (trace.length <= i) {
                break;
            }

            String stringFullClassName = Thread.currentThread().getStackTrace()[i].getClassName();
            String stringClassName = stringFullClassName.substring(stringFullClassName.lastIndexOf(".") + 1);
            String stringMethodName = Thread.currentThread().getStackTrace()[i].getMethodName();
            int nLineNumber = Thread.currentThread().getStackTrace()[i].getLineNumber();
            buff.append(stringClassName + "#" + stringMethodName + "():" + nLineNumber + "\n");
        }
        Log.d("STACK LOGS", buff.toString());
    }

    private static boolean isDebug() {
        return isDebug;
    }
}
