/*
 * Turns ad events, user choices, tracking pings, attribute updates and error reports into HTTP
 * requests, and loads ads and the MediaConfig from the server into storage and in-memory caches.
 * Construction first restores stored ads, MediaConfig, SoundSettings and expiries, and only then
 * starts the task queues, so no queued request runs before that state is in place. Event, choice,
 * attribute and ad-load work goes to eventQueue, tracking URLs go to pingQueue, and error reports
 * bypass both and run on threads of their own. The AtomicReferences for MediaConfig, SoundSettings
 * and ErrorCode come from the creator, which reads what this class writes into them.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.oemad.OemFiveAd.MediaUserAttribute;
import com.elvovia.oemad.OemFiveAdListener.ErrorCode;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * client for reporting ad events or user actions and for loading ads. Runs its network tasks in
 * task queues.
 */
final class AdEventSinkImpl implements AdEventSink {
    @NonNull
    private static final String TAG = AdEventSink.class.toString();

    /**
     * Package-visible; builds every URL this class requests, and queued tasks call it again on
     * each attempt.
     */
    final UrlFactory urlFactory;
    private final AdParser parser;
    @NonNull
    private final AdAvailabilityChecker validator;
    @NonNull
    private final ResourceFetcher networkClient;
    /** queue for ad loading and event reports */
    private final TaskExecutor eventQueue;
    /** queue for tracking url pings */
    @NonNull
    private final TaskExecutor pingQueue;
    /**
     * Shared holder of the current MediaConfig, written both by the startup restore and by each
     * fetch in MediaConfigLoader that gets a parsed response.
     */
    @NonNull
    private final AtomicReference<MediaConfig> mediaConfigRef;

    private final AtomicReference<SoundSettings> soundSettingsRef;
    private final ExpiryStore expiryStore;
    private final AdCache adCache;
    @NonNull
    private final AdStorage storage;
    /**
     * Shared error slot: a startup failure writes STORAGE_ERROR, and MediaConfigLoader writes each
     * fetch or storage error. Nothing in this class clears it.
     */
    private final AtomicReference<ErrorCode> errorRef;

    public AdEventSinkImpl(
        UrlFactory urlFactory,
        AdParser parser,
        AdStorage storage,
        AdCache adCache,
        AdAvailabilityChecker validator,
        AtomicReference<MediaConfig> mediaConfigRef,
        AtomicReference<SoundSettings> soundSettingsRef,
        ExpiryStore expiryStore,
        ResourceFetcher networkClient,
        TaskExecutor eventQueue,
        TaskExecutor pingQueue,
        AtomicReference<ErrorCode> errorRef) {
        this.urlFactory = urlFactory;
        this.parser = parser;
        this.storage = storage;
        this.adCache = adCache;
        this.validator = validator;
        this.mediaConfigRef = mediaConfigRef;
        this.soundSettingsRef = soundSettingsRef;
        this.expiryStore = expiryStore;
        this.networkClient = networkClient;
        this.eventQueue = eventQueue;
        this.pingQueue = pingQueue;
        this.errorRef = errorRef;

        // Stored state must be restored before the queues start. On failure this class starts
        // neither queue, and the specific storage error is replaced by STORAGE_ERROR.
        VoidResult success = this.validateAndLoadConfig();
        if (success.success) {
            this.eventQueue.start();
            // Both parameters may be the same executor; it is then started only once.
            if (this.eventQueue != this.pingQueue) {
                this.pingQueue.start();
            }
        } else {
            this.errorRef.set(ErrorCode.STORAGE_ERROR);
        }
    }

    /**
     * Runs an empty transaction, then reads operations, the MediaConfig text, sound settings and
     * cache expiries from storage, in that order. The first failing storage call returns its error
     * and skips every later step. For example, a failed listSlotIds leaves SoundSettings and the
     * expiry store unloaded, while the restored ads and the MediaConfig are already applied.
     */
    private VoidResult validateAndLoadConfig() {
        Result<?> stored;
        stored = this.storage.beginTransaction();
        if (!stored.success) {
            return VoidResult.error(stored.error);
        }
        stored = this.storage.commitTransaction();
        if (!stored.success) {
            return VoidResult.error(stored.error);
        }
        Result<AdContent> operationsRes = this.storage.listOperations();
        if (!operationsRes.success) {
            return VoidResult.error(operationsRes.error);
        }
        final AdContent response = operationsRes.value;

        // restore stored ads
        if (response.ads != null) {
            // An unavailable ad is marked shown and skipped. An available ad is deleted and
            // reinserted, then tracked. If the reinsert fails, the ad is marked shown. If the
            // delete fails, the ad is only pushed to adCache.
            for (Ad ad : response.ads) {
                if (!this.validator.isAvailable(ad)) {
                    this.storage.markAdShown(ad);
                    continue;
                }
                {
                    if (this.storage.deleteAd(ad)) {
                        if (this.storage.insertAd(ad).success) {
                            this.adCache.track(ad);
                        } else {
                            this.storage.markAdShown(ad);
                        }
                    } else {
                        this.adCache.pushBack(ad);
                    }
                }
            }
        }

        Result<String> rawStored = this.storage.listAdIds();
        if (!rawStored.success) {
            return VoidResult.error(rawStored.error);
        }
        // The listAdIds text is parsed as a MediaConfig. Malformed JSON leaves mediaConfigRef
        // unchanged and does not fail startup.
        try {
            MediaConfig sizing = this.parser.parseSizedAd(rawStored.value);
            this.mediaConfigRef.set(sizing);
        } catch (JSONException e) {
            // keep the previous MediaConfig
        }

        Result<String> soundSettingsRes = this.storage.listSlotIds();
        if (!soundSettingsRes.success) {
            return VoidResult.error(soundSettingsRes.error);
        }
        // SoundSettings.parse tolerates malformed text: lines it cannot read leave soundEnabled
        // UNSPECIFIED, which OemAdImpl.isSoundEnabled treats as no preference.
        SoundSettings userConfig = SoundSettings.parse(soundSettingsRes.value);
        this.soundSettingsRef.set(userConfig);

        // load KV store and expiry timers
        Result<String> persistedRes = this.storage.listCacheKeys();
        if (!persistedRes.success) {
            return VoidResult.error(persistedRes.error);
        }
        // Expiries are loaded before the queues start, so the setExpiry calls in MediaConfigLoader
        // and its insertCache work on the restored values.
        this.expiryStore.load(persistedRes.value);

        return VoidResult.success();
    }

    @Override
    public final void sendPending() {
        this.eventQueue.postLast(new MediaConfigLoader());
        this.eventQueue.wakeAll();
    }

    @Override
    public final void sendError(
        @Nullable final String tag,
        @NonNull final ErrorCode event,
        @Nullable final String traceback) {
        // Each report runs on a new thread, outside both queues. It is attempted once, and
        // failures inside the try block are swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AdEventSinkImpl.this.urlFactory.buildErrorUrl(tag, event);

                HttpClient client = null;
                try {
                    client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(url);
                    // set body
                    StringEntity postBody = new StringEntity("" + traceback, "UTF-8");
                    post.setEntity(postBody);
                    client.execute(post);
                } catch (Throwable e) {
                    // error reports are best effort
                } finally {
                    // The client is shut down on every path that created it, so its connections
                    // are released even after a failed execute.
                    if (client != null) {
                        try {
                            client.getConnectionManager().shutdown();
                        } catch (Throwable e) {
                            // ignored
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public final void sendAdEvent(
        @NonNull final AdPresenter presenter,
        final int index,
        final int event,
        @Nullable final Map<String, String> extra) {
        // Maps each event type to the short path name passed to buildEventUrl; for example, PAUSE
        // becomes p and RESUME becomes u. An unknown type posts nothing but still reaches the wake
        // call.
        switch (event) {
            case AdEventType.LOAD: {
                this.eventQueue.postLast(new EventLogTask("l", presenter, index, extra));
                break;
            }
            case AdEventType.CLOSE: {
                this.eventQueue.postLast(new EventLogTask("c", presenter, index, extra));
                break;
            }
            case AdEventType.IMPRESSION: {
                // The impression time is written into the shared SizedAd before the task is
                // posted, so startTimestampMs records when the event was reported, not when it is
                // sent. Without a SizedAd the impression is dropped and the queue is not woken.
                long now = System.currentTimeMillis();
                SizedAd sizedAd = presenter.getSizedAd();
                if (sizedAd == null) {
                    return;
                }
                sizedAd.startTimestampMs = now;
                this.eventQueue.postLast(new EventLogTask("imp", presenter, index, extra));
                break;
            }
            case AdEventType.PAUSE: {
                this.eventQueue.postLast(new EventLogTask("p", presenter, index, extra));
                break;
            }
            case AdEventType.RESUME: {
                this.eventQueue.postLast(new EventLogTask("u", presenter, index, extra));
                break;
            }
            case AdEventType.VT: {
                this.eventQueue.postLast(new EventLogTask("vt", presenter, index, extra));
                break;
            }
            case AdEventType.REPLAY: {
                this.eventQueue.postLast(new EventLogTask("y", presenter, index, extra));
                break;
            }
            case AdEventType.R: {
                // copy the extras and add "bc":"1"
                Map<String, String> redirectExtras = new HashMap<>();
                if (extra != null) {
                    for (Map.Entry<String, String> e : extra.entrySet()) {
                        redirectExtras.put(e.getKey(), e.getValue());
                    }
                }
                redirectExtras.put("bc", "1");
                this.eventQueue.postLast(new EventLogTask("r", presenter, index, redirectExtras));
                break;
            }
            case AdEventType.PT: {
                this.eventQueue.postLast(new EventLogTask("pt", presenter, index, extra));
                break;
            }
            default:
                break;
        }
        // Runs for every event except an impression without a SizedAd, which returned earlier.
        this.eventQueue.wakeCurrentThread();
    }

    @Override
    public final void sendFullscreenEvent(
        @NonNull final AdPresenter presenter,
        final int index,
        final int event) {
        // Wraps the event as the generic path ev with its name in the extra n; for example, PAUSE
        // posts ev with n=fullscreen.pause. Event types with no case here, such as PT, keep the
        // empty name and are still posted.
        String eventN = "";
        switch (event) {
            case AdEventType.LOAD: {
                eventN = "fullscreen.load";
                break;
            }
            case AdEventType.CLOSE: {
                eventN = "fullscreen.close";
                break;
            }
            case AdEventType.IMPRESSION: {
                eventN = "fullscreen.imp";
                break;
            }
            case AdEventType.PAUSE: {
                eventN = "fullscreen.pause";
                break;
            }
            case AdEventType.RESUME: {
                eventN = "fullscreen.resume";
                break;
            }
            case AdEventType.VT: {
                eventN = "fullscreen.vt";
                break;
            }
            case AdEventType.REPLAY: {
                eventN = "fullscreen.replay";
                break;
            }
            case AdEventType.R: {
                eventN = "fullscreen.r";
                break;
            }
        }
        // Unlike sendAdEvent, this method accepts no caller extras; the map holds only n.
        Map<String, String> extras = new HashMap<>();
        extras.put("n", eventN);
        this.eventQueue.postLast(new EventLogTask("ev", presenter, index, extras));
        this.eventQueue.wakeCurrentThread();
    }

    @Override
    public final void sendChoice(@NonNull AdPresenter presenter, int index, int choice) {
        Map<String, String> extras = new HashMap<>();
        // The choice is sent as a decimal string; for example, choice 2 posts ans with ch=2.
        extras.put("ch", String.valueOf(choice));
        this.eventQueue.postLast(new EventLogTask("ans", presenter, index, extras));
        this.eventQueue.wakeCurrentThread();
    }

    @Override
    public final void sendUrl(String url) {
        // Unlike event tasks, pings use pingQueue and are woken with wakeAll. A failed ping is
        // re-posted at the tail, behind pings queued after it.
        this.pingQueue.postLast(new UrlPingTask(url));
        this.pingQueue.wakeAll();
    }

    @Override
    public final void sendMediaAttributes(final List<MediaUserAttribute> attributes,
        @Nullable final Runnable onSuccess) {
        // The URL is built when the task runs, from the list passed here. A failed attempt goes
        // back to the head of eventQueue, ahead of other work. onSuccess, which OemAdImpl uses to
        // cache the attributes, runs only after a 200 response.
        this.eventQueue.postLast(new RetryableSendTask(eventQueue, onSuccess) {
            @Override
            public String buildUrl() {
                return urlFactory.buildMediaAttributesUrl(attributes);
            }

            @Override
            public void enqueue() {
                this.queue.postFirst(this);
            }
        });
        this.eventQueue.wakeCurrentThread();
    }

    /** sends a request and re-enqueues itself on failure, at most 5 attempts in total */
    abstract class RetryableSendTask implements Runnable {
        /**
         * The queue this task runs on; enqueue re-posts the task to it, and the task waits on it
         * after a failure.
         */
        protected final TaskExecutor queue;
        /**
         * Attempts left. It starts at 5 and drops by one per failure; after the fifth failure it
         * reaches 0 and the task is not re-posted.
         */
        private int retries;
        @Nullable
        private Runnable onSuccess;

        /**
         * Used by tasks without a success callback, such as event logs and pings.
         */
        RetryableSendTask(TaskExecutor queue) {
            this(queue, null);
        }

        RetryableSendTask(TaskExecutor queue, @Nullable Runnable onSuccess) {
            this.retries = 5;
            this.queue = queue;
            this.onSuccess = onSuccess;
        }

        /**
         * Called on every attempt, so subclasses build the URL from state fixed at construction.
         */
        public abstract String buildUrl();

        /**
         * Puts this task back on its queue for another attempt; each subclass chooses head or
         * tail.
         */
        public abstract void enqueue();

        /**
         * A transport failure and any status other than 200 both count as a failed attempt. After
         * a failure, the task re-enqueues itself while attempts remain and then waits on its
         * queue; an interrupt during that wait only ends this run early. On success, onSuccess
         * runs inside this call.
         */
        @Override
        public void run() {
            AdContent res;
            res = AdEventSinkImpl.this.networkClient.fetch(this.buildUrl());
            if (!res.success || (res.statusCode != HttpURLConnection.HTTP_OK)) {
                --this.retries;
                if (this.retries > 0) {
                    this.enqueue();
                }
                try {
                    this.queue.waitCurrentThread();
                } catch (InterruptedException e) {
                    return;
                }
                return;
            }
            if (this.onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    /**
     * Report of one ad event. Presenter state is read once in the constructor, so every retry
     * sends the same ad, slot and sound flag even if the presenter changes meanwhile. Failed
     * attempts go back to the head of eventQueue.
     */
    private final class EventLogTask extends RetryableSendTask {
        protected final SizedAd sizedAd;
        protected final String slotId;
        @Nullable
        protected final Map<String, String> extras;
        protected final String eventName;
        protected final boolean soundEnabled;
        protected final int position;

        EventLogTask(
            final String eventName,
            @NonNull final AdPresenter presenter,
            int position,
            @Nullable Map<String, String> extras) {
            super(AdEventSinkImpl.this.eventQueue);
            this.eventName = eventName;
            this.sizedAd = presenter.getSizedAd();
            this.slotId = presenter.placementId;
            this.soundEnabled = presenter.soundEnabled.get();
            this.position = position;
            this.extras = extras;
        }

        @Override
        public final void enqueue() {
            queue.postFirst(this);
        }

        @Override
        public final String buildUrl() {
            return AdEventSinkImpl.this.urlFactory.buildEventUrl(
                    this.eventName, this.sizedAd, this.slotId, this.soundEnabled, this.position, this.extras);
        }
    }

    /**
     * Ping of a given tracking URL on pingQueue. A failed attempt is re-posted at the tail, so
     * pings queued in between run first.
     */
    private final class UrlPingTask extends RetryableSendTask {
        protected final String url;

        UrlPingTask(String url) {
            super(AdEventSinkImpl.this.pingQueue);
            this.url = url;
        }

        @Override
        public final void enqueue() {
            queue.postLast(this);
        }

        @Override
        public final String buildUrl() {
            return this.url;
        }
    }

    /**
     * fetches ads and the MediaConfig from the server and stores them. Makes a second attempt on
     * failure or when some of the received ads were not available.
     **/
    private final class MediaConfigLoader implements Runnable {
        /**
         * Requests ads while reporting the given cached ones and parses the response.
         */
        private Result<AdContent> fetchAds(Collection<CcId> cached) {
            // The cached ad keys are sent with the request. Outcomes map to results as follows: no
            // response gives NETWORK_ERROR and 403 gives BAD_APP_ID. Any other non-200 status, a
            // null body or malformed JSON gives INTERNAL_ERROR, and an empty 200 body gives
            // NO_FILL.
            String url = AdEventSinkImpl.this.urlFactory.buildAdRequestUrl(cached);
            AdContent res = networkClient.fetch(url);
            if (!res.success) {
                return Result.error(ErrorCode.NETWORK_ERROR);
            }
            if (res.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // 403 Forbidden
                return Result.error(ErrorCode.BAD_APP_ID);
            }
            if (res.statusCode != HttpURLConnection.HTTP_OK) {
                return Result.error(ErrorCode.INTERNAL_ERROR);
            }
            // body
            String body = res.getText();
            if (body == null) {
                return Result.error(ErrorCode.INTERNAL_ERROR);
            }

            if (body.isEmpty()) {
                // no fill
                return Result.error(ErrorCode.NO_FILL);
            }
            try {
                AdContent content = AdEventSinkImpl.this.parser.parseAd(body);
                return Result.ok(content);
            } catch (JSONException e) {
                return Result.error(ErrorCode.INTERNAL_ERROR);
            }
        }

        /**
         * Makes at most two attempts. A failed fetch or storage write records its error in
         * errorRef and moves on to the next attempt. The loop stops after the first attempt in
         * which every received ad was available and stored. Each attempt re-reads
         * adCache.listAdKeys, so ads pushed during the first attempt are reported as cached in the
         * second.
         */
        @Override
        public final void run() {
            final int retries = 2;
            for (int i = 0; i < retries; ++i) {
                Result<AdContent> res = fetchAds(AdEventSinkImpl.this.adCache.listAdKeys());
                if (!res.success) {
                    AdEventSinkImpl.this.errorRef.set(res.error);
                    continue;
                }
                AdContent response = res.value;

                // update available ads and available sizes
                mediaConfigRef.set(response.mediaConfig);

                // The operations are applied in memory before insertCache, so the saved expiries
                // include these updates.
                if (response.cachedAdOperations != null) {
                    for (CachedAdOperation op : response.cachedAdOperations) {
                        if (op.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                            AdEventSinkImpl.this.expiryStore.setExpiry(op.ccId,
                                op.nextPlayableTimestampMs);
                        } else if (op.operationType == CachedAdOperation.OperationType.DELETE) {
                            AdEventSinkImpl.this.adCache.removeAd(op.ccId);
                        }
                    }
                }
                // mediaConfigRef and the cached-ad operations are already applied in memory here.
                // A failure at this point leaves memory ahead of storage until a later save
                // succeeds.
                Result<?> saved = AdEventSinkImpl.this.storage.insertSlot(response.mediaConfig);
                if (!saved.success) {
                    AdEventSinkImpl.this.errorRef.set(saved.error);
                    continue;
                }
                saved = AdEventSinkImpl.this.storage.insertCache(AdEventSinkImpl.this.expiryStore);
                if (!saved.success) {
                    AdEventSinkImpl.this.errorRef.set(saved.error);
                    continue;
                }

                // Slot weights are set only after both the slot write and the cache write have
                // succeeded.
                AdEventSinkImpl.this.adCache.setSlotWeights(response.scoresBySlot);

                // store the received ads; an unavailable ad or a storage failure means another attempt
                boolean hasRetries = false;
                // A failed insertAd ends the loop and leaves the rest of this response unstored in
                // this attempt, while an unavailable ad is skipped and the loop goes on. For
                // example, with ad A unavailable and ad B stored, B reaches adCache and a second
                // attempt still follows.
                if (response.ads != null) {
                    for (Ad ad : response.ads) {
                        if (!AdEventSinkImpl.this.validator.isAvailable(ad)) {
                            hasRetries = true;
                            continue;
                        }
                        Result<?> adSaved = AdEventSinkImpl.this.storage.insertAd(ad);
                        if (!adSaved.success) {
                            AdEventSinkImpl.this.errorRef.set(adSaved.error);
                            hasRetries = true;
                            break;
                        }
                        AdEventSinkImpl.this.adCache.pushBack(ad);
                    }
                }
                if (!hasRetries) {
                    // success!
                    break;
                }
            }
        }
    }
}
