/*
 * A Volley JSON object request whose queue priority is held in a field, NORMAL until setPriority
 * changes it.
 */
package jp.garrator.couples.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON object request whose priority can be set, which Volley's own request does not allow.
 */
public class VolleyJsonObjectRequest extends JsonObjectRequest {

    private Request.Priority mPriority = Request.Priority.NORMAL;

    public VolleyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Set this before the request is added to the queue, since Volley orders waiting requests by
     * priority when they are queued.
     */
    public void setPriority(Request.Priority priority) {
        mPriority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        return mPriority;
    }
}
