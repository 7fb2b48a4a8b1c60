/*
 * Listens for close-system-dialogs, screen-off and screen-on broadcasts and forwards each of them
 * to a single onClose callback. The caller registers it using the filter from getFilter and must
 * set a listener through setListener before any broadcast arrives.
 */
package jp.garrator.couples.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.garrator.couples.util.LogUtils;

public class BaseReceiver extends BroadcastReceiver {
    public interface OnReceiveListener{
        public void onClose();
    }

    private IntentFilter mFilter = new IntentFilter();

    /**
     * The filter is filled once here, so every caller of getFilter registers for exactly these
     * three actions.
     */
    public BaseReceiver() {
        mFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        mFilter.addAction("android.intent.action.SCREEN_OFF");
        mFilter.addAction("android.intent.action.SCREEN_ON");
    }

    protected OnReceiveListener mListener;

    public void setListener(OnReceiveListener listener) {
        mListener = listener;
    }

    public IntentFilter getFilter() {
        return mFilter;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();
        LogUtils.LOGE("baseReceiver", action);

        // every filtered action closes the listener
        if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
            // All three branches call the same callback, so these actions behave alike; any other
            // action that reaches this receiver is only logged.
            mListener.onClose();
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            mListener.onClose();
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            mListener.onClose();
        }

    }
}
