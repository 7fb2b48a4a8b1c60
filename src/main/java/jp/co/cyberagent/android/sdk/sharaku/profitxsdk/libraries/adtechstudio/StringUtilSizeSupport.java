/*
 * Turns a byte count into a readable size string using 1024-based units.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class StringUtilSizeSupport extends StringUtilEqualsSupport {
    /**
     * Thresholds use strict >, so exactly 1024 prints "1024 bytes" while 1536 gives "1.50 KB".
     */
    public static String toSize(long size) {
        return size > 1 << 30 ? StringUtil.format("%.2f GB", (float)size / (float)(1 << 30)) :
                (size > 1 << 20 ? StringUtil.format("%.2f MB", (float)size / (float)(1 << 20)) :
                    (size > 1024 ? StringUtil.format("%.2f KB", (float)size / 1024.0f) :
                        StringUtil.format("%d bytes", size)));
    }
}
