/*
 * Checks whether a URL string names the http or https scheme, in any letter case.
 */
package jp.garrator.couples.helper;

import android.net.Uri;

/**
 * URL のスキーム判定ヘルパー
 */
public class ProtocolHelper {

    public static boolean isHttpOrHttps(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
