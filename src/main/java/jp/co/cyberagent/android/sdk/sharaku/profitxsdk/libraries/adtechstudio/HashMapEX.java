package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.HashMap;
import java.util.Map;

/**
 * A string map that can be written as a query string.
 */
public class HashMapEX extends HashMap<String, String> {
    /**
     * "k1=v1&k2=v2", each key and value URL-encoded when urlEncode is set.
     */
    public String getQuery(boolean urlEncode) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (query.length() > 0) query.append('&');
            String key = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            query.append(urlEncode ? StringUtil.urlencode(key) : key)
                    .append('=')
                    .append(urlEncode ? StringUtil.urlencode(value) : value);
        }
        return query.toString();
    }

    /** True for null or an empty array. */
    public static boolean empty(HashMapEX[] maps) {
        return maps == null || maps.length == 0;
    }
}
