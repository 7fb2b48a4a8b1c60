/*
 * Runs a background thread that takes ads from a queue and makes each one's files present on the
 * device before handing it back for tracking. Those files are the movie, the optional preview and
 * postview images, and the shared resources listed in up to four sub-configs. For each file it
 * uses the stored copy if one can be read, and otherwise downloads it and stores it. A failed ad
 * waits on lock for up to a minute, or until a connectivity broadcast reports the network is up,
 * and then goes to the back of the queue. start and stop share lock with that wait, so at most one
 * loop thread is started at a time.
 */
package com.elvovia.oemad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.net.HttpURLConnection;
import java.util.Map;

final class AdDownloadWorker implements Worker {
    /**
     * Guards thread in start and stop, and is also the monitor that a failed load waits on and
     * that receiver notifies.
     */
    private final Object lock = new Object();
    private Thread thread;
    private final DeviceInfo deviceInfo;
    private final ResourceFetcher httpClient;
    private final AdStorage adCache;
    private final AdCache queue;

    public AdDownloadWorker(DeviceInfo deviceInfo, AdStorage adCache, AdCache queue, ResourceFetcher httpClient) {
        this.deviceInfo = deviceInfo;
        this.adCache = adCache;
        this.queue = queue;
        this.httpClient = httpClient;
    }

    /**
     * Loads in a fixed order and returns the first error: movie under ots, then preview under ots
     * + ".pre", then postview under ots + ".post", then each config's shared resource map. Parts
     * already marked isTotal are skipped, so a retried ad resumes where it failed. For example, if
     * the preview fails, the next call goes straight to the preview.
     */
    private VoidResult loadAd(Ad ad) {
        VoidResult result;
        if (!ad.movie.isTotal) {
            result = loadEntry(ad.ots, ad.movie);
            // Runs whether or not the load succeeded, so the movie's content is not held on the ad
            // afterwards; isTotal and any localPath that loadEntry set remain.
            ad.movie.bytes = null;
            if (!result.success) {
                return result;
            }
        }
        if (null != ad.previewImage && !ad.previewImage.isTotal) {
            result = loadEntry(ad.ots + ".pre", ad.previewImage);
            if (!result.success) {
                return result;
            }
        }
        if (null != ad.postviewImage && !ad.postviewImage.isTotal) {
            result = loadEntry(ad.ots + ".post", ad.postviewImage);
            if (!result.success) {
                return result;
            }
        }
        if (ad.config != null) {
            if (ad.config.postMovieConfig != null && ad.config.postMovieConfig.htmlPrompt != null) {
                result = loadAds(ad.config.postMovieConfig.htmlPrompt.sharedResourceMap);
                if (!result.success) {
                    return result;
                }
            }
            if (ad.config.interstitialPortraitConfig != null && ad.config.interstitialPortraitConfig.popupInterstitialConfig != null) {
                result = loadAds(ad.config.interstitialPortraitConfig.popupInterstitialConfig.sharedResourceMap);
                if (!result.success) {
                    return result;
                }
            }
            if (ad.config.bounceConfig != null) {
                result = loadAds(ad.config.bounceConfig.sharedResourceMap);
                if (!result.success) {
                    return result;
                }
            }
            if (ad.config.inFeedConfig != null) {
                result = loadAds(ad.config.inFeedConfig.sharedResourceMap);
                if (!result.success) {
                    return result;
                }
            }
        }
        result = VoidResult.success();
        return result;
    }

    @Override
    public final void start() {
        // Checking and starting under lock keeps two concurrent start calls from launching two
        // loops; a dead thread is replaced by a new one.
        synchronized (lock) {
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Loop());
                thread.start();
            }
        }
    }

    @Override
    public final void stop() {
        synchronized (lock) {
            if (thread != null && thread.isAlive()) {
                // Loop notices the interrupt either as InterruptedException from take or from the
                // wait, or through the flag check after a failed load.
                thread.interrupt();
            }
        }
    }

    /**
     * Each resource not yet isTotal is taken from the latest-ad slot for its map key if that copy
     * is present and readable. Otherwise it is downloaded and stored with putLatestAd, and it is
     * marked isTotal only after the store succeeds. The loop stops at the first failure, and an
     * empty map returns success.
     */
    private VoidResult loadAds(Map<String, AdResource> adResources) {
        VoidResult result;
        for (Map.Entry<String, AdResource> entry: adResources.entrySet()) {
            String key = entry.getKey();
            AdResource resource = entry.getValue();

            if (resource.isTotal) {
                continue;
            }

            if (adCache.hasSlot(key, resource.extension)) {
                Result<AdResource> fetchResult = adCache.fetchLatestAd(key, resource.extension);
                if (fetchResult.success) {
                    resource.bytes = fetchResult.value.bytes;
                    resource.localPath = fetchResult.value.localPath;
                    resource.isTotal = true;
                    result = VoidResult.success();
                } else {
                    // A slot that is listed but cannot be read is treated as missing and
                    // downloaded again.
                    Result<byte[]> fetchBytes = fetchBytes(resource.url);
                    if (!fetchBytes.success) {
                        result = VoidResult.error(fetchBytes.error);
                    } else {
                        resource.bytes = fetchBytes.value;
                        VoidResult putAdResult = adCache.putLatestAd(key, resource);
                        if (!putAdResult.success) {
                            result = VoidResult.error(putAdResult.error);
                        } else {
                            resource.isTotal = true;
                            result = VoidResult.success();
                        }
                    }
                }
            } else {
                Result<byte[]> fetchBytes = fetchBytes(resource.url);
                if (!fetchBytes.success) {
                    result = VoidResult.error(fetchBytes.error);
                } else {
                    resource.bytes = fetchBytes.value;
                    VoidResult putAdResult = adCache.putLatestAd(key, resource);
                    if (!putAdResult.success) {
                        result = VoidResult.error(putAdResult.error);
                    } else {
                        resource.isTotal = true;
                        result = VoidResult.success();
                    }
                }
            }
            if (!result.success) {
                return result;
            }
        }
        result = VoidResult.success();
        return result;
    }

    private Result<byte[]> fetchBytes(String url) {
        AdContent response = httpClient.fetch(url);
        // A failed transport gives NETWORK_ERROR, and any status but 200 gives INTERNAL_ERROR, for
        // example 404 or 304, so only a 200 reply yields bytes.
        return !response.success ?
                Result.error(OemFiveAdListener.ErrorCode.NETWORK_ERROR) :
                (response.statusCode != HttpURLConnection.HTTP_OK) ?
                        Result.error(OemFiveAdListener.ErrorCode.INTERNAL_ERROR) :
                        Result.ok(response.getBytes());
    }

    // 一度端末上に取得したadがあればそれを取ってくる
    private VoidResult loadEntry(String key, AdResource resource) {
        // A stored copy that is present but unreadable falls through to a download. The download
        // is stored with putAd under key, and isTotal is set only after that store succeeds, so a
        // failed store leaves the resource to be fetched again on the next try.
        VoidResult result;
        if (adCache.hasAd(key, resource.extension)) {
            Result<AdResource> fetchResult = adCache.fetchAd(key, resource.extension);
            if (fetchResult.success) {
                resource.bytes = fetchResult.value.bytes;
                resource.localPath = fetchResult.value.localPath;
                resource.isTotal = true;
                return VoidResult.success();
            }
        }

        Result<byte[]> fetchBytes = fetchBytes(resource.url);
        if (!fetchBytes.success) {
            result = VoidResult.error(fetchBytes.error);
        } else {
            resource.bytes = fetchBytes.value;
            VoidResult putAdResult = adCache.putAd(key, resource);
            if (!putAdResult.success) {
                result = VoidResult.error(putAdResult.error);
            } else {
                resource.isTotal = true;
                result = VoidResult.success();
            }
        }
        return result;
    }

    private final class Loop implements Runnable {
        @Override
        public final void run() {
            // The loop ends only by return, which happens when the thread is interrupted.
            while (true) {
                Ad ad = null;
                try {
                    ad = queue.take();
                    loadAd(ad);
                    // Readiness is judged by ad.isReady rather than by the result loadAd returns.
                    if (ad.isReady()) {
                        queue.track(ad);
                    } else if (Thread.currentThread().isInterrupted()) {
                        queue.pushFront(ad);
                        return;
                    } else {
                        // A failed load waits on lock, a minute at most, and the ad then goes to
                        // the back of the queue for another try.
                        synchronized (lock) {
                            lock.wait(60 * 1000);
                        }
                        queue.pushBack(ad);
                    }
                } catch (InterruptedException ignore) {
                    // ad is still null when take itself was interrupted, so there is nothing to
                    // put back. An ad whose wait after a failed load was interrupted goes back to
                    // the front.
                    if (null != ad && !ad.isReady()) {
                        queue.pushFront(ad);
                    }
                    return;
                }
            }
        }
    }

    private static final String tag = Worker.class.toString();
    private final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * When a connectivity broadcast arrives and deviceInfo reports a connection, notify wakes the
     * loop thread if it is waiting on lock, so a failed ad is retried before its minute is up.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (deviceInfo.isNetworkConnected(context)) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    };
}
