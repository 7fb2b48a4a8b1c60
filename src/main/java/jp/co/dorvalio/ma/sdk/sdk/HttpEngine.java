/*
 * Performs one GET for a Request with five-second connect and read timeouts and wraps the reply in
 * a Response. Only a 200 reply has its body read and passed to the parser, after gzip decoding
 * when the server says so. Every other status, including codes with no Status constant, yields a
 * status-only Response.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class HttpEngine<T> implements HttpEngineSpec<T, InputStream> {
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 5 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 5 * 1000;

    private final Request request;

    HttpEngine(Request request) {
        this.request = request;
    }

    @Override
    public Response<T> call(Parser<T, InputStream> parser) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = openHttpURLConnection();
            conn.connect();

            // Codes outside the Status table map to UNKNOWN and take the default branch.
            Status status = Status.getStatusByInt(conn.getResponseCode());

            switch (status) {
                case OK:
                    // A null parser means only the status is wanted, so the body is never opened.
                    if (parser == null) {
                        return Response.create(status);
                    }

                    InputStream inputStream = transformInputStream(
                            conn.getInputStream(), conn.getContentEncoding());
                    // The parser must finish reading inside parse, because the finally block
                    // disconnects before the caller sees the result.
                    T parse = parser.parse(inputStream);
                    return Response.create(parse, status);
                default:
                    return Response.create(status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection openHttpURLConnection() throws IOException {
        String path = request.getUrl();
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        return conn;
    }

    private static InputStream transformInputStream(InputStream inputStream, String encoding)
            throws IOException {
        // Only an exact lowercase "gzip" Content-Encoding is unwrapped. A null or other encoding
        // passes the stream through unchanged.
        if ("gzip".equals(encoding)) {
            inputStream = new GZIPInputStream(inputStream);
        }
        return inputStream;
    }
}
