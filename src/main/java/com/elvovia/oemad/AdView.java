/*
 * Plays one sized ad movie as a VideoPlayerView subclass. It shows an optional preview image until
 * playback starts, then overlays an info icon and a countdown, placed by the ad's mid-movie
 * config. The constructor only wires listeners: the first play moves the shared AdPresenter from
 * LOADED to SHOWING and reports the impression; pause and resume report events; each frame updates
 * the countdown and pauses or resumes by visibility; clicks act on the format's click config;
 * completion builds an end card and reports view-through. The paused and windowFocused flags are
 * read and written under pauseLock, and player calls run after that lock is released.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class AdView extends VideoPlayerView {
    private final FrameLayout rootLayout;
    private final Context context;
    /**
     * Info icon overlay; null whenever it is not attached. It is created on play or resume and
     * removed on resume and on completion.
     */
    @Nullable private ImageView imageView;
    /**
     * Preview image sized to the movie; it covers the player only until the first onPlay removes
     * it and nulls this field.
     */
    @Nullable private ImageView bitmapView;
    /**
     * Guards paused and windowFocused, so the frame listener, the pause/resume click and
     * setWindowFocused each decide from a consistent pair.
     */
    private final Object pauseLock = new Object();
    private final FrameLayout container;
    private final AdPresenter adPresenter;
    @Nullable private TextView countdownText;
    /**
     * Set only by the PAUSE_RESUME click; while true, the frame listener never resumes playback on
     * its own.
     */
    private boolean paused = false;
    /**
     * Mirrors the last value passed to setWindowFocused; while true, the frame listener never
     * resumes playback.
     */
    private boolean windowFocused = false;
    /**
     * Makes the LOADED-to-SHOWING switch and the impression happen on the first onPlay only; later
     * plays skip them.
     */
    private boolean firstStart = true;
    private final AtomicReference<Object> pendingCallback = new AtomicReference<>();
    private final SizedAd sizedAd;
    private static final String TAG = AdView.class.toString();

    public AdView(
            @NonNull final Context context,
            @NonNull final SizedAd sizedAd,
            @Nullable final FrameLayout layout,
            @NonNull final FrameLayout container,
            @NonNull final AdPresenter adPresenter) {
        super(context, sizedAd.ad.movie.localPath, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
        this.context = context;
        this.sizedAd = sizedAd;
        // Without a given layout the view itself is the root handed to post-movie prompts.
        this.rootLayout = layout == null ? this : layout;
        this.container = container;
        this.adPresenter = adPresenter;
        if (sizedAd.ad.previewImage != null) {
            // The preview image is decoded from bytes already held by the ad; no file or network
            // read happens here.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(sizedAd.ad.previewImage.bytes, 0, sizedAd.ad.previewImage.bytes.length);
            final FrameLayout.LayoutParams bitmapParams = new FrameLayout.LayoutParams(
                    sizedAd.movieWidthPx, sizedAd.movieHeightPx);
            this.bitmapView = new ImageView(this.context);
            this.bitmapView.setImageBitmap(bitmap);
            addView(this.bitmapView, bitmapParams);
        } else {
            this.bitmapView = null;
        }
        setPlayListener(new VideoPlayerView.PlayListener() {
            @Override
            public void onPlay() {
                // prepare the midMovie top layer
                final int[] counters = new int[] { 0, 0, 0, 0, 0 };
                if (sizedAd.ad.config != null && sizedAd.ad.config.midMovieConfig != null) {
                    final Ad.Config2.MidMovieConfig midMovieConfig = sizedAd.ad.config.midMovieConfig;
                    final int layoutCode = ViewUtils.layoutCode(sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                    // An overlay is built only when its position is set, is not NONE, and no copy
                    // is already attached, so repeated onPlay calls do not stack duplicates.
                    if (midMovieConfig.infoIconPosition != null && midMovieConfig.infoIconPosition != Ad.Config2.Position.NONE &&
                            (imageView == null || imageView.getParent() == null)) {
                        imageView = ViewUtils.createInfoIcon(context);
                        final FrameLayout.LayoutParams iconParams = ViewUtils.createLayoutParams(midMovieConfig.infoIconPosition, layoutCode,
                                counters[midMovieConfig.infoIconPosition.toCode()]++, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        addView(imageView, iconParams);
                    }
                    if (midMovieConfig.countDownPosition != null && midMovieConfig.countDownPosition != Ad.Config2.Position.NONE &&
                            (countdownText == null || countdownText.getParent() == null)) {
                        countdownText = ViewUtils.createCountdownText(context, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        final FrameLayout.LayoutParams countdownParams = ViewUtils.createLayoutParams(midMovieConfig.countDownPosition, layoutCode,
                                counters[midMovieConfig.countDownPosition.toCode()]++, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        addView(countdownText, countdownParams);
                    }
                }
                ViewUtils.removeFromParent(bitmapView);
                bitmapView = null;
                // Starting playback clears the user-pause and focus flags, so state left from
                // before cannot hold back the frame listener's automatic resume.
                paused = false;
                windowFocused = false;
                if (firstStart) {
                    // switch the presenter from LOADED to SHOWING; any other state is an error
                    final boolean started;
                    // The state check and the write happen under the presenter's lock, so no other
                    // holder of that lock can change the state in between.
                    synchronized (adPresenter.lock) {
                        if (adPresenter.state != OemFiveAdState.LOADED) {
                            // Any state other than LOADED reports INVALID_STATE and skips the
                            // impression; firstStart still becomes false below, so this is not
                            // retried on a later play.
                            adPresenter.onError(OemFiveAdListener.ErrorCode.INVALID_STATE, null);
                            started = false;
                        } else {
                            adPresenter.state = OemFiveAdState.SHOWING;
                            started = true;
                        }
                    }
                    if (started) {
                        final SizedAd startedAd = adPresenter.sizedAdRef.get();
                        if (startedAd == null) {
                            adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                                    AdPresenter.logTag + ": sizedAd is null on onStart()");
                        } else {
                            final Ad.Vast2 vast = startedAd.ad.vast;
                            // The payment flag is true only when the VAST payment beacon is
                            // IMPRESSION.
                            final Map<String, String> params = adPresenter.buildParams(vast,
                                    vast != null && vast.paymentInfo != null
                                            && vast.paymentInfo.paymentBeaconType == Ad.Vast2.PaymentBeaconType.IMPRESSION);
                            // The impression event is sent at position 0 before the extra
                            // IMPRESSION beacon fires.
                            adPresenter.eventReporter.sendAdEvent(adPresenter, 0, AdEventType.IMPRESSION, params);
                            adPresenter.fireBeacon(Ad.ExtraTrackingEventType.IMPRESSION);
                            // An ad capped at START is pinned, and pending loads flushed, when it
                            // starts (the others at view-through).
                            if (startedAd.ad.frequencyCapType == FrequencyCapType.START) {
                                adPresenter.adStorage.pinAd(startedAd.ad.ccId);
                                adPresenter.eventReporter.sendPending();
                            }
                            final OemFiveAdListener listener = adPresenter.listenerRef.get();
                            if (listener != null) {
                                // The listener callback is posted to the presenter's handler
                                // instead of being called on this thread.
                                adPresenter.handler.post(new StartNotifier(adPresenter, listener));
                            }
                        }
                    }
                    firstStart = false;
                } else {
                    pendingCallback.get();
                }
            }
        });
        setPauseListener(new VideoPlayerView.PauseListener() {
            @Override
            public void onPause(VideoPlayerView view) {
                // The position is read first, so the event carries the playback time at the moment
                // of the pause.
                final int currentPosition = getCurrentPosition();
                if (adPresenter.sizedAdRef.get() == null) {
                    adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                            AdPresenter.logTag + ": sizedAd is null on onPause()");
                } else {
                    adPresenter.eventReporter.sendAdEvent(adPresenter, currentPosition, AdEventType.PAUSE, null);
                    adPresenter.fireBeacon(Ad.ExtraTrackingEventType.PAUSE);
                    final OemFiveAdListener listener = adPresenter.listenerRef.get();
                    if (listener != null) {
                        adPresenter.handler.post(new PauseNotifier(adPresenter, listener));
                    }
                }
            }
        });
        setResumeListener(new VideoPlayerView.ResumeListener() {
            @Override
            public void onResume(VideoPlayerView view) {
                // Existing overlays are detached and nulled, so the checks below always build
                // fresh ones when the config asks for them.
                ViewUtils.removeFromParent(imageView);
                imageView = null;
                ViewUtils.removeFromParent(countdownText);
                countdownText = null;
                final int[] counters = new int[] { 0, 0, 0, 0, 0 };
                if (sizedAd.ad.config != null && sizedAd.ad.config.midMovieConfig != null) {
                    final Ad.Config2.MidMovieConfig midMovieConfig = sizedAd.ad.config.midMovieConfig;
                    final int layoutCode = ViewUtils.layoutCode(sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                    if (midMovieConfig.infoIconPosition != null && midMovieConfig.infoIconPosition != Ad.Config2.Position.NONE &&
                            (imageView == null || imageView.getParent() == null)) {
                        imageView = ViewUtils.createInfoIcon(context);
                        final FrameLayout.LayoutParams iconParams = ViewUtils.createLayoutParams(midMovieConfig.infoIconPosition, layoutCode,
                                counters[midMovieConfig.infoIconPosition.toCode()]++, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        addView(imageView, iconParams);
                    }
                    if (midMovieConfig.countDownPosition != null && midMovieConfig.countDownPosition != Ad.Config2.Position.NONE &&
                            (countdownText == null || countdownText.getParent() == null)) {
                        countdownText = ViewUtils.createCountdownText(context, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        final FrameLayout.LayoutParams countdownParams = ViewUtils.createLayoutParams(midMovieConfig.countDownPosition, layoutCode,
                                counters[midMovieConfig.countDownPosition.toCode()]++, sizedAd.movieWidthPx, sizedAd.movieHeightPx);
                        addView(countdownText, countdownParams);
                    }
                }
                // The position is read after the overlays are rebuilt; the RESUME event and beacon
                // follow the same null check as pause.
                final int currentPosition = getCurrentPosition();
                if (adPresenter.sizedAdRef.get() == null) {
                    adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                            AdPresenter.logTag + ": sizedAd is null on onResume()");
                } else {
                    adPresenter.eventReporter.sendAdEvent(adPresenter, currentPosition, AdEventType.RESUME, null);
                    adPresenter.fireBeacon(Ad.ExtraTrackingEventType.RESUME);
                    final OemFiveAdListener listener = adPresenter.listenerRef.get();
                    if (listener != null) {
                        adPresenter.handler.post(new ResumeNotifier(adPresenter, listener));
                    }
                }
            }
        });
        final VideoPlayerView.FrameListener frameListener = new VideoPlayerView.FrameListener() {
            @Override
            public void onFrame() {
                final int currentPos = getCurrentPosition();
                try {
                    // Worked numbers for the countdown: 4200 ms left shows 5, 800 ms shows 1,
                    // exactly 5000 ms shows 6, and anything above 5000 clears the text. Integer
                    // division truncates toward zero, so -300 ms left still shows 1.
                    final int remainingMs = duration - currentPos;
                    if (countdownText != null) {
                        if (remainingMs > 5000) {
                            // only display the countdown during the last 5 seconds
                            countdownText.setText("");
                        } else {
                            final int countDownSec = remainingMs / 1000 + 1;
                            countdownText.setText(String.valueOf(countDownSec));
                        }
                    }
                } catch (IllegalStateException e) {
                }
                final boolean resume;
                final boolean pause;
                synchronized (pauseLock) {
                    // Resume only when the view is visible enough, not already playing, not
                    // completed, not user-paused and not window-focused. In every other case it
                    // pauses only when poor visibility is the cause and the movie is playing, so
                    // focus or a user pause never triggers a pause here.
                    if (!isViewVisible() || !isVisibleEnough()
                            || isPlaying() || hasCompleted() || paused
                            || windowFocused) {
                        final boolean tooInvisible = !isViewVisible() || !isVisibleEnough();
                        resume = false;
                        pause = tooInvisible && isPlaying();
                    } else {
                        resume = true;
                        pause = false;
                    }
                }
                // Player calls are made outside pauseLock.
                if (resume) {
                    resume();
                } else if (pause) {
                    pause();
                }
                // Progress goes to the presenter on every frame, whether or not a pause or resume
                // was issued.
                adPresenter.onUpdate2(currentPos);
            }
        };
        // The frame listener is stored in the superclass's reference rather than passed to a
        // setter.
        onFrameListener.set(frameListener);
        setClickListener(new VideoPlayerView.ClickListener() {
            @Override
            public void onClick(VideoPlayerView videoPlayer) {
                // The click config comes from the block matching the ad's format. A format whose
                // block is missing, or an ad with no config, leaves it null and the click is
                // ignored.
                final Ad.Config2.ClickConfig clickConfig;
                if (sizedAd.ad.config != null) {
                    if (sizedAd.adFormat == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE &&
                            sizedAd.ad.config.interstitialLandscapeConfig != null) {
                        clickConfig = sizedAd.ad.config.interstitialLandscapeConfig.clickConfig;
                    } else if (sizedAd.adFormat == OemFiveAdFormat.INTERSTITIAL_PORTRAIT &&
                            sizedAd.ad.config.interstitialPortraitConfig != null) {
                        clickConfig = sizedAd.ad.config.interstitialPortraitConfig.clickConfig;
                    } else if (sizedAd.adFormat == OemFiveAdFormat.IN_FEED &&
                            sizedAd.ad.config.inFeedConfig != null) {
                        clickConfig = sizedAd.ad.config.inFeedConfig.clickConfig;
                    } else if (sizedAd.adFormat == OemFiveAdFormat.BOUNCE &&
                            sizedAd.ad.config.bounceConfig != null) {
                        clickConfig = sizedAd.ad.config.bounceConfig.clickConfig;
                    } else if (sizedAd.adFormat == OemFiveAdFormat.W320_H180 &&
                            sizedAd.ad.config.w320H180Config != null) {
                        clickConfig = sizedAd.ad.config.w320H180Config.clickConfig;
                    } else if (sizedAd.adFormat == OemFiveAdFormat.W300_H250 &&
                            sizedAd.ad.config.w300H250Config != null) {
                        clickConfig = sizedAd.ad.config.w300H250Config.clickConfig;
                    } else {
                        clickConfig = null;
                    }
                } else {
                    clickConfig = null;
                }
                if (clickConfig == null || clickConfig.clickType == null) {
                    return;
                }
                final int currentPosition = getCurrentPosition();
                // For example, with enablePlaytimeMs set to 3000, a click at 2500 ms does nothing.
                if (currentPosition < clickConfig.enablePlaytimeMs) {
                    // click not enabled yet
                    return;
                }
                switch (clickConfig.clickType) {
                    case REDIRECT:
                        adPresenter.onClick2(currentPosition);
                        break;
                    case TOGGLE_SOUND:
                        // Flips the presenter's sound flag from its current value.
                        adPresenter.setSoundEnabled(!adPresenter.soundEnabled.get());
                        break;
                    case PAUSE_RESUME:
                        final boolean pause;
                        final boolean resume;
                        synchronized (pauseLock) {
                            if (!hasStarted() || hasCompleted()) {
                                // no-op when the movie hasn't started or already completed.
                                return;
                            }
                            if (paused == isPlaying()) {
                                // don't change state in this case: let a later frame update fix the issue.
                                return;
                            }
                            // Flips the user-pause flag and drives the player the opposite way. If
                            // it is playing with paused false, paused becomes true and the player
                            // pauses; a second click resumes it.
                            paused = !paused;
                            resume = !isPlaying();
                            pause = !resume;
                        }
                        if (resume) {
                            resume();
                        }
                        if (pause) {
                            pause();
                        }
                        break;
                    case PLAY_IN_FULLSCREEN:
                        // Only the W320_H180 format has a fullscreen path, and config cannot be
                        // null here because clickConfig came from it; other formats with this
                        // click type do nothing.
                        if (sizedAd.adFormat == OemFiveAdFormat.W320_H180 &&
                                sizedAd.ad.config.w320H180Config.fullscreenConfig != null) {
                            final Ad.Config2.FullscreenConfig fullscreenConfig = sizedAd.ad.config.w320H180Config.fullscreenConfig;
                            final SizedAd currentSizedAd = adPresenter.sizedAdRef.get();
                            if (currentSizedAd == null) {
                                adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        AdPresenter.logTag + ": sizedAd is null on playInFullscreen()");
                                break;
                            }
                            // The fullscreen dialog starts from the inline view's current playback
                            // position.
                            final InterstitialDialog fullscreenAd = new InterstitialDialog(adPresenter.context, adPresenter.eventReporter,
                                    adPresenter.urlBuilder, adPresenter, currentSizedAd, fullscreenConfig, currentPosition);
                            // The inline view pauses while the fullscreen dialog has the focus.
                            fullscreenAd.adPresenter.resume();
                            fullscreenAd.dialog.show();
                            fullscreenAd.videoPlayer.onPreparedListener.set(new PauseCallback(fullscreenAd));
                            fullscreenAd.videoPlayer.attachTextureView();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        setCompletionListener(new VideoPlayerView.CompletionListener() {
            @Override
            public void onCompletion(VideoPlayerView view) {
                // Overlays are removed when the movie ends, before any end card is shown.
                ViewUtils.removeFromParent(imageView);
                imageView = null;
                ViewUtils.removeFromParent(countdownText);
                countdownText = null;
                final Prompt postMovie;
                // The prompt type must come with its matching payload; a type whose payload is
                // null, or any other type, yields no end card.
                if (sizedAd.ad.config != null && sizedAd.ad.config.postMovieConfig != null) {
                    final Ad.Config2.PostMovieConfig postMovieConfig = sizedAd.ad.config.postMovieConfig;
                    if (postMovieConfig.postMovieType == Ad.Config2.PostMovieType.OS_PROMPT && postMovieConfig.osPrompt != null) {
                        postMovie = new InstallConfirmDialog(
                                context, sizedAd, AdView.this, rootLayout, container, adPresenter, postMovieConfig.osPrompt);
                    } else if (postMovieConfig.postMovieType == Ad.Config2.PostMovieType.HTML_PROMPT && postMovieConfig.htmlPrompt != null) {
                        postMovie = new WebAdView(context, sizedAd, AdView.this, rootLayout, container, adPresenter, postMovieConfig.htmlPrompt);
                    } else if (postMovieConfig.postMovieType == Ad.Config2.PostMovieType.LAST_FRAME && postMovieConfig.lastFrame != null) {
                        postMovie = new AdOverlayLayout(context, sizedAd, AdView.this, rootLayout, container, adPresenter, postMovieConfig.lastFrame);
                    } else {
                        postMovie = null;
                    }
                } else {
                    postMovie = null;
                }
                if (postMovie != null) {
                    // The prompt is stored on the presenter as its endCard before being shown.
                    adPresenter.endCard = postMovie;
                    postMovie.hide();
                    postMovie.show();
                }
                // View-through is reported whether or not an end card was built, using the final
                // playback position.
                adPresenter.onViewThrough2(getCurrentPosition());
            }
        });
        final VideoPlayerView.ErrorListener errorListener = new VideoPlayerView.ErrorListener() {
            @Override
            public void onError(int what, int extra) {
                // Player errors map to INTERNAL_ERROR, with the player's what and extra codes kept
                // in the message.
                adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR, TAG + ": what = " + what + ", extra=" + extra);
            }
        };
        this.onErrorListener.set(errorListener);
    }

    /**
     * Resets the player, clears the user-pause and focus flags, then reattaches the texture view.
     * firstStart is left alone, so the impression is not repeated after this call.
     */
    public final void applyVolume() {
        reset();
        paused = false;
        windowFocused = false;
        attachTextureView();
    }

    /**
     * Does nothing if the flag is unchanged, or if the movie has not started or has completed.
     * Otherwise it resumes when focus is cleared while stopped and not user-paused, and pauses only
     * when focus is set while playing.
     */
    public final void setWindowFocused(boolean focused) {
        final boolean pause;
        final boolean resume;
        synchronized (pauseLock) {
            if (windowFocused == focused) {
                return;
            }
            if (!hasStarted() || hasCompleted()) {
                // no-op when the movie hasn't started or already completed.
                return;
            }
            windowFocused = focused;
            // For example, clearing focus while stopped and not user-paused resumes playback,
            // while setting focus when already stopped changes the flag but issues no player call.
            resume = !windowFocused && !isPlaying() && !paused;
            pause = windowFocused && isPlaying();
        }
        if (resume) {
            resume();
        } else if (pause) {
            pause();
        }
    }
}
