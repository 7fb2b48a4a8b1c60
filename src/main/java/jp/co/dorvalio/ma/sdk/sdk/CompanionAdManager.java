/*
 * Fills the container's companion ad slots with companion creatives chosen to fit the video's
 * media file. setAndLoadImage sorts the shared companion list toward the media file's size, then
 * hands out valid companions one per slot in that order. Static resources are fetched as bitmaps
 * through the request client and shown in an ImageView. Iframe resources are loaded into a custom
 * WebView. View creation is posted to the main thread through the dispatcher, and a click on
 * either kind opens a browser intent and sends the companion's click-tracking URLs.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.api.DACMASDKCompanionAdSlot;
import jp.co.dorvalio.ma.sdk.model.vast.BaseResource;
import jp.co.dorvalio.ma.sdk.model.vast.Companion;
import jp.co.dorvalio.ma.sdk.model.vast.CompanionClickTracking;
import jp.co.dorvalio.ma.sdk.model.vast.MediaFile;
import jp.co.dorvalio.ma.sdk.sdk.util.IntentUtil;
import jp.co.dorvalio.ma.sdk.util.MediaViewUtil;

final class CompanionAdManager {
    private static final String TAG = CompanionAdManager.class.getSimpleName();

    /**
     * Companions must be strictly larger than this in both dimensions, so 3x3 is the smallest
     * accepted size and 2x2 is rejected.
     */
    private static final int COMPANION_MIN_SIZE = 2;

    private final AdsRequestClient client;
    private final Dispatcher dispatcher;
	private final DACMASDKAdDisplayContainer container;
    private final TrackingEventDelegate trackingEventDelegate;
    /**
     * setAndLoadImage reorders this list in place, so the caller's list sees the new order.
     */
    private final List<Companion> companions;

	CompanionAdManager(AdsRequestClient client,
            Dispatcher dispatcher,
			DACMASDKAdDisplayContainer container,
            TrackingEventDelegate trackingEventDelegate,
            List<Companion> companions) {
        this.client = client;
        this.dispatcher = dispatcher;
		this.container = container;
        this.trackingEventDelegate = trackingEventDelegate;
        this.companions = companions;
	}

	void setAndLoadImage(MediaFile targetMediaFile) {
        sortCompanions(this.companions, targetMediaFile);

        // Popping works on this copy so that consuming companions does not shrink the shared list,
        // and each list entry can fill at most one slot.
        final List<Companion> copy = new ArrayList<>(this.companions);

		Collection<DACMASDKCompanionAdSlot> companionSlots = container.getCompanionSlot();
		// Slots are filled in the container's iteration order. If slots outnumber valid
		// companions, the loop stops and the remaining slots stay empty. If companions outnumber
		// slots, the rest are unused.
		for (DACMASDKCompanionAdSlot companionSlot : companionSlots) {
            Companion companion = popValidCompanion(copy);
            if (companion == null) {
                break;
            }

			ViewGroup targetViewGroup = companionSlot.getContainer();
            loadCompanion(targetViewGroup, companion);
		}
	}

	/**
	 * Only static and iframe resources produce a view. Any other type is logged, and its slot
	 * stays empty even though the companion was already taken from the copy.
	 */
	private void loadCompanion(final ViewGroup viewGroup, final Companion companion) {
        switch (companion.getType()) {
            case STATIC_RESOURCE: {
                Logger.d(TAG, "static resource");
                performStaticResource(viewGroup, companion);
                break;
            }
            case IFRAME_RESOURCE: {
                Logger.d(TAG, "iframe resource");
                performIFrameResource(viewGroup, companion);
                break;
            }
            default: {
                Logger.d(TAG, "unknown resource type");
                break;
            }
        }
	}

    /**
     * Loading is asynchronous, so the slot is filled only once the bitmap response arrives. A
     * failed request leaves it empty and only logs.
     */
    private void performStaticResource(final ViewGroup targetViewGroup, Companion companion) {
        BaseResource resource = companion.getResource();
        Request request = new Request(resource.getUrl());

        client.executeBitmap(request, new BitmapParser(), new AdsRequestClient.Callback<Bitmap>() {
            @Override
            public void onResponse(final Response<Bitmap> response) {
                // The ImageView is built and attached inside a main-thread runnable, since views
                // must be created and added on the UI thread whichever thread delivers the
                // response.
                dispatcher.performRunnableOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = response.getResult();

                        ImageView imageView = new ImageView(client.getContext());
                        imageView.setImageBitmap(bitmap);
                        // FIT_CENTER with adjusted view bounds keeps the bitmap's aspect ratio and
                        // lets the view shrink to the scaled image.
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setAdjustViewBounds(true);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String clickThrough = companion.getCompanionClickThrough();
                                Intent intent = IntentUtil.openBrowserIntent(clickThrough);
                                // If no browser intent can be built for the click-through URL,
                                // nothing happens and no tracking is sent. Tracking fires only
                                // after startActivity returns.
                                if (intent != null && targetViewGroup.getContext() != null) {
                                    Context context = targetViewGroup.getContext();
                                    context.startActivity(intent);

                                    // CompanionClickTracking
                                    List<String> trackingUrls = getTrackingUrls(companion);
                                    if (!trackingUrls.isEmpty()) {
                                        trackingEventDelegate.send(trackingUrls);
                                    }
                                }
                            }
                        });
                        targetViewGroup.addView(imageView);
                    }
                });

            }

            @Override
            public void onFailure(DACMASDKAdError error) {
                Logger.e(TAG, "onFailure");
            }
        });
    }

    /**
     * The WebView is constructed on the main thread because WebView must be created and used on
     * the UI thread. container.getOpenAppWebView() decides whether taps stay inside the WebView or
     * go to a browser.
     */
    private void performIFrameResource(final ViewGroup targetViewGroup, final Companion companion) {
        dispatcher.performRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new IFrameResourceWebView(
                        CompanionAdManager.this.trackingEventDelegate,
                        CompanionAdManager.this.client.getContext(),
                        companion,
                        container.getOpenAppWebView());
                targetViewGroup.addView(webView);
            }
        });
    }

    /**
     * WebView that loads an iframe companion's resource URL, sizes itself from the companion's
     * declared width and height, and injects scaling CSS after each page load. Depending on
     * isOpenAppWebView, link taps either stay in the view or go to an external browser with click
     * tracking.
     */
    private static class IFrameResourceWebView extends WebView {
        private final TrackingEventDelegate trackingEventDelegate;
        private final Context context;
        private final Companion companion;
        private final boolean isOpenAppWebView;

        public IFrameResourceWebView(TrackingEventDelegate trackingEventDelegate,
                Context context,
                Companion companion,
                boolean isOpenAppWebView) {
            super(context);
            this.trackingEventDelegate = trackingEventDelegate;
            this.context = context;
            this.companion = companion;
            this.isOpenAppWebView = isOpenAppWebView;
            // internalInit is called after every field is assigned because its client callbacks
            // and posted load read companion, context and the flag.
            internalInit();
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void internalInit() {
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // With the in-app option on, default handling lets the WebView load the URL
                    // itself, and no click tracking is sent.
                    if (isOpenAppWebView) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // Otherwise each intercepted navigation goes to an external browser, and
                    // returning true keeps the WebView from loading it. When no intent can be
                    // built, default handling applies and no tracking is sent.
                    Intent intent = IntentUtil.openBrowserIntent(url);
                    if (intent != null) {
                        context.startActivity(intent);

                        // CompanionClickTracking
                        List<String> trackingUrls = getTrackingUrls(companion);
                        if (!trackingUrls.isEmpty()) {
                            trackingEventDelegate.send(trackingUrls);
                        }

                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // After every finished page, this appends to the document head a viewport meta
                    // tag and a stylesheet that forces img elements to full width with
                    // proportional height. The script only runs because JavaScript is enabled
                    // below.
                    view.loadUrl("javascript:" +
                                    "var __meta = document.createElement('meta');" +
                                    "__meta.name='viewport';" +
                                    "__meta.content='width=device-width, initial-scale=1';" +
                                    "document.getElementsByTagName('head')[0].appendChild(__meta);" +

                            // fit to screen
                            "var css = 'img { max-width: 100%; width: 100%; height: auto; }'," +
                            "    head = document.head || document.getElementsByTagName('head')[0]," +
                            "    style = document.createElement('style');" +

                            "style.type = 'text/css';" +
                            "if (style.styleSheet){" +
                            "  style.styleSheet.cssText = css;" +
                            "} else {" +
                            "  style.appendChild(document.createTextNode(css));" +
                            "}" +

                            "head.appendChild(style);"
                    );
                    super.onPageFinished(view, url);
                }
            });
            getSettings().setJavaScriptEnabled(true);
            // Wide viewport honours the injected viewport tag, and overview mode zooms the page
            // out to fit the view's width.
            getSettings().setUseWideViewPort(true);
            getSettings().setLoadWithOverviewMode(true);

            // View.post defers the load. While the view is unattached, the runnable waits and runs
            // after addView attaches it to the slot.
            post(new Runnable() {
                @Override
                public void run() {
                    BaseResource resource = companion.getResource();
                    loadUrl(resource.getUrl());
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size comes from MediaViewUtil, using the companion's declared width and height
            // against the parent's constraints. When that size is reported invalid, normal WebView
            // measurement is used instead.
            MediaViewUtil.MediaSize mediaSize = MediaViewUtil.measureMediaSize(
                    widthMeasureSpec, heightMeasureSpec,
                    companion.getWidth(), companion.getHeight());

            if (mediaSize.invalid()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                setMeasuredDimension(mediaSize.width, mediaSize.height);
            }
        }
    }

    /**
     * Collects click-tracking URLs in list order, dropping null or empty ones. The result is empty
     * when none remain, and both callers then skip sending.
     */
    private static List<String> getTrackingUrls(Companion companion) {
        List<String> ret = new ArrayList<>();
        List<CompanionClickTracking> cctList = companion.getCompanionClickTrackingList();
        for (CompanionClickTracking cct : cctList) {
            String url = cct.getUrl();
            if (!TextUtils.isEmpty(url)) {
                ret.add(url);
            }
        }
        return ret;
    }

    /**
     * Sorts in place: exact size matches with the target come first, then valid companions ahead
     * of invalid ones, then those passing MediaViewUtil.sameAspectRatio against the target. Ties
     * compare as 0, and Collections.sort is stable, so tied entries keep input order. Example with
     * a 640x360 target: [2x2, 300x250, 640x360] becomes [640x360, 300x250, 2x2]. The exact match
     * beats anything else, and 2x2 is invalid while 300x250 is valid.
     */
    static void sortCompanions(List<Companion> companions, final MediaFile target) {
        final int targetWidth = target.getWidth();
        final int targetHeight = target.getHeight();

        Collections.sort(companions, new Comparator<Companion>() {
            @Override
            public int compare(Companion lhs, Companion rhs) {
                // ret is -1, meaning lhs sorts first, in every branch that returns it.
                int ret = -1;

                final int lWidth = lhs.getWidth();
                final int lHeight = lhs.getHeight();
                // An exact match on the left sorts first, unless the right is also an exact match,
                // which ties.
                if (lWidth == targetWidth && lHeight == targetHeight) {
                    return (rhs.getWidth() == targetWidth && rhs.getHeight() == targetHeight) ? 0 : ret;
                }

                final int rWidth = rhs.getWidth();
                final int rHeight = rhs.getHeight();
                if (rWidth == targetWidth && rHeight == targetHeight) {
                    return 1;
                }

                // This is reached only when neither side is an exact match. An invalid left sorts
                // after a valid right and ties with an invalid right.
                if (!validCompanion(lhs)) {
                    return validCompanion(rhs) ? 1 : 0;
                }

                if (!validCompanion(rhs)) {
                    return ret;
                }

                // Both sides are valid here, so the aspect-ratio check decides. A matching side
                // sorts first, and two matching or two non-matching sides tie.
                if (!MediaViewUtil.sameAspectRatio(lWidth, lHeight, targetWidth, targetHeight)) {
                    return MediaViewUtil.sameAspectRatio(rWidth, rHeight, targetWidth, targetHeight) ? 1 : 0;
                }

                return MediaViewUtil.sameAspectRatio(rWidth, rHeight, targetWidth, targetHeight) ? 0 : ret;
            }
        });
    }

    /**
     * Removes entries from the front until a valid one is found, discarding invalid ones for good.
     * Returns null once the list is empty, so the list must be mutable.
     */
    private static Companion popValidCompanion(List<Companion> companions) {
        Companion ret;
        while (!companions.isEmpty()) {
            ret = companions.remove(0);
            if (validCompanion(ret)) {
                return ret;
            }
        }
        return null;
    }

    /**
     * For example, 300x250 with a resource URL passes, while 3x2 fails on height.
     */
    private static boolean validCompanion(Companion companion) {
        return companion != null
                && companion.getWidth() > COMPANION_MIN_SIZE
                && companion.getHeight() > COMPANION_MIN_SIZE
                && companion.getResource() != null
                && !TextUtils.isEmpty(companion.getResource().getUrl());
    }
}
