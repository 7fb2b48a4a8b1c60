/*
 * Shows a local notification when an alarm intent arrives, then schedules the next alarm and
 * releases the wake lock held by the WakefulBroadcastReceiver that started the service.
 * sendNotification reads a message and a target code from the intent extras, builds the
 * notification, and picks the screen its tap opens from whether a partner exists, the target
 * prefix and whether the app is running as the first task. checkUserStatus then decides whether it
 * is actually posted, based on login, pairing, tutorial and push settings in the Myself and Push
 * records loaded when the service is created.
 */
package jp.garrator.couples.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import jp.garrator.couples.R;
import jp.garrator.couples.delegate.IntentServiceDelegate;
import jp.garrator.couples.helper.SoundHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;

public class AlarmIntentService extends IntentService {
    private NotificationManager mNotificationManager;

    /**
     * Loaded once per service instance, at construction; a null value is treated as not logged in.
     */
    private Myself mMyself = Myself.find();
    private Push mPush = Push.find();
    /**
     * Built from the two records above, so it relies on mMyself and mPush being initialised first.
     */
    private IntentServiceDelegate mIntentServiceDelegate = new IntentServiceDelegate(mMyself, mPush);

    public AlarmIntentService() {
        super("AlarmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // The alarm reset and wake-lock release below run once this returns, including after its
        // early return.
        sendNotification(extras);
        // 通知後にAlarmManagerの設定をし直す
        AlarmUtil.setAlarm(this);
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private String getMessage(Bundle bundle) {
        String key_message = "message";
        // A missing message yields an empty string rather than null.
        return bundle.getString(key_message, "");
    }

    private String getTarget(Bundle bundle) {
        String key_target = "t";
        // Returns null when the t extra is absent; callers check it with TextUtils.isEmpty.
        return bundle.getString(key_target);
    }

    private void handleNullIntent(Intent intent) {
        mIntentServiceDelegate.handleNullIntent(this, intent);
    }

    private void sendNotification(Bundle bundle) {
        String msg = getMessage(bundle);
        String target = getTarget(bundle);

        // msgが空かつTargetも指定がない場合は通知を表示しない
        if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(target)) return;

        // Starts as a plain ACTION_VIEW intent; the branches below set its target class, data or
        // extras.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 通知のベース
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.icon))
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setTicker(msg).setContentTitle("Couples")
                .setSound(SoundHelper.getSelectedSoundUri(this))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(msg);

        // The delegate returns the builder to use, so its result replaces the local reference.
        builder = mIntentServiceDelegate.setVibrateAndLights(this, builder);

        User partner = null;
        if (mMyself != null) {
            // The partner lookup needs a Myself record; without one partner stays null and the
            // delegate decides where the tap leads.
            partner = User.findByIdentity(mMyself.getPartnerId());
        }

        LogUtils.LOGE_MESSAGE("target: " + target);
        if (partner != null) {
            intent.setClass(this, MainActivity.class);
            if (!TextUtils.isEmpty(target)) {
                // Only the first TargetItem whose target is a prefix of the code is used, because
                // the inner break ends the loop; matches other than EVENTS keep MainActivity.
                for (TargetItem targetItem : TargetItem.values()) {
                    if (target.startsWith(targetItem.target)) {
                        switch (targetItem) {
                            case EVENTS:
                                // When the app runs as the first task, the event screen opens
                                // directly through a deep-link URI; otherwise MainActivity
                                // receives the raw target string as an extra.
                                if (Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                                    intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme((target))));
                                    intent.setClass(this, EventDetailActivity.class);
                                } else {
                                    intent.putExtra("jp.garrator.couples.TARGET", target);
                                    intent.setClass(this, MainActivity.class);
                                }
                                break;
                        }
                        break;
                    }
                }
            } else {
                intent.setClass(this, MainActivity.class);
            }
        } else {
            handleNullIntent(intent);
        }
        LogUtils.LOGE_MESSAGE(intent.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent with the same code and
        // replaces its extras with this intent's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        if (checkUserStatus()) {
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            mNotificationManager.notify(1, builder.build());
        }
    }

    /**
     * Check user status for push notification
     *
     * @return boolean
     */
    private boolean checkUserStatus() {
        // Rules in order: no Myself record sends nothing; logged in without a partner always
        // sends; a paired user gets nothing while showBeginnerTutorial returns true or all
        // notifications are off; otherwise a running app needs in-app notifications enabled and a
        // background app always sends.
        boolean isSendNotification = false;
        // Show notification only in case user is logged in
        if (mMyself != null) {
            // Show notification in case user is logging in, but not paired
            if (mMyself != null && !mMyself.hasPartner()) {
                isSendNotification = true;
            } else if (!TutorialHelper.showBeginnerTutorial(getApplicationContext())) {
                // Only when all push notifications are enabled
                if (mPush.isAllNotificationEnable(getApplicationContext())) {
                    if (Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                        // Show notification in case application is running and in-app notification is enabled
                        if (mPush.isInAppNotificationEnabled()) {
                            isSendNotification = true;
                        }
                    } else {
                        // Show notification in case application is in background
                        isSendNotification = true;
                    }
                }
            }
        }
        return isSendNotification;
    }
}
