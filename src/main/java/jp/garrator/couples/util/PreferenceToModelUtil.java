/*
 * Copies notification settings from SharedPreferences into the stored Push model a single time.
 * copyPreferenceOnlyOnce reads a copied flag and calls copyPreferencesToPush only while that flag
 * is false. That method writes five settings onto Push: vibrate, lights, in-app notification,
 * pop-up (taken from the chat screen-off notification type) and weather. It then saves Push, calls
 * updateSettings and sets the flag.
 */
package jp.garrator.couples.util;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.talk.TalkHelper;

public class PreferenceToModelUtil {

    private static final String KEY_SHARED_VIBRATE_ENABLE = "jp.garrator.couples.KEY_SHARED_VIBRATE_ENABLE";
    private static final String KEY_SHARED_LIGHTS_ENABLE = "jp.garrator.couples.KEY_SHARED_LIGHTS_ENABLE";
    private static final String KEY_SHARED_APP_NOTIFICATION_ENABLE = "jp.garrator.couples.KEY_SHARED_APP_NOTIFICATION_ENABLE";
    private static final String KEY_SHARED_SETTING_WEATHER = "setting_weather";

    //PUSH API非利用時の通知設定のコピーを行ったかを判定するフラグ
    private static final String KEY_SHARED_PREFERENCE_COPIED_TO_PUSH = "jp.garrator.couples.KEY_SHARED_PREFERENCE_COPIED_TO_PUSH";

    /**
     * 通知設定をSharedPreferenceに保存している場合、
     * それをPushモデルにも保存し直す
     */
    public static void copyPreferenceOnlyOnce(Context context) {
        boolean isCopied = SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_PREFERENCE_COPIED_TO_PUSH);
        if (!isCopied) {
            copyPreferencesToPush(context);
        }
    }

    private static void copyPreferencesToPush(Context context) {
        // When Push.find() returns null, nothing is written and the flag stays unset. The copy is
        // then tried again on the next call.
        Push push = Push.find();
        if (push != null) {
            push.setVibrateEnabled(SharedPreferencesHelper.getBoolean(context, KEY_SHARED_VIBRATE_ENABLE));
            push.setLightsEnabled(SharedPreferencesHelper.getBoolean(context, KEY_SHARED_LIGHTS_ENABLE));
            push.setInAppNotificationEnabled(SharedPreferencesHelper.getBoolean(context, KEY_SHARED_APP_NOTIFICATION_ENABLE));

            push.setPopUpNotificationEnabled(chatNotificationTypeToBoolean(TalkHelper.getNotifingWhenScreenOff(context)));

            push.setWeatherEnabled(SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_SETTING_WEATHER));

            push.save();

            push.updateSettings(context);

            // The flag is written last, after save and updateSettings have returned. If either of
            // them throws, the flag stays unset and the whole copy runs again later.
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_COPIED_TO_PUSH, true);
        }
    }

    /**
     * Every type except NONE maps to true. Switching on a null enum throws NullPointerException,
     * so the argument must not be null.
     */
    private static boolean chatNotificationTypeToBoolean(@NonNull TalkHelper.ChatNotificationType type) {
        switch (type) {
            case NONE:
                return false;
            default:
                return true;
        }
    }

}
