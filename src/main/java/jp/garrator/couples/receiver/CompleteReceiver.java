/*
 * Runs a callback two seconds after any broadcast, scheduling it on the Handler given to the
 * constructor so it runs on that Handler's thread.
 */
package jp.garrator.couples.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class CompleteReceiver extends BroadcastReceiver {
    private final Handler handler;

    private Receive receive;

    public interface Receive{

        public void onReceive();
    }

    public CompleteReceiver(Handler handler, Receive rec) {
        super();
        this.handler = handler;
        receive = rec;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        // The delay is 2000 milliseconds, and each broadcast schedules its own run, so three
        // broadcasts in quick succession call onReceive three times.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                receive.onReceive();
            }
        }, 2000);
	}
}
