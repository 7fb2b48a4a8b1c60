/*
 * Holds app-wide constants: the market taken from the build configuration, identifiers and keys
 * for outside services, a logging flag, and the Market enum. The enum describes each distribution
 * store for code that needs to name the store, label the OS or open the store page.
 */
package jp.garrator.couples;

import android.net.Uri;
import android.support.annotation.NonNull;

public class Config {

    /**
     * Fixed once from BuildConfig.MARKET_TYPE, so the build configuration decides the market, not
     * this class.
     */
    public static final Market MARKET = BuildConfig.MARKET_TYPE;

    public static final String GA_UA = "YOUR_GA_TRACKING_ID";
    public static final String VUNGLE_APP_ID = "YOUR_VUNGLE_APP_ID";
    public static final String FIVE_APP_ID = "YOUR_FIVE_APP_ID";
    public static final String FIVE_SLOT_ID = "YOUR_FIVE_SLOT_ID";

    public static final String OEM_FIVE_APP_ID = "YOUR_OEM_FIVE_APP_ID";
    public static final String OEM_FIVE_SLOT_ID = "YOUR_OEM_FIVE_SLOT_ID";

    public static final String BASE64_ENCODED_PUBLICKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String PROFITX_TAG_ID = "YOUR_PROFITX_TAG_ID";
    public static final String GOOGLE_FORM_KEY = "YOUR_GOOGLE_FORM_KEY";

    public static final boolean IS_UNREAD_COUNT_LOGGED = false;
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    /**
     * Each store carries a numeric id, a display name, an OS label and an optional store Uri. Only
     * GOOGLE has a Uri, so getMarketUri returns null for AU and callers must handle that.
     */
    public enum Market {
        GOOGLE(0, "Playストア", "android",
                Uri.parse("market://details?id=jp.garrator.couples")),
        AU(1, "auスマートパス", "android_au", null);
        private final int marketId;
        private final String marketName;
        private final String osName;
        private final Uri marketUri;

        Market(@NonNull int id, @NonNull String name, @NonNull String os, Uri uri) {
            marketId = id;
            marketName = name;
            osName = os;
            marketUri = uri;
        }

        public String getMarketName() {
            return marketName;
        }

        public String getOsName() {
            return osName;
        }

        public Uri getMarketUri() {
            return marketUri;
        }
    }
}
