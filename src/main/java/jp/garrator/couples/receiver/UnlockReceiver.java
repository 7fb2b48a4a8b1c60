/*
 * Turns the passcode-unlock broadcast into a call on a Receive callback, posted through the
 * Handler given to the constructor.
 */
package jp.garrator.couples.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * パスコードロック解除 (action "passcode_unlock") を受け取り、Handler のスレッドでコールバックする
 */
public class UnlockReceiver extends BroadcastReceiver {
    private final Handler handler;

    private final Receive receive;

    public interface Receive {

        void onReceive();
    }

    public UnlockReceiver(Handler handler, Receive rec) {
        super();
        this.handler = handler;
        receive = rec;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posting instead of calling directly runs the callback on the Handler's thread, after
        // onReceive returns, whatever thread delivered the broadcast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                receive.onReceive();
            }
        });
    }
}
