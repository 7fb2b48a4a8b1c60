/*
 * Performs a one-time reset of the stored STREAM_LIST_RESPONDED_AT value to 0. A boolean
 * preference records that the reset happened, so later calls do nothing.
 */
package jp.garrator.couples.util;

import android.content.Context;

import jp.garrator.couples.helper.SharedPreferencesHelper;

public class UpdateUtil {


    public static final String KEY_SHARED_PREFERENCE_IS_INIT_STREAM_RESPONDEDAT ="jp.garrator.couples" +
            ".KEY_SHARED_PREFERENCE_IS_INIT_STREAM_RESPONDEDAT";

    public static void initStreamRespondedAt(Context context){
        // Both checks must pass: the flag must still be false and the old key must exist. If the
        // key was never written, nothing is saved, so the reset can still run on a later call once
        // the key exists.
        if(!SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_IS_INIT_STREAM_RESPONDEDAT) &&
                SharedPreferencesHelper.isKeyExist(context, "STREAM_LIST_RESPONDED_AT")){
            SharedPreferencesHelper.save(context, "STREAM_LIST_RESPONDED_AT", 0L);
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_IS_INIT_STREAM_RESPONDEDAT, true);
        }
    }
}
