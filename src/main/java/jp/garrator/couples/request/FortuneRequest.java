/*
 * Fetches fortune data as a JSON object from the fortune GET URL through one shared instance. The
 * caller's listeners are passed directly to the shared dispatcher.
 */
package jp.garrator.couples.request;

import android.content.Context;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

public class FortuneRequest extends BaseRequest {

    private static FortuneRequest ourInstance = null;

    /**
     * The first call's context is kept; contexts passed on later calls are ignored.
     */
    public static FortuneRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FortuneRequest(context);
        }

        return ourInstance;
    }

    private FortuneRequest(Context context) {
        super(context);
    }


    public void get(final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Fortune.getUrl(UrlHelper.Fortune.Type.GET);
        LogUtils.LOGD("TAGGG", url);
        // Null params: this GET request carries no fields of its own.
        super.centralJsonObjectDispatcher(url, null, successListener, failureListener);
    }

}
