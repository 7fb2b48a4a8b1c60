/*
 * Shows an HTML prompt over an ad in a WebView and routes the prompt's links back to the ad
 * presenter. hide() builds the WebView hidden: it wraps the prompt HTML in a page whose viewport
 * is the prompt width, replaces placeholders with embedded data URIs and macro URLs, and installs
 * a WebViewClient that turns those macro URLs into click, close, replay and choice actions. show()
 * works only after hide() has created the WebView: it scales the view to the movie's on-screen
 * size, adds the close, replay and sound buttons either to parentContainer or inside the WebView,
 * then attaches the WebView to rootLayout with an animation. The Prompt getters expose the WebView
 * and these buttons.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

class WebAdView implements Prompt {

    private static String TAG = WebAdView.class.getName();

    private final Context context;

    private final SizedAd sizedAd;

    private final AdView adView;

    private final FrameLayout rootLayout;

    private final FrameLayout parentContainer;

    private final AdPresenter adPresenter;

    /**
     * Null until hide() runs; show() does nothing while it is null.
     */
    @Nullable
    private WebView webView;

    private final Ad.Config2.HtmlPrompt htmlPrompt;

    @Nullable
    private View bodyView;

    /**
     * The replay macro clicks this view; a choice macro removes it and sets it to null, after
     * which replay macros do nothing.
     */
    @Nullable
    private View actionView;

    @Nullable
    private FrameLayout container;

    WebAdView(Context context, SizedAd sizedAd, AdView adView,
              FrameLayout rootLayout, FrameLayout parentContainer, AdPresenter adPresenter,
              Ad.Config2.HtmlPrompt htmlPrompt) {
        this.context = context;
        this.sizedAd = sizedAd;
        this.adView = adView;
        this.rootLayout = rootLayout;
        this.parentContainer = parentContainer;
        this.adPresenter = adPresenter;
        this.htmlPrompt = htmlPrompt;
    }

    /**
     * Each call creates a new WebView and loads it, but does not attach it; show() adds it to
     * rootLayout.
     */
    @Override
    public void hide() {
        // create webView and load the html on it
        webView = new WebView(context);

        // make html string embedding the header, meta field
        String html = "<html><head>" +
                // meta characterset
                "<meta charset='utf-8' />" +
                // meta viewport
                String.format("<meta name='viewport' content='width=%dpx' />", this.htmlPrompt.width) +
                "</head><body style='margin:0;padding:0'>" +
                embedAssets(htmlPrompt.html) +
                "</body></html>";

        // set web settings
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on so the prompt HTML's scripts can run.
        webSettings.setJavaScriptEnabled(true);

        // configure to adjust the view to fit the display device
        webSettings.setUseWideViewPort(true);
        // Together with the wide viewport and the viewport meta width, overview mode lays the page
        // out at the prompt width and zooms out so that width fits the view.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        // webView configuration
        webView.setBackgroundColor(Color.WHITE);

        // disable scroll bar
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Scroll bars are drawn over the content instead of taking layout width.
        webView.setVerticalScrollbarOverlay(true);

        // hide web view
        webView.setVisibility(View.GONE);

        // use software rendering on API level 11 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, so older devices skip the software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Returning true consumes long presses so the WebView's default long-press action does not
        // run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // ignore long click
                return true;
            }
        });
        // Only the macro URLs written by embedAssets are intercepted; each returns true so the
        // WebView does not navigate to them.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False for any other URL lets the WebView load it itself.
                boolean shouldOverrideUrlLoading = false;
                if (url.equals("http://macro.adnet.example/click")) {
                    // redirect
                    adPresenter.onClick2(adView.getCurrentPosition());
                    shouldOverrideUrlLoading = true;
                } else if (url.equals("http://macro.adnet.example/close")) {
                    // close (i.e back) button
                    adPresenter.onClose2(adView.getCurrentPosition());
                    shouldOverrideUrlLoading = true;
                } else if (url.equals("http://macro.adnet.example/replay")) {
                    // replay, handled the same way as the replay button
                    if (actionView != null) {
                        // Replay reuses the replay button's click handler, whether or not show()
                        // added that button to a layout.
                        actionView.performClick();
                    }
                    shouldOverrideUrlLoading = true;
                } else if (url.startsWith("http://macro.adnet.example/choice")) {
                    // Stays -1 if the suffix cannot be parsed; that value is still sent below.
                    int questionID = -1;
                    // answer queried in html prompt
                    try {
                        // Removing the prefix leaves the number: a choice macro ending in 3 gives
                        // "3" and questionID 3, while any non-digit suffix makes parseInt throw
                        // into the catch.
                        String idStr = url.replace("http://macro.adnet.example/choice", "");
                        questionID = Integer.parseInt(idStr);

                        // remove "Replay" Button from View
                        ViewUtils.removeFromParent(actionView);
                        actionView = null;
                    } catch (Throwable t) {
                        // something wrong in the url
                        adPresenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR, Log.getStackTraceString(t));
                    }
                    // send answer
                    AdPresenter presenter = adPresenter;
                    int position = adView.getCurrentPosition();
                    // If the presenter has no sized ad, an INTERNAL_ERROR is reported instead of
                    // sending the choice.
                    if (presenter.sizedAdRef.get() == null) {
                        presenter.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                                AdPresenter.logTag + ": sizedAd is null on onAnswer()");
                    } else {
                        presenter.eventReporter.sendChoice(presenter, position, questionID);
                    }

                    shouldOverrideUrlLoading = true;
                }
                return shouldOverrideUrlLoading;
            }
        });

        // load data
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Replaces placeholders in the prompt HTML: the postview image and each shared resource that
     * has bytes become base64 data URIs typed by the MIME type for their extension, and the link
     * placeholders become the macro URLs that shouldOverrideUrlLoading recognizes.
     */
    private String embedAssets(String html) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // embed the postview image
        if (sizedAd.ad.postviewImage != null && sizedAd.ad.postviewImage.bytes != null) {
            String placeHolder = "{{image}}";
            html = html.replace(placeHolder, String.format("data:%s;base64,%s",
                    mimeTypeMap.getMimeTypeFromExtension(sizedAd.ad.postviewImage.extension),
                    new String(Base64.encode(sizedAd.ad.postviewImage.bytes, Base64.DEFAULT))));
        }

        // add the static url
        html = html.replace("{{install-url}}", "http://macro.adnet.example/click");
        html = html.replace("{{back-url}}", "http://macro.adnet.example/close");
        html = html.replace("{{replay-url}}", "http://macro.adnet.example/replay");
        // The captured digits carry over: {{choice12-url}} becomes the choice macro ending in 12,
        // which the WebViewClient parses back to 12.
        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}",
                "http://macro.adnet.example/choice$1");

        // embed shared resources
        for (Map.Entry<String, AdResource> entry : htmlPrompt.sharedResourceMap.entrySet()) {
            String key = entry.getKey();
            AdResource value = entry.getValue();
            // A resource without bytes leaves its placeholder untouched.
            if (value.bytes != null) {
                html = html.replace("{{resource:" + key + "}}",
                        String.format("data:%s;base64,%s",
                                mimeTypeMap.getMimeTypeFromExtension(value.extension),
                                new String(Base64.encode(value.bytes, Base64.DEFAULT))));
            }
        }
        return html;
    }

    @Override
    public void show() {
        if (webView != null) {
            // Prompt coordinates are scaled by the movie's on-screen size over its source size.
            // Example: prompt width 320, movieWidthPx 960 and movie width 640 give 320*960/640 =
            // 480 px.
            int width = htmlPrompt.width * sizedAd.movieWidthPx / sizedAd.ad.movieSize.getWidth();
            int height = htmlPrompt.height * sizedAd.movieHeightPx / sizedAd.ad.movieSize.getHeight();
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;

            webView.setVisibility(View.VISIBLE);

            Ad.Config2.ControlButtonConfig adAsset = sizedAd.getAdAsset();
            // Only a portrait interstitial showing a portrait movie puts the buttons inside the
            // WebView, sized against the prompt's scaled size; otherwise they go on
            // parentContainer against the ad unit size.
            boolean isPortrait =
                    sizedAd.adFormat == OemFiveAdFormat.INTERSTITIAL_PORTRAIT && sizedAd.ad.movieSize.isPortrait();

            // create the buttons
            bodyView = ViewUtils.createCloseButton(context, adView, adPresenter);
            actionView = ViewUtils.createReplayButton(context, adView, adPresenter);
            container = ViewUtils.createSoundButton(context, adPresenter);

            boolean sizedAdFormatIsInterstitial = sizedAdFormatIsInterstitial();
            // Each flag is true only when adAsset is non-null and its type is AFTER_VIEW_THROUGH
            // or ALL_TIME.
            boolean closeButton = !(adAsset == null ||
                    !(adAsset.showCloseButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                            adAsset.showCloseButtonType == Ad.Config2.ShowButtonType.ALL_TIME));
            boolean replayButton = !(adAsset == null ||
                    !(adAsset.showReplayButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                            adAsset.showReplayButtonType == Ad.Config2.ShowButtonType.ALL_TIME));
            boolean muteButton = !(adAsset == null ||
                    !(adAsset.showSoundButtonType == Ad.Config2.ShowButtonType.AFTER_VIEW_THROUGH ||
                            adAsset.showSoundButtonType == Ad.Config2.ShowButtonType.ALL_TIME));

            // add the control buttons
            // close button
            if (sizedAdFormatIsInterstitial || closeButton) {
                // Interstitial formats always get the close button; without adAsset the ratio
                // falls back to 0.09375, so a 640 px ad unit gives a 60 px button.
                int closeButtonSize = (int) (sizedAd.adUnitWidthPx *
                        (adAsset != null ? adAsset.closeButtonRatio : 0.09375));
                // show the close button
                if (!isPortrait) {
                    parentContainer.addView(bodyView,
                            ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_RIGHT, closeButtonSize, 0,
                                    sizedAd.adUnitWidthPx, sizedAd.adUnitHeightPx));
                } else {
                    FrameLayout.LayoutParams bodyParams =
                            ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_RIGHT, closeButtonSize,
                                    width, height);
                    webView.addView(bodyView, bodyParams);
                }
            }

            // replay button
            if (replayButton) {
                // replayButton is true only when adAsset is non-null, so reading its ratio here
                // cannot hit null.
                int replayButtonSize = (int) (sizedAd.adUnitWidthPx * adAsset.replayButtonRatio);
                if (!isPortrait) {
                    parentContainer.addView(actionView,
                            ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_LEFT, replayButtonSize, 0,
                                    sizedAd.adUnitWidthPx, sizedAd.adUnitHeightPx));
                } else {
                    FrameLayout.LayoutParams actionParams =
                            ViewUtils.createLayoutParams(Ad.Config2.Position.TOP_LEFT, replayButtonSize,
                                    width, height);
                    webView.addView(actionView, actionParams);
                }
            }

            // mute button
            if (muteButton) {
                // The landscape sound button is anchored to the movie's bottom-right corner
                // (movieXPx + movieWidthPx, movieYPx + movieHeightPx) rather than the ad unit's.
                int muteButtonSize = (int) (sizedAd.adUnitWidthPx * adAsset.soundButtonRatio);
                if (!isPortrait) {
                    parentContainer.addView(container,
                            ViewUtils.createLayoutParams(Ad.Config2.Position.BOTTOM_RIGHT, muteButtonSize, 0,
                                    sizedAd.movieXPx + sizedAd.movieWidthPx,
                                    sizedAd.movieYPx + sizedAd.movieHeightPx));
                } else {
                    FrameLayout.LayoutParams containerParams =
                            ViewUtils.createLayoutParams(Ad.Config2.Position.BOTTOM_RIGHT, muteButtonSize,
                                    width, height);
                    webView.addView(container, containerParams);
                }
            }

            // add webview to the root layout
            rootLayout.addView(webView, params);
            // The show animation starts only after the WebView is attached.
            webView.startAnimation(ViewUtils.createShowAnimation());
        }
    }

    /**
     * True for both the landscape and the portrait interstitial formats.
     */
    private boolean sizedAdFormatIsInterstitial() {
        return sizedAd.adFormat == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                sizedAd.adFormat == OemFiveAdFormat.INTERSTITIAL_PORTRAIT;
    }

    @Override
    public View getIconView() {
        // Null until hide() has run.
        return this.webView;
    }

    @Override
    public View getBodyView() {
        return this.bodyView;
    }

    @Override
    public View getActionView() {
        return this.actionView;
    }

    @Override
    public FrameLayout getContainer() {
        return this.container;
    }

}
