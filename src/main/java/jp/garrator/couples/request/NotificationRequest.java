/*
 * Fetches the notification list and calls the read endpoint through a lazily created singleton.
 * Each call fills a form parameter map and sends it through centralJsonObjectDispatcher. The
 * deprecated list takes raw long bounds and DEFAULT_LIMIT. getNotifications takes Dates, leaves
 * out null bounds and asks for LIMIT_COUNT items.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class NotificationRequest extends BaseRequest {

    private static final String LIMIT = "limit";
    private static final String SINCE_UPDATED_AT = "since_updated_at";
    /**
     * Public, unlike the other keys, so code outside this class can read it.
     */
    public static final String MAX_UPDATED_AT = "max_updated_at";

    /**
     * Page size for getNotifications; list uses DEFAULT_LIMIT from BaseRequest instead.
     */
    private static final int LIMIT_COUNT = 20;


    private static NotificationRequest mInstance = null;
    /**
     * Creates the instance on the first call; later calls return it and ignore their Context
     * argument.
     */
    public static NotificationRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationRequest(context);
        }
        return mInstance;
    }

    private NotificationRequest(Context context) {
        super(context);
    }

    /**
     * 【非推奨】
     * 通知一覧を取得する
     *
     * @param sinceUpdatedAt
     * @param maxUpdatedAt
     * @param successListener
     * @param failureListener
     */
    @Deprecated
    public void list(long sinceUpdatedAt, long maxUpdatedAt,final RequestListener.SuccessListener<JSONObject> successListener,
                     final RequestListener.FailureListener failureListener){
        String url = UrlHelper.Notifications.getUrl(UrlHelper.Notifications.Type.NOTIFICATIONS_LIST);
        Map<String, String> params = new HashMap<>();
        // Both bounds are always sent as the given longs, without the Date conversion that
        // getNotifications applies.
        params.put(SINCE_UPDATED_AT, String.valueOf(sinceUpdatedAt));
        params.put(MAX_UPDATED_AT, String.valueOf(maxUpdatedAt));
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        // Both listeners are wrapped only to forward, so results and errors pass through
        // unchanged.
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


    public void getNotifications(Date sinceUpdatedAt,Date maxUpdatedAt,final RequestListener.SuccessListener<JSONObject> successListener,
                                 final RequestListener.FailureListener failureListener){


        String url = UrlHelper.Notifications.getUrl(UrlHelper.Notifications.Type.NOTIFICATIONS_LIST);
        Map<String, String> params = new HashMap<>();
        // A null Date leaves its bound out; otherwise Base.dateToUnixTime converts it.
        if(sinceUpdatedAt != null) {
            params.put(SINCE_UPDATED_AT, String.valueOf(Base.dateToUnixTime(sinceUpdatedAt)));
        }
        if(maxUpdatedAt != null) {
            params.put(MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(maxUpdatedAt)));
        }

        // Always asks for 20 items, whatever the bounds are.
        params.put(LIMIT, String.valueOf(LIMIT_COUNT));

        super.centralJsonObjectDispatcher(url, params,successListener, failureListener);
    }

    /**
     * Calls the read endpoint with no parameters; the empty listeners drop both the reply and any
     * error.
     */
    public void read(){

        String url = UrlHelper.Notifications.getUrl(UrlHelper.Notifications.Type.NOTIFICATIONS_READ);
        Map<String, String> params = new HashMap<>();

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
    }

}
