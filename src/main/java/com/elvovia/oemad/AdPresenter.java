/*
 * Drives one ad placement from loading to close and reports what happens during playback.
 * startLoading moves the state from NOT_LOADED to LOADING, and onSizedAdLoaded moves it to LOADED
 * and stores the SizedAd that every later step reads. attachAdView then places the video and
 * overlay buttons in the container. The playback callbacks (update, click, view-through, replay,
 * close) send events through the event sink and fire matching extra tracking beacons. Listener
 * callbacks are posted to a main-looper handler. The lock guards the state and the three overlay
 * view fields, and a shared error code can override any failure that is reported.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.oemad.Ad.Config2.Position;
import com.elvovia.oemad.Ad.Config2.ShowButtonType;
import com.elvovia.oemad.Ad.ExtraTrackingBeacon;
import com.elvovia.oemad.Ad.ExtraTrackingEventType;
import com.elvovia.oemad.Ad.SdkRedirectType;
import com.elvovia.oemad.Ad.TriState;
import com.elvovia.oemad.Ad.Vast2.PaymentBeaconType;
import com.elvovia.oemad.OemFiveAdListener.ErrorCode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AdPresenter {
    static final String logTag = AdPresenter.class.getName();

    /**
     * Set only by attachAdView and cleared by onClose2, so callers take a snapshot and null-check
     * it, because it can vanish between two calls.
     */
    final AtomicReference<AdView> adViewRef = new AtomicReference<AdView>(null);
    final AtomicReference<OemFiveAdListener> listenerRef = new AtomicReference<OemFiveAdListener>(null);
    /**
     * Last sound choice; attachAdView applies it to a view attached later, so a new view starts
     * with the current setting.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Set by onSizedAdLoaded; while it is null, most playback callbacks report INTERNAL_ERROR,
     * whereas fireBeacon and checkProgress just return.
     */
    final AtomicReference<SizedAd> sizedAdRef = new AtomicReference<SizedAd>(null);
    /**
     * Guards state, the three overlay view fields and the read-modify-write of the cached
     * SoundSettings in applySound.
     */
    final Object lock = new Object();

    /**
     * Extra tracking beacons from the ad and its vast section, appended in onSizedAdLoaded;
     * nothing in this class clears the list.
     */
    private final List<ExtraTrackingBeacon> beacons = new ArrayList<ExtraTrackingBeacon>();
    /**
     * Per event type, the beacon URLs checkProgress has already sent; Set.add returning false
     * keeps a URL from being resent as playback time keeps growing.
     */
    private EnumMap<ExtraTrackingEventType, Set<String>> firedBeacons = new EnumMap<ExtraTrackingEventType, Set<String>>(ExtraTrackingEventType.class);
    /**
     * Becomes true the first time buildParams adds the payment payload, so pp goes out at most
     * once per presenter, with whichever event reaches it first.
     */
    private boolean ppSent = false;
    /**
     * Marks the quartile progress events onUpdate2 has already sent; indices 1 to 3 are the ones
     * set.
     */
    private final boolean[] quartileReported = new boolean[4];
    /**
     * Bound to the main looper, so the listener callbacks and click redirects posted through it
     * run on the UI thread.
     */
    final Handler handler;

    /**
     * Moves from NOT_LOADED to LOADING in startLoading, to LOADED in onSizedAdLoaded and to CLOSED
     * in onClose2, and every onError call sets it to ERROR.
     */
    OemFiveAdState state = OemFiveAdState.NOT_LOADED;

    /**
     * Replay button; null means it is not shown, which lets addOverlayViews add it again after
     * view-through has removed it.
     */
    @Nullable
    private View topLeftView = null;
    @Nullable
    private View topRightView = null;
    /**
     * Holder for the sound button; it receives the touch listener when no end card is present.
     */
    @Nullable private FrameLayout bottomRightView = null;


    /**
     * While set, sound changes rebind the touch listener on its container instead of the sound
     * button; onReplay2 removes its views and clears it.
     */
    @Nullable
    Prompt endCard = null;

    final String placementId;

    final OemFiveAdInterface adInterface;
    final UrlFactory urlBuilder;
    final AdEventSink eventReporter;
    final AdCache adStorage;
    final Context context;
    private final boolean useWebView;
    private final FrameLayout container;
    /**
     * Shared forced error: when non-null, startLoading and onUpdate2 fail with it, and onError
     * reports it in place of the code it was given.
     */
    private final AtomicReference<OemFiveAdListener.ErrorCode> errorCodeRef;

    AdPresenter(
            OemFiveAdInterface adInterface,
            Context context,
            String placementId,
            FrameLayout container,
            AdCache adStorage,
            UrlFactory uriFactory,
            AdEventSink eventSink,
            AtomicReference<OemFiveAdListener.ErrorCode> errorCodeRef,
            boolean useWebView) {
        this.adInterface = adInterface;
        this.context = context;
        this.placementId = placementId;
        this.container = container;
        this.adStorage = adStorage;
        this.urlBuilder = uriFactory;
        this.eventReporter = eventSink;
        this.errorCodeRef = errorCodeRef;
        this.useWebView = useWebView;
        // Created on the main looper whatever thread builds the presenter.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final OemFiveAdListener getListener() {
        return listenerRef.get();
    }

    public final void setListener(OemFiveAdListener l) {
        listenerRef.set(l);
    }

    /**
     * Updates the flag and the playing view but, unlike applySound, does not save the choice to
     * the cache.
     */
    public final void setSoundEnabled(boolean v) {
        applySoundToViews(v, endCard != null ? endCard.getContainer() : bottomRightView);
    }

    /**
     * Saves the choice into the cached SoundSettings under lock, creating default settings when
     * none are cached, then applies it to the view and the given layout.
     */
    public final void applySound(boolean v, @NonNull FrameLayout layout) {
        synchronized (this.lock) {
            SoundSettings settings = adStorage.getConfig();
            if (settings == null) {
                settings = new SoundSettings();
            }
            settings.soundEnabled = v ? TriState.ENABLED : TriState.DISABLED;
            adStorage.setConfig(settings);
        }
        applySoundToViews(v, layout);
    }

    private void applySoundToViews(boolean v, @Nullable FrameLayout layout) {
        final AdView adView = adViewRef.get();
        // Stored before the view is touched, so a view attached concurrently by attachAdView reads
        // the same value; a null layout only skips rebinding the touch listener.
        soundEnabled.set(v);
        if (adView != null) {
            adView.setAudible(v);
        }

        if (layout != null) {
            ViewUtils.bindTouchListener(this.context, layout, this);
        }
    }

    @Nullable
    final SizedAd getSizedAd() {
        return sizedAdRef.get();
    }

    /**
     * Read under lock so it sees state changes made on other threads.
     */
    public final OemFiveAdState getState() {
        synchronized (this.lock) {
            return this.state;
        }
    }

    /**
     * Only tells the view it lost window focus; no listener callback is sent from here.
     */
    public final void pause() {
        final AdView adView = adViewRef.get();
        if (adView != null) {
            adView.setWindowFocused(false);
        }
    }

    public final void resume() {
        final AdView adView = adViewRef.get();
        if (adView != null) {
            adView.setWindowFocused(true);
        }
    }

    /**
     * Does nothing until onSizedAdLoaded has stored a SizedAd. Overlay buttons are added after the
     * texture view is attached.
     */
    public final void attachAdView(final AdView adView) {
        final SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd != null) {
            adViewRef.set(adView);
            adView.setAudible(soundEnabled.get());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizedAd.movieWidthPx, sizedAd.movieHeightPx);
            // Margins place the movie inside the ad unit: a 640x360 unit with a 600x300 movie at
            // (20,30) gives left 20, top 30, right 640-20-600=20 and bottom 360-30-300=30.
            params.setMargins(sizedAd.movieXPx, sizedAd.movieYPx, sizedAd.adUnitWidthPx - sizedAd.movieXPx - sizedAd.movieWidthPx, sizedAd.adUnitHeightPx - sizedAd.movieYPx - sizedAd.movieHeightPx);
            this.container.addView(adView, params);
            adView.attachTextureView();
            addOverlayViews(sizedAd);
        }
    }

    /**
     * Adds each button only when its field is null and its show type is ALL_TIME or
     * BEFORE_VIEW_THROUGH, so repeated calls never stack duplicates. Size is the ad unit width
     * times the configured ratio, for example 640 px at 0.1 gives 64 px.
     */
    private void addOverlayViews(final SizedAd ad) {
        final AdView adView = adViewRef.get();
        if (ad != null && adView != null) {
            final Ad.Config2.ControlButtonConfig btnConfig = ad.getAdAsset();
            if (topLeftView == null
                    && btnConfig != null
                    && (btnConfig.showReplayButtonType == ShowButtonType.ALL_TIME
                        || btnConfig.showReplayButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
                final int size = (int) (ad.adUnitWidthPx * btnConfig.replayButtonRatio);
                synchronized (lock) {
                    topLeftView = ViewUtils.createReplayButton(this.context, adView, this);
                    this.container.addView(topLeftView, ViewUtils.createLayoutParams(Position.TOP_LEFT, size, 0, ad.adUnitWidthPx, ad.adUnitHeightPx));
                }
            }
            if (topRightView == null
                    && btnConfig != null
                    && (btnConfig.showCloseButtonType == ShowButtonType.ALL_TIME
                        || btnConfig.showCloseButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
                final int size = (int) (ad.adUnitWidthPx * btnConfig.closeButtonRatio);
                synchronized (lock) {
                    topRightView = ViewUtils.createCloseButton(this.context, adView, this);
                    this.container.addView(topRightView, ViewUtils.createLayoutParams(Position.TOP_RIGHT, size, 0, ad.adUnitWidthPx, ad.adUnitHeightPx));
                }
            }
            if (bottomRightView == null &&
                    btnConfig != null
                    && (btnConfig.showSoundButtonType == ShowButtonType.ALL_TIME
                        || btnConfig.showSoundButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
                final int size = (int) (ad.adUnitWidthPx * btnConfig.soundButtonRatio);
                // Built and given its touch listener before it is added, so taps work as soon as
                // it appears.
                bottomRightView = new FrameLayout(this.context);
                ViewUtils.bindTouchListener(this.context, bottomRightView, this);
                synchronized (lock) {
                    // Passes the movie's right and bottom edges as the reference size, so the
                    // sound button sits at the movie's corner rather than the ad unit's.
                    this.container.addView(bottomRightView, ViewUtils.createLayoutParams(Position.BOTTOM_RIGHT, size, 0, ad.movieXPx + ad.movieWidthPx, ad.movieYPx + ad.movieHeightPx));
                }
            }
        }
    }


    /**
     * Checks in order: a forced error code, then any state other than NOT_LOADED, then an OS below
     * API 14; each failure goes through onError and returns false.
     */
    public final boolean startLoading() {
        final ErrorCode errorCode = this.errorCodeRef.get();
        if (errorCode != null) {
            onError(errorCode, null);
            return false;
        }

        synchronized (lock) {
            if (state != OemFiveAdState.NOT_LOADED) {
                onError(ErrorCode.INVALID_STATE, null);
                return false;
            }
            // Set before the OS check, so that failure still moves the state on to ERROR through
            // onError.
            state = OemFiveAdState.LOADING;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onError(ErrorCode.UNSUPPORTED_OS_VERSION, null);
            return false;
        }
        // Copies the SDK-wide sound setting into this presenter without writing it back to the
        // cache.
        setSoundEnabled(OemAdImpl.requireInstance().isSoundEnabled());
        return true;
    }

    /**
     * Beacons are collected before the state check, so they stay even when the call is rejected
     * with INVALID_STATE. On success, the load event and the LOADED beacons go out on the calling
     * thread, and only the listener callback is posted.
     */
    public final void onSizedAdLoaded(final SizedAd s) {
        sizedAdRef.set(s);
        if (s.ad.extraTrackingBeacons != null) {
            this.beacons.addAll(s.ad.extraTrackingBeacons);
        }
        if (s.ad.vast != null && s.ad.vast.extraTrackingBeacons != null) {
            this.beacons.addAll(s.ad.vast.extraTrackingBeacons);
        }

        synchronized (lock) {
            if (state != OemFiveAdState.LOADING) {
                onError(ErrorCode.INVALID_STATE, null);
                return;
            }
            state = OemFiveAdState.LOADED;
        }
        eventReporter.sendAdEvent(this, 0, AdEventType.LOAD, null);
        fireBeacon(ExtraTrackingEventType.LOADED);
        final OemFiveAdListener l = listenerRef.get();
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onOemFiveAdLoad(adInterface);
                }
            });
        }
    }

    /**
     * Sets ERROR unconditionally, even after CLOSED. A non-null forced code replaces the given one
     * for both the report and the listener.
     */
    public void onError(final OemFiveAdListener.ErrorCode aError, @Nullable final String msg) {
        OemFiveAdListener.ErrorCode error = aError;

        synchronized (lock) {
            state = OemFiveAdState.ERROR;
        }
        new StringBuilder().append("error: ").append(error).append(", ").append(msg);

        OemFiveAdListener.ErrorCode forcedError = this.errorCodeRef.get();
        if (forcedError != null) {
            error = forcedError;
        }

        eventReporter.sendError(placementId, error, msg);
        fireBeacon(ExtraTrackingEventType.ERROR);

        SizedAd sizedAd = sizedAdRef.get();
        // The cached entry for this ccId is removed only when the loaded ad has a vast section.
        if (sizedAd != null && sizedAd.ad.vast != null) {
            adStorage.removeAd(sizedAd.ad.ccId);
        }

        final OemFiveAdListener l = listenerRef.get();
        if (l != null) {
            // error is reassigned above, so the anonymous Runnable needs this final copy.
            final ErrorCode errorCode = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onOemFiveAdError(adInterface, errorCode);
                }
            });
        }
    }

    /**
     * Starts the stored intent when run; onClick2 hands it to the SDK instance instead of
     * launching it directly.
     */
    private static final class StartActivityRunnable implements Runnable {
        private final Context context;
        private final Intent intent;

        StartActivityRunnable(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public final void run() {
            this.context.startActivity(intent);
        }
    }

    /**
     * Sends click beacons on the calling thread, then builds the redirect on a new thread and
     * dispatches it one of three ways.
     */
    public void onClick2(final int timeMs) {
        final SizedAd sizedAd0 = sizedAdRef.get();
        if (sizedAd0 == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onClick()");
            return;
        }
        final SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onClick()");
            return;
        }
        final OemFiveAdListener listener = listenerRef.get();
        final boolean soundOn = soundEnabled.get();
        final String placementId = this.placementId;
        final Ad.Vast2 vast = sizedAd.ad.vast;
        fireBeacon(ExtraTrackingEventType.CLICK_BEACON);
        Runnable clickTask = new Runnable() {
            @Override
            public void run() {
                // The payment payload is attached only when the vast payment beacon type is CLICK
                // and pp has not already gone out with another event.
                final Map<String, String> params = buildParams(vast, vast != null && vast.paymentInfo != null && vast.paymentInfo.paymentBeaconType == PaymentBeaconType.CLICK);
                String to = "";
                // Non-vast ads build the URL with no to parameter; a vast ad without clickThrough
                // stops here, so no URL is built and no click callback is sent.
                if (vast != null) {
                    if (vast.clickThrough != null) {
                        to = vast.clickThrough;
                    } else {
                        return;
                    }
                    params.put("to", to);
                }
                // Built off the UI thread; the same URL feeds both the browser intent and the
                // in-app dialog.
                final String url = urlBuilder.buildEventUrl("r", sizedAd, placementId, soundOn, timeMs, params);
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent("android.intent.action.VIEW", uri);
                // Lets the intent start from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (OemAdImpl.requireInstance().core.config.appId.equals("46")) {
                    // The activity start is handed to the SDK instance instead of being started here.
                    OemAdImpl.requireInstance().setUserData(new StartActivityRunnable(context, intent));
                    // The parked user data is cleared on the main thread right after the click
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onOemFiveAdClick(adInterface);
                            }
                            OemAdImpl.requireInstance().setUserData(null);
                        }
                    });
                } else if (useWebView) {
                    OemAdImpl.requireInstance().intents.put(placementId, intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onOemFiveAdClick(adInterface);
                            }
                        }
                    });
                } else {
                    // Posted to the main thread because it starts activities and shows a dialog.
                    // An sdkRedirectType that matches none of the four branches does nothing but
                    // still reports the click.
                    Runnable redirectTask = new Runnable() {
                        @Override
                        public void run() {
                            SdkRedirectType sdkRedirectType = sizedAd.ad.sdkRedirectType;
                            if (sdkRedirectType == SdkRedirectType.REDIRECT_IN_BROWSER) {
                                context.startActivity(intent);
                            } else if (sdkRedirectType == SdkRedirectType.REDIRECT_IN_WEBVIEW) {
                                AdBrowserDialog dialog = new AdBrowserDialog(context, AdPresenter.this, url);
                                dialog.listener.resume();
                                dialog.dialog.show();
                            } else if (sdkRedirectType == SdkRedirectType.BEACON) {
                                // BEACON mode only reports the redirect event; no activity is
                                // opened.
                                eventReporter.sendAdEvent(AdPresenter.this, timeMs, AdEventType.R, null);
                            } else if (sdkRedirectType == SdkRedirectType.REDIRECT_TO_APP) {
                                String appUrl = sizedAd.ad.appUrl;
                                eventReporter.sendAdEvent(AdPresenter.this, timeMs, AdEventType.R, null);
                                try {
                                    // Parses intent-scheme URIs; the component and selector are
                                    // cleared and BROWSABLE is added, so resolution goes by the
                                    // intent's data and categories. setSelector exists only from
                                    // API 15, hence the version check.
                                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    appIntent.setComponent(null);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                        appIntent.setSelector(null);
                                    }
                                    context.startActivity(appIntent);
                                } catch (Throwable th) {
                                    new StringBuilder().append("failed to open appUrl: ").append(appUrl).append(", fallback to redirect in browser...");
                                    context.startActivity(intent);
                                }
                            }
                            if (listener != null) {
                                listener.onOemFiveAdClick(adInterface);
                            }
                        }
                    };
                    handler.post(redirectTask);
                }
            }
        };
        // A fresh thread for each click; nothing waits on it.
        new Thread(clickTask).start();
    }

    /**
     * Allowed only from LOADED, SHOWING or ERROR; any other state, including CLOSED after a first
     * close, goes to onError with INVALID_STATE.
     */
    public void onClose2(final int timeMs) {
        synchronized (lock) {
            if (state == OemFiveAdState.LOADED || state == OemFiveAdState.SHOWING || state == OemFiveAdState.ERROR) {

                state = OemFiveAdState.CLOSED;
            } else {
                onError(ErrorCode.INVALID_STATE, null);
                return;
            }
        }
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onClose()");
            return;
        }
        eventReporter.sendAdEvent(this, timeMs, AdEventType.CLOSE, null);
        fireBeacon(ExtraTrackingEventType.CLOSE);
        // getAndSet clears the reference atomically, so callbacks from here on see no view.
        final AdView oldAdView = adViewRef.getAndSet(null);
        if (oldAdView != null) {
            oldAdView.stop();
        }
        // The view is stopped before the container is removed, and the listener is told afterwards
        // on the main thread.
        ViewUtils.removeView(this.container);
        final OemFiveAdListener l = listenerRef.get();
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onOemFiveAdClose(adInterface);
                }
            });
        }
    }

    /**
     * A forced error is reported, but the update still goes on.
     */
    public void onUpdate2(final int timeMs) {
        final SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onUpdate()");
            return;
        }

        final OemFiveAdListener.ErrorCode errorCode = this.errorCodeRef.get();
        if (errorCode != null) {
            onError(errorCode, null);
        }

        // Quartile events are sent only when sortOrder is at least 10000, treated as a span in
        // timeMs units: for 20000 the thresholds are 5000, 10000 and 15000, and each is sent once.
        if (sizedAd.ad.sortOrder >= 10000) {
            for (int i = 1; i < 4; i++) {
                if (timeMs >= ((sizedAd.ad.sortOrder * i) / 4) && !quartileReported[i]) {
                    quartileReported[i] = true;
                    eventReporter.sendAdEvent(this, timeMs, AdEventType.PT, null);
                }
            }
        }
        checkProgress(timeMs);
    }

    /**
     * The payment payload is attached only for the VIEW_THROUGH payment type.
     */
    public void onViewThrough2(final int timeMs) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onViewThrough()");
            return;
        }

        final Ad.Vast2 vast = sizedAd.ad.vast;
        final Map<String, String> params = buildParams(vast, vast != null && vast.paymentInfo != null && vast.paymentInfo.paymentBeaconType == PaymentBeaconType.VIEW_THROUGH);
        eventReporter.sendAdEvent(this, timeMs, AdEventType.VT, params);
        fireBeacon(ExtraTrackingEventType.VT_100);
        final SizedAd ad = sizedAdRef.get();
        final AdView adView = adViewRef.get();
        // Overlay buttons are removed only while a view is attached; clearing the fields lets
        // onReplay2 add them back.
        if (ad != null && adView != null) {
            // remove buttons
            synchronized (lock) {
                if (this.topLeftView != null) {
                    this.container.removeView(this.topLeftView);
                    this.topLeftView = null;
                }
            }
            synchronized (lock) {
                if (topRightView != null) {
                    this.container.removeView(topRightView);
                    this.topRightView = null;
                }
            }
            synchronized (lock) {
                if (this.bottomRightView != null) {
                    this.container.removeView(this.bottomRightView);
                    this.bottomRightView = null;
                }
            }
        }
        final AdView adView2 = adViewRef.get();
        // After view-through, the video no longer takes clicks.
        if (adView2 != null) {
            adView2.setClickable(false);
        }

        // With a null, NONE or VIEW_THROUGH frequency cap, the ad is pinned in the cache by ccId
        // and pending events are sent.
        if (sizedAd.ad.frequencyCapType == null ||
                sizedAd.ad.frequencyCapType == FrequencyCapType.NONE ||
                sizedAd.ad.frequencyCapType == FrequencyCapType.VIEW_THROUGH) {
            adStorage.pinAd(sizedAd.ad.ccId);
            eventReporter.sendPending();
        }
        final OemFiveAdListener l = listenerRef.get();
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onOemFiveAdViewThrough(adInterface);
                }
            });
        }
    }

    /**
     * Tears down any end card, then re-adds the overlay buttons. Volume is reapplied to the view
     * before the listener's replay callback.
     */
    public void onReplay2(final int timeMs) {
        final SizedAd ad = sizedAdRef.get();
        if (ad == null) {
            onError(ErrorCode.INTERNAL_ERROR, logTag + ": " + "sizedAd is null on onReplay()");
            return;
        }

        if (this.endCard != null) {
            ViewUtils.removeView(this.endCard.getIconView());
            ViewUtils.removeView(this.endCard.getBodyView());
            ViewUtils.removeView(this.endCard.getActionView());
            ViewUtils.removeView(this.endCard.getContainer());
        }
        this.endCard = null;
        addOverlayViews(ad);

        eventReporter.sendAdEvent(this, timeMs, AdEventType.REPLAY, null);
        fireBeacon(ExtraTrackingEventType.REWIND);

        final AdView adView = adViewRef.get();
        if (adView != null) {
            adView.applyVolume();
        }

        final OemFiveAdListener l = listenerRef.get();
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onOemFiveAdReplay(adInterface);
                }
            });
        }
    }

    /**
     * Returns the ad's adParameter, or null before any SizedAd is stored.
     */
    public final String getLandingUrl() {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return null;
        }
        return sizedAd.ad.adParameter;
    }

    /**
     * Sends every collected beacon of this type and keeps no record, so a second call for the same
     * type sends them again; does nothing before a SizedAd is stored.
     */
    public final void fireBeacon(ExtraTrackingEventType beaconType) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        for (ExtraTrackingBeacon beacon : this.beacons) {
            if (beacon.extraTrackingEventType == beaconType) {
                this.eventReporter.sendUrl(beacon.url);
            }
        }
    }

    /**
     * Called on each update. The AT_MS payment event goes once time passes timeInMs and at most
     * once, because buildParams then sets ppSent.
     */
    private void checkProgress(int timeMs) {
        final SizedAd ad = sizedAdRef.get();
        if (ad == null) {
            return;
        }
        if (ad.ad.vast != null) {
            final Ad.Vast2 vast = ad.ad.vast;
            if (vast.paymentInfo != null && vast.paymentInfo.paymentBeaconType == PaymentBeaconType.AT_MS && !ppSent && timeMs > vast.paymentInfo.timeInMs) {
                Map<String, String> params = buildParams(vast, true);
                eventReporter.sendAdEvent(this, timeMs, AdEventType.PT, params);
            }
        }
        for (ExtraTrackingBeacon beacon : beacons) {
            // VT_25/50/75 beacons fire after a quarter, half and three quarters of sortOrder, for
            // example 4000, 8000 and 12000 for 16000; TIME_IN_MS beacons fire after their own
            // timeInMs. The comparisons are strict, so a time exactly at a threshold waits for the
            // next update.
            if (!((beacon.extraTrackingEventType == ExtraTrackingEventType.VT_25 && timeMs > (ad.ad.sortOrder * 1) / 4) ||
                    (beacon.extraTrackingEventType == ExtraTrackingEventType.VT_50 && timeMs > (ad.ad.sortOrder * 2) / 4) ||
                    (beacon.extraTrackingEventType == ExtraTrackingEventType.VT_75 && timeMs > (ad.ad.sortOrder * 3) / 4) ||
                    (beacon.extraTrackingEventType == ExtraTrackingEventType.TIME_IN_MS && timeMs > beacon.timeInMs))) {
                continue;
            }
            if (!firedBeacons.containsKey(beacon.extraTrackingEventType)) {
                // The per-type URL set is created on first use.
                firedBeacons.put(beacon.extraTrackingEventType, new HashSet());
            }
            if (firedBeacons.get(beacon.extraTrackingEventType).add(beacon.url)) {
                eventReporter.sendUrl(beacon.url);
            }
        }
    }

    /**
     * Returns a new mutable map that is empty unless a vast section with payment info is given,
     * paymentMatched is true and pp has not gone out yet. The first match sets ppSent, so later
     * callers get an empty map. Callers may add keys, as onClick2 does with to.
     */
    @NonNull
    final Map<String, String> buildParams(@Nullable final Ad.Vast2 vast, boolean paymentMatched) {
        Map hashMap = new HashMap();
        if (vast != null && !this.ppSent && vast.paymentInfo != null && paymentMatched) {
            this.ppSent = true;
            hashMap.put("pp", vast.paymentInfo.paymentPayload);
        }
        return hashMap;
    }
}
