/*
 * Lists favorites within an updated-at window. list puts the two bounds and BaseRequest's
 * DEFAULT_LIMIT into a parameter map and sends it with the caller's listeners through
 * centralJsonObjectDispatcher, which passes the reply JSON on unparsed. getInstance lazily creates
 * one cached instance.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

/**
 * Favorite:Request
 */
public class FavoriteRequest extends BaseRequest {
    private static final String SINCE_UPDATED_AT = "since_updated_at";
    private static final String MAX_UPDATED_AT = "max_updated_at";
    private static final String LIMIT = "limit";

    private static FavoriteRequest outInstance = null;

    /**
     * singleton
     */
    public static FavoriteRequest getInstance(Context c) {
        // The first caller's Context builds the cached instance; later arguments are ignored.
        if (outInstance == null) {
            outInstance = new FavoriteRequest(c);
        }
        return outInstance;
    }

    /**
     * constructor
     */
    private FavoriteRequest(Context c) {
        super(c);
    }

    public void list(long since_updated_at,
                     long max_updated_at,
                     RequestListener.SuccessListener<JSONObject> successListener,
                     RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Favorite.getUrl(UrlHelper.Favorite.Type.FAVORITE_LIST);

        Map<String, String> params = new HashMap<String, String>();
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        params.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        // The page size is fixed at DEFAULT_LIMIT, so callers cannot change it; both bounds are
        // sent as decimal strings as given.
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);

    }
}
