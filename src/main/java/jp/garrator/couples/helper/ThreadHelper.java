/*
 * Moves work between the main thread and a shared pool of background threads. A Handler on the
 * main Looper runs UI work, at once or after a delay, and a cached thread pool runs background
 * work, creating threads as needed.
 */
package jp.garrator.couples.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * メインスレッドとバックグラウンドスレッドの切り替えヘルパー
 */
public class ThreadHelper {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void runOnUi(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    /**
     * background を別スレッドで実行し、終わったら ui をメインスレッドで実行する
     */
    public static void runInBackgroundThenUi(final Runnable background, final Runnable ui) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                background.run();
                // Posted only after background returns normally; if background throws, ui never
                // runs.
                sMainHandler.post(ui);
            }
        });
    }

    public static void delayOnMainThread(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }
}
