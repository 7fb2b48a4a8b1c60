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

    public final AtomicReference<OemFiveAdListener.ErrorCode> errorCode;
    public final Random random;

    public final AtomicReference<MediaConfig> mediaConfig;
    public final AtomicReference<SoundSettings> userConfig;
    public final ExpiryStore timestampStore;
    public final LocationProvider mediaAttributeStore;
    public final DeviceInfo diskCache;
    public final ResourceFetcher storageDir;
    public final TaskExecutor primaryLoader;
    public final TaskExecutor secondaryLoader;
    public final AdAvailabilityChecker downloader;
    public final AdStorage adFileStorage;
    public final AdParser jsonParser;
    public final AdCache resourceManager;
    public final UrlFactory adCache;
    public final Worker adDispatcher;
    public final AdEventSink adSession;

    public boolean initialized = false;

    AdComponents(final Context context, final OemFiveAdConfig config, OemAdImpl adapter) {
        this.context = context;
        this.config = config;
        this.adapter = adapter;

        this.errorCode = new AtomicReference<>(null);
        this.random = new Random();
        this.mediaConfig = new AtomicReference<>(null);
        this.userConfig = new AtomicReference<>(null);
        this.timestampStore = new MemoryExpiryStore();
        this.mediaAttributeStore = new LocationTracker(this.context);
        this.diskCache = new DeviceInfoImpl(this.context);
        this.storageDir = new HttpResourceFetcher(this.context);
        this.primaryLoader = new WorkerThreadPool(this.context, this.diskCache, 1);
        this.secondaryLoader = new WorkerThreadPool(this.context, this.diskCache, 3);
        this.downloader = new DefaultAdAvailabilityChecker(this.context, this.random, timestampStore);
        this.jsonParser = new AdResponseParser();
        this.adFileStorage = new AdFileStorage(this.context, this.jsonParser);
        this.adCache = new AdUrlBuilder(this.context, this.config, diskCache, mediaAttributeStore);
        this.resourceManager = new MemoryAdCache(
                this.adFileStorage, this.downloader, this.primaryLoader,
                this.mediaConfig, this.userConfig, this.timestampStore, this.random);
        this.adDispatcher = new AdDownloadWorker(this.diskCache, this.adFileStorage, this.resourceManager, storageDir);

        this.adSession = new AdEventSinkImpl(this.adCache, this.jsonParser, this.adFileStorage, this.resourceManager, this.downloader, this.mediaConfig, this.userConfig, this.timestampStore, storageDir, primaryLoader, secondaryLoader, errorCode);
    }

}
