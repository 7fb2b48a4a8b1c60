/*
 * Builds views for a sized ad in two steps. hide() creates a container holding an optional
 * post-view image and a click area, each mapped from movie coordinates to pixels. It also adds
 * close, replay and sound buttons straight onto the overlay. show() attaches that container to the
 * ad container later, so hide() must run first or show() does nothing. The getters hand back the
 * views hide() made and return null before it runs.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class AdOverlayLayout implements Prompt {
    private final SizedAd ad;
    private final Context context;
    final AdView adView;
    private final FrameLayout adContainer, overlay;
    final AdPresenter listener;
    /**
     * Areas in this config are in the movie's design coordinates (ad.ad.movieSize) and are scaled
     * to on-screen pixels in hide().
     */
    private final Ad.Config2.LastFrame layoutConfig;

    /**
     * The views below stay null until hide() builds them; show() and the getters only read them.
     */
    @Nullable
    private FrameLayout container;
    @Nullable
    private View topLeftView, topRightView;
    @Nullable
    private FrameLayout bottomRightView;

    AdOverlayLayout(Context context, SizedAd ad,
                    AdView adView,
                    FrameLayout adContainer,
                    FrameLayout overlay,
                    AdPresenter listener,
                    Ad.Config2.LastFrame layoutConfig) {
        this.context = context;
        this.ad = ad;
        this.adView = adView;
        this.adContainer = adContainer;
        this.overlay = overlay;
        this.listener = listener;
        this.layoutConfig = layoutConfig;
    }

    @Override
    public void hide() {
        // A new container is made on every call, and show() attaches whichever one the field holds
        // last.
        container = new FrameLayout(context);

        // The post-view image is optional: it is skipped when the image, its bytes or the image
        // area is missing.
        if(ad.ad.postviewImage != null &&
                ad.ad.postviewImage.bytes != null &&
                layoutConfig.imageArea != null) {
            {
                ImageView postviewView = new ImageView(context);
                // Each value scales by movie pixel size over movie design size, multiplying before
                // dividing so integer division loses little; for example, width 100 on a 640-wide
                // movie shown at 960 px gives 100 * 960 / 640 = 150.
                int postviewWidth = layoutConfig.imageArea.width  * ad.movieWidthPx / ad.ad.movieSize.getWidth();
                int postviewHeight = layoutConfig.imageArea.height * ad.movieHeightPx / ad.ad.movieSize.getHeight();
                int postviewX = layoutConfig.imageArea.x  * ad.movieWidthPx / ad.ad.movieSize.getWidth();
                int postviewY = layoutConfig.imageArea.y  * ad.movieHeightPx / ad.ad.movieSize.getHeight();
                postviewView.setImageBitmap(BitmapFactory.decodeByteArray(
                        ad.ad.postviewImage.bytes,
                        0,
                        ad.ad.postviewImage.bytes.length));
                // Top and left margins place the view at its scaled x and y inside the container.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(postviewWidth, postviewHeight);
                params.setMargins(postviewX, postviewY, 0, 0);
                container.addView(postviewView, params);
            }
        }

        {
            // The click area gets no background or content; it is a hit region sized and placed
            // the same way as the image.
            FrameLayout clickView = new FrameLayout(context);
            int clickViewWidth = layoutConfig.clickArea.width * ad.movieWidthPx / ad.ad.movieSize.getWidth();
            int clickViewHeight = layoutConfig.clickArea.height * ad.movieHeightPx / ad.ad.movieSize.getHeight();
            int clickViewX = layoutConfig.clickArea.x * ad.movieWidthPx / ad.ad.movieSize.getWidth();
            int clickViewY = layoutConfig.clickArea.y * ad.movieHeightPx / ad.ad.movieSize.getHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(clickViewWidth, clickViewHeight);
            params.setMargins(clickViewX, clickViewY, 0, 0);
            container.addView(clickView, params);

            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from adView at tap time, so the presenter learns where
                    // playback stood.
                    listener.onClick2(adView.getCurrentPosition());
                }
            });
        }

        // buttonConfig may be null; each show flag below is then false, and the close button falls
        // back to a default size.
        Ad.Config2.ControlButtonConfig buttonConfig = ad.getAdAsset();

        // All three buttons are created whether or not they are added, so the getters return them
        // regardless of the flags.
        topRightView = ViewUtils.createCloseButton(context, adView, listener);
        topLeftView = ViewUtils.createReplayButton(context, adView, listener);
        bottomRightView = ViewUtils.createSoundButton(context, listener);

        // Interstitial formats always get a close button, even without a button config.
        boolean isInterstitial =
                ad.adFormat == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                ad.adFormat == OemFiveAdFormat.INTERSTITIAL_PORTRAIT;

        boolean showClose =
                buttonConfig != null && (
                        buttonConfig.showCloseButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                        buttonConfig.showCloseButtonType == Ad.Config2.ShowButtonType.ALL_TIME
                );

        boolean showReplay =
                buttonConfig != null && (
                        buttonConfig.showReplayButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                        buttonConfig.showReplayButtonType == Ad.Config2.ShowButtonType.ALL_TIME
                );

        boolean showSound =
                buttonConfig != null && (
                        buttonConfig.showSoundButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                        buttonConfig.showSoundButtonType == Ad.Config2.ShowButtonType.ALL_TIME
                );

        if (isInterstitial || showClose) {
            // Size is a fraction of the ad unit width; with no config, the fallback 0.09375 gives
            // 101 px for a 1080 px wide unit (1080 * 0.09375 = 101.25, truncated).
            int buttonSize = (int) (ad.adUnitWidthPx * (buttonConfig != null ? buttonConfig.closeButtonRatio : 0.09375));
            // Buttons go onto overlay directly rather than into container, so they appear at once
            // instead of waiting for show().
            overlay.addView(
                    topRightView,
                    ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_RIGHT, buttonSize, 0, ad.adUnitWidthPx, ad.adUnitHeightPx));
        }

        if (showReplay) {
            // buttonConfig is non-null here because showReplay is false when buttonConfig is null.
            int buttonSize = (int) (ad.adUnitWidthPx * buttonConfig.replayButtonRatio);
            overlay.addView(
                    topLeftView,
                    ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_LEFT, buttonSize, 0, ad.adUnitWidthPx, ad.adUnitHeightPx));
        }

        if (showSound) {
            int buttonSize = (int) (ad.adUnitWidthPx * buttonConfig.soundButtonRatio);
            // The sound button is anchored to the movie's bottom-right corner (movie offset plus
            // movie size), not to the ad unit size used for the close and replay buttons.
            overlay.addView(
                    bottomRightView,
                    ViewUtils.createLayoutParams(Ad.Config2.Position.BOTTOM_RIGHT, buttonSize, 0, ad.movieXPx + ad.movieWidthPx, ad.movieYPx + ad.movieHeightPx));
        }
    }

    @Override
    public void show() {
        // Does nothing until hide() has built the container.
        if (container != null) {
            adContainer.addView(container);
        }
    }

    /**
     * Returns the post-view container built by hide(); null before then.
     */
    @Override
    public View getIconView() {
        return container;
    }

    /**
     * Returns the close button built by hide().
     */
    @Override
    public View getBodyView() {
        return topRightView;
    }

    /**
     * Returns the replay button built by hide().
     */
    @Override
    public View getActionView() {
        return topLeftView;
    }

    /**
     * Returns the sound button built by hide().
     */
    @Override
    public FrameLayout getContainer() {
        return bottomRightView;
    }
}
