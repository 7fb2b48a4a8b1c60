/*
 * Shows short and long toasts through one shared static Toast. Any toast still on screen is
 * cancelled before the next is made, so rapid calls do not queue messages. Every overload ends in
 * the five-argument shortMessage or longMessage. The string and resource-id forms default to
 * centered gravity with zero offsets. A null Context makes any call do nothing, and error chooses
 * between a fixed network error string and the given message.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import jp.garrator.couples.R;

/**
 * Toast重複ヘルパー
 */
public class ToastHelper {

    /**
     * Holds the last toast shown, of either length, so the next call can cancel it.
     */
    private static Toast toast = null;

    /**
     * あまり、トースト長くないメッセージを特定範囲に表示
     */
    public static void shortMessage(Context context, String text) {
        shortMessage(context, text, Gravity.CENTER);
    }

    /**
     * 長いトーストメッセージを特定範囲に表示
     */
    public static void longMessage(Context context, String text) {
        longMessage(context, text, Gravity.CENTER);
    }

    /**
     * あまり、トースト長くないメッセージを特定範囲に表示
     */
    public static void shortMessage(Context context, int textId) {
        if (context != null) {
            // The resource is read only after the null check, because getString needs a Context.
            String text = context.getString(textId);
            shortMessage(context, text);
        }
    }

    /**
     * 長いトーストメッセージを特定範囲に表示
     */
    public static void longMessage(Context context, int textId) {
        if (context != null) {
            String text = context.getString(textId);
            longMessage(context, text);
        }
    }

    /**
     * あまり、トースト長くないメッセージを特定範囲に表示
     */
    public static void shortMessage(Context context, String text, int gravity) {
        shortMessage(context, text, gravity, 0, 0);
    }

    /**
     * 長いトーストメッセージを特定範囲に表示
     */
    public static void longMessage(Context context, String text, int gravity) {
        longMessage(context, text, gravity, 0, 0);
    }

    /**
     * 範囲やオフセット設定で、あまり長くないメッセージを表示
     */
    public static void shortMessage(Context context, String text, int gravity, int xOffSet, int yOffSet) {
        if (context != null) {
            // Cancelling first means only the newest message is visible, even if the previous
            // short or long toast has not timed out.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            // Gravity and offsets are set on every new toast. The shorter overloads pass center
            // and 0, 0.
            toast.setGravity(gravity, xOffSet, yOffSet);
            toast.show();
        }
    }

    /**
     * 範囲やオフセット設定で、長いメッセージを表示
     */
    public static void longMessage(Context context, String text, int gravity, int xOffSet, int yOffSet) {
        if (context != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.setGravity(gravity, xOffSet, yOffSet);
            toast.show();
        }
    }

    /**
     * エラーコードとメッセージに応じて、適切なエラーを表示する
     */
    public static void error(Context context, int errorCode, String error) {
        // Error code -999, or a null or empty message, shows the fixed network error string
        // instead. Otherwise the given text is shown as a short toast.
        if (errorCode == -999 || TextUtils.isEmpty(error)) {
            shortMessage(context, R.string.error_network_volley);
        } else {
            shortMessage(context, error);
        }
    }

}
