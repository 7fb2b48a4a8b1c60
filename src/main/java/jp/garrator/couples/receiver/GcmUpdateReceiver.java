/*
 * Forwards any broadcast it receives to a Receive callback without delay, posting it to the
 * supplied Handler so the callback runs on that Handler's thread.
 */
package jp.garrator.couples.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class GcmUpdateReceiver extends BroadcastReceiver {
    private final Handler handler;

    private Receive receive;

    public interface Receive{
        void onReceive();
    }

    public GcmUpdateReceiver(Handler handler, Receive rec) {
        super();
        this.handler = handler;
        receive = rec;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Posting lets onReceive return at once; neither the Context nor the Intent is passed on,
        // so the callback only learns that a broadcast happened.
        handler.post(new Runnable() {
            @Override
            public void run() {
                receive.onReceive();
            }
        });
    }
}
