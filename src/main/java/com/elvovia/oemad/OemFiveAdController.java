/*
 * Runs a full-screen video interstitial in two steps. loadAd() takes a cached ad, checks its
 * config against the format, derives ad-unit and movie pixel sizes from the screen, and hands a
 * SizedAd to the AdPresenter. show2() proceeds only when that presenter reports LOADED and the
 * device orientation matches. It then locks orientation, builds a dialog holding a touch blocker
 * and the shared ad container, and attaches a new AdView. The AdPresenter subclass adds popup
 * overlays during playback and, on click, close or error, undoes what show2() set up.
 */
package com.elvovia.oemad;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** does heavy lifting under the hood for OEM ad logic */
class OemFiveAdController implements OemFiveAdInterface {

    /**
     * Class.toString() prefixes the name with "class ", and that text starts every error message
     * below.
     */
    private final static String TAG = OemFiveAdController.class.toString();
    private final OemFiveAdFormat format;
    private final AdComponents config;
    private final Activity activity;
    private final AdPresenter adManager;
    private final FrameLayout adContainer;
    /**
     * Holds the orientation the activity requested before show2() locked it; onClose2 restores it,
     * and it stays UNSPECIFIED until the first show.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * These views exist only while an ad is shown. show2() creates the first four and onClose2
     * sets them back to null; overlayLayout is created by the playback handlers.
     */
    @Nullable private RelativeLayout touchBlocker;
    @Nullable private Dialog dialog;
    @Nullable private FrameLayout dialogContent;
    @Nullable private AdView adView;
    @Nullable private FrameLayout overlayLayout;

    OemFiveAdController(OemFiveAdFormat format,
                        Activity activity,
                        String placementId, AdComponents config) {
        this.format = format;
        this.config = config;
        this.activity = activity;
        // One container serves every show; onClose2 empties it and detaches it, so show2() can add
        // it to a new dialog.
        adContainer = new FrameLayout(this.activity);
        // The presenter receives this controller and adContainer; its overridden callbacks below
        // share the controller's view fields.
        adManager = new AdPresenter(this,
                this.activity,
                placementId,
                adContainer,
                config.adCache,
                config.urlFactory,
                config.adSession,
                config.errorCode,
                config.initialized) {

            @Override
            public final void onClick2(int playposition) {
                // A click is passed to the presenter first and then ends the ad through the same
                // teardown as a close.
                super.onClick2(playposition);
                onClose2(playposition);
            }

            @Override
            public final void onClose2(int playposition) {
                // Teardown runs in a fixed order: drop the touch blocker, stop playback, empty
                // adContainer, then empty dialogContent so adContainer loses its parent. Android
                // throws if a view that still has a parent is added again, which the next show2()
                // does.
                ViewUtils.recycle(touchBlocker);
                touchBlocker = null;

                // Null checks let this run again after an earlier close, since onError and the
                // back button can both lead here.
                if (adView != null) {
                    adView.stop();
                    adView = null;
                }

                adContainer.removeAllViews();

                if (dialogContent != null) {
                    dialogContent.removeAllViews();
                    ViewUtils.recycle(dialogContent);
                    dialogContent = null;
                }

                // The dialog is dismissed only after its content has been taken apart.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;

                // Restores whatever show2() saved, then lets the presenter finish its own close
                // handling.
                activity.setRequestedOrientation(savedOrientation);
                super.onClose2(playposition);
            }

            @Override
            public final void onUpdate2(int playposition) {
                super.onUpdate2(playposition);
                // Returns early when the ad has no portrait click config, as with landscape-format
                // ads.
                SizedAd sizedAd = adManager.getSizedAd();
                if (sizedAd == null
                        || sizedAd.ad.config == null
                        || sizedAd.ad.config.interstitialPortraitConfig == null
                        || sizedAd.ad.config.interstitialPortraitConfig.clickConfig == null) {
                    return;
                }

                Ad.Config2.ClickConfig clickConfig = sizedAd.ad.config.interstitialPortraitConfig.clickConfig;

                // Only redirect clicks unlock, and only once playback passes enablePlaytimeMs:
                // with 3000, an update at 3000 ms does nothing and one at 3001 ms adds the
                // clickable popup.
                if (clickConfig.clickType == Ad.Config2.ClickType.REDIRECT
                        && playposition > clickConfig.enablePlaytimeMs) {
                    // A non-null overlayLayout marks the popup as added, so later updates skip it;
                    // createPopupLayout returns null for anything but a landscape movie in the
                    // portrait format.
                    if (overlayLayout == null) {
                        overlayLayout = createPopupLayout(true, adManager.getSizedAd());
                        if (overlayLayout != null) {
                            adContainer.addView(overlayLayout);
                        }
                    }
                }
            }

            @Override
            public final void onViewThrough2(int playposition){
                // Reaching view-through shows the clickable popup if the update handler has not
                // added it already, before the presenter handles the event.
                if(overlayLayout == null) {
                    overlayLayout = createPopupLayout(true, adManager.getSizedAd());
                    if (overlayLayout != null) {
                        adContainer.addView(overlayLayout);
                    }
                }
                super.onViewThrough2(playposition);
            }

            @Override
            public final void onReplay2(int playposition) {
                // Clearing the field lets the update and view-through handlers build the popup
                // again during the replay.
                ViewUtils.recycle(overlayLayout);
                overlayLayout = null;
                super.onReplay2(playposition);
            }

            @Override
            public final void onError(OemFiveAdListener.ErrorCode errorCode, @Nullable String message) {
                super.onError(errorCode, message);
                // Tears down only if show2() got far enough to create something; an error with
                // nothing shown skips the close.
                if (touchBlocker != null || adView != null || dialogContent != null || dialog != null) {
                    onClose2(0);
                }
            }
        };
    }

    @Override
    public OemFiveAdListener getListener() {
        return adManager.getListener();
    }

    @Override
    public void setListener(OemFiveAdListener listener) {
        adManager.setListener(listener);
    }

    /**
     * The slot id is the placement id given to the presenter at construction.
     */
    @Override
    public String getSlotId() {
        return adManager.placementId;
    }

    @Override
    public boolean isSoundEnabled() {
        // Reads the presenter's sound flag directly.
        return adManager.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        adManager.setSoundEnabled(enabled);
    }

    @Override
    public OemFiveAdState getState() {
        return adManager.getState();
    }

    @Override
    public String getAdParameter() {
        // Returns the landing URL the presenter holds.
        return adManager.getLandingUrl();
    }

    @Nullable
    private FrameLayout createPopupLayout(boolean isClickable, @Nullable SizedAd sizedAd) {
        FrameLayout layout = null;

        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT
                && sizedAd != null
                && sizedAd.ad.config != null
                && sizedAd.ad.config.interstitialPortraitConfig != null
                && sizedAd.ad.config.interstitialPortraitConfig.popupInterstitialConfig != null
                && sizedAd.ad.movieSize.isLandscape()) {

            Ad.Config2.PopupInterstitialConfig popupInterstitialConfig
                    = sizedAd.ad.config.interstitialPortraitConfig.popupInterstitialConfig;

            layout = new FrameLayout(activity);

            ImageView imageView = new ImageView(activity);
            AdResource buttonImage;
            // The clickable and not-clickable states use different images and text colors.
            if (isClickable) {
                buttonImage = popupInterstitialConfig.sharedResourceMap.get(popupInterstitialConfig.clickableButtonKey());
            } else {
                buttonImage = popupInterstitialConfig.sharedResourceMap.get(popupInterstitialConfig.notClickableButtonKey());
            }
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(
                    buttonImage.bytes, 0, buttonImage.bytes.length
            ));
            layout.addView(imageView);

            TextView overlayText = new TextView(activity);
            overlayText.setText(popupInterstitialConfig.buttonText);
            if (isClickable) {
                overlayText.setTextColor(ViewUtils.parseColor(popupInterstitialConfig.clickableButtonTextColor));
            } else {
                overlayText.setTextColor(ViewUtils.parseColor(popupInterstitialConfig.notClickableButtonTextColor));
            }
            // Text height is 40% of the popup's base height, converted to pixels by the scale.
            overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MovieSizes.getBaseHeight(sizedAd.ad.movieSize) * MovieSizes.getScale(sizedAd) * 0.4));
            overlayText.setIncludeFontPadding(false);
            overlayText.setGravity(Gravity.CENTER);
            layout.addView(overlayText);

            // Only the clickable variant listens for taps; the not-clickable one looks alike but
            // does nothing.
            if (isClickable) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports 0 as the position when adView is already null.
                        adManager.onClick2(adView != null ? adView.getCurrentPosition() : 0);
                    }
                });
            }

            AdSize movieSize = sizedAd.ad.movieSize;

            int popupWidth;
            // Popup width in design units; any size outside these four cases throws.
            switch (movieSize) {
                case W320_H180:
                    popupWidth = 300;
                    break;
                case W640_H360:
                    popupWidth = 600;
                    break;
                case W300_H250:
                    popupWidth = 300;
                    break;
                case W600_H500:
                    popupWidth = 600;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int)(popupWidth * MovieSizes.getScale(sizedAd)),
                    (int)(MovieSizes.getBaseHeight(sizedAd.ad.movieSize) * MovieSizes.getScale(sizedAd))
            );

            // space between the movie and the popup
            int popupTopSpacing;
            switch (movieSize) {
                case W320_H180:
                    popupTopSpacing = 20;
                    break;
                case W640_H360:
                    popupTopSpacing = 40;
                    break;
                case W300_H250:
                    popupTopSpacing = 10;
                    break;
                case W600_H500:
                    popupTopSpacing = 20;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }

            int popupBottomMargin;
            switch (movieSize) {
                case W320_H180:
                    popupBottomMargin = 30;
                    break;
                case W640_H360:
                    popupBottomMargin = 60;
                    break;
                case W300_H250:
                    popupBottomMargin = 10;
                    break;
                case W600_H500:
                    popupBottomMargin = 20;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }

            // The top margin adds the movie's top offset, its height and the gap, so the popup
            // sits just below the movie; the side margins match the movie's side margin.
            params.setMargins(
                    (int)(MovieSizes.getLeftMargin(sizedAd.ad.movieSize) * MovieSizes.getScale(sizedAd)),
                    (int)((popupTopSpacing + MovieSizes.getTopOffset(movieSize) + movieSize.getHeight()) * MovieSizes.getScale(sizedAd)),
                    (int)(MovieSizes.getLeftMargin(sizedAd.ad.movieSize) * MovieSizes.getScale(sizedAd)),
                    (int)(popupBottomMargin * MovieSizes.getScale(sizedAd))
            );

            params.gravity = Gravity.CENTER_HORIZONTAL;
            layout.setLayoutParams(params);
        }

        return layout;
    }

    @Override
    public void loadAd() {
        // When the presenter does not let loading start, the method returns without reporting
        // anything.
        if (!adManager.startLoading()) {
            return;
        }

        // A left value is a failure code from the cache and goes straight to onError.
        Either<OemFiveAdListener.ErrorCode, Ad> either = config.adCache.fetchCachedAd(this.format, getSlotId());
        if (either.isLeft()) {
            adManager.onError(either.left, null);
            return;
        }
        Ad ad = either.right;
        // we need a non-null ad with a non-null config.
        if (ad == null || ad.config == null) {
            // The message appends ad, which prints as null when the ad itself is missing.
            adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": selectToShow(" + this.format + ", " + getSlotId() +
                            ") chose ad, but config is corrupted." +
                            ad);
            return;
        }

        // A portrait-format ad needs the portrait config, and a landscape movie in that format
        // also needs the popup config that show2() and createPopupLayout read.
        if (this.format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if (ad.config.interstitialPortraitConfig == null) {
                adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                        TAG + ": selectToShow(" + this.format + ", " + getSlotId() +
                                ") chose ad, but config.interstitialPortraitConfig is empty." +
                                ad);
                return;
            } else if (ad.movieSize.isLandscape() && ad.config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                        TAG + ": selectToShow(" + this.format + ", " + getSlotId() +
                                ") chose ad, but config.interstitialPortraitConfig.popupInterstitialConfig is empty." +
                                ad);
                return;
            }
        }

        if (this.format == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE && ad.config.interstitialLandscapeConfig == null) {
            adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": selectToShow(" + this.format + ", " + getSlotId() +
                            ") chose ad, but config.interstitialLandscapeConfig is empty." +
                            ad);
            return;
        }

        DeviceInfo di = config.deviceInfo;

        int orientation = di.getOrientation();
        // An orientation of 0 is treated as unknown.
        if (orientation == 0) {
            adManager.onError(
                    OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": cannot determine current screen orientation."
            );
            return;
        }

        int screenWidth, screenHeight;
        // Screen dimensions are put in the ad's orientation: a portrait 1080 x 1920 screen showing
        // the landscape format counts as 1920 wide and 1080 high.
        if (orientation == SlotType.PORTRAIT && this.format == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE
                || orientation == SlotType.LANDSCAPE && this.format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT) {
            screenWidth = di.getScreenHeight();
            screenHeight = di.getScreenWidth();
        } else {
            screenWidth = di.getScreenWidth();
            screenHeight = di.getScreenHeight();
        }

        int movieWidth, movieHeight;
        // A landscape movie in the portrait format gets a taller ad unit of base width by 360 or
        // 720, for example 660 x 720 for W640_H360, which leaves room for the popup below the
        // movie.
        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT
                && ad.movieSize.isLandscape()) {
            movieWidth = MovieSizes.getBaseWidth(ad.movieSize);
            AdSize movieSize = ad.movieSize;

            switch (movieSize) {
                case W320_H180:
                case W300_H250:
                    movieHeight = 360;
                    break;
                case W640_H360:
                    movieHeight = 720;
                    break;
                case W600_H500:
                    movieHeight = 720;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        } else {
            movieWidth = ad.movieSize.getWidth();
            movieHeight = ad.movieSize.getHeight();
        }

        // compute sized ad width, sized ad height and movie size
        int adUnitWidthPx, adUnitHeightPx;
        // Cross-multiplying compares aspect ratios without division: a 660 x 720 unit on a 1080 x
        // 1920 screen gives 1,267,200 > 777,600, so width bounds it. With screenRatio 1.0, the
        // unit is 1080 x 1178 (720 * 1080 / 660, truncated).
        if (movieWidth * screenHeight > movieHeight * screenWidth) {
            // the ad unit is bounded by width
            adUnitWidthPx = (int)(screenWidth * ad.screenRatio);
            adUnitHeightPx = movieHeight * adUnitWidthPx / movieWidth;
        } else {
            // the ad unit is bounded by height
            adUnitHeightPx = (int)(screenHeight * ad.screenRatio);
            adUnitWidthPx = movieWidth * adUnitHeightPx / movieHeight;
        }

        // A screenRatio above 1 makes the unit larger than the screen, which is reported as an
        // error instead of producing a SizedAd.
        if (adUnitHeightPx <= screenHeight
                && adUnitWidthPx <= screenWidth) {
            // ad size is smaller than or equal to screen size
            int movieXPx, movieYPx, movieWidthPx, movieHeightPx;
            if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT
                    && ad.movieSize.isLandscape()) {
                // This scale converts pixels based on <ad_unit_size>, to pixels based on <sized_ad_width>.
                double scale = (double) adUnitWidthPx / MovieSizes.getBaseWidth(ad.movieSize);
                AdSize movieSize = ad.movieSize;
                int sideCoord;
                switch (movieSize) {
                    case W320_H180:
                        sideCoord = 5;
                        break;
                    case W640_H360:
                        sideCoord = 10;
                        break;
                    case W300_H250:
                        sideCoord = 15;
                        break;
                    case W600_H500:
                        sideCoord = 30;
                        break;
                    default:
                        throw new IllegalArgumentException("MovieSize must be landscape");
                }
                movieXPx = (int) (sideCoord * scale);
                movieYPx = (int) (MovieSizes.getTopOffset(ad.movieSize) * scale);
                movieWidthPx = (int) (ad.movieSize.getWidth() * scale);
                movieHeightPx = (int) (scale * ad.movieSize.getHeight());
            } else {
                // Otherwise the movie fills the whole ad unit.
                movieXPx = 0;
                movieYPx = 0;
                movieWidthPx = adUnitWidthPx;
                movieHeightPx = adUnitHeightPx;
            }
            // The presenter keeps this SizedAd; show2() reads it back with getSizedAd().
            adManager.onSizedAdLoaded(new SizedAd(ad, format, movieXPx, movieYPx, movieWidthPx, movieHeightPx, adUnitWidthPx, adUnitHeightPx));
        } else {
            adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": ad is larger than screen");
        }
    }

    public final boolean show2() {
        // Only a loaded ad can be shown; calling before loadAd() has produced one returns false.
        if (getState() != OemFiveAdState.LOADED) {
            return false;
        }

        SizedAd sizedAd = adManager.getSizedAd();
        if (sizedAd == null) {
            return false;
        }

        int orientation = config.deviceInfo.getOrientation();

        if (sizedAd.ad.config == null) {
            adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sized.ad.config == null in show()");
            return false;
        }

        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT) {
            // A wrong device orientation returns false without reporting an error, while missing
            // config reports one.
            if (orientation != SlotType.PORTRAIT) {
                return false;
            }
            if (sizedAd.ad.config.interstitialPortraitConfig == null) {
                adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                        TAG + " " + this.format + ": sized.ad.config.interstitialPortraitConfig == null in show()");
                return false;
            }
            if (sizedAd.ad.movieSize.isLandscape() && sizedAd.ad.config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                        TAG + " " + this.format + ": sized.ad.movieSize.isLandscape() && sized.ad.config.interstitialPortraitConfig.popupInterstitialConfig == null in show()");
                return false;
            }
        }

        if (format == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            if (orientation != SlotType.LANDSCAPE) {
                return false;
            }
            if (sizedAd.ad.config.interstitialLandscapeConfig == null) {
                adManager.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                        TAG + " " + this.format + ": sized.ad.config.interstitialLandscapeConfig == null in show()");
                return false;
            }
        }

        // force current activity orientation to the same orientation
        int currentOrientation = activity.getRequestedOrientation();
        int requestedOrientation;
        // The display's current rotation maps to the matching fixed orientation, so the screen
        // stays put while the ad plays; unknown values fall back to portrait.
        switch (((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation()) {
            case Surface.ROTATION_0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(requestedOrientation);
        // savedOrientation takes the request read before locking, which onClose2 restores.
        savedOrientation = currentOrientation;

        // For a landscape movie in the portrait format, a background image fills the ad unit and a
        // first popup goes on top of it.
        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT
                && sizedAd.ad.movieSize.isLandscape()) {

            Ad.Config2.ClickConfig clickConfig = sizedAd.ad.config.interstitialPortraitConfig.clickConfig;
            Ad.Config2.PopupInterstitialConfig popupInterstitialConfig
                    = sizedAd.ad.config.interstitialPortraitConfig.popupInterstitialConfig;

            ImageView backgroundView = new ImageView(activity);
            AdResource background
                    = popupInterstitialConfig.sharedResourceMap.get(popupInterstitialConfig.backgroundKey());
            backgroundView.setImageBitmap(BitmapFactory.decodeByteArray(
                    background.bytes, 0, background.bytes.length
            ));

            adContainer.addView(backgroundView,
                    new FrameLayout.LayoutParams(
                            sizedAd.adUnitWidthPx,
                            sizedAd.adUnitHeightPx
                    ));

            // The popup starts clickable only for redirect clicks enabled from 0 ms. Otherwise the
            // not-clickable one shows until onUpdate2 or onViewThrough2 adds a clickable one above
            // it; this layout is not stored in overlayLayout, so those handlers still add theirs.
            FrameLayout layout = createPopupLayout(
                    clickConfig != null
                            && clickConfig.clickType == Ad.Config2.ClickType.REDIRECT
                            && clickConfig.enablePlaytimeMs == 0,
                    sizedAd);

            if (layout != null) {
                adContainer.addView(layout);
            }
        }

        // The activity window's flags are copied to the dialog window below, so its window
        // settings carry over.
        int windowAttributeFlags = activity.getWindow().getAttributes().flags;
        // Consumes every touch that reaches it, so taps around the ad area do nothing.
        touchBlocker = new RelativeLayout(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        // Back closes the ad through the presenter with the current playback position.
        dialog = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                adManager.onClose2(adView != null ? adView.getCurrentPosition() : 0);
            }
        };

        dialogContent = new FrameLayout(activity);
        FrameLayout htmlPromptParent = null;
        // An HTML prompt parent is passed only for a portrait movie in the portrait format with an
        // HTML_PROMPT post-movie type; AdView gets null otherwise.
        if (sizedAd.ad.config.postMovieConfig != null) {
            if (sizedAd.ad.config.postMovieConfig.postMovieType == Ad.Config2.PostMovieType.HTML_PROMPT) {
                if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT) {
                    if (sizedAd.ad.movieSize.isPortrait()) {
                        htmlPromptParent = dialogContent;
                    }
                }
            }
        }

        adView = new AdView(
                activity,
                sizedAd,
                htmlPromptParent,
                adContainer,
                adManager);

        adView.setBackgroundColor(Color.BLACK);
        touchBlocker.setBackgroundColor(ViewUtils.backgroundColor);

        // The touch blocker goes in first, so adContainer, added after show(), sits above it.
        dialogContent.addView(touchBlocker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must come before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.addFlags(windowAttributeFlags);
        // A transparent background and zero dim leave the blocker's own color as the only backdrop
        // around the ad.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.0f;
        dialogWindow.setAttributes(params);

        dialog.show();

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(sizedAd.adUnitWidthPx, sizedAd.adUnitHeightPx);
        layoutParameters.gravity = Gravity.CENTER;
        // adContainer keeps the ad unit's pixel size and is centered in the full-screen dialog.
        dialogContent.addView(adContainer, layoutParameters);

        // The pre-movie config comes from the format's own config block, which was checked
        // non-null above.
        Ad.Config2.PreMovieConfig preMovieConfig = null;
        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT) {
            preMovieConfig = sizedAd.ad.config.interstitialPortraitConfig.preMovieConfig;
        }
        if (format == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            preMovieConfig = sizedAd.ad.config.interstitialLandscapeConfig.preMovieConfig;
        }
        // The ad view attaches when the pre-movie animation ends, or immediately when there is
        // none. adView is checked because onClose2 may already have cleared it.
        boolean animationStarted = false;
        if (preMovieConfig != null) {
            Animation animation = ViewUtils.createAnimation(preMovieConfig);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (adView != null) {
                            adManager.attachAdView(adView);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The animation runs on adContainer; adView is attached only when it ends.
                adContainer.startAnimation(animation);
                animationStarted = true;
            }
        }

        if (!animationStarted && adView != null) {
            adManager.attachAdView(adView);
        }

        // True means the dialog was shown.
        return true;
    }

    /**
     * Design-unit constants for the four landscape movie sizes used by the popup layout; every
     * method throws for other sizes.
     */
    static final class MovieSizes {

        /**
         * The ad unit's design width: 660 for the larger pair and 330 for the smaller.
         */
        static int getBaseWidth(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                case W600_H500:
                    return 660;
                case W320_H180:
                case W300_H250:
                    return 330;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Distance in design units from the ad unit's top to the movie's top, as used for
         * movieYPx.
         */
        static int getTopOffset(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                    return 120;
                case W300_H250:
                    return 40;
                case W600_H500:
                    return 80;
                case W320_H180:
                    return 60;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Side margin of the popup in design units.
         */
        static int getLeftMargin(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                case W600_H500:
                    return 30;
                case W320_H180:
                case W300_H250:
                    return 15;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Popup height in design units, which also sets its text size.
         */
        static int getBaseHeight(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                case W600_H500:
                    return 100;
                case W320_H180:
                case W300_H250:
                    return 50;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Pixels per design unit: a 1320 px unit with W640_H360 gives 1320 / 660 = 2.0.
         */
        static double getScale(SizedAd sized) {
            return (double) sized.adUnitWidthPx / getBaseWidth(sized.ad.movieSize);
        }
    }


}
