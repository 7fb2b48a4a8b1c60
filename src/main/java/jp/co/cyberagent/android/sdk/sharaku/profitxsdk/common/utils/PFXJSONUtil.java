/*
 * Copies a JSONArray into a raw ArrayList, keeping each element as opt returns it.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import org.json.JSONArray;

import java.util.ArrayList;

public class PFXJSONUtil {
    /** The elements of the array, in order. */
    public static ArrayList toList(JSONArray array) {
        ArrayList list = new ArrayList();
        // Null gives an empty list, not null.
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }
}
