/*
 * Adds app, device and locale query parameters, and the session id where allowed, to each request
 * sent through the shared HTTP client before passing it on.
 */
package jp.garrator.couples.data.network.common;

import android.os.Build;

import java.io.IOException;

import jp.garrator.couples.Config;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.request.SessionIdHolder;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CouplesHttpInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // クエリパラメータ追加
        HttpUrl.Builder builder = original.url().newBuilder();
        // Parameters are appended with addQueryParameter, so a same-named parameter already in the
        // URL is kept and a second one is added.
        builder.addQueryParameter("app_version", "5.0.5.0");
        builder.addQueryParameter("os", Config.MARKET.getOsName());
        builder.addQueryParameter("os_version", String.valueOf(Build.VERSION.RELEASE));
        builder.addQueryParameter("timezone", I18nHelper.getCountryWithTimeZone().getTimeZoneKey());
        builder.addQueryParameter("locale", I18nHelper.getCountryWithLocale().getLocaleApiKey());
        builder.addQueryParameter("advertising_id", Couples.getAdvertisingId());
        if (!shouldExcludeSessionId(original.url().toString()))
            builder.addQueryParameter("session_id", SessionIdHolder.getInstance().getSessionId());

        // パラメータ付きのURLでリクエストを作り直す
        Request.Builder requestBuilder = original.newBuilder();
        // Requests are immutable, so the original is copied with the extended URL, keeping its
        // method, headers and body.
        requestBuilder.url(builder.build());

        return chain.proceed(requestBuilder.build());
    }

    private boolean shouldExcludeSessionId(String url) {
        // Login and create calls get no session id; the test is an exact string match against the
        // full original URL, query string included.
        return url.equals(UrlHelper.Users.getUrl(UrlHelper.Users.Type.LOGIN)) ||
                url.equals(UrlHelper.Users.getUrl(UrlHelper.Users.Type.CREATE));
    }
}
