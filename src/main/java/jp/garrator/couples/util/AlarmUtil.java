/*
 * Schedules one reminder alarm for an upcoming event by chaining asynchronous steps: app status,
 * then the calendar list when a stored flag asks for it, then the user's channels, then events.
 * Each step starts the next only from its success callback, so any failure ends the chain quietly
 * and no alarm is set. The event step rebuilds month caches on a worker thread and picks an event
 * with Event.findByAlarmEvent. Back on the main thread, it packs a message and a target into a
 * broadcast for AlarmBroadcastReceiver. getNotificationMessage, getAlarmTarget and
 * getWakeupTimeInMillis are public helpers that this step reuses, and cancelAlarm removes the
 * scheduled broadcast.
 */
package jp.garrator.couples.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.List;
import java.util.TimeZone;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.EventChannelBanner;
import jp.garrator.couples.receiver.AlarmBroadcastReceiver;
import jp.garrator.couples.ui.calendar.EventAlarmSettingActivity;
import jp.garrator.couples.util.cache.AlarmEventCache;

import org.joda.time.DateTime;

public class AlarmUtil {
    private static final String TAG = AlarmUtil.class.getSimpleName();
    /**
     * Extra keys put on the broadcast intent; whatever handles the broadcast must read back the
     * same strings.
     */
    private static final String ALARM_MESSAGE = "message";
    private static final String ALARM_TARGET = "t";
    /**
     * Shared by setAlarm and cancelAlarm. PendingIntent matching ignores extras, so with this code
     * and the same receiver a new alarm replaces the old one and cancelAlarm reaches it.
     * FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    private static final int ALARM_REQUEST = 0;

    /**
     * Returns at once and does all its work in callbacks. Because the request code is fixed,
     * repeated calls keep replacing one registered alarm rather than adding more.
     */
    public static void setAlarm(final Context context) {
        App.getStatus(context, new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App response) {
                // The flag means the channel catalogue is fetched only when needed. It is cleared
                // only after the category map arrives.
                if (!App.isNeedNewCalendarsList(context)) {
                    // カレンダーリストは取得済みなので、ユーザのチャンネル一覧だけ取得する
                    getMyChannelsFromServer(context);
                } else {
                    // カレンダーリストの取得が必要なときは、まずサーバから取得する
                    EventChannel.getEventChannels(context, new RequestListener.SuccessListener<List<EventChannelBanner>>() {
                                @Override
                                public void onResponse(List<EventChannelBanner> eventChannelBanners) {
                                    // なにもしない
                                }
                            }, new RequestListener.SuccessListener<SparseArray<List<EventChannel>>>() {
                                @Override
                                public void onResponse(SparseArray<List<EventChannel>> categoryIdToEventChannels) {
                                    // Cleared before moving on, so later runs skip this fetch. A
                                    // failure above leaves the flag set, so the next run fetches
                                    // again.
                                    App.setNeedNewCalendarsList(context, false);
                                    getMyChannelsFromServer(context);
                                }
                            }, new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // なにもしない
                                }
                            }
                    );
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // Do nothing
            }
        });
    }

    /**
     * Refreshes the user's channels from the server, runs EventChannel.findIsSubscribed on a pool
     * thread, then moves on to getEvents.
     */
    private static void getMyChannelsFromServer(final Context context) {
        EventChannel.getUserEventChannels(context,
                new RequestListener.SuccessListener<List<EventChannel>>() {
                    @Override
                    public void onResponse(List<EventChannel> response) {
                        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queuing it
                        // behind other AsyncTasks on the default serial executor.
                        new AsyncTask<Void, Void, List<EventChannel>>() {
                            @Override
                            protected List<EventChannel> doInBackground(Void... params) {
                                return EventChannel.findIsSubscribed();
                            }

                            @Override
                            protected void onPostExecute(List<EventChannel> eventChannels) {
                                super.onPostExecute(eventChannels);
                                // onPostExecute runs on the main thread after doInBackground
                                // finishes, so the event step always starts after the subscription
                                // query.
                                getEvents(context);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // Do nothing
                    }
                });
    }

    /**
     * Does nothing unless App.isNeedNewEventsList is true. When it is true, it fetches events,
     * builds caches for three months and schedules the event chosen by findByAlarmEvent.
     */
    private static void getEvents(final Context context) {
        // イベントリストの更新が必要ないときは再度取得しない
        if (App.isNeedNewEventsList(context)) {
            // イベントを新規取得する
            Event.getEvents(new RequestHelper.OnFinishListener() {
                @Override
                public void onFinishPart(Object object) {
                    // Do nothing
                }

                @Override
                public void onFinish() {
                    new AsyncTask<Void, Void, Event>() {
                        @Override
                        protected Event doInBackground(Void... params) {
                            AlarmEventCache cache = new AlarmEventCache();

                            // とりあえず今月のキャッシュを作る
                            DateTime selectedDateTime = CalendarUtils.getZonedDateTime();
                            cache.createCacheIn(selectedDateTime);

                            // 30日通知のために来月になることを考えて、来々月のキャッシュも作る
                            cache.createCacheIn(selectedDateTime.plusMonths(1));
                            cache.createCacheIn(selectedDateTime.plusMonths(2));

                            // UTC+9:00ならoffsetMinute = 540
                            return Event.findByAlarmEvent(getUtcOffsetMinute());
                        }

                        @Override
                        protected void onPostExecute(Event event) {
                            super.onPostExecute(event);
                            // A null event leaves whatever alarm is already registered untouched,
                            // because no cancel is issued here.
                            if (event != null) {
                                String alarmMessage = getNotificationMessage(context, event);
                                String alarmTarget = getAlarmTarget(event);
                                // getNotificationMessage yields null for ALARM_NONE or for a
                                // reminder value that matches no item, and either case skips
                                // scheduling.
                                if (TextUtils.isEmpty(alarmMessage) || TextUtils.isEmpty(alarmTarget)) {
                                    return;
                                }
                                Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
                                intent.putExtra(ALARM_MESSAGE, alarmMessage);
                                intent.putExtra(ALARM_TARGET, alarmTarget);
                                LogUtils.LOGD(TAG, "setAlarm message[" + alarmMessage + "] target[" + alarmTarget + "] wakeupTime[" + new DateTime(getWakeupTimeInMillis(event)).toString("yyyy/MM/dd HH:mm:ss") + "]");
                                PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP takes wall-clock epoch millis and wakes the device.
                                // AlarmManager fires a time that has already passed right away.
                                am.set(AlarmManager.RTC_WAKEUP, getWakeupTimeInMillis(event), sender);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void error(CouplesError error) {
                    // なにもしない
                }

            });
        }
    }

    /**
     * アラーム通知時に表示するメッセージを作る
     */
    public static String getNotificationMessage(Context context, Event event) {
        // Picks a template by comparing the reminder minutes with each AlarmSettingItem in turn. A
        // value that matches none leaves result null.
        String result = null;
        Resources resources = context.getResources();
        int reminderMinutes = event.getEventReminderMinutes();
        if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE.getReminderMinutes() == reminderMinutes) {
            // ALARM_NONEなときはNull
            result = null;
        } else {
            // 開始時間を取得
            DateTime startTime = new DateTime(event.getStartAt());
            // Shifts by the raw zone offset before the clock fields are read. With an offset of
            // 540, a DateTime whose hour reads 10:00 becomes 19:00, and the message shows 19:00.
            startTime = startTime.plusMinutes(getUtcOffsetMinute());
            // Only the starting-time and 10-minute templates receive hour and minute. The other
            // templates take the title alone.
            if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_STARTING_TIME.getReminderMinutes() == reminderMinutes) {
                int startHour = startTime.getHourOfDay();
                int startMinute = startTime.getMinuteOfHour();
                result = String.format(resources.getString(R.string.calendar_alarm_starting_time_message), event.getEventTitle(), startHour, startMinute);
            } else if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_10MINUTES_BEFORE.getReminderMinutes() == reminderMinutes) {
                int startHour = startTime.getHourOfDay();
                int startMinute = startTime.getMinuteOfHour();
                result = String.format(resources.getString(R.string.calendar_alarm_10minutes_before_message), event.getEventTitle(), startHour, startMinute);
            } else if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_30MINUTES_BEFORE.getReminderMinutes() == reminderMinutes) {
                result = String.format(resources.getString(R.string.calendar_alarm_30minutes_before_message), event.getEventTitle());
            } else if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_1HOUR_BEFORE.getReminderMinutes() == reminderMinutes) {
                result = String.format(resources.getString(R.string.calendar_alarm_1hour_before_message), event.getEventTitle());
            } else if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_1DAY_BEFORE.getReminderMinutes() == reminderMinutes) {
                result = String.format(resources.getString(R.string.calendar_alarm_1day_before_message), event.getEventTitle());
            } else if (EventAlarmSettingActivity.AlarmSettingItem.ALARM_1WEEK_BEFORE.getReminderMinutes() == reminderMinutes) {
                result = String.format(resources.getString(R.string.calendar_alarm_1week_before_message), event.getEventTitle());
            }
        }
        return result;
    }

    /**
     * Event start minus its reminder minutes, as epoch millis, so the zone plays no part. Example:
     * a 19:00 start with 30 reminder minutes gives 18:30.
     */
    public static long getWakeupTimeInMillis(Event event) {
        DateTime startTime = new DateTime(event.getStartAt());
        return startTime.minusMinutes(event.getEventReminderMinutes()).getMillis();

    }

    /**
     * Builds the relative link carried by the alarm. Transient (recurring) instances also carry
     * the series id and the instance's original start in epoch millis, so the link names one
     * occurrence.
     */
    public static String getAlarmTarget(Event event) {
        String alarmTarget;
        if (event.isTransientEvent()) {
            // 繰り返しイベントのカレンダー詳細画面に遷移する
            alarmTarget = String.format("events?event_id=%d&recurring_event_id=%d&original_start_at=%d",
                    event.getIdentity(),
                    event.getRecurringEventId(),
                    event.getOriginalStartAt().getTime());
        } else {
            // イベントカレンダー詳細画面に遷移する
            alarmTarget = String.format("events?event_id=%d", event.getIdentity());
        }
        return alarmTarget;
    }

    /**
     * getRawOffset is in milliseconds and leaves out any daylight-saving shift. For UTC+9,
     * 32,400,000 / 1000 / 60 = 540; for UTC−3:30 the result is −210.
     */
    public static int getUtcOffsetMinute() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getRawOffset() / 1000) / 60;
    }

    /**
     * Rebuilds a PendingIntent equal to the one setAlarm registered, with the same receiver and
     * request code, so AlarmManager.cancel removes it. The extras do not need to match.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


}
