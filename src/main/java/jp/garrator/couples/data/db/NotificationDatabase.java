package jp.garrator.couples.data.db;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import jp.garrator.couples.model.Notification;

import rx.Observable;

/**
 * The notifications stored on the device, as the first source of NotificationRepository.
 */
public class NotificationDatabase {

    /**
     * The newest page of stored notifications (up to 20, newest first), read when subscribed.
     */
    public static Observable<List<Notification>> getLatestNotifications() {
        return Observable.fromCallable(new Callable<List<Notification>>() {
            @Override
            public List<Notification> call() {
                return Notification.findByTimeLimit20(new Date());
            }
        });
    }
}
