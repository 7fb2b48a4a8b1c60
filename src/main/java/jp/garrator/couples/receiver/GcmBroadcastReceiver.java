/*
 * Routes an incoming push intent to the app's own GcmIntentService under a wake lock.
 */
package jp.garrator.couples.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.garrator.couples.service.GcmIntentService;

/**
 * GCM のメッセージ (com.google.android.c2dm.intent.RECEIVE) を受けて、端末を起こしたまま GcmIntentService に渡す。
 * GcmIntentService が処理を終えると completeWakefulIntent を呼ぶ。
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent itself is given an explicit component, so its extras reach the
        // service as they arrived.
        ComponentName component = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
        // RESULT_OK tells the sender of an ordered broadcast that the message was handled.
        setResultCode(Activity.RESULT_OK);
    }
}
