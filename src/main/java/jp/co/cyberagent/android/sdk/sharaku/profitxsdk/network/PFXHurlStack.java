package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocketFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

/**
 * HurlStack that stamps every request with one fixed User-Agent header.
 */
public class PFXHurlStack extends HurlStack {
    private final String mUserAgent;

    /**
     * Creates a new HurlHttpClient.
     *
     * @param userAgent
     */
    public PFXHurlStack(String userAgent) {
        // A null rewriter and socket factory leave the HurlStack defaults in place.
        this(userAgent,null);
    }

    /**
     * Creates a new HurlHttpClient.
     *
     * @param userAgent   Used for User-Agent header in requests
     * @param urlRewriter Rewriter to use for request URLs
     */
    public PFXHurlStack(String userAgent, HurlStack.UrlRewriter urlRewriter) {
        this(userAgent, urlRewriter, null);
    }

    /**
     * Create a new HurlHttpClient
     *
     * @param userAgent
     * @param urlRewriter
     * @param sslSocketFactory
     */
    public PFXHurlStack(String userAgent, UrlRewriter urlRewriter,
                        SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
        mUserAgent = userAgent;
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
                                       Map<String, String> additionalHeaders) throws IOException, AuthFailureError {

        // Callers may pass null headers; a new map lets the User-Agent still be added.
        if (additionalHeaders == null) {
            additionalHeaders = new TreeMap<>();
        }
        // This writes into the caller's map and replaces any User-Agent already there.
        additionalHeaders.put(PFXResponseHeader.USER_AGENT.getKey(), mUserAgent);
        return super.performRequest(request, additionalHeaders);
    }
}
