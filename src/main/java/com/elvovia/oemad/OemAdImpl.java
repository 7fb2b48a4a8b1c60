/*
 * Holds the process-wide SDK singleton and the settings the app controls. initialize2 must run
 * first: it creates the one instance with the application context and a deep copy of the config,
 * prepares a WebView on the main thread, and queues an ad load. getInstance and requireInstance
 * throw until then. The instance keeps the app-set loading and sound flags, an intent map and user
 * data, and forwards work to the AdComponents it owns, such as the ad dispatcher, the event sink
 * and file storage.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** library-level state and configs */
class OemAdImpl extends OemFiveAd {
    final AdComponents core;

    @NonNull
    private static final String TAG = OemAdImpl.class.toString();

    /** guards creation of and access to the singleton instance */
    @NonNull
    private static final Object LOCK = new Object();
    @Nullable
    private static OemAdImpl instance = null;

    /** whether this app has enabled automatic ad downloading */
    @NonNull
    final AtomicBoolean loadingEnabled = new AtomicBoolean(false);
    /** whether this player has enabled sound */
    @NonNull private AtomicReference<Ad.TriState> soundEnabledState =
        new AtomicReference<>(Ad.TriState.UNSPECIFIED);

    @NonNull
    Map<String, Intent> intents = new ConcurrentHashMap<>();
    /** data set by the app through setUserData() */
    @NonNull
    AtomicReference<Object> userData = new AtomicReference<>(null);

    private OemAdImpl(Context context, OemFiveAdConfig config) {
        this.core = new AdComponents(context, config, this);
    }

    /**
     * Creates the singleton on the first call. Later calls must pass an equal config.
     */
    public static void initialize2(
        @NonNull final Context context, @NonNull OemFiveAdConfig config) {
        // Comparison uses the stored deep copy. A later call with an unequal config throws
        // IllegalArgumentException, while an equal one only queues another ad load below.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new OemAdImpl(context.getApplicationContext(), config.deepCopy());

                // set up WebView
                try {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The WebView is created with the caller's context, not the
                                // application context. Any failure while setting it up is reported
                                // through core.errorCode as INTERNAL_ERROR rather than thrown.
                                WebView webView = new WebView(context);
                                webView.loadUrl("");
                                webView.setVisibility(View.GONE);
                            } catch (Throwable throwable) {
                                instance.core.errorCode.set(OemFiveAdListener.ErrorCode.INTERNAL_ERROR);
                            }
                        }
                    };

                    Looper looper = Looper.myLooper();
                    if ((looper != null) && (looper == Looper.getMainLooper())) {
                        // already on the main thread
                        runnable.run();
                    } else {
                        // WebView has to be created on the main thread
                        new Handler(Looper.getMainLooper()).post(runnable);
                    }
                } catch (Throwable throwable) {
                    instance.core.errorCode.set(OemFiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

            } else if (!instance.core.config.equals(config)) {
                throw new IllegalArgumentException("config should be same as previous one.");
            }
        }

        // Runs outside the lock on every call that does not throw, repeated ones included, so each
        // call queues one more ad load.
        instance.core.adSession.sendPending();
    }

    public static OemFiveAd getInstance() {
        return requireInstance();
    }

    @NonNull
    static OemAdImpl requireInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                throw new IllegalStateException("call initialize() first.");
            }
            return instance;
        }
    }

    @Override
    public void enableLoading(boolean enabled) {
        this.loadingEnabled.set(enabled);
        if (enabled) {
            this.core.adDispatcher.start();
        } else {
            this.core.adDispatcher.stop();
        }
    }

    @Override
    public boolean isLoadingEnabled() {
        return this.loadingEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        this.soundEnabledState.set(enabled ? Ad.TriState.ENABLED : Ad.TriState.DISABLED);
    }

    @Override
    public boolean isSoundEnabled() {
        boolean soundEnabled;
        // Precedence: an explicit enableSound choice wins, then a stored SoundSettings value, then
        // the MediaConfig, and true when none of these is set. For example, with no enableSound
        // call, stored UNSPECIFIED and MediaConfig.soundEnabled false, the result is false.
        Ad.TriState state = this.soundEnabledState.get();
        if (state != Ad.TriState.UNSPECIFIED) {
            soundEnabled = state == Ad.TriState.ENABLED;
        } else {
            SoundSettings config = this.core.userConfig.get();
            if ((config != null) && (config.soundEnabled != Ad.TriState.UNSPECIFIED)) {
                soundEnabled = config.soundEnabled == Ad.TriState.ENABLED;
            } else {
                MediaConfig media = this.core.mediaConfig.get();
                soundEnabled = (media != null) ? media.soundEnabled : true;
            }
        }

        return soundEnabled;
    }

    @Override
    public int getVersion() {
        return 20160415;
    }

    /** stores app-provided user data */
    public final void setUserData(@Nullable Object userData) {
        this.userData.set(userData);
    }

    @Override
    public void setMediaUserAttributes(final List<MediaUserAttribute> attributes) {
        // load from cache and compare, update if changed
        final Result<List<MediaUserAttribute>> res = this.core.adFileStorage.loadUserAttributes();
        if (!res.success) {
            return;
        }
        final List<MediaUserAttribute> cached = res.value;
        // Compares as sets of equal size, so order does not matter: cached [a, b] against [b, a]
        // sends nothing, while cached [a, a] against [a, b] differs because b is missing.
        if (cached.size() != attributes.size()
            || !cached.containsAll(attributes)
            || !attributes.containsAll(cached)) {
            // save to cache, report to server
            final Runnable func = new Runnable() {
                @Override
                public void run() {
                    // The cache is written only after the server accepts the update, so after a
                    // failed send the next call with the same attributes still differs from the
                    // cache and sends again.
                    OemAdImpl.this.core.adFileStorage.putUserAttributes(attributes);
                }
            };
            this.core.adSession.sendMediaAttributes(attributes, func);
        }
    }
}
