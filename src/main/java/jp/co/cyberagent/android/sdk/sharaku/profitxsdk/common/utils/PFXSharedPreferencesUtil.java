/*
 * Stores lists and integers under a key in a named private preferences file. Lists are written as
 * JSON array text and read back through PFXJSONUtil.toList, so elements come back as the types
 * org.json parses them to.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class PFXSharedPreferencesUtil {
    /** Stores the list as a JSON array. */
    public static void setArrayList(Context context, ArrayList list, String prefName, String key) {
        // apply writes to disk in the background, and later reads of these preferences see the new
        // value at once.
        prefs(context, prefName).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /** The stored list, or null when none is stored. */
    public static ArrayList getArrayList(Context context, String prefName, String key) throws JSONException {
        String json = prefs(context, prefName).getString(key, null);
        // A stored string that is not a JSON array throws JSONException to the caller.
        return json == null ? null : PFXJSONUtil.toList(new JSONArray(json));
    }

    public static void setInteger(Context context, Integer value, String prefName, String key) {
        // A null value throws NullPointerException when it is unboxed to int.
        prefs(context, prefName).edit().putInt(key, value).apply();
    }

    /** The stored value, or 0 when none is stored. */
    public static Integer getInteger(Context context, String prefName, String key) {
        // A missing key and a stored 0 read the same.
        return prefs(context, prefName).getInt(key, 0);
    }

    private static SharedPreferences prefs(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
