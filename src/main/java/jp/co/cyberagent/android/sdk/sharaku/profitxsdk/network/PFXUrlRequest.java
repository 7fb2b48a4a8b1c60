package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Fires a one-shot request to a URL on the shared Volley queue.
 */
public class PFXUrlRequest {
    public static void request(Context context, String url) {
        // A null body makes Volley send GET, and no response or error listener is supplied.
        JsonObjectRequest request = new JsonObjectRequest(url, null, null, null);

        RequestQueue queue = PFXNetworking.getInstance().getRequestQueue(context);
        int custom_timeout_ms = 10000;
        // A ten-second timeout and no retries, the same policy the log client uses.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(custom_timeout_ms,
                0,  // retry count: give up if failed, no retry.
                1.0f);  // backoff multiplier

        request.setRetryPolicy(policy);
        queue.add(request);
    }
}
