package jp.garrator.couples.helper;

import jp.garrator.couples.BuildConfig;
import jp.garrator.couples.model.App;

/**
 * Server URLs. The base URL is chosen at build time through BuildConfig.SERVER_TYPE.
 */
public class ServerUrlHolder {

    private static ServerUrlHolder sInstance = new ServerUrlHolder();

    private String mWebSocketServerUrl;

    private ServerUrlHolder() {
    }

    public static ServerUrlHolder getInstance() {
        return sInstance;
    }

    public String getBaseServerUrl() {
        return BuildConfig.SERVER_TYPE.getBaseUrl();
    }

    public String getApiServerUrl() {
        // Base URLs end in a slash, so this yields the base followed by "api" with no trailing
        // slash.
        return getBaseServerUrl() + "api";
    }

    public String getApiServerUrlForRetrofit() {
        // Retrofit requires its base URL to end with "/".
        return getApiServerUrl() + "/";
    }

    /**
     * Cached after the first call. The URL stored in App wins, and the built-in default is used
     * otherwise. Later changes in App are not picked up.
     */
    public String getWebSocketServerUrl() {
        if (mWebSocketServerUrl != null) {
            return mWebSocketServerUrl;
        } else {
            App app = App.find();
            if (app != null && app.getWebSocketServerUrl() != null) {
                mWebSocketServerUrl = app.getWebSocketServerUrl();
            }
            if (mWebSocketServerUrl == null) {
                mWebSocketServerUrl = "wss://wss.backend.example:443/";
            }
            return mWebSocketServerUrl;
        }
    }

    public enum ServerType {
        PRODUCTION("https://app.backend.example/"),
        STAGING("https://stage.backend.example/"),
        RIKITAKE("https://dev1.backend.example/"),
        YUMAN("https://dev2.backend.example/")
        ;

        private String baseUrl;

        ServerType(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }
    }
}
