/*
 * Fetches the app's status counters in one call: getStatus asks the UrlHelper.Apps endpoint for
 * unread chat and notification counts, photo, album, future-event and favorite counts, and two
 * last-updated stamps, then passes the raw JSON reply to the caller.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class AppRequest extends BaseRequest {

    /**
     * The keys are public so that other code can use the same names.
     */
    public static final String CHAT_UNREAD_COUNT = "chat_unread_count";
    public static final String NOTIFICATION_UNREAD_COUNT = "notification_unread_count";
    public static final String PHOTOS_COUNT = "photos_count";
    public static final String ALBUMS_COUNT = "albums_count";
    public static final String EVENTS_COUNT = "future_events_count";
    public static final String FAVORITES_COUNT = "favorites_count";
    public static final String ARTICLE_LAST_UPDATED_AT = "article_last_updated_at";
    public static final String HOME_NOTIFICATION_LAST_UPDATE_AT = "home_notification_last_updated_at";

    private static AppRequest ourInstance = null;

    /**
     * Works like the other request singletons: the instance is created once and keeps the first
     * Context it was given.
     */
    public static AppRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AppRequest(context);
        }
        return ourInstance;
    }

    public AppRequest(Context context) {
        super(context);
    }

    public void getStatus(
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Apps.getUrl(UrlHelper.Apps.Type.GET_STATUS);
        Map<String, String> params = new HashMap<>();

        // All eight keys are sent with the value "1"; removing a put drops that key from the
        // request.
        params.put(CHAT_UNREAD_COUNT, "1");
        params.put(NOTIFICATION_UNREAD_COUNT, "1");
        params.put(PHOTOS_COUNT, "1");
        params.put(ALBUMS_COUNT, "1");
        params.put(EVENTS_COUNT, "1");
        params.put(FAVORITES_COUNT, "1");
        params.put(ARTICLE_LAST_UPDATED_AT, "1");
        params.put(HOME_NOTIFICATION_LAST_UPDATE_AT, "1");

        centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
}
