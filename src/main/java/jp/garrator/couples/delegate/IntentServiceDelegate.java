/*
 * Sets up incoming push notifications from the user's state and push settings. handleNullIntent
 * picks the Activity to open, choosing between MainActivity and WelcomeActivity.
 * setVibrateAndLights fills a NotificationCompat.Builder with vibration and LED settings tinted by
 * the current theme colour. Both methods read the Myself and Push given to the constructor, and
 * either may be null.
 */
package jp.garrator.couples.delegate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.welcome.WelcomeActivity;

public class IntentServiceDelegate {
    /**
     * LED on and off durations in milliseconds; 1000 blinks the LED one second on, one second off,
     * and 0 for both leaves it dark.
     */
    private static final int LIGHT_ENABLED_MILLIS = 1000;
    private static final int LIGHT_DISABLED_MILLIS = 0;
    /**
     * Vibration patterns alternate delay and vibrate durations: {0, 1000} starts at once and
     * vibrates one second, while {0, 0} vibrates for no time at all.
     */
    private static final long[] VIBRATION_ENABLED_PATTERN = new long[] {0, 1000};
    private static final long[] VIBRATION_DISABLED_PATTERN = new long[] {0, 0};

    private Myself mMyself;
    private Push mPush;

    public IntentServiceDelegate(Myself myself, Push push) {
        this.mMyself = myself;
        this.mPush = push;
    }

    /**
     * Intentがnullのとき遷移先のActivityを設定するメソッド
     * @param context Context
     * @param intent Intent
     */
    public void handleNullIntent(Context context, Intent intent) {
        // MainActivity is chosen only when myself exists, has a partner and is enabled; every
        // other case, including a null myself, goes to WelcomeActivity.
        if (mMyself != null) {
            if (mMyself.hasPartner() && mMyself.isEnable()) {
                intent.setClass(context, MainActivity.class);
            } else {
                intent.setClass(context, WelcomeActivity.class);
            }
        } else {
            intent.setClass(context, WelcomeActivity.class);
        }
    }

    /**
     * 着信したときバイブさせるか、LEDを光らせるかを設定するメソッド
     * @param context Context
     * @param builder NotificationCompat.Builder
     * @return NotificationCompat.Builder
     */
    public NotificationCompat.Builder setVibrateAndLights(Context context, NotificationCompat.Builder builder) {
        Resources res = context.getResources();
        int color;
        // When the talk-only theme flag is set, the LED uses the default theme colour instead of
        // the user's chosen theme.
        if (ThemeColorHelper.isThemeColorTalkOnly(context)) {
            color = res.getColor(ThemeColorHelper.getDefaultTheme().getColorResId());
        } else {
            color = res.getColor(ThemeColorHelper.getTheme(context).getColorResId());
        }
        // Each push setting picks its own enabled or disabled constant, so vibration and lights
        // can be switched independently.
        if (mPush != null) {
            if (mPush.isVibrateEnabled()) {
                builder.setVibrate(VIBRATION_ENABLED_PATTERN);
            } else {
                builder.setVibrate(VIBRATION_DISABLED_PATTERN);
            }

            if (mPush.isLightsEnabled()) {
                builder.setLights(color, LIGHT_ENABLED_MILLIS, LIGHT_ENABLED_MILLIS);
            } else {
                builder.setLights(color, LIGHT_DISABLED_MILLIS, LIGHT_DISABLED_MILLIS);
            }
        } else {
            // With no Push settings, both vibration and lights default to enabled.
            builder.setVibrate(VIBRATION_ENABLED_PATTERN);
            builder.setLights(color, LIGHT_ENABLED_MILLIS, LIGHT_ENABLED_MILLIS);
        }
        // The same builder is returned, so calls can be chained.
        return builder;
    }

}
