package jp.garrator.couples.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lenient getters for the server's JSON: none throws, and a missing key (or JSON null) gives
 * the default noted on each.
 */
public class JsonUtil {

    /**
     * null when missing.
     */
    public static String getString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    /**
     * 0 when missing.
     */
    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key, 0);
    }

    /**
     * 0 when missing.
     */
    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    /**
     * The server sends flags as 0/1: only 1 (or JSON true) is true.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        Object value = json == null ? null : json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return getInt(json, key) == 1;
    }

    /**
     * Unix seconds as a Date; the epoch (time 0) when missing.
     */
    public static Date getDate(JSONObject json, String key) {
        return new Date(getLong(json, key) * 1000L);
    }

    /**
     * null when missing or not an array.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    /**
     * null when missing or not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * The value of key in each object of the array, in order (0 where missing).
     */
    public static List<Long> getLongList(JSONArray array, String key) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                list.add(getLong(array.getJSONObject(i), key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
