/*
 * Forwards an alarm broadcast to AlarmIntentService under a wake lock.
 */
package jp.garrator.couples.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.garrator.couples.service.AlarmIntentService;

/**
 * AlarmUtil が仕掛けたリマインダーのアラームを受けて、extras ("message", "t") ごと AlarmIntentService に渡す。
 */
public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmIntentService.class);
        // getExtras is null when the alarm carried none; the service then starts without extras.
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // The wake lock taken here stays held until the service calls completeWakefulIntent.
        startWakefulService(context, service);
    }
}
