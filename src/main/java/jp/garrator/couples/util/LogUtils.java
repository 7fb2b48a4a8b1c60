/*
 * Builds log tags that carry a "couples_" prefix and are capped at 23 characters. Each LOG method
 * has an empty body, so calls to them write nothing.
 */
package jp.garrator.couples.util;

public class LogUtils {

    private static final String LOG_PREFIX = "couples_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        // The room left after the 8-character prefix is 15. Longer names are cut to 14 characters:
        // "RegistrationActivity" becomes "couples_RegistrationAc", 22 characters. A name of
        // exactly 15 is kept whole, giving 23.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
    }

    public static void LOGV(final String tag, String message) {
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
    }

    public static void LOGI(final String tag, String message) {
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
    }

    public static void LOGW(final String tag, String message) {
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
    }

    public static void LOGE(final String tag, String message) {
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
    }

    public static void LOGD_MESSAGE(String message) {
    }

    public static void LOGE_MESSAGE(String message) {
    }

    /**
     * Builds a tag from the calling class name and line number.
     */
    private static String createTag() {
        // Index 4 picks a frame a fixed depth above this method, so the result depends on how many
        // calls lead here.
        StackTraceElement myCaller = Thread.currentThread().getStackTrace()[4];
        String tag = myCaller.getClassName() + "(" + myCaller.getLineNumber() + ")";
        // A tag of 23 or more characters falls back to the bare class name, and then to an empty
        // string if that is still too long.
        if (tag.length() >= MAX_LOG_TAG_LENGTH) {
            tag = myCaller.getClassName();
            if (tag.length() >= MAX_LOG_TAG_LENGTH) tag = "";
        }
        return tag;
    }

}
