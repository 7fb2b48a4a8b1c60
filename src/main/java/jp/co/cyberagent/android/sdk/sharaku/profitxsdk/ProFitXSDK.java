/*
 * Holds public, mutable SDK-wide strings: the version label and the default sponsored-by text.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public final class ProFitXSDK {

    public static String SDK_VERSION = "v2.0.3";

    public static String SDK_DEFAULT_SPONSORED_BY_MESSAGE = "SPONSORED MESSAGE";

}
