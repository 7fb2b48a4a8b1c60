/*
 * Fetches one sticon from the server by its ID. getInstance hands out a single shared
 * SticonRequest, and getSticon posts the ID to the sticon-get URL and passes the raw JSON reply to
 * the caller's listeners.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class SticonRequest extends BaseRequest {

    private static SticonRequest ourInstance = null;

    private static final String STICON_ID = "sticon_id";

    private SticonRequest(final Context context) {
        super(context);
    }

    /**
     * The constructor is private, so this is the only way to get an instance; after the first
     * call, the Context argument is ignored.
     */
    public static SticonRequest getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new SticonRequest(context);
        }
        return ourInstance;
    }

    /**
     * スティコンを取得する
     *
     * @param sticonId
     * @param success
     * @param failure
     */
    public void getSticon(final long sticonId, final RequestListener.SuccessListener<JSONObject> success,
                          final RequestListener.FailureListener failure) {
        final String url = UrlHelper.Sticon.getUrl(UrlHelper.Sticon.Type.STICONS_GET);
        final Map<String, String> parameters = new HashMap<>();
        // The ID is sent as decimal text, so 7 becomes "7".
        parameters.put(STICON_ID, Long.toString(sticonId));
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

}
