/*
 * Runs queued tasks on a fixed number of threads that all take from one shared deque. postFirst
 * puts a task at the head so it runs next, and postLast puts it at the tail. A task running on a
 * worker can park its own thread with waitCurrentThread. That thread wakes after 60 seconds,
 * through wakeCurrentThread, or when a connectivity broadcast finds the network up and calls
 * wakeAll. start must be called once before queued tasks run.
 */
package com.elvovia.oemad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class WorkerThreadPool implements TaskExecutor {
    /**
     * Filled only by start, which pairs each thread with its own lock so threads can be found and
     * woken.
     */
    private final List<Worker> workers = Collections.synchronizedList(new ArrayList<Worker>());
    private final int threadCount;
    private final BlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>();
    private final DeviceInfo connectivityChecker;
    private final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * On any connectivity change it wakes every parked worker, but only if the network is
     * connected at that moment.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectivityChecker.isNetworkConnected(context)) {
                wakeAll();
            }
        }
    };

    private static final String TAG = WorkerThreadPool.class.toString();

    WorkerThreadPool(Context context, DeviceInfo connectivityChecker, int nThreads) {
        this.connectivityChecker = connectivityChecker;
        // The receiver is registered on the application context, so it is not tied to the caller's
        // lifetime.
        context.getApplicationContext().registerReceiver(connectivityReceiver, connectivityFilter);
        this.threadCount = nThreads;
    }

    @Override
    public void start() {
        for (int i = 0; i < threadCount; i++) {
            // Used only for wait and notify; it guards no data.
            final Object lock = new Object();
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // takeFirst blocks until a task arrives. An interrupt ends the worker;
                            // a runtime exception from a task is logged and the worker keeps going.
                            taskQueue.takeFirst().run();
                        } catch (InterruptedException e) {
                            break;
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Task failed", e);
                        }
                    }
                }
            });
            thread.start();
            workers.add(new Worker(thread, lock));
        }
    }

    @Override
    public void wakeAll() {
        for (Worker worker : workers) {
            synchronized (worker.lock) {
                // notify reaches a thread only if it is already waiting on this lock; a wake sent
                // with no waiter is lost.
                worker.lock.notify();
            }
        }
    }

    @Override
    public void wakeCurrentThread() {
        for (Worker worker : workers) {
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    worker.lock.notify();
                }
            }
        }
    }

    @Override
    public void waitCurrentThread() throws InterruptedException {
        for (Worker worker : workers) {
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    // Waits at most 60 seconds. A caller that is not a pool thread matches no
                    // worker and returns at once without waiting.
                    worker.lock.wait(60 * 1000);
                }
            }
        }
    }

    @Override
    public void postFirst(Runnable task) {
        taskQueue.addFirst(task);
    }

    @Override
    public void postLast(Runnable task) {
        taskQueue.addLast(task);
    }

    private static final class Worker {
        Worker(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
        final Thread thread;
        final Object lock;
    }
}
