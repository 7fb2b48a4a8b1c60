/*
 * Static string and byte helpers that inherit empty and preg_match from their superclasses and
 * keep no state, so calls can come in any order. Many helpers return a neutral value (null, "",
 * -1, 0 or false) for null input instead of throwing. The regex-based helpers (filter, isNumeric,
 * isURL, trim) pass their patterns to the inherited preg_match.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtil extends StringUtilSizeSupport {
    /**
     * True only for a non-null buffer of at least two bytes whose last two are carriage return
     * then line feed, so a lone line feed gives false.
     */
    public static boolean endsWithCRLF(byte[] buffer) {
        return buffer != null &&
                buffer.length >= 2 &&
                buffer[buffer.length - 2] == '\r' &&
                buffer[buffer.length - 1] == '\n';
    }

    // Escapes regular expression metacharacters literally
    public static String escape(String regexp) {
        // Each listed character gets one backslash, so a.b* becomes a\.b\*; every other character,
        // backslash included, passes through unchanged.
        return regexp
                .replace("*", "\\*")
                .replace(".", "\\.")
                .replace("-", "\\-")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("(", "\\(")
                .replace(")", "\\)");
    }

    /**
     * Keeps, in input order and in a new array, the files whose absolute path satisfies
     * preg_match; a null regexp returns the same array object unfiltered.
     */
    public static File[] filter(File[] lines, String regexp) {
        if (lines == null) return null;
        if (regexp == null) return lines;

        List<File> result = new ArrayList<File>();
        for(File line : lines) {
            if(preg_match(regexp, line.getAbsolutePath())) result.add(line);
        }

        return result.toArray(new File[0]);
    }

    /**
     * Same rule as the File overload, but each string itself is tested.
     */
    public static String[] filter(String[] lines, String regexp) {
        if (lines == null) return null;
        if (regexp == null) return lines;

        List<String> result = new ArrayList<String>();
        for(String line : lines) {
            if(preg_match(regexp, line)) result.add(line);
        }

        return result.toArray(new String[0]);
    }

    /**
     * Falls back to the raw format string when formatting throws, so format("%d", "x") returns
     * "%d" instead of raising IllegalFormatConversionException.
     */
    public static String format(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }

    /**
     * Decodes with the platform default charset.
     */
    public static String get(byte[] buffer) {
        return buffer == null ? null : new String(buffer);
    }

    public static String get(int val) {
        return String.format("%d", val);
    }

    /**
     * Case-sensitive exact match; null entries in vals are skipped, and a null text never matches.
     */
    public static boolean inArray(String text, String[] vals) {
        if (text == null || vals == null) return false;

        for (String val : vals) {
            if (val == null) continue;
            if (val.equals(text)) return true;
        }
        return false;
    }

    public static int indexOf(byte[] data, byte[] pattern) {
        return indexOf(data, pattern, 0);
    }

    /**
     * Each position whose byte equals pattern[0] is then checked byte by byte. The bound
     * data.length - pattern.length keeps data[i + j] inside the array: for 5 data bytes and a
     * 2-byte pattern, i runs 0 to 3. start must be non-negative.
     */
    public static int indexOf(byte[] data, byte[] pattern, int start) {
        if(data == null || data.length == 0) return -1;
        if(pattern == null || pattern.length == 0) return -1;
        if(data.length < pattern.length) return -1;

        for(int i = start; i < data.length - pattern.length + 1; i++) {
            if(data[i] == pattern[0]) {
                boolean result = true;
                for(int j = 1; j < pattern.length; j++) {
                    if(data[i + j] != pattern[j]) {
                        result = false;
                        break;
                    }
                }
                if(result) return i;
            }
        }
        return -1;
    }

    public static boolean isNumeric(String text) {
        // The anchored pattern admits any nonempty run of digits and dots, so "1.2.3" and "." fit
        // it as well as "12", while signs, spaces and commas do not.
        return preg_match("^[\\.0-9]+$", text);

    }

    public static boolean isURL(String text) {
        return preg_match("^https?://", text);
    }

    //一文字目を必ず小文字化する
    public static String lcfirst(String in) {
        // The whole string is lowercased only to take its first character, and the rest keeps its
        // case, so "ABC" becomes "aBC".
        if (empty(in)) return in;
        return in.length() == 1 ?
            in.toLowerCase().substring(0, 1) :
            String.format("%s%s", in.toLowerCase().substring(0, 1), in.substring(1));
    }

    public static int length(byte[] var) {
        return var == null ? 0 : var.length;
    }

    public static int length(String var) {
        return var == null ? 0 : var.length();
    }

    /**
     * Uses the default locale's grouping, so 1234567 gives "1,234,567" under an English locale.
     */
    public static String numberFormat(long number) {
        return NumberFormat.getInstance().format(number);
    }

    public static String sanitize(String text) {
        // "&" is replaced first so the ampersands added by "&lt;" and "&gt;" are not escaped a
        // second time.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * A multiplier of zero or below yields "".
     */
    public static String str_repeat(String input, int multiplier) {
        String repeat = "";
        for (int i = 0; i < multiplier; i++) {
            repeat += input;
        }
        return repeat;
    }

    /**
     * Returns str unchanged when it has fewer than start + width characters; otherwise it returns
     * the slice plus the marker, so ("abcdef", 0, 3, "...") gives "abc...".
     */
    public static String strimwidth(String str, int start, int width, String trimmarker) {
        if (str == null) return "";
        if (str.length() < start + width) return str;
        return str.substring(start, start + width).concat(trimmarker);
    }

    /**
     * Indexes the number's decimal text, so stringAt(-42, 0) gives "-".
     */
    public static String stringAt(int number, int index) {
        return stringAt(String.format("%d", number), index);
    }

    public static String stringAt(String text, int index) {
        if (text == null) return "";
        if (index > text.length() - 1) return "";
        if (index < 0) return "";

        return text.substring(index, index + 1);
    }

    public static String strrtolower(String text) {
        return empty(text) ? text : text.toLowerCase();
    }

    public static String strtoupper(String text) {
        return empty(text) ? text : text.toUpperCase();
    }

    /**
     * A negative start counts from the end: substr("hello", -3) turns start into 2 and returns
     * "llo".
     */
    public static String substr(String string, int start) {
        if (string == null) return "";
        if (start < 0) start += string.length();
        return substr(string, start, string.length() - start);
    }

    public static String substr(String string, int start, int length) {
        if (string == null) return "";
        if (start > string.length()) return "";

        // Clips length at the string's end, so substr("hello", 3, 10) gets len 2 and returns "lo".
        int len = start + length > string.length() ? string.length() - start : length;
        return string.substring(start, start + len);
    }

    public static int substr_count(String haystack, String needle) {
        if (haystack == null) return -1;
        if (needle == null) return -1;
        if (empty(needle)) return 0;
        // Counts by how much removal shrinks the text: "a-b-c" with "-" loses 2 characters, and
        // 2/1 = 2. replaceAll reads needle as a regular expression, so metacharacters in it need
        // escape first.
        return (haystack.length() - haystack.replaceAll(needle, "").length()) / needle.length();
    }

    public static String toCamel(String underScore) {
        return null;
    }

    public static String toLowerCase(String val) {
        return val == null ? null : val.toLowerCase();
    }

    /**
     * Inserts an underscore before a character equal to its uppercase form when the previous one
     * is not, and lowercases everything. "fooBar" gives "foo_bar", "HTTPServer" gives
     * "httpserver", and "a1" gives "a_1". p stays "" at index 0, so the first character never gets
     * an underscore.
     */
    public static String toUnderScore(String camel) {
        if (camel == null) return null;

        String underScore = "";
        String p = "";
        for (int i = 0; i < camel.length(); i++) {
            String c = camel.substring(i, i + 1);
            if (i > 0) p = camel.substring(i - 1, i);
            if (c.equals(c.toUpperCase()) && !p.equals(p.toUpperCase())) {
                underScore = String.format("%s_%s", underScore, c.toLowerCase());
            } else {
                underScore = String.format("%s%s", underScore, c.toLowerCase());
            }
        }
        return underScore;
    }

    public static String toUpperCase(String val) {
        return val == null ? null : val.toUpperCase();
    }

    public static String trim(String text) {
        if (empty(text)) return text;

        ArrayList<String> matched = new ArrayList<String>();
        // The lazy group 2 leaves trailing spaces to group 3. Only the space character is
        // stripped, so tabs and line breaks stay.
        if (preg_match("^( *)(.+?)( *)$", text, matched)) text = matched.get(2);
        return text;
    }

    //一文字目を必ず大文字化する
    public static String ucfirst(String in) {
        if (empty(in)) return in;
        return in.length() == 1 ?
                in.toUpperCase().substring(0, 1) :
                String.format("%s%s", in.toUpperCase().substring(0, 1), in.substring(1));
    }

    /**
     * Any exception, such as a malformed % escape, leaves the input as given with no report.
     */
    public static String urldecode(String var) {
        try {
            var = URLDecoder.decode(var, "UTF-8");
        } catch (Exception e) {
        }
        return var;
    }

    public static String urlencode(String var) {
        try {
            // Form encoding turns spaces into "+"; on failure the input comes back unchanged.
            var = URLEncoder.encode(var, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return var;
    }
}
