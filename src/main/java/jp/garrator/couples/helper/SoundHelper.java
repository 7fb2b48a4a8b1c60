/*
 * Returns the Uri of the push sound stored in shared preferences, first migrating a value saved
 * under an older key so that only push_sound_id is read afterwards.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.net.Uri;

import jp.garrator.couples.item.SoundItem;

public class SoundHelper {

    /**
     * 現在設定されているサウンドの取得
     *
     * @param context
     * @return
     */
    public static Uri getSelectedSoundUri(Context context) {
        // 以前のバージョンとの互換性のため、サウンドIDの変換を行う
        convertSoundId(context);
        // Read after the conversion so a legacy value has already been moved over; the NONE id
        // yields null, meaning no sound.
        int soundId = SharedPreferencesHelper.getInteger(context, "push_sound_id");
        return soundId == SoundItem.NONE.getId() ? null : Uri.parse(SoundItem.valueOf(soundId).getUri(context));
    }

    /**
     * 旧バージョンのサウンドは区切り分も含めたListPositionで記録されていたため、付け替えを行う。
     *
     * @param context
     */
    public static void convertSoundId(Context context) {
        // この位置より後ろのサウンドは1つずらす
        int extraAdditionSoundPosition = 2;
        if (SharedPreferencesHelper.isKeyExist(context, "sound_selected_position")) {
            int oldPosition = SharedPreferencesHelper.getInteger(context, "sound_selected_position");
            // Old positions above 2 shift up by one, for example 3 is stored as 4 while 2 stays 2.
            if (oldPosition > extraAdditionSoundPosition) {
                SharedPreferencesHelper.save(context, "push_sound_id", oldPosition + 1);
            } else {
                SharedPreferencesHelper.save(context, "push_sound_id", oldPosition);
            }
            // Removing the old key makes the conversion run only once.
            SharedPreferencesHelper.remove(context, "sound_selected_position");
        }
    }
}
