/*
 * Posts log messages for an ad tag to a remote logging endpoint over Volley. sharedInstance hands
 * out one client per tag id from a static map and keeps the first Context it receives for all
 * later requests. postMessage formats a JSON message string, wraps it with app, device and ext
 * parameters, and POSTs it through PFXNetworking's shared queue. The response listener then
 * updates mTrace from the server's context.trace flag, so a server reply can switch further
 * posting off for that tag.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXAdid;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestApp;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestDevice;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestExt;

import org.json.JSONException;
import org.json.JSONObject;

public class PFXLogServiceClient {
    private static final String SERVER_PROTOCOL = "https://";
    private static final String SERVER_HOSTNAME = "log.service.example";
    private static final String SERVER_POST_MESSAGE_PATH = "/api/v1/inputs";

    String mTagId;
    /**
     * Starts true and is set from each server response by isTrace; while it is false, postMessage
     * sends nothing for this tag.
     */
    boolean mTrace;

    /**
     * Only the first non-null Context passed to sharedInstance is kept; later contexts are
     * ignored.
     */
    private static Context sContext;
    private static HashMap<String, PFXLogServiceClient> sSharedMap;
    /**
     * This is the initial capacity of the client map, not a cap on the number of tags.
     */
    private static final Integer MAP_CAPACITY = 10;

    public static PFXLogServiceClient sharedInstance(Context context, String tagId) {
        if (sContext == null) { sContext = context; }
        addSpot(tagId);
        // Repeated calls with the same tagId return the same client, so its mTrace state is shared
        // by all callers for that tag.
        return (sharedMap().get(tagId));
    }

    private static void addSpot(String tagId) {
        if (!sharedMap().containsKey(tagId)) {
            sharedMap().put(tagId, new PFXLogServiceClient(tagId));
        }
    }

    private static HashMap<String, PFXLogServiceClient> sharedMap() {
        if (sSharedMap == null) {
            sSharedMap = new HashMap<>(MAP_CAPACITY);
        }
        return sSharedMap;
    }

    PFXLogServiceClient(String tagId) {
        this.mTagId = tagId;
        this.mTrace = true;
    }

    /**
     * The placeholders in order are id, type, text, class name, method, lineNumber and createdAt.
     * String values must already be escaped, because they are inserted between literal quotes.
     */
    private static final String messageString =
            "{" +
                    "\"id\":\"%s\"," +
                    "\"type\":\"%s\"," +
                    "\"text\":\"%s\"," +
                    "\"class\":{" +
                    "\"name\":\"%s\"," +
                    "\"method\":\"%s\"," +
                    "\"lineNumber\":%d" +
                    "}," +
                    "\"createdAt\":%d" +
                    "}";

    public void postInfoMessage(String clazz, String method, String text) {
    }

    public void postErrorMessage(String clazz, String method, String text) {
    }

    private boolean canPost() {
        return (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.PRD);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void postMessage(String clazz, String method, String type, String text) {
        if (mTrace) {
            // id is sent empty and lineNumber is always 0. String values are JSON-escaped.
            String message = String.format(messageString,
                    "",
                    escapeJson(type),
                    escapeJson(text),
                    escapeJson(clazz),
                    escapeJson(method),
                    /*lineNumber*/ 0,
                    System.currentTimeMillis());
            // The device uid goes into the query string, so the URL ends in
            // /api/v1/inputs/<tagId>.json?uid=<uid>.
            String endPoint = getUrl(PFXAdid.getUid(sContext));
            JSONObject params = getParams(sContext, mTagId, message);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, endPoint, params, getListener(), getErrorListener());

            RequestQueue queue = PFXNetworking.getInstance().getRequestQueue(sContext);
            int custom_timeout_ms = 10000;
            // A ten-second timeout with zero retries means a failed log post is dropped; the error
            // listener does nothing with failures.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(custom_timeout_ms,
                    0,  // retry count: give up if failed, no retry.
                    1.0f);  // backoff multiplier
            request.setRetryPolicy(policy);
            queue.add(request);
        }
    }

    private String getUrl(String uid) {
        return SERVER_PROTOCOL + SERVER_HOSTNAME + SERVER_POST_MESSAGE_PATH + "/" + mTagId + ".json" + getQueryParams(uid);
    }

    private String getQueryParams(String uid) {
        return "?" + "uid=" + uid;
    }

    private static String escapeJson(String value) {
        // JSONObject.quote escapes the value and wraps it in quotes. Stripping the first and last
        // characters leaves text that fits inside the template's own quotes; for example, a"b
        // becomes a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }


    private static JSONObject getParams(Context context, String tagId, String message) {
        HashMapEX params = new HashMapEX();
        params.put("app", PFXBidRequestApp.getParameter(context, tagId));
        params.put("device", PFXBidRequestDevice.getParameter(context, tagId));
        params.put("ext", PFXBidRequestExt.getParameter(context, tagId));
        // msg is left out when the message is empty; app, device and ext are always added.
        if (!TextUtils.isEmpty(message)) { params.put("msg", message); }
        return new JSONObject(params);
    }

    /* package */ Response.Listener getListener(){
        return new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                // Overwrites mTrace with the server's verdict on every successful response.
                mTrace = isTrace(response);
            }
        };
    }

    /* package */ Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /* package */ static boolean isTrace(JSONObject response) {
        try {
            if (response.has("context")) {
                JSONObject context = response.getJSONObject("context");
                if (context.has("trace")) { return context.getBoolean("trace"); }
            }
        } catch (JSONException err) {
            // do nothing, without log this error.
        }
        return true;
    }
}
