/*
 * Process-wide singleton that holds two unbounded blocking queues of long values. Every method is
 * synchronized on the single instance. add appends to the consumer queue, and remove drops its
 * head; poll returns null on an empty queue, so remove is then a no-op. The remover queue works
 * only as a marker, set by addRemove and cleared by clearRemover.
 */
package jp.garrator.couples.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueManager {

    private static QueueManager queueManager = new QueueManager();
    private final BlockingQueue<Long> queueConsumer = new LinkedBlockingQueue<>();
    private final BlockingQueue<Long> queueRemover = new LinkedBlockingQueue<>();

    public static QueueManager getInstance() {
        return queueManager;
    }

    public synchronized void add(final long data) {
        queueConsumer.offer(data);
    }

    public synchronized void remove() {
        queueConsumer.poll();
    }

    public synchronized void addRemove() {
        // No method of this class reads the stored value. hasRemoveQueue only checks whether any
        // entry is present.
        queueRemover.offer((long) 0);
    }

    public synchronized boolean hasQueue() {
        return !queueConsumer.isEmpty();
    }

    public synchronized void clearRemover() {
        queueRemover.clear();
    }

    public synchronized boolean hasRemoveQueue() { return !queueRemover.isEmpty(); }

    public synchronized int size() {
        return queueConsumer.size();
    }
}
