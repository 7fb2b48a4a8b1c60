/*
 * Shows a full-screen video ad in a borderless dialog and reports playback events to the ad event
 * sink. The constructor builds everything in order: a black background layer, a video player
 * scaled to fill the screen at the movie's aspect ratio, up to four corner control buttons, then
 * the dialog window; it does not show the dialog. Taps on the video or on a button, and reaching
 * the end of the video, are routed through the config's click and view-through types to redirect()
 * or close(). close() is the single exit path: it sends CLOSE, hands the playback position back to
 * the ad view, stops the player, dismisses the dialog and pauses the presenter.
 */
package com.elvovia.oemad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class InterstitialDialog {

    private static final String TAG = InterstitialDialog.class.toString();

    /**
     * Drives video tap handling, end-of-video handling, the four corner buttons and whether
     * playback position carries over via continuePlaying.
     */
    private final Ad.Config2.FullscreenConfig config;
    private final Context context;
    private final AdEventSink adEventSink;
    private final UrlFactory urlFactory;
    private final SizedAd sizedAd;
    private final DeviceInfo deviceInfo;
    /**
     * Screen size is read once at construction and used only to size the video.
     */
    private final int screenWidth;
    private final int screenHeight;

    // dialog
    final Dialog dialog;

    // ad presenter
    final AdPresenter adPresenter;

    // video player
    final VideoPlayerView videoPlayer;

    /**
     * pausePosition is used only when config.continuePlaying is true; otherwise playback starts at
     * 0.
     */
    InterstitialDialog(Context context, AdEventSink adEventSink, UrlFactory urlFactory,
            AdPresenter adPresenter, SizedAd sizedAd,
            Ad.Config2.FullscreenConfig config, int pausePosition) {
        this.context = context;
        this.adEventSink = adEventSink;
        this.urlFactory = urlFactory;
        this.adPresenter = adPresenter;
        this.sizedAd = sizedAd;
        this.config = config;

        OemAdImpl oemAdImpl = OemAdImpl.requireInstance();
        this.deviceInfo = oemAdImpl.core.deviceInfo;
        this.screenWidth = this.deviceInfo.getScreenWidth();
        this.screenHeight = this.deviceInfo.getScreenHeight();

        // create dialog
        FrameLayout layout = new FrameLayout(context);
        // Returning true consumes any touch that reaches the background, so taps outside the video
        // and the buttons do nothing.
        RelativeLayout backgroundLayout = new RelativeLayout(context) {
            // capture touch event on background layer: do nothing
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // do nothing
                return true;
            }
        };
        backgroundLayout.setBackgroundColor(Color.BLACK);
        layout.addView(backgroundLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // The server's movie size is used only for its aspect ratio; the drawn size comes from the
        // screen.
        int movieWidthFromServer = sizedAd.ad.movieSize.getWidth();
        int movieHeightFromServer = sizedAd.ad.movieSize.getHeight();

        // expand to full screen while preserving the aspect ratio
        int videoWidth, videoHeight;
        // Cross-multiplying compares the two aspect ratios without division. Example: screen
        // 1080x1920 and movie 1280x720 give 1920*1280 = 2457600 > 1080*720 = 777600, so width is
        // 1080 and height 1080*720/1280 = 607.
        if (screenHeight * movieWidthFromServer > screenWidth * movieHeightFromServer) {
            videoWidth = screenWidth;
            videoHeight = screenWidth * movieHeightFromServer / movieWidthFromServer;
        } else {
            videoHeight = screenHeight;
            // A taller or equal-ratio movie fills the height. Example: screen 1080x1920 and movie
            // 720x1280 give equal products, so height is 1920 and width 1920*720/1280 = 1080.
            videoWidth = screenHeight * movieWidthFromServer / movieHeightFromServer;
        }

        // create player
        videoPlayer = new VideoPlayerView(context, sizedAd.ad.movie.localPath, videoWidth, videoHeight);
        // add play listener
        videoPlayer.setPlayListener(new VideoPlayerView.PlayListener() {
            @Override
            public void onPlay() {
                // An impression is sent every time the player reports play, with the position at
                // that moment.
                adEventSink.sendFullscreenEvent(
                        adPresenter, videoPlayer.getCurrentPosition(), AdEventType.IMPRESSION);
            }
        });

        // add click listener
        videoPlayer.setClickListener(new VideoPlayerView.ClickListener() {
            @Override
            public void onClick(VideoPlayerView view) {
                // A null clickType makes taps on the video do nothing.
                if (config.clickType != null) {
                    switch (config.clickType) {
                        case REDIRECT:
                            // The R event is sent before redirect(), whose close() then sends
                            // CLOSE as well.
                            adEventSink.sendFullscreenEvent(
                                    adPresenter, view.getCurrentPosition(), AdEventType.R);
                            redirect();
                            break;
                        case CLOSE:
                            close();
                            break;
                        case PAUSE_RESUME:
                            if (videoPlayer.isPlaying()) {
                                videoPlayer.pause();
                            } else {
                                videoPlayer.resume();
                            }
                            break;
                        case TOGGLE_SOUND:
                            videoPlayer.setAudible(!videoPlayer.isAudible());
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // add completion listener
        videoPlayer.setCompletionListener(new VideoPlayerView.CompletionListener() {
            @Override
            public void onCompletion(VideoPlayerView view) {
                // VT is always sent first, whatever viewThroughType is.
                adEventSink.sendFullscreenEvent(
                        adPresenter, view.getCurrentPosition(), AdEventType.VT);
                // With no view-through type the dialog stays open on the finished video.
                if (config.viewThroughType != null) {
                    // view through
                    switch (config.viewThroughType) {
                        case REDIRECT:
                            redirect();
                            break;
                        case CLOSE:
                            close();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // add pause listener
        videoPlayer.setPauseListener(new VideoPlayerView.PauseListener() {
            @Override
            public void onPause(VideoPlayerView view) {
                adEventSink.sendFullscreenEvent(
                        adPresenter, view.getCurrentPosition(), AdEventType.PAUSE);
            }
        });

        // add resume listener
        videoPlayer.setResumeListener(new VideoPlayerView.ResumeListener() {
            @Override
            public void onResume(VideoPlayerView view) {
                adEventSink.sendFullscreenEvent(
                        adPresenter, view.getCurrentPosition(), AdEventType.RESUME);
            }
        });
        // The player is centered at the computed size, so the black background fills the bars on
        // the axis that does not fit exactly.
        FrameLayout.LayoutParams videoPlayerLayoutParams = new FrameLayout.LayoutParams(
                videoWidth, videoHeight);
        videoPlayerLayoutParams.gravity = Gravity.CENTER;
        layout.addView(videoPlayer, videoPlayerLayoutParams);

        videoPlayer.setBackgroundColor(Color.BLACK);

        // set the initial position of the player
        videoPlayer.setSavedPosition(this.config.continuePlaying ? pausePosition : 0);

        // add control buttons
        if (this.config.topLeft != null) {
            // Each corner is optional, and createControlButton returns null for unsupported
            // control types, in which case that corner stays empty.
            final View view = createControlButton(this.config.topLeft);
            if (view != null) {
                FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layout.addView(view, viewLayoutParams);
            }
        }
        if (this.config.topRight != null) {
            final View view = createControlButton(this.config.topRight);
            if (view != null) {
                FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                layout.addView(view, viewLayoutParams);
            }
        }
        if (this.config.bottomLeft != null) {
            final View view = createControlButton(this.config.bottomLeft);
            if (view != null) {
                FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                layout.addView(view, viewLayoutParams);
            }
        }
        if (this.config.bottomRight != null) {
            final View view = createControlButton(this.config.bottomRight);
            if (view != null) {
                FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layout.addView(view, viewLayoutParams);
            }
        }

        // dialog
        dialog = new Dialog(context) {
            // Back goes through close() so the CLOSE event and position handback happen, not just
            // a plain dismissal.
            @Override
            public void onBackPressed() {
                close();
            }
        };
        // Android requires window features to be requested before setContentView, so this step
        // must come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window win = dialog.getWindow();
        // The transparent window background, full-size layout and zero dim make the dialog cover
        // the screen with only the black background layer showing.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0;
        win.setAttributes(lp);
    }

    /**
     * create the control button view
     */
    @Nullable
    private View createControlButton(final Ad.Config2.FullscreenControlConfig config) {
        // Builds one corner button from its control config, or returns null so the caller adds
        // nothing.
        final View view;
        switch (config.controlType) {
            // CLICKABLE_TEXT is the only control type that yields a view.
            case CLICKABLE_TEXT: {
                TextView tv = new TextView(context);
                tv.setText(config.text);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Here config is the parameter, which hides the dialog's field, so each
                        // button uses its own clickType; null means the button does nothing.
                        if (config.clickType != null) {
                            switch (config.clickType) {
                                case REDIRECT:
                                    adEventSink.sendFullscreenEvent(
                                            adPresenter, videoPlayer.getCurrentPosition(),
                                            AdEventType.R);
                                    redirect();
                                    break;
                                case CLOSE:
                                    close();
                                    break;
                                case PAUSE_RESUME:
                                    if (videoPlayer.isPlaying()) {
                                        videoPlayer.pause();
                                    } else {
                                        videoPlayer.resume();
                                    }
                                    break;
                                case TOGGLE_SOUND:
                                    videoPlayer.setAudible(!videoPlayer.isAudible());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
                // Padding is 16 dp converted to pixels by deviceInfo, because setPadding takes
                // pixels.
                int margin = deviceInfo.dpToPx(16);
                tv.setPadding(margin, margin, margin, margin); // in px
                tv.setTextColor(Color.WHITE);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.TRANSPARENT);
                // The corner radius 5 and stroke width 1 are raw pixels, not dp.
                gd.setCornerRadius(5);
                gd.setStroke(1, Color.WHITE);
                tv.setBackgroundDrawable(gd);
                view = tv;
                break;
            }
            default:
                // do not create any button
                view = null;
                break;
        }
        return view;
    }

    /**
     * The presenter's onClick2 receives the position before close() stops the player.
     */
    private void redirect() {
        // redirect also closes the interstitial
        adPresenter.onClick2(videoPlayer.getCurrentPosition());
        close();
    }

    /**
     * Reached from back, CLOSE clicks, a CLOSE view-through and redirect(); the position is read
     * for the event and the handback before stop() is called.
     */
    public void close() {
        // send close event
        adEventSink.sendFullscreenEvent(adPresenter, videoPlayer.getCurrentPosition(), AdEventType.CLOSE);

        // hand the playback position back to the ad view
        AdPresenter presenter = this.adPresenter;
        // With continuePlaying the ad view resumes where the dialog stopped; otherwise it restarts
        // at 0.
        int initialPosition = this.config.continuePlaying ? videoPlayer.getCurrentPosition() : 0;
        AdView adView = presenter.adViewRef.get();
        // If the reference yields no ad view, the position is dropped.
        if (adView != null) {
            adView.setSavedPosition(initialPosition);
        }

        // stop video
        videoPlayer.stop();

        // dismiss (i.e. close) dialog
        dialog.dismiss();

        // The presenter is paused after the dialog is gone.
        this.adPresenter.pause();
    }
}
