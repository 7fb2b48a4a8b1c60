/*
 * Builds a full-screen in-app browser for ad links: a black vertical layout holding a header bar
 * above a JavaScript-enabled WebView, which starts loading the given URL at once. The header has a
 * close button at the left edge and a share button at the right edge. Between them sit a title
 * line and a URL line, which the WebView callbacks keep current. Store links are handed to an
 * external activity instead of loading in place, and the back key walks WebView history before
 * closing. The constructor only builds and configures the dialog; showing it is left to whoever
 * holds the dialog field, and each exit runs through close().
 */
package com.elvovia.oemad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class AdBrowserDialog {
    @NonNull private static final String TAG = InterstitialDialog.class.toString();
    @NonNull private final Context context;
    @NonNull final AdPresenter listener;
    @NonNull private final DeviceInfo metrics;
    @NonNull final Dialog dialog;
    @NonNull private final TextView titleView;
    @NonNull private final TextView urlView;
    @NonNull private final WebView webView;

    AdBrowserDialog(@NonNull final Context context, @NonNull final AdPresenter listener, @NonNull final String url) {
        this.context = context;
        this.listener = listener;
        // OemAdImpl.requireInstance() must succeed here, so that instance has to exist before this
        // dialog is built; every size below is derived from these metrics.
        this.metrics = OemAdImpl.requireInstance().core.deviceInfo;

        // --- LAYOUT
        final FrameLayout frameLayout = new FrameLayout(this.context);
        // Any touch that no child consumes ends here, because onTouchEvent always returns true, so
        // it is not passed on beyond this layout.
        final LinearLayout outer = new LinearLayout(this.context) {
            @Override
            public final boolean onTouchEvent(@NonNull final MotionEvent event) {
                return true;
            }
        };
        outer.setBackgroundColor(Color.BLACK);
        outer.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(outer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The header height is one twelfth of the screen height, e.g. 1920 px gives 160 px; both
        // buttons are squares of this size and their icons are half of it, 80 px in that example.
        final int safeAreaHeight = metrics.getScreenHeight() / 12;

        // --- CLOSE BUTTON
        final ImageView closeIconImageView = new ImageView(context);
        closeIconImageView.setImageBitmap(ViewUtils.closeIcon);
        closeIconImageView.setLayoutParams(new RelativeLayout.LayoutParams(safeAreaHeight / 2, safeAreaHeight / 2));
        final RelativeLayout closeButton = new RelativeLayout(context);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                close();
            }
        });
        closeButton.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(safeAreaHeight, safeAreaHeight);
        // With no gravity set, the FrameLayout places the button at the top-left; its width plus
        // this right margin add up to the screen width.
        closeButtonLayoutParams.setMargins(0, 0, metrics.getScreenWidth() - safeAreaHeight, 0);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setBackgroundColor(ViewUtils.colorFromHex("bbbbbb"));
        closeButton.addView(closeIconImageView);

        // --- SHARE URL BUTTON
        final ImageView externalBrowserIcon = new ImageView(context);
        externalBrowserIcon.setImageBitmap(ViewUtils.shareIcon);
        externalBrowserIcon.setLayoutParams(new RelativeLayout.LayoutParams(
                safeAreaHeight / 2, safeAreaHeight / 2));
        final RelativeLayout externalBrowserButton = new RelativeLayout(context);
        externalBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Shares webView.getUrl(), the page shown now, which can differ from the starting
                // url after navigation, as plain text to any app that handles ACTION_SEND.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                // NEW_TASK is needed because context need not be an Activity, and Android refuses
                // to start an activity from a non-Activity context without this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        externalBrowserButton.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams externalBrowserButtonLayoutParams =
                new FrameLayout.LayoutParams(safeAreaHeight, safeAreaHeight);
        // A left margin of the screen width minus the button size pushes this button to the right
        // edge, mirroring the close button.
        externalBrowserButtonLayoutParams.setMargins(metrics.getScreenWidth() - safeAreaHeight, 0,0,0);
        externalBrowserButton.setLayoutParams(externalBrowserButtonLayoutParams);
        externalBrowserButton.addView(externalBrowserIcon);

        // --- 住所バー
        final int  titleFontSize = 26 * safeAreaHeight / 75;
        final TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        // element height (5/4 == including font descent)
        final FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 5 * titleFontSize / 4);
        // margin left/right 20/75, top 15/75, bottom 34/75
        titleLayoutParams.setMargins(20 * safeAreaHeight / 75, 15 * safeAreaHeight / 75,
                20 * safeAreaHeight / 75, 34 * safeAreaHeight / 75);
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        titleView.setGravity(Gravity.BOTTOM);
        titleView.setSingleLine(true);
        this.titleView = titleView;
        // Url表示textview
        final int urlFontSize = 16 * safeAreaHeight / 75;
        final TextView urlView = new TextView(context);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlFontSize);
        final FrameLayout.LayoutParams urlTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 5 * urlFontSize / 4);
        urlTextViewLayoutParams.setMargins(20 * safeAreaHeight / 75, 49 * safeAreaHeight / 75,
                20 * safeAreaHeight / 75, 10 * safeAreaHeight / 75);
        urlView.setLayoutParams(urlTextViewLayoutParams);
        urlView.setIncludeFontPadding(false);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        urlView.setHorizontallyScrolling(true);
        urlView.setGravity(Gravity.TOP);
        urlView.setSingleLine(true);
        this.urlView = urlView;
        final FrameLayout innerUrlArea = new FrameLayout(context);
        // The title and URL area spans the width left between the two square buttons, e.g. 1080 -
        // 2*160 = 760 px, and its side margins equal the button size so it does not overlap either
        // button.
        final FrameLayout.LayoutParams innerUrlAreaLayoutParams = new FrameLayout.LayoutParams(
                metrics.getScreenWidth() - safeAreaHeight * 2, safeAreaHeight);
        innerUrlAreaLayoutParams.setMargins(safeAreaHeight, 0, safeAreaHeight, 0);
        innerUrlArea.setLayoutParams(innerUrlAreaLayoutParams);
        innerUrlArea.addView(this.titleView);
        innerUrlArea.addView(this.urlView);

        // --- HEADER
        final FrameLayout header = new FrameLayout(context);
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ViewUtils.colorFromHex("dddddd"));
        gradientDrawable.setStroke(1, ViewUtils.colorFromHex("aeaeae"));
        header.setBackgroundDrawable(gradientDrawable);
        header.addView(closeButton);
        header.addView(innerUrlArea);
        header.addView(externalBrowserButton);

        // --- WEBVIEW
        this.webView = new WebView(this.context);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The title is replaced as soon as the page reports one, which can happen before the load
        // finishes.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onReceivedTitle(@NonNull WebView view, @NonNull String title) {
                titleView.setText(title);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageStarted(@NonNull WebView view, @NonNull String url, Bitmap favicon) {
                urlView.setText(url);
                titleView.setText(view.getTitle());
            }

            @Override
            public final void onPageFinished(@NonNull WebView view, @NonNull String url) {
                titleView.setText(view.getTitle());
            }

            @Override
            public final boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {

                if (url.startsWith("market://") || url.startsWith("http://play.google.com/") ||
                        url.startsWith("https://play.google.com/")) {
                    // Opens the intercepted store URL outside the dialog.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // close() dismisses the dialog and pauses the listener, so handing off a store
                    // link ends the in-app browser session.
                    close();
                    return true;
                } else {
                    return false;
                }
            }
        });
        webView.loadUrl(url);

        outer.addView(header);
        outer.addView(webView);

        // --- DIALOG
        this.dialog = new Dialog(context) {
            @Override
            public final void onBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    close();
                }
            }
        };
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been set.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(frameLayout);

        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams attr = window.getAttributes();
        // A transparent window background, full-screen size and zero dim leave the black outer
        // layout as the only backdrop.
        final ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(colorDrawable);
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        attr.dimAmount = 0.0f;
        window.setAttributes(attr);
    }

    /**
     * Shared exit path for the close button, the store-link handoff and back with empty history;
     * it dismisses first, then tells the listener to pause.
     */
    public final void close() {
        dialog.dismiss();
        this.listener.pause();
    }
}
