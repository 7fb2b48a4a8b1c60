/*
 * Requests a page of timeline stream entries bounded by two update timestamps, through a shared
 * instance that keeps the first context it was given. The caller's listeners are wrapped in
 * forwarding listeners, so results and errors reach the caller unchanged.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class HistoryRequest extends BaseRequest {

    private static final String LIMIT = "limit";
    private static final String SINCE_UPDATED_AT = "since_updated_at";
    private static final String MAX_UPDATED_AT = "max_updated_at";

    private static HistoryRequest outInstance = null;

    public static HistoryRequest getInstance(Context context) {
        if (outInstance == null) {
            outInstance = new HistoryRequest(context);
        }

        return outInstance;
    }

    private HistoryRequest(Context context) {
        super(context);
    }


    /**
     * Both timestamps are sent as decimal strings under the since and max keys; for example, 100
     * and 200 become "100" and "200". The page size always comes from DEFAULT_LIMIT in the base
     * class, so callers cannot choose it.
     */
    public void getStreams(long timeStamp, long maxTimestamp, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.TimeLine.getUrl(UrlHelper.TimeLine.Type.TIME_LINE_LIST);
        Map<String, String> params = new HashMap<String, String>();
        params.put(SINCE_UPDATED_AT, String.valueOf(timeStamp));
        params.put(MAX_UPDATED_AT, String.valueOf(maxTimestamp));
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        // Both wrappers call through unconditionally, so the caller's listeners must not be null.
        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });

    }



}
