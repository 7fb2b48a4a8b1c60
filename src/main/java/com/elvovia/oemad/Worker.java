/*
 * A start/stop contract for a background worker; AdDownloadWorker implements it with one thread.
 */
package com.elvovia.oemad;

interface Worker {
    public void start();
    public void stop();
}
