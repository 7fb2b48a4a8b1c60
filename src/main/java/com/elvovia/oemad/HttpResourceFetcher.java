/*
 * Downloads a URL with an HTTP GET and wraps the outcome in an AdContent of one of four shapes.
 * With no active connection or on any failure it holds only the URL, and a non-200 reply adds the
 * status. A 200 reply adds the status and media type, with a UTF-8 string for textual types or raw
 * bytes for everything else. Gzip bodies are inflated before use, and each call creates its own
 * client and shuts it down.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class HttpResourceFetcher implements ResourceFetcher {
    @NonNull private static final String TAG = ResourceFetcher.class.toString();
    @NonNull private final Context context;

    public HttpResourceFetcher(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Reads the inflated stream in 16 KB chunks until read reports no more data, and returns
     * everything collected; the whole body is held in memory.
     */
    private static byte[] readGzipEntity(@NonNull final HttpEntity entity) throws IOException {
        final GZIPInputStream gzipInputStream = new GZIPInputStream(entity.getContent());
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024 * 16];
        int len;
        while ((len = gzipInputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        gzipInputStream.close();
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    // 未接続時やHTTPリクエストの実行に失敗した場合、例外を投げずURLのみのレスポンスを返す。
    // HTTPレスポンスのステータスコードが200でなくてもnonnullの値を返す。
    @Override
    @NonNull
    public final AdContent fetch(@NonNull final String url) {
        // ネットワーク接続チェック
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo =  connectivityManager.getActiveNetworkInfo();
        final boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected) {
            return new AdContent(url);
        } else {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            // The 10000 ms limit applies both to connecting and to waiting for data; a timeout
            // ends in the catch below and gives the URL-only result.
            final int timeout = 10000;
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);

            try {
                // リクエストにAccept-Encodingヘッダをつける
                final HttpGet req = new HttpGet(url);
                req.setHeader("Accept-Encoding", "gzip");

                final HttpResponse res = httpClient.execute(req);
                final int statusCode = res.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    return new AdContent(url, statusCode);
                } else {
                    // get contentType from header
                    String contentType;
                    final Header hContentType = res.getEntity().getContentType();
                    if (hContentType != null) {
                        contentType = hContentType.getValue();
                        if (contentType != null) {
                            // replace .+;.+ (contentType; charset=utf-8)
                            contentType = contentType.replaceAll(";.+", "").trim();
                        }
                    } else {
                        contentType = null;
                    }
                    // get contentEncoding from header
                    boolean isGzip;
                    final Header hContentEncoding = res.getEntity().getContentEncoding();
                    // Only a Content-Encoding containing gzip is inflated; any other encoding is
                    // read as-is.
                    isGzip = hContentEncoding != null && hContentEncoding.getValue() != null && hContentEncoding.getValue().contains("gzip");

                    final byte[] bytes;
                    if (isGzip) {
                        bytes = readGzipEntity(res.getEntity());
                    } else {
                        bytes = EntityUtils.toByteArray(res.getEntity());
                    }
                    // texts
                    if (contentType != null && (contentType.contains("text/") | contentType.contains("javascript") | contentType.contains("ecmascript") | contentType.contains("application/json"))) {
                        final String responseBody = new String(bytes, Charsets.UTF8);
                        return new AdContent(url, statusCode, contentType, responseBody);
                    }
                    // binary data (includes unknown)
                    return new AdContent(url, statusCode, contentType, bytes);
                }
            } catch (Throwable t) {
                return new AdContent(url);
            } finally {
                // Runs on every path, including the early non-200 return and the catch, releasing
                // the connections of this call's client.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
