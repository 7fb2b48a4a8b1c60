/*
 * Asks the server to issue a user invite code. The static create gets the shared instance for the
 * given context and calls the private overload, which posts to the invite-create URL with no
 * parameters.
 */
package jp.garrator.couples.request;

import android.content.Context;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class InviteRequest extends BaseRequest {

    private static InviteRequest ourInstance = null;

    public static InviteRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new InviteRequest(context);
        }

        return ourInstance;
    }

    /**
     * Public, so code can build its own instance outside the one kept by getInstance.
     */
    public InviteRequest(Context context) {
        super(context);
    }

    /**
     * ユーザーコード発行
     * @param context
     * @param successListener
     * @param failureListener
     */
    public static void create(Context context, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        // Resolves to the private two-argument overload; the context only matters on the first
        // call, when the shared instance is created.
        InviteRequest.getInstance(context).create(successListener, failureListener);

    }

    private void create(final RequestListener.SuccessListener<JSONObject> successListener,final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.INVITE_CREATE);
        super.centralJsonObjectDispatcher(url, null, successListener, failureListener);
    }

}
