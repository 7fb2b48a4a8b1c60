/*
 * Routes work through a background handler thread. Submit, retry and runnable messages hand work
 * to a fixed pool of four threads, while success and failure messages move the action's callback
 * onto the main thread. An action goes to the pool through sendRequestSubmit or sendRequestRetry,
 * then back to the main thread through sendRequestSuccess or sendRequestFailure. A shared instance
 * built on the main looper sits in a static field.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class Dispatcher {
    static Dispatcher instance = new Dispatcher(new Handler(Looper.getMainLooper()));

    private static final int REQUEST_SUBMIT = 0;
    private static final int REQUEST_SUCCESS = 1;
    private static final int REQUEST_FAILURE = 2;
    private static final int EXECUTE_RUNNABLE = 3;
    private final int THREAD_COUNT = 4;

    private final DispatcherThread dispatcherThread;
    private final Handler handler;
    private final Handler mainHandler;
    private final ExecutorService service;

    Dispatcher(Handler mainHandler) {
        this.service = Executors.newFixedThreadPool(THREAD_COUNT);
        this.dispatcherThread = new DispatcherThread();
        // The thread must be started before getLooper, which waits for the thread's looper and
        // returns null if the thread never started.
        this.dispatcherThread.start();
        this.handler = new DispatcherHandler(dispatcherThread.getLooper(), this);
        this.mainHandler = mainHandler;
    }

    void sendRequestSubmit(Action<?> action) {
        handler.sendMessage(handler.obtainMessage(REQUEST_SUBMIT, action));
    }

    private void performRequestSubmit(Action<?> action) {
        Future<?> future = this.service.submit(action);
        // The pool's Future is stored on the action after submission.
        action.future = future;
    }

    void sendRequestSuccess(Action<?> action) {
        handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, action));
    }

    private void performRequestSuccess(final Action<?> action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                action.success();
            }
        });
    }

    void sendRequestFailure(Action<?> action) {
        handler.sendMessage(handler.obtainMessage(REQUEST_FAILURE, action));
    }

    private void performRequestFailure(final Action<?> action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                action.failure();
            }
        });
    }

    void sendRequestRetry(Action<?> action, long waitMills) {
        // A retry reuses the submit message, so after waitMills the action is submitted to the
        // pool again.
        handler.sendMessageDelayed(handler.obtainMessage(REQUEST_SUBMIT, action), waitMills);
    }

    void shutdown() {
        // Posted at the front of the queue so it runs before pending messages. Quitting the looper
        // drops those messages and any later sends. The pool takes no new work but lets running
        // tasks finish.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                dispatcherThread.quit();
                service.shutdown();
            }
        });
    }

    void performRunnable(Runnable runnable) {
        performRunnableDelayed(runnable, 0);
    }

    void performRunnableDelayed(Runnable runnable, long waitMills) {
        // The runnable waits on the dispatcher thread only for the delay, then executes on the
        // pool, not on the dispatcher thread.
        handler.sendMessageDelayed(handler.obtainMessage(EXECUTE_RUNNABLE, runnable), waitMills);
    }

    void performRunnableOnMainThread(Runnable runnable)  {
        // Unlike performRunnable, these run straight on the main thread without passing through
        // the dispatcher thread.
        mainHandler.post(runnable);
    }

    void performRunnableOnMainThreadDelayed(Runnable runnable, long waitMills) {
        mainHandler.postDelayed(runnable, waitMills);
    }

    private static class DispatcherHandler extends Handler {
        private Dispatcher dispatcher;

        public DispatcherHandler(Looper looper, Dispatcher dispatcher) {
            super(looper);
            this.dispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the dispatcher thread. Each case casts msg.obj to the type its sender
            // stored, and unknown codes are ignored.
            switch (msg.what) {
                case REQUEST_SUBMIT: {
                    dispatcher.performRequestSubmit((Action<?>) msg.obj);
                    break;
                }
                case REQUEST_SUCCESS: {
                    dispatcher.performRequestSuccess((Action<?>) msg.obj);
                    break;
                }
                case REQUEST_FAILURE: {
                    dispatcher.performRequestFailure((Action<?>) msg.obj);
                    break;
                }
                case EXECUTE_RUNNABLE: {
                    Runnable runnable = (Runnable) msg.obj;
                    dispatcher.service.execute(runnable);
                    break;
                }
                default:
            }
        }
    }

    private static class DispatcherThread extends HandlerThread {

        public DispatcherThread() {
            // Background priority keeps the message-routing thread from competing with UI work.
            super("Dispatcher-dac-ma", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }
}
