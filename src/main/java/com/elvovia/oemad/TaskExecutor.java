/*
 * Starts workers, queues tasks at front or back, and parks or wakes threads.
 */
package com.elvovia.oemad;

interface TaskExecutor {
    void start();
    void wakeAll();
    void wakeCurrentThread();
    void waitCurrentThread() throws InterruptedException;
    void postFirst(Runnable task);
    void postLast(Runnable task);
}
