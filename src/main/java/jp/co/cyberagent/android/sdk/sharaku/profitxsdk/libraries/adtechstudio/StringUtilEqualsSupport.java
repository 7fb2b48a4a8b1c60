package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

/**
 * A link of the StringUtil chain.
 */
public class StringUtilEqualsSupport extends StringUtilToStringSupport {
}
