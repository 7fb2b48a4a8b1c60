package jp.garrator.couples.helper;

import jp.garrator.couples.BuildConfig;
import jp.garrator.couples.model.App;

/**
 * Server URLs. The base URL is chosen at build time through BuildConfig.SERVER_TYPE, unless the
 * system property couples.server.url names another server.
 */
public class ServerUrlHolder {

    /**
     * Points the app at another server, e.g. "http://127.0.0.1:8080/" (trailing slash required).
     * The API, image, web-page, upload and WebSocket hosts all follow it.
     */
    public static final String SERVER_URL_PROPERTY = "couples.server.url";

    private static ServerUrlHolder sInstance = new ServerUrlHolder();

    private String mWebSocketServerUrl;

    private ServerUrlHolder() {
    }

    public static ServerUrlHolder getInstance() {
        return sInstance;
    }

    public String getBaseServerUrl() {
        String url = getServerUrlSetting();
        return url != null ? url : BuildConfig.SERVER_TYPE.getBaseUrl();
    }

    /**
     * The one place the server setting is read; null when the built-in URLs are used.
     */
    private static String getServerUrlSetting() {
        return System.getProperty(SERVER_URL_PROPERTY);
    }

    /**
     * The image resize host: the built-in one, or the set server's "img/" path.
     */
    public String getImageServerUrl(String builtInUrl) {
        return getServerUrlSetting() != null ? getBaseServerUrl() + "img/" : builtInUrl;
    }

    /**
     * The endpoint movie uploads go to when a server is set, or null for the storage service.
     */
    public String getUploadServerUrl() {
        return getServerUrlSetting() != null ? getBaseServerUrl().replaceAll("/+$", "") : null;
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
                // No trailing slash: callers append "/chats".
                mWebSocketServerUrl = getServerUrlSetting() != null
                        ? getBaseServerUrl().replaceFirst("^http", "ws").replaceAll("/+$", "")
                        : "wss://wss.backend.example:443";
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
