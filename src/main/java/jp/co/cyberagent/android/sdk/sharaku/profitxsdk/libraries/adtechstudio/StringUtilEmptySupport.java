/*
 * Null-tolerant emptiness checks for strings, byte arrays and string arrays, plus AND and OR
 * combinators that apply them across two to four arguments.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class StringUtilEmptySupport {
    public static boolean empty(byte[] text) {
        return text == null || text.length == 0;
    }

    /**
     * True only when every argument is empty; the emptyOR overloads return true once any argument
     * is empty, skipping the rest.
     */
    public static boolean emptyAND(String text1, String text2) {
        return empty(text1) && empty(text2);
    }

    public static boolean emptyAND(String text1, String text2, String text3) {
        return empty(text1) && empty(text2) && empty(text3);
    }

    public static boolean emptyAND(String text1, String text2, String text3, String text4) {
        return empty(text1) && empty(text2) && empty(text3) && empty(text4);
    }

    public static boolean emptyOR(String text1, String text2) {
        return empty(text1) || empty(text2);
    }

    public static boolean emptyOR(String text1, String text2, String text3) {
        return empty(text1) || empty(text2) || empty(text3);
    }

    public static boolean emptyOR(String text1, String text2, String text3, String text4) {
        return empty(text1) || empty(text2) || empty(text3) || empty(text4);
    }

    public static boolean emptyOR(String text1, String[] text2) {
        return empty(text1) || empty(text2);
    }

    public static boolean emptyOR(String[] text1, String text2) {
        return empty(text1) || empty(text2);
    }

    public static boolean emptyOR(String[] text1, String[] text2) {
        return empty(text1) || empty(text2);
    }

    /**
     * Only null and "" count as empty; whitespace such as " " does not.
     */
    public static boolean empty(String text) {
        return text == null || text.equals("");
    }

    /**
     * An array holding only null or "" entries is not empty.
     */
    public static boolean empty(String[] texts) {
        return texts == null || texts.length == 0;
    }
}
