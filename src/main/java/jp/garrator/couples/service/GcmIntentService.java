/*
 * Handles incoming push messages on the IntentService worker thread, turning each regular message
 * into a status-bar notification, an optional pop-up activity and a broadcast. The payload Bundle
 * is read through small key getters. sendNotification checks the user state and builds the
 * notification, createPendingIntent picks the screen a tap opens from the target prefix, and
 * sendUpdateBroadcast maps the same target to a broadcast action. The Myself and Push records are
 * loaded once in the constructor and shared by all these methods for the life of the service
 * instance. Each call ends by releasing the wake lock taken through GcmBroadcastReceiver.
 */
package jp.garrator.couples.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.garrator.couples.R;
import jp.garrator.couples.delegate.IntentServiceDelegate;
import jp.garrator.couples.helper.SoundHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.GcmBroadcastReceiver;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.ui.talk.TalkNotificationActivity;
import jp.garrator.couples.ui.trend.ArticleNotificationActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GcmIntentUtil;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.wasabeef.glide.transformations.CropSquareTransformation;

public class GcmIntentService extends IntentService {
    public static final String TARGET = "target";

    /**
     * Extra key for the payload's unread value on the tap intent built by createPendingIntent.
     */
    public static final String UNREAD = "unread";

    /**
     * Fixed id passed to every notify call, so each new message replaces the previous notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Class names compared against the running activities in isActiveChat.
     */
    private static final String MAIN_ACTIVITY_CLASS_NAME = MainActivity.class.getName();
    private static final String TALK_ACTIVITY_CLASS_NAME = TalkActivity.class.getName();

    /**
     * May be null, which makes checkUserStatus return false and sends createPendingIntent to the
     * delegate's intent.
     */
    private Myself mMyself;
    private Push mPush;
    private IntentServiceDelegate mIntentServiceDelegate;

    /**
     * The records are read only here, so changes made to them after this instance is created are
     * not seen by its later intents.
     */
    public GcmIntentService() {
        super("GcmIntentService");
        mMyself = Myself.find();
        mPush = Push.find();
        mIntentServiceDelegate = new IntentServiceDelegate(mMyself, mPush);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular messages are handled; send errors and deleted messages are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The notification is built before the update broadcast; the broadcast still goes
                // out when sendNotification returns early because checkUserStatus refused.
                sendNotification(extras);
                sendUpdateBroadcast(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Payload getters read short keys from the push Bundle; message, sticker and sticon message
     * default to an empty string when absent, while the others return null.
     */
    private String getMessage(Bundle bundle) {
        return bundle.getString("message", "");
    }

    private String getColor(Bundle bundle) {
        return bundle.getString("c");
    }

    private String getSound(Bundle bundle) {
        return bundle.getString("sound");
    }

    private String getUnread(Bundle bundle) {
        return bundle.getString("u");
    }

    private String getTarget(Bundle bundle) {
        // The target string drives all routing below: its prefix is matched against TargetItem
        // targets, and it may carry markers such as display_at or background.
        return bundle.getString("t");
    }

    private String getThumbnailImageUrl(Bundle bundle) {
        return bundle.getString("thumbnail_image_url");
    }

    private String getSticker(Bundle bundle) {
        return bundle.getString("stkr", "");
    }

    private String getSticonMessage(Bundle bundle) {
        return bundle.getString("r", "");
    }

    /**
     * Hands filling the tap intent to IntentServiceDelegate; used for the COUPLES target and when
     * no partner user can be found.
     */
    private void handleNullIntent(Intent intent) {
        mIntentServiceDelegate.handleNullIntent(this, intent);
    }

    private void sendNotification(Bundle bundle) {
        // When checkUserStatus refuses, nothing is posted and no pop-up starts.
        if (!checkUserStatus()) {
            return;
        }

        final String msg = getMessage(bundle);
        final String target = getTarget(bundle);
        final String thumbnailImageUrl = getThumbnailImageUrl(bundle);
        LogUtils.LOGD("GcmIntentService", "target[" + target + "]");

        // The chat pop-up shows the sticon text when present and otherwise the plain message; the
        // notification itself always uses the plain message.
        String sticonMessage = getSticonMessage(bundle);
        if (TextUtils.isEmpty(sticonMessage)) {
            sticonMessage = msg;
        }
        String stickerId = getSticker(bundle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The delegate sets vibration and lights and returns the builder, and the returned
        // reference is the one used from here on.
        builder = mIntentServiceDelegate.setVibrateAndLights(this, builder);
        builder.setSound(SoundHelper.getSelectedSoundUri(this));
        // createPendingIntent can also start a talk fetch or set an alarm, so these side effects
        // happen for every notification that passes checkUserStatus.
        builder.setContentIntent((createPendingIntent(bundle)));
        builder.setSmallIcon(R.drawable.ic_stat_notify_msg);

        // While the chat is on screen, the large icon, ticker and text are not set; only the small
        // icon, vibration, lights, sound and the tap intent go into the notification.
        if (!isActiveChat(target, msg)) {
            Bitmap userThumbnailImage = null;
            if (!TextUtils.isEmpty(thumbnailImageUrl)) {
                try {
                    // Glide's blocking get() works here because onHandleIntent runs on a worker
                    // thread; the image is cropped to a square for use as the large icon.
                    userThumbnailImage = Glide.with(this)
                            .load(thumbnailImageUrl)
                            .asBitmap()
                            .transform(new CropSquareTransformation(getApplicationContext()))
                            .into(-1, -1).get();
                } catch (InterruptedException e) {
                    // On interruption or a failed load the thumbnail stays null and the app icon
                    // is used instead.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // Both branches set the same title, ticker, big text, priority and auto-cancel; only
            // the large icon differs.
            if (userThumbnailImage == null) {
                builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                        .setSmallIcon(R.drawable.ic_stat_notify_msg)
                        .setTicker(msg)
                        .setContentTitle(getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentText(msg);
            } else {
                builder.setLargeIcon(userThumbnailImage)
                        .setSmallIcon(R.drawable.ic_stat_notify_msg)
                        .setTicker(msg)
                        .setContentTitle(getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentText(msg);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // A chat target opens the chat pop-up unless it contains display_at or background, and an
        // article target opens the trend pop-up. For example, a target that starts with the chats
        // prefix and contains background gets only the notification.
        if (!TextUtils.isEmpty(target) && target.startsWith(TargetItem.CHATS.target)
                && !target.contains("display_at") && !target.contains("background")) {
            startChatNotificationDialogActivity(target, sticonMessage, stickerId);
        } else if (!TextUtils.isEmpty(target) && target.startsWith(TargetItem.ARTICLES.target)) {
            startTrendNotificationDialogActivity(target, msg, thumbnailImageUrl);
        }
    }

    /**
     * Scans every TargetItem without stopping, so when several prefixes match, the last one in
     * enum order sets the action. An empty or unmatched target still sends a broadcast, with an
     * empty action string.
     */
    private void sendUpdateBroadcast(Bundle bundle) {
        String target = getTarget(bundle);
        String action = "";
        if (!TextUtils.isEmpty(target)) {
            for (TargetItem targetItem : TargetItem.values()) {
                if (target.startsWith(targetItem.target)) {
                    action = targetItem.getAction();
                }
            }
        }
        final Intent intentResponse = new Intent();
        intentResponse.setAction(action);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intentResponse);
    }

    /**
     * Builds the intent a tap on the notification opens. With no Myself or no stored partner user,
     * the delegate prepares it. Otherwise the unread value and message are attached and the target
     * prefix picks the destination, and an empty target opens MainActivity directly. Request code
     * 0 with FLAG_CANCEL_CURRENT replaces any matching pending intent, so the latest extras are
     * the ones delivered.
     */
    private PendingIntent createPendingIntent(Bundle bundle) {
        final String msg = getMessage(bundle);
        final String unread = getUnread(bundle);
        final String target = getTarget(bundle);
        PendingIntent contentIntent;
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (mMyself == null || User.findByIdentity(mMyself.getPartnerId()) == null) {
            handleNullIntent(intent);
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            if (unread != null) {
                intent.putExtra(GcmIntentService.UNREAD, unread);
            }
            intent.putExtra("jp.garrator.couples.PUSH_MESSAGE", msg);

            outer:
            if (!TextUtils.isEmpty(target)) {
                // Every branch below starts from this data URI, built from the target, and from
                // the target extra.
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(target)));
                intent.putExtra("jp.garrator.couples.TARGET", target);

                // Unlike sendUpdateBroadcast, only the first matching TargetItem is handled,
                // because break outer leaves the labelled block after one switch. INVITES is
                // skipped when the target contains its action. If nothing matches, the ACTION_VIEW
                // intent keeps only its data and extras, with no class set.
                for (TargetItem targetItem : TargetItem.values()) {
                    if ((targetItem == TargetItem.INVITES && target.contains(targetItem.getAction())) ||
                            !target.startsWith(targetItem.target)) {
                        continue;
                    }

                    switch (targetItem) {
                        case COUPLES:
                            handleNullIntent(intent);
                            break;
                        case CHATS:
                            // When the app is the first task, a display_at target gets
                            // GcmIntentUtil's intent. Otherwise MainActivity opens on the talk tab
                            // with CLEAR_TOP, and a talk fetch starts first if neither
                            // MainActivity nor TalkActivity is active and the target lacks
                            // background.
                            if (Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                                if (target.contains("display_at")) {
                                    intent = GcmIntentUtil.getTargetIntent(this, target, intent);
                                } else {
                                    if (!target.contains("background") &&
                                            !Utils.isActiveActivity(getApplicationContext(), MainActivity.class.getName()) &&
                                            !Utils.isActiveActivity(getApplicationContext(), TalkActivity.class.getName())) {
                                        fetchLatestTalkMessage();
                                    }
                                    intent.setClass(this, MainActivity.class);
                                    intent.putExtra("main_tab_position", ActionBarTabItem.TALK.getId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                            } else {
                                // In this branch the class is always MainActivity, and the talk
                                // tab is chosen only when the target lacks display_at.
                                intent.setClass(this, MainActivity.class);
                                if (!target.contains("display_at")) {
                                    if (!Utils.isActiveActivity(getApplicationContext(), MainActivity.class.getName()) &&
                                            !Utils.isActiveActivity(getApplicationContext(), TalkActivity.class.getName()) &&
                                            !target.contains("background")) {
                                        fetchLatestTalkMessage();
                                    }

                                    intent.setClass(this, MainActivity.class);
                                    intent.putExtra("main_tab_position", ActionBarTabItem.TALK.getId());
                                }
                            }
                            break;
                        case ALBUMS:
                        case PHOTOS:
                        case PROFILES:
                        case QUESTIONS:
                        case SETTINGS:
                        case NOTE:
                        case NEWS:
                        case MODAL:
                        case ARTICLES:
                        case LINKS:
                        case BROWSER:
                            // These targets get GcmIntentUtil's intent when the app is the first
                            // task and fall back to MainActivity otherwise.
                            if (Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                                intent = GcmIntentUtil.getTargetIntent(this, target, intent);
                            } else {
                                intent.setClass(this, MainActivity.class);
                            }
                            if (targetItem == TargetItem.PHOTOS) {
                                intent.putExtra("photo_activity_from", PhotoDetailActivity.From.NOTIFICATION);
                            }
                            break;
                        case HOME:
                            intent.setClass(this, MainActivity.class);
                            intent.putExtra("main_tab_position", ActionBarTabItem.HOME.getId());
                            break;
                        case EVENTS:
                        case CALENDAR:
                            if (Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                                intent = GcmIntentUtil.getTargetIntent(this, target, intent);
                            } else {
                                intent.putExtra("jp.garrator.couples.TARGET", target); // set target
                                intent.setClass(this, MainActivity.class);
                            }
                            // The alarm is set on both branches as soon as the pending intent is
                            // built, not when the notification is tapped.
                            AlarmUtil.setAlarm(this);
                            break;
                        default:
                            break;
                    }
                    break outer;
                }
            } else {
                intent.setClass(this, MainActivity.class);
                return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return contentIntent;
    }

    /**
     * If the chat pop-up is already showing, it is restarted with the new content whatever the
     * screen state. Otherwise it is suppressed when the screen is on and the app is the first
     * task, or when the setting for the current screen state is NONE. For example, with the screen
     * off and the screen-off type NONE, nothing starts.
     */
    private void startChatNotificationDialogActivity(String target, String sticonMessage, String stickerId) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        TalkHelper.ChatNotificationType chatNotificationTypeOnOn =
                TalkHelper.getNotifingWhenScreenOn(this);
        TalkHelper.ChatNotificationType chatNotificationTypeOnOff =
                TalkHelper.getNotifingWhenScreenOff(this);

        // A null Push does not block the pop-up; only an explicitly disabled setting does.
        if (mPush != null && !mPush.isPopUpNotificationEnabled()) {
            return;
        }
        if (Utils.isActiveActivity(getApplicationContext(),
                TalkNotificationActivity.class.getName())) {
            startActivity(TalkNotificationActivity.createIntent(getApplicationContext(),
                    target, sticonMessage, stickerId));
        } else {
            if ((powerManager.isScreenOn() &&
                    Utils.isAppLaunchedAsFirstTask(getApplicationContext())) ||
                    (powerManager.isScreenOn() &&
                            chatNotificationTypeOnOn.equals(TalkHelper.ChatNotificationType.NONE)) ||
                    (!powerManager.isScreenOn() &&
                            chatNotificationTypeOnOff.equals(TalkHelper.ChatNotificationType.NONE))) {
                return;
            }
            startActivity(TalkNotificationActivity.createIntent(getApplicationContext(),
                    target, sticonMessage, stickerId));
        }
    }

    /**
     * The trend pop-up starts only when it is not already showing, trend pop-ups are enabled and
     * the screen is off; with the screen on, only the notification appears.
     */
    private void startTrendNotificationDialogActivity(String target, String article, String iconUrl) {
        if (!Utils.isActiveActivity(getApplicationContext(), ArticleNotificationActivity.class.getName())
                && Push.isTrendPopUpNotificationEnabled(getApplicationContext())) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                startActivity(ArticleNotificationActivity.createIntent(getApplicationContext(),
                        target, article, iconUrl));
            }
        }
    }

    /**
     * A null Myself gives false, and a user without a partner is always notified. With a partner,
     * the beginner tutorial must no longer be showing and all notifications must be enabled.
     * Notification is then allowed when the app is not the first task, and when it is, only if
     * in-app notifications are on.
     */
    private boolean checkUserStatus() {
        boolean isSendNotification = false;
        if (mMyself != null) {
            if (mMyself != null && !mMyself.hasPartner()) {
                isSendNotification = true;
            } else if (!TutorialHelper.showBeginnerTutorial(getApplicationContext()) &&
                    Push.isAllNotificationEnable(getApplicationContext())) {
                if (!Utils.isAppLaunchedAsFirstTask(getApplicationContext())) {
                    isSendNotification = true;
                } else if (mPush.isInAppNotificationEnabled()) {
                    isSendNotification = true;
                }
            }
        }

        return isSendNotification;
    }

    /**
     * True only when the app is the first task, the target contains the chats prefix, the message
     * is empty or lacks the background-change text, and either MainActivity shows the talk tab or
     * TalkActivity is active. A background-change message therefore always gets the full
     * notification.
     */
    private boolean isActiveChat(String target, String msg) {
        boolean isActiveChat = false;
        if (Utils.isAppLaunchedAsFirstTask(getApplicationContext()) &&
                !TextUtils.isEmpty(target) && target.contains(TargetItem.CHATS.target) &&
                (TextUtils.isEmpty(msg) || !msg.contains(getResources().getString(R.string.chat_change_background_message)))) {
            if (Utils.isActiveActivity(getApplicationContext(), MAIN_ACTIVITY_CLASS_NAME) && MainActivity.isDisplayedTalk()) {
                isActiveChat = true;
            } else if (Utils.isActiveActivity(getApplicationContext(), TALK_ACTIVITY_CLASS_NAME)) {
                isActiveChat = true;
            }
        }

        return isActiveChat;
    }

    /**
     * Starts a talk message request through TalkMessage.getTalkContents; all four callbacks are
     * empty, so nothing in this class uses the response.
     */
    private void fetchLatestTalkMessage() {
        TalkMessage.getTalkContents(getApplicationContext(), false, TalkMessage.Type.TALK_MESSAGES,
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> talkMessages) {
                    }
                },
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> response) {
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }
}
