package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

/**
 * HTTP headers the SDK sets on its requests.
 */
public enum PFXResponseHeader {
    USER_AGENT("User-Agent");

    private final String key;

    PFXResponseHeader(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
