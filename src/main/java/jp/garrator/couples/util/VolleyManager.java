/*
 * Holds one Volley RequestQueue for the process behind an eagerly created singleton. init must run
 * before getRequestQueue returns anything but null, and later init calls keep the first queue.
 * requestAllClear cancels every queued or running request by passing a filter that accepts all of
 * them.
 */
package jp.garrator.couples.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * アプリで一つの Volley RequestQueue を持つ
 */
public class VolleyManager {

    private static final VolleyManager sInstance = new VolleyManager();

    private RequestQueue mRequestQueue;

    private VolleyManager() {
    }

    public static VolleyManager getInstance() {
        return sInstance;
    }

    /** Application.onCreate で一度呼ぶ */
    public void init(Context context) {
        if (mRequestQueue == null) {
            // The application context is passed, so the queue does not hold on to the Activity or
            // other short-lived context it was given.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /** 待機中・実行中のリクエストを全てキャンセルする */
    public void requestAllClear() {
        // Before init there is no queue, so this does nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
