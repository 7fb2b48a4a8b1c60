/*
 * Shows a cached video ad in a panel that slides down over a scrollable target view when the user
 * reaches the end of its content, and slides away when they scroll back. The caller sets the
 * target view, calls loadAd, then passes every scroll event to onScrollChanged, which measures how
 * near the target is to its end and calls updateBounceVisibility. loadAd sizes the ad, puts an
 * AdView and a button layer into container, and puts container into bounceView. bounceView joins
 * the target's FrameLayout parent only when it is first shown. An AdPresenter subclass adds a
 * clickable button layer as playback progresses, and SizeHelper derives every button dimension
 * from the movie size.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounce ad shown above a scrollable target view (WebView, ScrollView, AbsListView or RecyclerView).
 * Call {@link OemFiveAdBounce#onScrollChanged} whenever the target view scrolls.
 */
public class OemFiveAdBounce implements OemFiveAdInterface {
    /**
     * Prefix for the error text passed to onError when a cached ad has no bounce config.
     */
    private static final String TAG = SizeHelper.class.toString();
    /**
     * Format used both to fetch the cached ad and to build its SizedAd.
     */
    private static final OemFiveAdFormat adFormat = OemFiveAdFormat.BOUNCE;

    private final Context context;
    /**
     * Built in loadAd and null before then; the button's click handler reports position 0 in that
     * case.
     */
    @Nullable
    private AdView adView;

    /**
     * Movie width in pixels requested by the caller; 0 makes loadAd derive it from the ad's movie
     * size and the screen density.
     */
    private final int width;
    /**
     * Top padding in pixels of the panel, applied in loadAd.
     */
    private final int padding;

    /**
     * Holds the AdView and the button layers stacked over each other; it is the presenter's view
     * and sits inside bounceView.
     */
    private final FrameLayout container;
    /**
     * The sliding panel; it is added to the target view's FrameLayout parent on first show and
     * removed by destroy.
     */
    private final FrameLayout bounceView;
    /**
     * Button layer added by the presenter callbacks; null until one is added, and reset to null on
     * replay so that a new one can be added.
     */
    @Nullable private FrameLayout bounceLayer;
    /**
     * True while a show or hide animation runs; a new animation cancels a running one first.
     */
    private final AtomicBoolean animating;

    private final AdComponents config;
    private final AdCache adLoader;
    private final AdPresenter adPresenter;
    private final DeviceInfo deviceInfo;
    /**
     * Both animation sets are built once in the constructor and reused on every show and hide.
     */
    private final AnimationSet hideAnimation;
    private final AnimationSet showAnimation;
    /**
     * View whose scrolling drives the panel; loadAd and onScrollChanged throw
     * IllegalStateException while it is null.
     */
    private View targetView;
    /**
     * Set by destroy; afterwards updateBounceVisibility does nothing.
     */
    private boolean destroyed;
    /**
     * Reflected RecyclerView handles, built on first need and shared by all instances; stays null
     * while the lookup fails.
     */
    private static RecyclerReflection.RecyclerViewReflection recyclerReflection = null;

    /**
     * Builds the views, the presenter and the animations; nothing is loaded or shown until
     * setTargetView, loadAd and scroll events follow.
     */
    private OemFiveAdBounce(final Context context, final String slotId, final int width, final int padding, final AdComponents config) {
        targetView = null;
        destroyed = false;
        this.animating = new AtomicBoolean(false);
        this.context = context;
        this.width = width;
        this.padding = padding;
        this.container = new FrameLayout(this.context);
        this.bounceView = new FrameLayout(this.context);
        this.config = config;
        this.adLoader = config.adCache;
        deviceInfo = config.deviceInfo;
        // The presenter subclass adds a clickable button layer when playback allows it and drops
        // it on replay, then defers to the base behaviour.
        this.adPresenter = new AdPresenter(this, this.context, slotId, this.container, config.adCache, config.urlFactory, config.adSession, config.errorCode, config.initialized) {
            @Override
            public final void onUpdate2(int elapsed) {
                SizedAd sizedAd = OemFiveAdBounce.this.adPresenter.getSizedAd();
                // Any missing link in the config chain leaves the layers as they are.
                if (sizedAd != null && sizedAd.ad.config != null && sizedAd.ad.config.bounceConfig != null && sizedAd.ad.config.bounceConfig.clickConfig != null) {
                    Ad.Config2.ClickConfig clickConfig = sizedAd.ad.config.bounceConfig.clickConfig;
                    // Redirect clicks turn active once playback passes enablePlaytimeMs: with 5000
                    // ms, an update at 5001 ms adds the layer, one at exactly 5000 does not.
                    if (clickConfig.clickType == Ad.Config2.ClickType.REDIRECT && elapsed > clickConfig.enablePlaytimeMs) {
                        // The null check keeps later updates from stacking more layers.
                        if (OemFiveAdBounce.this.bounceLayer == null) {
                            OemFiveAdBounce.this.bounceLayer = OemFiveAdBounce.this.createBounceLayout(true, OemFiveAdBounce.this.adPresenter.getSizedAd());
                            if (OemFiveAdBounce.this.bounceLayer != null) {
                                OemFiveAdBounce.this.container.addView(OemFiveAdBounce.this.bounceLayer);
                            }
                        }
                    }
                }

                super.onUpdate2(elapsed);
            }

            @Override
            public final void onViewThrough2(int elapsed) {
                // Reaching view-through adds a clickable layer whatever the click type.
                if (OemFiveAdBounce.this.bounceLayer == null) {
                    OemFiveAdBounce.this.bounceLayer = OemFiveAdBounce.this.createBounceLayout(true, OemFiveAdBounce.this.adPresenter.getSizedAd());
                    if (OemFiveAdBounce.this.bounceLayer != null) {
                        OemFiveAdBounce.this.container.addView(OemFiveAdBounce.this.bounceLayer);
                    }
                }

                super.onViewThrough2(elapsed);
            }

            @Override
            public final void onReplay2(int elapsed) {
                // Dropping the layer on replay lets onUpdate2 or onViewThrough2 add a fresh
                // clickable one later.
                ViewUtils.removeFromParent(OemFiveAdBounce.this.bounceLayer);
                OemFiveAdBounce.this.bounceLayer = null;
                super.onReplay2(elapsed);
            }
        };
        // AnimationSet(false) lets the fade and the slide each keep their own interpolator while
        // running together for 300 ms.
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(300L);
        // The panel starts one full height above its place and slides to rest over 300 ms while
        // fading in.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        slideIn.setDuration(300L);
        this.showAnimation = new AnimationSet(false);
        this.showAnimation.addAnimation(fadeIn);
        this.showAnimation.addAnimation(slideIn);
        // Clearing the flag on end lets the next show or hide start without cancelling anything.
        this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                OemFiveAdBounce.this.animating.set(false);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The hide animation reverses the show animation: it fades out while sliding up by its own
        // height.
        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(300L);
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
        slideOut.setDuration(300L);
        this.hideAnimation = new AnimationSet(false);
        this.hideAnimation.addAnimation(fadeOut);
        this.hideAnimation.addAnimation(slideOut);
        this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                OemFiveAdBounce.this.animating.set(false);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Creates an OemFiveAdBounce instance.
     */
    public OemFiveAdBounce(Context context, String slotId) {
        // Width 0 lets loadAd size the movie from the ad, and padding defaults to 0.
        this(context, slotId, 0);
    }

    public OemFiveAdBounce(final Context context, final String slotId, final int width) {
        this(context, slotId, width, 0);
    }

    public OemFiveAdBounce(final Context context, final String slotId, final int width, final int padding) {
        // OemAdImpl.requireInstance().core supplies the cache, URL factory, session, error code
        // holder and device info used by the private constructor.
        this(context, slotId, width, padding, OemAdImpl.requireInstance().core);
    }

    @Override
    public OemFiveAdListener getListener() {
        return this.adPresenter.getListener();
    }

    @Override
    public void setListener(OemFiveAdListener listener) {
        this.adPresenter.setListener(listener);
    }

    @Override
    public String getSlotId() {
        return this.adPresenter.placementId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.adPresenter.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enableSound) {
        this.adPresenter.setSoundEnabled(enableSound);
    }

    @Override
    public OemFiveAdState getState() {
        return this.adPresenter.getState();
    }

    @Override
    public String getAdParameter() {
        // The ad parameter reported to callers is the presenter's landing URL.
        return this.adPresenter.getLandingUrl();
    }

    @Override
    public void loadAd() {
        // startLoading decides whether a load proceeds; when it returns false nothing happens, not
        // even the target view check.
        if (this.adPresenter.startLoading()) {
            if (this.targetView == null) {
                throw new IllegalStateException("please call setTargetView");
            } else {
                // Ads come only from the cache; a cache error goes to the presenter's onError
                // instead of being thrown.
                Either<OemFiveAdListener.ErrorCode, Ad> errorOrAd = this.config.adCache.fetchCachedAd(adFormat, this.getSlotId());
                if (errorOrAd.isLeft()) {
                    this.adPresenter.onError(errorOrAd.left, null);
                } else {
                    Ad ad = errorOrAd.right;
                    if (ad != null && ad.config != null && ad.config.bounceConfig != null) {
                        int movieWidthPx;
                        // A width given by the caller wins; otherwise the movie uses a base width
                        // in density-independent units.
                        if (this.width != 0) {
                            movieWidthPx = this.width;
                        } else {
                            AdSize movieSize = ad.movieSize;
                            AdSize targetSize;
                            // Each movie size maps to the smaller member of its pair, so W640_H360
                            // and W320_H180 both display at W320_H180's width; any other size
                            // throws RuntimeException.
                            switch (movieSize) {
                                case W320_H180:
                                case W640_H360:
                                    targetSize = AdSize.W320_H180;
                                    break;
                                case W300_H250:
                                case W600_H500:
                                    targetSize = AdSize.W300_H250;
                                    break;
                                case W180_H320:
                                case W360_H640:
                                    targetSize = AdSize.W180_H320;
                                    break;
                                case W250_H300:
                                case W500_H600:
                                    targetSize = AdSize.W250_H300;
                                    break;
                                default:
                                    throw new RuntimeException("unsupported size: " + movieSize);
                            }
                            // Example: a target width of 320 at density 2.0 gives 640 px.
                            movieWidthPx = (int) (targetSize.getWidth() * this.deviceInfo.getScreenDensity());
                        }
                        // Height keeps the movie's aspect ratio, and multiplying before dividing
                        // keeps integer precision: a movie 640 wide and 360 high shown at 640 px
                        // gives 360 px.
                        int movieHeightPx = movieWidthPx * ad.movieSize.getHeight() / ad.movieSize.getWidth();
                        int adUnitWidthPx = movieWidthPx;
                        // The ad unit adds the button strip below the movie: the gap plus the
                        // strip height in movie units, scaled by movieHeightPx over the movie
                        // height. For W640_H360 at 360 px: (20 + 100) * 360 / 360 + 360 = 480.
                        // Only the four landscape sizes pass SizeHelper; the portrait ones throw
                        // IllegalArgumentException here.
                        int adUnitHeightPx = (SizeHelper.getMarginTop(ad.movieSize) + SizeHelper.getBaseSize(ad.movieSize)) * movieHeightPx / ad.movieSize.getHeight() + movieHeightPx;
                        SizedAd sizedAd = new SizedAd(ad, adFormat, 0, 0, movieWidthPx, movieHeightPx, adUnitWidthPx, adUnitHeightPx);
                        this.adView = new AdView(context, sizedAd, null, this.container, this.adPresenter);
                        Ad.Config2.BounceConfig bounceConfig = ad.config.bounceConfig;
                        Ad.Config2.ClickConfig clickConfig = bounceConfig.clickConfig;
                        // The button starts clickable only for redirect clicks that need no
                        // playtime; otherwise the inactive button shows until a presenter callback
                        // adds a clickable layer.
                        boolean clickable = clickConfig != null && clickConfig.clickType == Ad.Config2.ClickType.REDIRECT && clickConfig.enablePlaytimeMs == 0;
                        // This layer is held only in a local and in container, not in the
                        // bounceLayer field, so onReplay2 does not remove it.
                        FrameLayout bounceLayer = this.createBounceLayout(clickable, sizedAd);
                        if (bounceLayer != null) {
                            this.container.addView(bounceLayer);
                        }

                        this.bounceView.setPadding(0, this.padding, 0, 0);
                        // The panel stays hidden until scrolling reveals it.
                        this.bounceView.setVisibility(View.GONE);
                        // The panel spans the parent's width and wraps its content height.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        this.bounceView.setLayoutParams(layoutParams);
                        // Falls back to a fixed color string when the config has none.
                        String bgColor = bounceConfig.bgColor != null ? bounceConfig.bgColor : "cc000000";
                        this.bounceView.setBackgroundColor(ViewUtils.parseColor(bgColor));
                        // A 16 dp margin above and below the ad unit inside the panel.
                        int margin = this.deviceInfo.dpToPx(16);
                        FrameLayout.LayoutParams adViewParam = new FrameLayout.LayoutParams(sizedAd.adUnitWidthPx, sizedAd.adUnitHeightPx);
                        adViewParam.setMargins(0, margin, 0, margin);
                        adViewParam.gravity = Gravity.CENTER_HORIZONTAL;
                        this.bounceView.addView(this.container, adViewParam);
                        this.adPresenter.onSizedAdLoaded(sizedAd);
                        this.adPresenter.attachAdView(this.adView);
                    } else {
                        // A cached ad without a bounce config is reported as INTERNAL_ERROR and
                        // not shown.
                        this.adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR, TAG + ": selectToShow(" + adFormat + ", " + this.getSlotId() + ") chose ad" + ad + ", but config is corrupted.");
                    }
                }
            }
        }
    }

    public void destroy() {
        // Detaches the panel and blocks any later show or hide; the target view reference and the
        // presenter are left as they are.
        ViewUtils.removeFromParent(this.bounceView);
        this.destroyed = true;
    }

    public void setTargetView(View scrollView) {
        // Must be called before loadAd and onScrollChanged; by the time the panel first shows, the
        // view's parent must be a FrameLayout.
        this.targetView = scrollView;
    }

    /**
     * Only y is read, and only for WebView and ScrollView targets; list targets are measured by
     * their last visible child.
     */
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        if (this.targetView == null) {
            throw new IllegalStateException("Please call setTargetView");
        } else if (this.getState() == OemFiveAdState.ERROR) {
            this.updateBounceVisibility(false, true);
        } else {
            // atBounce means the content end lies more than 30 dp beyond the viewport, which is a
            // condition for hiding.
            boolean atBounce = false;
            // An argument of -1 asks about scrolling up, and 1 about scrolling down.
            boolean canScrollUp = this.targetView.canScrollVertically(-1);
            boolean canScrollDown = this.targetView.canScrollVertically(1);
            int rem;
            int lastChildHeight;
            int innerHeight;
            if (this.targetView instanceof WebView) {
                WebView webView = (WebView) this.targetView;
                // The viewport bottom in content pixels is compared with the scaled content
                // height. With dpToPx(30) = 60: height 1000, y 2000 and content 3100 px give 3000
                // < 3040, so atBounce is true.
                lastChildHeight = webView.getHeight() + y;
                innerHeight = (int) (webView.getContentHeight() * webView.getScale());
                atBounce = lastChildHeight < innerHeight - this.deviceInfo.dpToPx(30);
            } else if (this.targetView instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) this.targetView;
                // Only a ScrollView with exactly one child can be measured; otherwise the panel is
                // hidden.
                if (scrollView.getChildCount() != 1) {
                    this.updateBounceVisibility(false, true);
                    return;
                }

                // rem is the viewport bottom; atBounce holds when it is more than 30 dp above the
                // child's bottom.
                rem = y + scrollView.getHeight();
                lastChildHeight = scrollView.getChildAt(0).getHeight();
                atBounce = rem < lastChildHeight - this.deviceInfo.dpToPx(30);
            } else if (this.targetView instanceof AbsListView) {
                AbsListView listView = (AbsListView) this.targetView;
                // With no children, getChildAt(-1) returns null, which hides the panel below.
                View lastChild = listView.getChildAt(listView.getChildCount() - 1);
                ListAdapter adapter = listView.getAdapter();
                if (lastChild != null && adapter != null) {
                    // rem is the visible part of the last child and innerHeight the part hidden
                    // below the bottom edge: list 1000 px, last child top 900 and height 150 give
                    // rem 100 and innerHeight 50.
                    rem = listView.getHeight() - lastChild.getTop();
                    lastChildHeight = lastChild.getHeight();
                    innerHeight = lastChildHeight - rem;
                    // atBounce is true unless the last visible child is the final item and at most
                    // 30 dp of it is hidden.
                    boolean lastItem = listView.getPositionForView(lastChild) >= adapter.getCount() - 1;
                    atBounce = !lastItem || innerHeight > this.deviceInfo.dpToPx(30);
                } else {
                    this.updateBounceVisibility(false, true);
                    return;
                }
            } else {
                // Any other view type is a caller error.
                if (!isRecyclerView(this.targetView)) {
                    throw new IllegalStateException("Unsupported target View.");
                }

                try {
                    // RecyclerView members are looked up by reflection
                    View lastChild = (View) recyclerReflection.getChildAtMethod.invoke(this.targetView, ((Integer) recyclerReflection.getChildCountMethod.invoke(this.targetView)).intValue() - 1);
                    Object adapter = recyclerReflection.getAdapterMethod.invoke(this.targetView);

                    if (lastChild != null && adapter != null) {
                        // Same measurement as the AbsListView branch, through the reflected
                        // methods.
                        rem = ((Integer) recyclerReflection.getHeightMethod.invoke(this.targetView)).intValue() - lastChild.getTop();
                        lastChildHeight = lastChild.getHeight();
                        innerHeight = lastChildHeight - rem;
                        boolean lastItem = ((Integer) recyclerReflection.getChildPositionMethod.invoke(this.targetView, lastChild)).intValue() >= ((Integer) recyclerReflection.adapterReflection.getItemCountMethod.invoke(adapter)).intValue() - 1;
                        atBounce = !lastItem || innerHeight > this.deviceInfo.dpToPx(30);
                    } else {
                        this.updateBounceVisibility(false, true);
                        return;
                    }
                } catch (Throwable t) {
                    this.updateBounceVisibility(false, true);
                    return;
                }
            }

            // The panel shows when the view is scrolled to the end of scrollable content, and
            // hides when the end is more than 30 dp away or the view cannot scroll up. When
            // neither holds, the panel keeps its state, so it does not flicker near the threshold.
            this.updateBounceVisibility(canScrollUp && !canScrollDown, atBounce || !canScrollUp);
        }
    }

    private static boolean isRecyclerView(View targetView) {
        // The cache is built on the first call; if RecyclerView or one of its methods is missing,
        // this returns false and leaves the cache null, so the lookup runs again on the next call.
        if (recyclerReflection == null) {
            try {
                recyclerReflection = new RecyclerReflection.RecyclerViewReflection(new RecyclerReflection.RecyclerViewReflection.AdapterReflection());
            } catch (Throwable t) {
                return false;
            }
        }

        // isAssignableFrom also accepts subclasses of RecyclerView.
        return recyclerReflection.recyclerViewClass != null && recyclerReflection.recyclerViewClass.isAssignableFrom(targetView.getClass());
    }

    private void updateBounceVisibility(boolean visible, boolean activate) {
        // After destroy, both branches are skipped.
        if (!this.destroyed) {
            if (visible) {
                Animation animation = null;
                ViewParent viewParent = this.targetView.getParent();
                // The panel overlays the target by being its sibling in the same FrameLayout.
                if (viewParent == null || !(viewParent instanceof FrameLayout)) {
                    throw new IllegalStateException("Bounce view must be a child of FrameLayout.");
                }

                FrameLayout targetParent = (FrameLayout) viewParent;
                // Added on first show; as the last child, it draws above the target.
                if (this.bounceView.getParent() == null) {
                    targetParent.addView(this.bounceView);
                }

                // The show animation plays only when the panel comes from GONE; repeated show
                // calls just keep it visible.
                if (this.bounceView.getVisibility() == View.GONE) {
                    animation = this.showAnimation;
                }

                if (animation != null) {
                    // getAndSet marks an animation as running; if one already was, it is cancelled
                    // before the new one starts.
                    if (this.animating.getAndSet(true)) {
                        this.bounceView.clearAnimation();
                    }

                    this.bounceView.startAnimation(animation);
                }

                this.bounceView.setVisibility(View.VISIBLE);
            } else if (activate) {
                Animation animation = null;
                // The hide animation plays only when the panel is actually showing.
                if (this.bounceView.getVisibility() == View.VISIBLE) {
                    animation = this.hideAnimation;
                }

                if (animation != null) {
                    if (this.animating.getAndSet(true)) {
                        this.bounceView.clearAnimation();
                    }

                    this.bounceView.startAnimation(animation);
                }

                // The panel turns GONE at once, but ViewGroup still draws a child whose animation
                // is running, so the slide-out stays visible.
                this.bounceView.setVisibility(View.GONE);
            }

        }
    }

    @Nullable
    private FrameLayout createBounceLayout(boolean active, @Nullable SizedAd sizedAd) {
        // Returns null when the sized ad or its bounce config is missing, and callers then add
        // nothing.
        if (sizedAd != null && sizedAd.ad.config != null && sizedAd.ad.config.bounceConfig != null) {
            Ad.Config2.BounceConfig bounceConfig = sizedAd.ad.config.bounceConfig;
            FrameLayout bounceLayout = new FrameLayout(this.context);
            ImageView buttonView = new ImageView(this.context);
            AdResource buttonResource;
            // active picks the clickable button image and text color, otherwise the not-clickable
            // ones.
            if (active) {
                buttonResource = bounceConfig.sharedResourceMap.get(bounceConfig.clickableButtonKey());
            } else {
                buttonResource = bounceConfig.sharedResourceMap.get(bounceConfig.notClickableButtonKey());
            }

            // The button image is decoded from bytes held in the config's shared resource map.
            buttonView.setImageBitmap(BitmapFactory.decodeByteArray(buttonResource.bytes, 0, buttonResource.bytes.length));
            bounceLayout.addView(buttonView);
            TextView buttonText = new TextView(this.context);
            buttonText.setText(bounceConfig.buttonText);
            if (active) {
                buttonText.setTextColor(ViewUtils.parseColor(bounceConfig.clickableButtonTextColor));
            } else {
                buttonText.setTextColor(ViewUtils.parseColor(bounceConfig.notClickableButtonTextColor));
            }

            // SizeHelper gives the size in pixels.
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeHelper.getTextSize(sizedAd));
            buttonText.setIncludeFontPadding(false);
            buttonText.setGravity(Gravity.CENTER);
            bounceLayout.addView(buttonText);
            // Only the active layer reacts to clicks; it reports the playback position, or 0
            // before the AdView exists.
            if (active) {
                buttonView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        OemFiveAdBounce.this.adPresenter.onClick2(OemFiveAdBounce.this.adView != null ? OemFiveAdBounce.this.adView.getCurrentPosition() : 0);
                    }
                });
            }

            // Places the layer below the movie inside container.
            FrameLayout.LayoutParams layoutParams = SizeHelper.createLayoutParams(sizedAd);
            bounceLayout.setLayoutParams(layoutParams);
            return bounceLayout;
        } else {
            return null;
        }
    }

    /**
     * Holds RecyclerView members looked up by name, so the support library is used only when it is
     * present at runtime.
     */
    private static final class RecyclerReflection {
        static final class RecyclerViewReflection {
            final Class<?> recyclerViewClass;
            final Method getChildAtMethod;
            final Method getChildCountMethod;
            final Method getAdapterMethod;
            final Method getHeightMethod;
            final Method getChildPositionMethod;
            final RecyclerViewReflection.AdapterReflection adapterReflection;

            RecyclerViewReflection(RecyclerViewReflection.AdapterReflection adapterReflection) throws ClassNotFoundException, NoSuchMethodException {
                // Throws ClassNotFoundException when the support RecyclerView class is absent;
                // isRecyclerView catches it.
                this.recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
                this.getChildAtMethod = this.recyclerViewClass.getMethod("getChildAt", new Class[]{Integer.TYPE});
                this.getChildCountMethod = this.recyclerViewClass.getMethod("getChildCount", new Class[0]);
                this.getAdapterMethod = this.recyclerViewClass.getMethod("getAdapter", new Class[0]);
                this.getHeightMethod = this.recyclerViewClass.getMethod("getHeight", new Class[0]);
                // getChildPosition gives a child's adapter position, which onScrollChanged
                // compares with getItemCount.
                this.getChildPositionMethod = this.recyclerViewClass.getMethod("getChildPosition", new Class[]{View.class});
                this.adapterReflection = adapterReflection;
            }

            static final class AdapterReflection {
                /**
                 * This field initializer runs before the constructor body, so a missing Adapter
                 * class also fails construction.
                 */
                final Class<?> adapterClass = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                final Method getItemCountMethod;

                AdapterReflection() throws ClassNotFoundException, NoSuchMethodException {
                    this.getItemCountMethod = this.adapterClass.getMethod("getItemCount", new Class[0]);
                }
            }
        }
    }

    /**
     * Derives the button layout from the movie's nominal size, scaled to the displayed width; only
     * four landscape sizes are handled, and the rest throw IllegalArgumentException.
     */
    static class SizeHelper {
        SizeHelper() {
        }

        /**
         * Displayed pixels per movie unit: a movie 640 wide shown at 960 px gives 1.5.
         */
        private static double getScaleRatio(SizedAd sizedAd) {
            return (double) sizedAd.movieWidthPx / (double) sizedAd.ad.movieSize.getWidth();
        }

        /**
         * Height of the button strip in movie units; the two larger sizes use twice the value of
         * the two smaller ones.
         */
        static int getBaseSize(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                    return 100;
                case W600_H500:
                    return 100;
                case W320_H180:
                    return 50;
                case W300_H250:
                    return 50;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * The text is 40 % of the scaled strip height, truncated to whole pixels: 100 * 1.5 * 0.4
         * = 60.
         */
        static float getTextSize(SizedAd sizedAd) {
            return (float) ((int) (getBaseSize(sizedAd.ad.movieSize) * getScaleRatio(sizedAd) * 0.4D));
        }

        /**
         * Gap in movie units between the movie and the button strip.
         */
        static int getMarginTop(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                    return 20;
                case W600_H500:
                    return 20;
                case W320_H180:
                    return 10;
                case W300_H250:
                    return 10;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Left and right margin in movie units of the button strip.
         */
        private static int getPadding(AdSize movieSize) {
            switch (movieSize) {
                case W640_H360:
                    return 30;
                case W600_H500:
                    return 30;
                case W320_H180:
                    return 15;
                case W300_H250:
                    return 15;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Sizes the strip and places it under the movie. For W640_H360 with getHeight() 360 at
         * scale 1.0, it is 600 x 100 with margins 30, 380, 30 and 20, so its bottom reaches 480,
         * the ad unit height set in loadAd.
         */
        static FrameLayout.LayoutParams createLayoutParams(SizedAd sizedAd) {
            int width;
            switch (sizedAd.ad.movieSize) {
                case W640_H360:
                    width = 600;
                    break;
                case W600_H500:
                    width = 600;
                    break;
                case W320_H180:
                    width = 300;
                    break;
                case W300_H250:
                    width = 300;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }

            int adUnitWidthP = (int) (width * getScaleRatio(sizedAd));
            int adUnitHeightPx = (int) (getBaseSize(sizedAd.ad.movieSize) * getScaleRatio(sizedAd));
            FrameLayout.LayoutParams adViewParam = new FrameLayout.LayoutParams(adUnitWidthP, adUnitHeightPx);
            int marginLeft = (int) (getPadding(sizedAd.ad.movieSize) * getScaleRatio(sizedAd));
            // The top margin skips the movie height plus the gap, which puts the strip right under
            // the movie.
            int marginTop = (int) ((sizedAd.ad.movieSize.getHeight() + getMarginTop(sizedAd.ad.movieSize)) * getScaleRatio(sizedAd));
            int marginRight = (int) (getPadding(sizedAd.ad.movieSize) * getScaleRatio(sizedAd));
            int marginBottom = 0;
            switch (sizedAd.ad.movieSize) {
                case W640_H360:
                    marginBottom = (int) (20 * getScaleRatio(sizedAd));
                    break;
                case W600_H500:
                    marginBottom = (int) (20 * getScaleRatio(sizedAd));
                    break;
                case W320_H180:
                    marginBottom = (int) (10 * getScaleRatio(sizedAd));
                    break;
                case W300_H250:
                    marginBottom = (int) (10 * getScaleRatio(sizedAd));
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }

            adViewParam.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            adViewParam.gravity = Gravity.CENTER_HORIZONTAL;
            return adViewParam;
        }
    }
}
