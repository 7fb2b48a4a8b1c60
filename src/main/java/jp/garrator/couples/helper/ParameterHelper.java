/*
 * Builds the common request parameters sent to the server: app version, OS, time zone, locale,
 * advertising id and, where allowed, the session id. They are produced either into a map or as a
 * query string, and query strings can be parsed back into maps. appendParameters and
 * getCouplesPostUrlParameter produce the same fields in these two forms, while appendParam and
 * getParametersMap convert between a map and URL text.
 */
package jp.garrator.couples.helper;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.Config;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.request.SessionIdHolder;

public class ParameterHelper {
    /**
     * Writes into the given map and returns that same instance, overwriting any of these keys
     * already present; null creates a new HashMap.
     */
    public static Map<String, String> appendParameters(String url, Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }

        parameters.put("app_version", "5.0.5.0");
        parameters.put("os", Config.MARKET.getOsName());
        parameters.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        parameters.put("timezone", I18nHelper.getCountryWithTimeZone().getTimeZoneKey());
        parameters.put("locale", I18nHelper.getCountryWithLocale().getLocaleApiKey());
        parameters.put("advertising_id", Couples.getAdvertisingId());

        // ログイン時とユーザー作成時はsession_idを送らない
        if (url == null || !(url.equals(UrlHelper.Users.getUrl(UrlHelper.Users.Type.LOGIN)) || url.equals(UrlHelper.Users.getUrl(UrlHelper.Users.Type.CREATE)))) {
            // sessionIdを持っていたら追加する
            SessionIdHolder holder = SessionIdHolder.getInstance();
            // Also reached for a null url, which matches neither the login nor the create URL;
            // without a held session the key is simply left out.
            if (holder.hasSessionId()) {
                parameters.put("session_id", holder.getSessionId());
            }
        }

        return parameters;
    }

    /**
     * Appends "?" and then key=value pairs, using the endsWith("?") check to skip the "&" before
     * the first pair. Keys and values are appended as given, in the map's iteration order. For
     * example, {a=1, b=2} gives url?a=1&b=2, and an empty map gives url followed by "?".
     */
    public static String appendParam(String url, Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("?");
        for (String key : params.keySet()) {

            String val = params.get(key);

            if (!stringBuilder.toString().endsWith("?")) {
                stringBuilder.append("&");
            }

            stringBuilder.append(key).append("=").append(val);
        }
        return stringBuilder.toString();
    }

    public static Map<String, String> getParametersMap(String url) {
        // Takes everything after the first "?", or the whole string if there is none, since
        // indexOf then gives -1. A pair with no value such as "flag" is dropped, "a=b=c" keeps
        // only "b", and a repeated key keeps its last value.
        String key_paramter[] = (url.substring(url.indexOf("?") + 1, url.length())).split("&");
        Map<String, String> map = new HashMap<>();
        for(String temp:key_paramter){
            String temp2[] = temp.split("=");
            if(1 < temp2.length) {
                map.put(temp2[0], temp2[1]);
            }
        }
        return map;
    }

    /**
     * Always returns the "session_id=" prefix; with no session held, the value part is empty.
     */
    public static String getSessionIdParameter() {
        //sessionIdを持っていたら返す
        StringBuilder stringBuilder = new StringBuilder("session_id");
        stringBuilder.append("=");
        SessionIdHolder holder = SessionIdHolder.getInstance();
        if (holder.hasSessionId()) {
            stringBuilder.append(holder.getSessionId());
        }
        return stringBuilder.toString();
    }

    /**
     * Ends with getSessionIdParameter, so session_id is always present here, unlike in
     * appendParameters, and no trailing "&" is left.
     */
    public static String getCouplesPostUrlParameter() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("app_version").append("=").append("5.0.5.0").append("&");
        stringBuilder.append("os").append("=").append(Config.MARKET.getOsName()).append("&");
        stringBuilder.append("os_version").append("=").append(String.valueOf(Build.VERSION.RELEASE)).append("&");
        stringBuilder.append("timezone").append("=").append(I18nHelper.getCountryWithTimeZone().getTimeZoneKey()).append("&");
        stringBuilder.append("locale").append("=").append(I18nHelper.getCountryWithLocale().getLocaleApiKey()).append("&");
        stringBuilder.append("advertising_id").append("=").append(Couples.getAdvertisingId()).append("&");

        stringBuilder.append(getSessionIdParameter());

        return stringBuilder.toString();
    }

    /**
     * booleanを1と0に変換
     * @param b trueかfalse
     * @return trueは1、falseは0
     */
    public static int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }
}
