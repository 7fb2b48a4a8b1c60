/*
 * Shows an in-feed ad as a FrameLayout that holds a WebView, which renders the ad's HTML template
 * at a width fixed at construction and a height derived from the template's aspect ratio.
 * Interface calls are delegated to an AdPresenter built in the constructor. loadAd asks the
 * presenter to start, takes a cached IN_FEED ad, sizes it, builds the page, then gives the sized
 * ad and an AdView to the presenter. Links in the page point at fixed macro URLs, which the
 * WebViewClient intercepts and turns into click, close and replay calls. The height stays 0 until
 * a load succeeds.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

public class OemFiveAdInFeed extends FrameLayout implements OemFiveAdInterface {
    private static final String TAG = OemFiveAdInFeed.class.toString();
    private static final OemFiveAdFormat FORMAT = OemFiveAdFormat.IN_FEED;

    private final Context context;
    private final AdComponents environment;
    private final int width;
    /**
     * Set only by a successful loadAd; getLogicalHeight returns it only once the state is LOADED.
     */
    private int height = 0;
    final AdPresenter adCore;
    /**
     * Assigned only after a successful load; the macro-URL handlers read the playback position
     * from it and pass 0 while it is still null.
     */
    @Nullable
    AdView renderer;
    @Nullable
    private SizedAd ad;

    public OemFiveAdInFeed(Context context) {
        // Always throws after super, so a view built from a Context alone is never usable; callers
        // must pass a placement id.
        super(context);
        // ユーザはこのコンストラクタを使うべきではない。
        throw new IllegalArgumentException("please use other constructor.");
    }

    private OemFiveAdInFeed(Context context, String placementId, int widthPx, AdComponents core) {
        super(context);
        this.context = context;
        this.environment = core;
        // A widthPx of 0 selects 320 density-independent pixels, e.g. a screen density of 2.0
        // gives 640 px; any other value is used as pixels unchanged.
        this.width = widthPx == 0 ? (int)(320 * environment.deviceInfo.getScreenDensity()) : widthPx;
        this.adCore = new AdPresenter(this, this.context, placementId, this,
                environment.adCache, environment.urlFactory, environment.adSession,
                environment.errorCode, environment.initialized);
    }

    public OemFiveAdInFeed(Context context, String placementId) {
        // Passes 0 as the width, so the 320 dp default applies.
        this(context, placementId, 0);
    }

    public OemFiveAdInFeed(Context context, String placementId, int widthPx) {
        // Takes the shared components (ad cache, URL factory, session, device info) from the
        // SDK-wide instance.
        this(context, placementId, widthPx, OemAdImpl.requireInstance().core);
    }

    @Override
    public OemFiveAdListener getListener() {
        return adCore.getListener();
    }

    @Override
    public void setListener(OemFiveAdListener listener) {
        adCore.setListener(listener);
    }

    @Override
    public String getSlotId() {
        return adCore.placementId;
    }

    @Override
    public boolean isSoundEnabled() {
        return adCore.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean soundEnabled) {
        adCore.setSoundEnabled(soundEnabled);
    }

    @Override
    public OemFiveAdState getState() {
        return adCore.getState();
    }

    @Override
    public String getAdParameter() {
        return adCore.getLandingUrl();
    }

    @Override
    public void loadAd() {
        // Nothing happens unless the presenter agrees to start loading.
        if (adCore.startLoading()) {
            // lookup
            Either<OemFiveAdListener.ErrorCode, Ad> result = environment.adCache.fetchCachedAd(FORMAT, getSlotId());
            // A Left result carries the error code, which is reported with no message.
            if (result.isLeft()) {
                adCore.onError(result.left, null);
                return;
            } else {
                Ad chosen = result.right;
                // A null ad, config or in-feed config is reported as INTERNAL_ERROR in the else
                // branch.
                if (chosen != null && chosen.config != null && chosen.config.inFeedConfig != null) {
                    Ad.Config2.InFeedConfig config = chosen.config.inFeedConfig;
                    // Integer arithmetic keeps the template's aspect ratio: width 640 with a
                    // 320x180 template gives 640*180/320 = 360.
                    this.height = this.width * config.height / config.width;
                    // Scales the movie offset and size from template units to pixels, horizontally
                    // by width/config.width and vertically by height/config.height; with a 320x180
                    // template at 640x360, a movieX of 16 becomes 640*16/320 = 32.
                    ad = new SizedAd(chosen, FORMAT,
                            this.width * config.movieX / config.width, this.height * config.movieY / config.height,
                            this.width * chosen.movieSize.getWidth() / config.width, this.height * chosen.movieSize.getHeight() / config.height,
                            this.width, this.height);
                    this.setBackgroundColor(Color.TRANSPARENT);
                    WebView webView = new WebView(this.context);
                    webView.setLayoutParams(new LayoutParams(width, height));
                    StringBuffer htmlContent = new StringBuffer();
                    htmlContent.append("<html>");
                    htmlContent.append("<head>");
                    htmlContent.append("<meta charset='utf-8' />");
                    // The viewport is set to the template width, so the page lays out in template
                    // units; wide viewport and overview mode below then scale it to fit the view's
                    // pixel width.
                    htmlContent.append(String.format("<meta name='viewport' content='width=%dpx' />", config.width));
                    htmlContent.append("</head>");
                    htmlContent.append("<body style='margin:0;padding:0'>");
                    // Placeholders in the template are filled before the markup is inserted into
                    // the body.
                    htmlContent.append(buildHtml(config.html, chosen.postviewImage, config));
                    htmlContent.append("</body>");
                    htmlContent.append("</html>");

                    WebSettings ws = webView.getSettings();
                    ws.setJavaScriptEnabled(true);
                    ws.setUseWideViewPort(true);
                    ws.setLoadWithOverviewMode(true);
                    ws.setSupportZoom(false);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    // setLayerType exists only from HONEYCOMB, so both calls are guarded by the
                    // SDK version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.setVerticalScrollbarOverlay(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    // disable long click
                    webView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so the WebView's own
                            // long-press handling does not run.
                            return true;
                        }
                    });

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Only the three macro URLs return true and are kept from loading; any
                            // other URL returns false, and the WebView loads it itself.
                            boolean override = false;
                            // Matching is exact, so a URL with any extra query or fragment is not
                            // treated as a macro.
                            if(url.equals("http://macro.adsdk.example/click")) {
                                override = true;
                                // click
                                adCore.onClick2(renderer == null ? 0 : renderer.getCurrentPosition());
                            } else if(url.equals("http://macro.adsdk.example/close")) {
                                override = true;
                                // close
                                adCore.onClose2(renderer == null ? 0 : renderer.getCurrentPosition());
                            } else if(url.equals("http://macro.adsdk.example/replay")) {
                                override = true;
                                // replay
                                adCore.onReplay2(renderer == null ? 0 : renderer.getCurrentPosition());
                            }

                            return override;
                        }
                    });

                    // Images and shared resources that have bytes are embedded as data URIs by
                    // buildHtml.
                    webView.loadDataWithBaseURL("", htmlContent.toString(), "text/html", "UTF-8", "");
                    this.addView(webView);
                    // The renderer is created after the WebView is added, so it sits above the
                    // page in the FrameLayout.
                    this.renderer = new AdView(this.context, this.ad, null,
                            this, adCore);
                    // The container takes the computed size only now, because the height is known
                    // only after the template is read.
                    this.setLayoutParams(new LayoutParams(width, height));
                    adCore.onSizedAdLoaded(ad);
                    adCore.attachAdView(renderer);
                } else {
                    // The message names the format, the slot and the chosen ad, which may be null.
                    adCore.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                            TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                    chosen + ", but config is corrupted.");
                }
            }
        }
    }

    // テンプレートのプレースホルダをマクロ URL、テキスト、data URI に置き換える
    private static String buildHtml(String rawHtml, @Nullable AdResource postviewImage,
                                    Ad.Config2.InFeedConfig config) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // String.replace replaces every occurrence of each placeholder.
        String processedHtml = rawHtml;
        // Without image bytes the {{image}} placeholder is left in the page as is.
        if (postviewImage != null && postviewImage.bytes != null) {
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(postviewImage.extension);
            String dataUri = String.format("data:%s;base64,%s",
                    mimeType, new String(Base64.encode(postviewImage.bytes, Base64.DEFAULT)));
            processedHtml = processedHtml.replace("{{image}}", dataUri);
        }

        // Links in the template are rewritten to the macro URLs that the WebViewClient intercepts;
        // missing description or button text becomes an empty string.
        processedHtml = processedHtml.replace("{{click-url}}", "http://macro.adsdk.example/click")
                .replace("{{close-url}}", "http://macro.adsdk.example/close")
                .replace("{{replay-url}}", "http://macro.adsdk.example/replay")
                .replace("{{description}}",config.descriptionText == null ? "" : config.descriptionText)
                .replace("{{button}}",config.buttonText == null ? "" : config.buttonText);

        // Each shared resource is referenced in the template as {{resource:name}}; entries without
        // bytes leave their placeholder in place.
        for (Map.Entry<String, AdResource> entry : config.sharedResourceMap.entrySet()) {
            String resourceName = entry.getKey();
            AdResource resource = entry.getValue();
            if (resource.bytes != null) {
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(resource.extension);
                String dataUri = String.format("data:%s;base64,%s",
                        mimeType, new String(Base64.encode(resource.bytes, Base64.DEFAULT)));
                processedHtml = processedHtml.replace("{{resource:" + resourceName + "}}", dataUri);
            }
        }

        return processedHtml;
    }

    public int getLogicalWidth() {
        // Before the first layout, getWidth returns 0; once loaded, the configured width is
        // reported instead, otherwise the measured value, which may be 0.
        int width = super.getWidth();
        if (width == 0 && getState() == OemFiveAdState.LOADED) {
            // not yet rendered, return width of the ad instead.
            return this.width;
        }
        return width;
    }

    public int getLogicalHeight() {
        // Same rule as getLogicalWidth, with the template-derived height, which is nonzero only
        // after a successful load.
        int height = super.getHeight();
        if (height == 0 && getState() == OemFiveAdState.LOADED) {
            // not yet rendered, return height of the ad instead.
            return this.height;
        }
        return height;
    }
}
