package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

/**
 * Base of PFXNativeManager.
 */
public class PFXNativeManager_NativeViewTag {
}
