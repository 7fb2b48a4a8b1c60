/*
 * Calls the couples create and destroy endpoints. create sends an invite code with the
 * server-error dialog turned off, parses a successful reply into a Myself with MyselfParser and
 * passes that on. destroy posts without parameters of its own and returns the raw JSON.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.parser.MyselfParser;

import org.json.JSONObject;

public class CouplesRequest extends BaseRequest {
    private static CouplesRequest ourInstance = null;

    private static String INVITE_CODE = "invite_code";

    public static CouplesRequest getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new CouplesRequest(context);
        return ourInstance;
    }

    public CouplesRequest(Context context) {
        super(context);
    }

    public void create(String invite_code,
                       final RequestListener.SuccessListener<Myself> successListener,
                       RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.COUPLES_CREATE);
        Map<String, String> parameters = new HashMap<>();
        parameters.put(INVITE_CODE, invite_code);
        // false turns off only the server-error dialog; the offline toast can still appear and
        // failures still reach failureListener.
        super.centralJsonObjectDispatcher(url, parameters, false, new RequestListener.SuccessListener<JSONObject>() {
            /**
             * Called when a response is received.
             */
            @Override
            public void onResponse(JSONObject response) {
                // The caller's listener gets the parsed Myself, not the raw JSON.
                Myself myself = MyselfParser.parse(response);
                successListener.onResponse(myself);
            }
        }, failureListener);
    }

    public void destroy(RequestListener.SuccessListener<JSONObject> successListener,
                        RequestListener.FailureListener failureListener) {
        // null is passed as the parameters, so only what ParameterHelper makes of it is sent.
        super.centralJsonObjectDispatcher(UrlHelper.Users.getUrl(UrlHelper.Users.Type.COUPLES_DESTROY), null, successListener, failureListener);
    }

}
