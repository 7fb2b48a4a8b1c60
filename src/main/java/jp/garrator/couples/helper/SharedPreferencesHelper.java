/*
 * Reads and writes single values in the app's default SharedPreferences, one call per value. Each
 * save opens its own editor and applies it, while clearAll and refresh commit, returning only
 * after the write. Most getters fall back to false, 0, 0L or an empty string when a key is absent,
 * and getDouble accepts whatever number type is stored.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * アプリ全体の設定値を保存するヘルパー。
 * The default shared preferences are used, so values written by the settings screens'
 * PreferenceFragments are read here under the same keys.
 */
public class SharedPreferencesHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void save(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * A double is kept as its decimal string, which reads back to exactly the same value.
     */
    public static void save(Context context, String key, double value) {
        getPreferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    /**
     * For flags that are on until the user turns them off: a missing key reads as true.
     */
    public static boolean getBooleanInitTrue(Context context, String key) {
        return getPreferences(context).getBoolean(key, true);
    }

    public static int getInteger(Context context, String key) {
        // A missing key reads as 0; use the three-argument form when 0 is a meaningful stored
        // value.
        return getInteger(context, key, 0);
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    /**
     * A missing key reads as "", so an absent value and a saved empty string look the same.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * Reads a double saved by save(double); a number saved under another type is widened.
     */
    public static double getDouble(Context context, String key) {
        // getAll is read instead of getString so that an int, long or float stored under the key
        // is also accepted; for example an Integer 3 becomes 3.0.
        Object value = getPreferences(context).getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // A string that is not a number, such as "abc", gives 0 like a missing key.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean isKeyExist(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void clearAll(Context context) {
        // commit writes before returning, so the cleared state is on disk when this call ends.
        getPreferences(context).edit().clear().commit();
    }

    /**
     * テーブルを削除した後に呼ぶ。差分取得の基準時刻 (…responded_at, …last_updated_at) を消して、
     * 次の取得がサーバーの全件から始まるようにする。セッションや設定は残す。
     */
    public static void refresh(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Matching is on the lowercased key, so "Chat_Responded_At" and "chat_responded_at"
            // both match; the key as stored is what gets removed.
            String key = entry.getKey().toLowerCase();
            if (key.contains("responded_at") || key.contains("last_updated_at")) {
                editor.remove(entry.getKey());
            }
        }
        // Nothing is removed until this commit, which returns after the write finishes.
        editor.commit();
    }
}
