package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression matching, PHP style: a match anywhere in the text counts.
 */
public class StringUtilRegexpSupport extends StringUtilEmptySupport {
    public static boolean preg_match(String regexp, String text) {
        return preg_match(regexp, text, null);
    }

    /**
     * On a match, groups (when given) receives the whole match at 0 and each group after it.
     */
    public static boolean preg_match(String regexp, String text, ArrayList<String> groups) {
        if (regexp == null || text == null) return false;
        Matcher matcher = Pattern.compile(regexp).matcher(text);
        if (!matcher.find()) return false;
        if (groups != null) {
            groups.clear();
            for (int i = 0; i <= matcher.groupCount(); i++) {
                groups.add(matcher.group(i));
            }
        }
        return true;
    }
}
