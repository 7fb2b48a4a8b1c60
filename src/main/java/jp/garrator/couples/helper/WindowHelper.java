package jp.garrator.couples.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;

import jp.garrator.couples.util.Utils;

/**
 * 画面サイズとウィンドウのヘルパー
 */
public class WindowHelper {

    /** Width in px of the screen the layouts were designed on (320dp at mdpi). */
    private static final float BASE_WIDTH = 320f;

    public static int getDisplayWidth(Context context) {
        return Utils.getDispWidth(context);
    }

    public static int getDisplayHeight(Context context) {
        return Utils.getDispHeight(context);
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Factor by which a px size made for the 320px design width is scaled to this screen. */
    public static float getWidthScale(Context context) {
        return getDisplayWidth(context) / BASE_WIDTH;
    }

    public static void hideSoftInputFromWindow(Activity activity) {
        View focus = activity.getCurrentFocus();
        Utils.hideIME(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    /** 画面上の絶対座標 (x, y) */
    public static Pair<Integer, Integer> getAbsoluteLocale(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Pair<>(location[0], location[1]);
    }
}
