/*
 * Builds URLs in the app's own scheme by prefixing a target to it, and parses the query part of a
 * URL into a map of parameter names to values.
 */
package jp.garrator.couples.helper;

import java.util.HashMap;
import java.util.Map;

public class UrlSchemeHelper {

    private static final String SCHEME = "jp.garrator.couples://";

    public static final String URL = "url";
    public static final String APP_ID = "app_id";

    /** 外部ブラウザで開く */
    public static final String URL_SCHEME_BROWSER = SCHEME + "open_browser";
    /** ストアをアプリ内で開く */
    public static final String URL_SCHEME_STORE = SCHEME + "open_store_in_app";

    public static String buildUrlScheme(String target) {
        return SCHEME + target;
    }

    /**
     * URLからパラメータを取得して返す
     */
    public static Map<String, String> getParamMap(String url) {
        // With no ? in the URL, indexOf gives -1 and the whole string is parsed as parameters. A
        // pair without = maps to an empty value, and a repeated name keeps its last value.
        int paramIndex = url.indexOf("?");

        String[] params = url.substring(paramIndex + 1).split("&");
        Map<String, String> map = new HashMap<>();
        for(String param : params) {
            String[] splitted = param.split("=");
            map.put(splitted[0], splitted.length > 1 ? splitted[1] : "");
        }
        return map;
    }
}
