/*
 * Fetches notifications from the server, opens any newly seen modal page, and saves the
 * notifications locally. Each public fetch wraps getNotifications, which builds an API client for
 * the endpoint URL that ObservableUtil.create supplies and posts the max_updated_at bound. It maps
 * the reply twice: first to show modals and convert notifications, then to store them in one
 * transaction. The time of the last shown modal is kept in shared preferences between calls, and
 * nothing runs until the returned Observable is subscribed.
 */
package jp.garrator.couples.data.network.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.data.network.api.NotificationApi;
import jp.garrator.couples.data.network.common.ApiClientGenerator;
import jp.garrator.couples.data.network.common.ObservableUtil;
import jp.garrator.couples.data.network.converter.ModalConverter;
import jp.garrator.couples.data.network.converter.NotificationConverter;
import jp.garrator.couples.data.network.response.NotificationListResponse;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Modal;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.ui.WebActivity;

import okhttp3.mockwebserver.MockWebServer;

import rx.Observable;
import rx.functions.Func1;

public class NotificationService extends BaseService {

    private NotificationService() {

    }

    /**
     * Each call gives a new instance with no mock server set.
     */
    public static NotificationService createInstance() {
        return new NotificationService();
    }

    public Observable<List<Notification>> getLatestNotifications(final Context context) {
        // Uses the current time as the upper bound on updated_at.
        return getNotifications(context, new Date(), mMockWebServer);
    }

    public Observable<List<Notification>> getPastNotifications(final Context context, final Date maxUpdatedAt) {
        // maxUpdatedAt is sent as the upper bound instead of the current time.
        return getNotifications(context, maxUpdatedAt, mMockWebServer);
    }

    public Observable<List<Notification>> getNotifications(final Context context, final Date maxUpdatedAt, MockWebServer mockWebServer) {
        return ObservableUtil.create(new Func1<String, Observable<List<Notification>>>() {
            @Override
            public Observable<List<Notification>> call(String endpointUrl) {
                // A null endpointUrl makes generate fall back to the ServerUrlHolder address.
                NotificationApi api = ApiClientGenerator.generate(NotificationApi.class, endpointUrl);
                Map<String, String> body = new HashMap<String, String>();
                body.put("max_updated_at", String.valueOf(Base.dateToUnixTime(maxUpdatedAt)));
                return api.getNotifications(body)
                        .map(new Func1<NotificationListResponse, List<Notification>>() {
                            @Override
                            public List<Notification> call(NotificationListResponse notificationListResponse) {
                                // 前回表示したものより新しいモーダルが存在する場合は表示する
                                long beforeUpdatedAt = SharedPreferencesHelper.getLong(context, "jp.garrator.couples.MODAL_UPDATED_AT");
                                List<Modal> modals = ModalConverter.convert(notificationListResponse);
                                for (final Modal modal : modals) {
                                    if (beforeUpdatedAt < modal.getUpdatedAt().getTime()) {
                                        SharedPreferencesHelper.save(context, "jp.garrator.couples.MODAL_UPDATED_AT", modal.getUpdatedAt().getTime());

                                        // The map may run off the main thread, so the activity
                                        // start is posted to the main looper; the captured modal
                                        // is final so the Runnable can use it.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent openNewActivityIntent = new Intent(context, WebActivity.class);
                                                // The title extra is the string resource id, not the
                                                // text.
                                                openNewActivityIntent.putExtra("TITLE", R.string.notice);
                                                openNewActivityIntent.putExtra("url", modal.getUrl());
                                                context.startActivity(openNewActivityIntent);
                                            }
                                        });
                                    }
                                }

                                return NotificationConverter.convert(context, notificationListResponse);
                            }
                        })
                        .map(new Func1<List<Notification>, List<Notification>>() {
                            @Override
                            public List<Notification> call(List<Notification> notifications) {
                                // All saves share one transaction; if one throws,
                                // setTransactionSuccessful is skipped and endTransaction in
                                // finally ends it without committing.
                                ActiveAndroid.beginTransaction();
                                try {
                                    for (Notification notification : notifications) {
                                        notification.save();
                                    }

                                    ActiveAndroid.setTransactionSuccessful();
                                } finally {
                                    ActiveAndroid.endTransaction();
                                }
                                // The same list, now saved, is what subscribers receive.
                                return notifications;
                            }
                        });
            }
        }, mockWebServer);
    }
}
