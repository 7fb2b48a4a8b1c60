/*
 * Declares the notification list call: the map is posted as the request body to a path relative to
 * the client's base URL, and the parsed reply arrives as an Observable.
 */
package jp.garrator.couples.data.network.api;

import java.util.Map;

import jp.garrator.couples.data.network.response.NotificationListResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface NotificationApi {

    @POST("notifications/list")
    Observable<NotificationListResponse> getNotifications(@Body Map<String, String> params);
}
