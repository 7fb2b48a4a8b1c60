/*
 * Small lookups for the settings screen: the app's version name, taken from Utils, and whether the
 * ringer is silent.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.media.AudioManager;

import jp.garrator.couples.util.Utils;

/**
 * 設定画面のヘルパー
 */
public class SettingHelper {

    public static String getVersionName(Context context) {
        return Utils.getVersionName(context);
    }

    /** 端末がサイレントモード (バイブレーションもしない) かどうか */
    public static boolean isDeviceVibrationDisabled(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_SILENT counts as disabled; vibrate mode returns false.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }
}
