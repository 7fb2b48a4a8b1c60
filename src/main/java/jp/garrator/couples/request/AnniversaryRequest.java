/*
 * Asks the UrlHelper.MemorialThemes list endpoint for decoration themes through a shared instance,
 * sending an empty parameter map and passing the raw JSON reply or the failure straight to the
 * caller's listeners.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class AnniversaryRequest extends BaseRequest {

    private static AnniversaryRequest ourInstance = null;

    /**
     * The instance is created on the first call and reused afterwards, so it keeps the first
     * Context; the constructor is protected, so only this package or subclasses can make other
     * instances.
     */
    public static AnniversaryRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AnniversaryRequest(context);
        }
        return ourInstance;
    }

    protected AnniversaryRequest(Context context) {
        super(context);
    }

    // 1.テーマ一覧
    public void getDecorationThemes(
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {

        // The map stays empty, and the reply is passed on unparsed.
        String url = UrlHelper.MemorialThemes.getUrl(UrlHelper.MemorialThemes.Type.LIST);
        Map<String, String> params = new HashMap<String, String>();

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
}
