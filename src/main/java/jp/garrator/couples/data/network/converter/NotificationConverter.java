/*
 * Turns the notification entries of a list response into Notification models. It reuses stored
 * models by id, fills them from the response, and marks as read those updated before the last
 * mark-all-read time.
 */
package jp.garrator.couples.data.network.converter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.data.network.entity.NotificationResponse;
import jp.garrator.couples.data.network.response.NotificationListResponse;
import jp.garrator.couples.model.Notification;

public class NotificationConverter extends BaseConverter {

    public static List<Notification> convert(Context context, NotificationListResponse notificationListResponse) {
        List<Notification> notifications = new ArrayList<>();
        if (notificationListResponse == null || notificationListResponse.data == null) {
            return notifications;
        }

        // Ids are collected in response order; findAll keeps that order, so index i below matches
        // data.get(i).
        List<Long> identityList = new ArrayList<>();
        for (NotificationResponse response : notificationListResponse.data) {
            identityList.add(response.notificationId);
        }

        BaseConverter.ModelInfo<Notification> modelInfo = new BaseConverter.ModelInfo<Notification>() {
            @Override
            public Class<Notification> getTableClass() {
                return Notification.class;
            }

            @Override
            public Notification createModelInstance() {
                return new Notification();
            }
        };

        // findAll returns one entry per id, duplicates included, so notifications and data have
        // equal size.
        notifications.addAll(findAll(identityList, modelInfo));

        long lastNotificationAllReadAt = Notification.getLastNotificationAllReadAt(context);
        for (int i = 0, size = notificationListResponse.data.size(); i < size; i++) {
            NotificationResponse response = notificationListResponse.data.get(i);
            Notification notification = notifications.get(i);
            notification.setNotificationResponse(response);

            // 最後の一括既読より前に更新された通知は既読にする
            if (notification.getUpdatedAt().getTime() < lastNotificationAllReadAt) {
                // The comparison is strict: with a mark-all-read time of 1000 ms, an entry updated
                // at 900 becomes read, while one updated at 1000 keeps its existing flag; nothing
                // here sets a flag back to unread.
                notification.setRead(true);
            }
        }

        return notifications;
    }
}
