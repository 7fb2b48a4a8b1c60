/*
 * Shows one web page in a full-screen WebView with a centred progress spinner. The static
 * createIntent methods put the url and title choices into extras. onCreate picks the title and
 * sets up the WebView clients, getUrl resolves the url, and load sends the request, posting the
 * app's parameters to pages of the app's own server and plainly loading any other. Back steps
 * through the WebView's history before leaving the screen.
 */
package jp.garrator.couples.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.ProtocolHelper;
import jp.garrator.couples.helper.ServerUrlHolder;

/**
 * アプリのサーバーの Web ページ (お知らせ、ヘルプ、設定など) を表示する。
 * Extras: "TITLE" (string resource id) or "TITLE_STRING", and "url"; a
 * jp.garrator.couples://modal?url=… intent gives the url in its data instead.
 */
public class WebActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_TITLE_STRING = "TITLE_STRING";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PAGE_TITLE = "jp.garrator.couples.PAGE_TITLE";
    /**
     * When true, onCreate hides the action bar and sets no title at all.
     */
    private static final String EXTRA_WITHOUT_ACTION_BAR = "jp.garrator.couples.WITHOUT_ACTION_BAR";

    /**
     * Pages on the app's server; the path is joined to ServerUrlHolder.getBaseServerUrl().
     */
    public enum Urls {
        ANNOUNCEMENT, ARTICLE_SETTING, ASCT, BACKUP, DESTROY, EXPORT_MEMORIES, GIFT, GUIDE, HELP,
        IMPORT, LOGIN_TROUBLE, PHOTO_BOOK, PLUS_MEMBER_COVER_IMAGE, PLUS_MEMBER_SETTING,
        PLUS_MEMBER_UNSUBSCRIBE, PLUS_MEMBERS_LP, PREMIUM_CONTENTS, PREMIUM_TICKETS, PRIVACY,
        REINVITATION, REMOTE_WIPE, SETTINGS, TERMS, TOS_FOR_PLUS_MEMBER, WEATHER,
        WEATHER_AREA_SETTING;

        /** The path on the server, without a leading slash, e.g. "web/help". */
        public String getOriginalUrl() {
            // For example, HELP gives "web/help" and PLUS_MEMBER_SETTING gives
            // "web/plus_member_setting".
            return "web/" + name().toLowerCase();
        }

        public String getUrl() {
            // The base url is read on each call, so an intent built later uses the base current at
            // that time.
            return ServerUrlHolder.getInstance().getBaseServerUrl() + getOriginalUrl();
        }
    }

    private WebView mWebView;
    private ProgressBar mProgressBar;

    public static Intent createIntent(Context context, int titleResId, Urls url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_TITLE, titleResId);
        // The resolved url is stored rather than the enum, so onCreate needs no Urls lookup.
        intent.putExtra(EXTRA_URL, url.getUrl());
        return intent;
    }

    /** usePageTitle: the action bar shows the title of the loaded page. */
    public static Intent createIntent(Context context, Urls url, boolean usePageTitle) {
        return createIntent(context, url.getUrl(), usePageTitle);
    }

    public static Intent createIntent(Context context, String url, boolean usePageTitle) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAGE_TITLE, usePageTitle);
        return intent;
    }

    public static Intent createIntentWithoutActionBar(Context context, int titleResId, Urls url) {
        Intent intent = createIntent(context, titleResId, url);
        // The title id is still stored, but onCreate does not read it once the action bar is
        // hidden.
        intent.putExtra(EXTRA_WITHOUT_ACTION_BAR, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mWebView = new WebView(this);
        root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        root.addView(mProgressBar, params);
        setContentView(root);

        final Intent intent = getIntent();
        // Order of choice: a hidden action bar comes first, then the string title, then a non-zero
        // resource id, and otherwise a blank title. An intent holding only TITLE 0 therefore gets
        // setEmptyTitle.
        if (intent.getBooleanExtra(EXTRA_WITHOUT_ACTION_BAR, false)) {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } else if (intent.hasExtra(EXTRA_TITLE_STRING)) {
            setTitle(intent.getStringExtra(EXTRA_TITLE_STRING));
        } else if (intent.getIntExtra(EXTRA_TITLE, 0) != 0) {
            setTitle(intent.getIntExtra(EXTRA_TITLE, 0));
        } else {
            setEmptyTitle();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https stay in the WebView: returning false lets it load them itself.
                if (ProtocolHelper.isHttpOrHttps(url)) {
                    return false;
                }
                // App links (jp.garrator.couples://…), mail and market links leave the WebView.
                try {
                    // Any other scheme goes to whatever activity handles it. With no handler, the
                    // error is logged and the link dropped; true is returned either way, so the
                    // WebView never loads such a url itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner shows from the start of each page load until onPageFinished hides
                // it.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // Only on request; otherwise the title chosen above stays while the pages change.
        if (intent.getBooleanExtra(EXTRA_PAGE_TITLE, false)) {
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    setTitle(title);
                }
            });
        }
        load(getUrl(intent));
    }

    private static String getUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // The url in the intent's data is used only when the extra is missing or empty.
        if (TextUtils.isEmpty(url) && intent.getData() != null) {
            url = intent.getData().getQueryParameter(EXTRA_URL);
        }
        // A value that is not http or https is taken as a server path. Both "web/help" and
        // "/web/help" become the base url plus "web/help".
        if (!TextUtils.isEmpty(url) && !ProtocolHelper.isHttpOrHttps(url)) {
            // A bare path is a page of the app's server.
            url = ServerUrlHolder.getInstance().getBaseServerUrl() + (url.startsWith("/") ? url.substring(1) : url);
        }
        return url;
    }

    /** Pages of the app's server get the session and app parameters as a POST body. */
    private void load(String url) {
        // Neither an extra nor data gave a url, so the screen closes at once.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else if (url.startsWith(ServerUrlHolder.getInstance().getBaseServerUrl())) {
            mWebView.postUrl(url, ParameterHelper.getCouplesPostUrlParameter().getBytes());
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page in the WebView first, and leaves the screen only when no
        // history is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button closes the screen outright, whatever history the WebView has.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown, since it was created here
        // and has no other owner.
        mWebView.destroy();
        super.onDestroy();
    }
}
