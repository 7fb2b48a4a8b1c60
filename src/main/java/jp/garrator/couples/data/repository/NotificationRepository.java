/*
 * Loads notifications for the UI through RxJava 1 observables that combine the local notification
 * database with the remote NotificationService. Every stream is subscribed on a new thread and
 * delivers its lists on the Android main thread, so subscribers can touch views directly.
 */
package jp.garrator.couples.data.repository;

import android.content.Context;

import java.util.List;

import jp.garrator.couples.data.db.NotificationDatabase;
import jp.garrator.couples.data.network.service.NotificationService;
import jp.garrator.couples.model.Notification;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationRepository {
    public static Observable<List<Notification>> getLatestNotifications(Context context) {
        // concat subscribes to the network source only after the database source completes, so
        // cached lists arrive first and server results follow.
        return Observable.concat(
                NotificationDatabase.getLatestNotifications(),
                NotificationService.createInstance().getLatestNotifications(context)
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<List<Notification>> getPastNotifications(Context context, Notification oldestNotification) {
        // The updatedAt of the given notification is the paging cursor for older items; a null
        // oldestNotification throws NullPointerException here.
        return NotificationService.createInstance().getPastNotifications(context, oldestNotification.getUpdatedAt())
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }
}
