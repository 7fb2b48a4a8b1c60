/*
 * Builds the single set of collaborators an ad instance works with and wires each one to the
 * others it needs. The context, config and adapter come from the caller; everything else is
 * created here. Several objects are handed to more than one consumer, so they all see the same
 * state: the error code, the media and user configuration references, the expiry store, the random
 * source, the two task executors and the resource fetcher.
 */
package com.elvovia.oemad;

import android.content.Context;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class contains all the component instances required for basic ad
 * functionality.
 */
final class AdComponents {
    public final Context context;
    public final OemFiveAdConfig config;
    public final OemAdImpl adapter;

    /**
     * Starts as null and is passed to the event sink, which holds the same reference.
     */
    public final AtomicReference<OemFiveAdListener.ErrorCode> errorCode;
    public final Random random;

    /**
     * Both start empty and are given to both the cache and the event sink, so a value stored
     * through one is visible to the other.
     */
    public final AtomicReference<MediaConfig> mediaConfig;
    public final AtomicReference<SoundSettings> userConfig;
    public final ExpiryStore timestampStore;
    public final LocationProvider locationProvider;
    public final DeviceInfo deviceInfo;
    public final ResourceFetcher resourceFetcher;
    public final TaskExecutor primaryLoader;
    public final TaskExecutor secondaryLoader;
    public final AdAvailabilityChecker availabilityChecker;
    public final AdStorage adFileStorage;
    public final AdParser jsonParser;
    public final AdCache adCache;
    public final UrlFactory urlFactory;
    public final Worker adDispatcher;
    public final AdEventSink adSession;

    /**
     * Starts false; nothing in this class changes it.
     */
    public boolean initialized = false;

    AdComponents(final Context context, final OemFiveAdConfig config, OemAdImpl adapter) {
        this.context = context;
        this.config = config;
        this.adapter = adapter;

        this.errorCode = new AtomicReference<>(null);
        this.random = new Random();
        this.mediaConfig = new AtomicReference<>(null);
        this.userConfig = new AtomicReference<>(null);
        // The order of these steps matters: each component is built after every component passed
        // into it, e.g. the parser before the file storage, and the storage, checker and loader
        // before the cache.
        this.timestampStore = new MemoryExpiryStore();
        this.locationProvider = new LocationTracker(this.context);
        this.deviceInfo = new DeviceInfoImpl(this.context);
        this.resourceFetcher = new HttpResourceFetcher(this.context);
        // The two executors are built the same way except for the last argument, 1 here and 3 for
        // the secondary one.
        this.primaryLoader = new WorkerThreadPool(this.context, this.deviceInfo, 1);
        this.secondaryLoader = new WorkerThreadPool(this.context, this.deviceInfo, 3);
        this.availabilityChecker = new DefaultAdAvailabilityChecker(this.context, this.random, timestampStore);
        this.jsonParser = new AdResponseParser();
        this.adFileStorage = new AdFileStorage(this.context, this.jsonParser);
        this.urlFactory = new AdUrlBuilder(this.context, this.config, deviceInfo, locationProvider);
        this.adCache = new MemoryAdCache(
                this.adFileStorage, this.availabilityChecker, this.primaryLoader,
                this.mediaConfig, this.userConfig, this.timestampStore, this.random);
        this.adDispatcher = new AdDownloadWorker(this.deviceInfo, this.adFileStorage, this.adCache, resourceFetcher);

        this.adSession = new AdEventSinkImpl(this.urlFactory, this.jsonParser, this.adFileStorage, this.adCache, this.availabilityChecker, this.mediaConfig, this.userConfig, this.timestampStore, resourceFetcher, primaryLoader, secondaryLoader, errorCode);
    }

}
