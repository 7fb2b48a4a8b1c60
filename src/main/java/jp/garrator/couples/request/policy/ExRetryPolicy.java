package jp.garrator.couples.request.policy;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

/**
 * Retry policy of the app's requests: a longer timeout than Volley's 2.5 s, and no retry of a
 * POST, which would create the same row twice.
 */
public class ExRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 30 * 1000;

    public ExRetryPolicy(Request<?> request) {
        super(TIMEOUT_MS, request.getMethod() == Request.Method.GET ? 1 : 0, DEFAULT_BACKOFF_MULT);
    }
}
