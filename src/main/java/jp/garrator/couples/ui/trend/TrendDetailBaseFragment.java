/*
 * Shows a trend article in a WebView under a title bar that fades from transparent to opaque, and
 * lets subclasses share the current link or attach it to a note, event or talk. A subclass
 * supplies the layout and must call initWebView before setTitleBar, because setTitleBar and
 * onResume call setupActionBar, which reads mWebView's layout params. WebViewClient and
 * WebChromeClient callbacks go to overridable *Action hooks, drive the progress bar, and recreate
 * the scroll-linked ad after each finished load. Back and forward navigation read the target URL
 * from history first, so mLink, the title text and the header state follow the page being shown.
 */
package jp.garrator.couples.ui.trend;

import static jp.garrator.couples.util.LogUtils.LOGD;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovia.ad.FiveAdBounce;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ShareListDialog;
import jp.garrator.couples.helper.ClipboardHelper;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.ProtocolHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.ui.note.CreatePostActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ScrollableWebView;
import jp.garrator.couples.view.ShareListView;

public abstract class TrendDetailBaseFragment extends BaseFragment implements
        ShareListView.SharableItemClickListener, OnBackPressedListener,
        ScrollableWebView.ScrollChangedListener {

    private static final String LOG_TAG = LogUtils.makeLogTag(TrendDetailBaseFragment.class);

    protected static final String DIALOG_SHARE_LIST_TAG = "jp.garrator.couples.DIALOG_SHARE_LIST_TAG";

    protected static final int REQUEST_TREND_EVENT_SELECT = 1025;

    /**
     * Load percentage, on a 0 to 100 scale, above which the progress bar is hidden before
     * onPageFinished fires.
     */
    protected static final int PROGRESS_THRESHOLD = 75;

    public static final String WEB_VIEW_ENCODING_NAME = "utf-8";

    protected ShareListDialog mShareListDialog;

    protected ScrollableWebView mWebView;

    protected ProgressBar mProgressBar;

    public static final String KEY_BUNDLE_ACTION_FROM = "jp.garrator.couples.KEY_BUNDLE_ACTION_FROM";

    public static final String KEY_BUNDLE_MODEL_ID = "jp.garrator.couples.KEY_BUNDLE_MODEL_ID";

    public static final String KEY_BUNDLE_LINK_ID = "jp.garrator.couples.KEY_BUNDLE_LINK_ID";

    public static final String KEY_BUNDLE_LINK_URL = "jp.garrator.couples.KEY_BUNDLE_LINK_URL";

    public static final String KEY_BUNDLE_ARTICLE = "jp.garrator.couples.KEY_BUNDLE_ARTICLE";

    public static final String KEY_BUNDLE_MOVIE_DURATION = "jp.garrator.couples.KEY_BUNDLE_MOVIE_DURATION";

    public static final String KEY_BUNDLE_ARTICLE_ID = "jp.garrator.couples.KEY_BUNDLE_ARTICLE_ID";

    /**
     * Link being shown. The title bar, the share actions and the ad check all read it, and
     * setLinkByURL replaces it during history navigation. It must be set before setTitleBar and
     * initWebView, which dereference it.
     */
    protected Link mLink;

    private TextView mTitle;
    private ImageView mArrow;
    /**
     * Scroll distance in pixels over which the header fades in. onCreate sets it to a quarter of
     * the display height.
     */
    private int mAnimationHeight;
    /**
     * Background of the title bar. Its alpha alone controls header opacity, so onScroll and the
     * colour setters change the alpha instead of replacing the background.
     */
    private ColorDrawable mColorDrawable;
    private View mHeaderDivider;

    /**
     * Ad bound to the WebView's scroll position. It is recreated after each finished load of a
     * non-ad page and destroyed with the fragment.
     */
    private FiveAdBounce mBounce;

    /**
     * Listener that only logs each ad lifecycle callback with the slot id and changes no fragment
     * state.
     */
    private static class OriginalFiveAdListener implements FiveAdListener {

        String mType = "bunce";

        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdLoad. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            LOGD("FIVE", mType + ": onFiveAdError. " + ad.getSlotId() + ": " + errorCode);
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdClick. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdClose. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdStart. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdPause. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdResume. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdViewThrough. " + ad.getSlotId());
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
            LOGD("FIVE", mType + ": onFiveAdReplay. " + ad.getSlotId());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int dispHeight = Utils.getDispHeight(getFragmentActivity());
        // For example, a 1920-pixel-tall display gives 480, so the header reaches its full fade
        // after 480 pixels of scroll.
        mAnimationHeight = (int) (dispHeight * 0.25);

    }

    /**
     * Binds the title bar views and starts them fully transparent, except for the white back
     * arrow. setupActionBar then chooses the real state from the link URL, so mLink and mWebView
     * must already be set.
     */
    protected void setTitleBar(View view) {

        View titleBar = getV(view, R.id.actionbar_title_with_arrow);
        /* ヘッダ下にある境界線 */
        mHeaderDivider = titleBar.findViewById(R.id.actionbar_title_divider);
        mHeaderDivider.setVisibility(View.VISIBLE);
        mHeaderDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));

        /* 記事タイトル */
        mTitle = (TextView) titleBar.findViewById(R.id.title);
        mTitle.setText(mLink.getTitle());
        mTitle.setTextColor(Color.argb(0, 50, 50, 50));

        /* 記事「戻る」アイコン */
        mArrow = (ImageView) titleBar.findViewById(R.id.title_arrow_image);
        mArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mColorDrawable = new ColorDrawable(Color.WHITE);
        mColorDrawable.setAlpha(0);
        titleBar.setBackgroundDrawable(mColorDrawable);

        setupActionBar(mLink.getUrl());

    }

    /**
     * Records an open of mLink only when the arguments carry KEY_BUNDLE_ACTION_FROM. That string
     * must be a constant name of LinkRequest.ActionFrom, or valueOf throws. A missing model id is
     * sent as -1. Opens of the app's middle page are reported as CLICK_VIA instead of CLICK.
     */
    protected void notifyArticleOpen() {

        Bundle bundle = getArguments();
        String action = bundle.getString(TrendDetailBaseFragment.KEY_BUNDLE_ACTION_FROM);

        if (action != null) {

            long id = bundle.getLong(TrendDetailBaseFragment.KEY_BUNDLE_MODEL_ID, -1);

            LinkRequest.ActionFrom from = LinkRequest.ActionFrom.valueOf(action);

            LinkRequest.ActionType actionType = LinkRequest.ActionType.CLICK;
            if (Utils.isCouplesMiddlePage(mLink.getUrl())) {
                actionType = LinkRequest.ActionType.CLICK_VIA;
            }

            mLink.createAction(getFragmentActivity(), from, id, actionType);

        }

    }

    /**
     * Clears the container first, so repeated calls do not stack WebViews, then configures a new
     * one, starts loading mLink's URL and adds it to the layout. The container's type decides the
     * layout params that setupActionBar later casts to FrameLayout.LayoutParams.
     */
    protected void initWebView(View view, int layoutId, boolean passNoHeaderQuery) {

        ViewGroup webViewLayout = (ViewGroup) view.findViewById(layoutId);
        webViewLayout.removeAllViews();

        // The anonymous subclass forwards every scroll change to the current ad, if there is one,
        // so the ad can track the page position.
        mWebView = new ScrollableWebView(getContext()) {

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {

                super.onScrollChanged(l, t, oldl, oldt);

                if (mBounce != null) {
                    mBounce.onScrollChanged(l, t, oldl, oldt);
                }
            }

        };

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName(WEB_VIEW_ENCODING_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Keeps the platform's default agent string and appends the app's own string to it.
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(webSettings.getUserAgentString())
                .append(getString(R.string.app_user_agent, "5.0.5.0"));
        webSettings.setUserAgentString(userAgent.toString());

        mWebView.setWebViewClient(newWebViewClient());
        mWebView.setWebChromeClient(newWebChromeClient());
        mWebView.setScrollChangedListener(this);

        if (mLink.getUrl() != null) {

            LOGD(LOG_TAG, "[Web] url = " + mLink.getUrl());

            // Pages on the app's own server domain are fetched by POST, with the ParameterHelper
            // parameters as the body, and on KitKat or later may be served from cache. Any other
            // URL gets a plain GET.
            if (UrlHelper.checkCouplesServerDomain(mLink.getUrl())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                String url = mLink.getUrl();
                if (passNoHeaderQuery) {
                    // For example, a URL without a query gets "?no_header" appended, and one that
                    // already contains "?" gets "&no_header".
                    url += (url.contains("?") ? "&" : "?") + "no_header";
                }
                String paramString = ParameterHelper.getCouplesPostUrlParameter();
                mWebView.postUrl(url, paramString.getBytes());

                LOGD(LOG_TAG, "[Web] url param = " + paramString);

            } else {
                mWebView.loadUrl(mLink.getUrl());
            }
        }

        // addView assigns the layout params that setupActionBar reads, so the header cannot be set
        // up before this point.
        webViewLayout.addView(mWebView);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the header with whatever page the WebView shows now. mWebView must already have
        // been created by initWebView.
        setupActionBar(mWebView.getUrl());
    }

    protected void initProgressBar(View view, int layoutId) {
        mProgressBar = getPb(view, layoutId);
    }

    /**
     * Hook run on every page start. A subclass that overrides it should call super to keep the
     * progress bar behaviour.
     */
    protected void onPageStartedAction(WebView webView, String url, Bitmap bitmap) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void onPageFinishedAction(WebView webView, String url) {

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

    }

    protected void onProgressChangedAction(WebView webView, int newProgress) {
        // Hides the bar early once progress passes the threshold, for example at 76, so the page
        // is usable before onPageFinished.
        if (newProgress > PROGRESS_THRESHOLD) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(int l, int t) {

        if (Utils.isCouplesMiddlePage(mWebView.getUrl())) {

            // At the very top the header is fully clear, with the white arrow over the page.
            if (t == 0) {

                mColorDrawable.setAlpha(0);
                mTitle.setTextColor(Color.argb(0, 108, 102, 93));
                mArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                mHeaderDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));

            } else if (mAnimationHeight >= t) {

                // Worked example with mAnimationHeight 480: t of 240 gives 0.5, so the background
                // and title get alpha 127 and the divider is clamped to 25. A t of 480 gives 255,
                // which is clamped to 210.
                double percentage = (double) t / (double) mAnimationHeight;

                int alpha = Math.abs((int) (255 * percentage));

                // Caps the background at 210, the alpha setNormalActionBarColor uses, so crossing
                // mAnimationHeight does not change the background.
                if (alpha >= 210) {
                    alpha = 210;
                }

                mColorDrawable.setAlpha(alpha);
                mTitle.setTextColor(Color.argb(alpha, 108, 102, 93));
                mArrow.setColorFilter(Color.argb(210, 108, 102, 93), PorterDuff.Mode.SRC_IN);

                // The divider reuses the same alpha but never exceeds 25, matching the divider of
                // the opaque state.
                if (alpha >= 25) {
                    alpha = 25;
                }

                mHeaderDivider.setBackgroundColor(Color.argb(alpha, 0, 0, 0));

            } else {
                // Past the fade distance the header is held in its opaque state.
                setNormalActionBarColor();
            }

        }

    }

    /**
     * Clear header for middle pages and empty URLs. The arrow colour is left unchanged.
     */
    protected void setInitActionBarColor() {

        mColorDrawable.setAlpha(0);
        mTitle.setTextColor(Color.argb(0, 50, 50, 50));
        mHeaderDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));

    }

    /**
     * Opaque header for ordinary pages: background alpha 210, title 255 and divider 25, with the
     * arrow tinted to the title colour.
     */
    protected void setNormalActionBarColor() {

        mColorDrawable.setAlpha(210);
        mArrow.setColorFilter(Color.argb(210, 108, 102, 93), PorterDuff.Mode.SRC_IN);
        mTitle.setTextColor(Color.argb(255, 108, 102, 93));
        mHeaderDivider.setBackgroundColor(Color.argb(25, 0, 0, 0));
    }

    /**
     * Hook for URLs that are not store links. The base version updates the header for http or
     * https targets and returns false, so the WebView loads the URL itself.
     */
    protected boolean shouldOverrideUrlLoadingAction(WebView webView, String url) {

        if (ProtocolHelper.isHttpOrHttps(url)) {
            setupActionBar(url);
        }

        return false;

    }

    /**
     * Chooses between the overlaid clear header and the opaque one. On a middle page, or with no
     * URL, the WebView gets no top margin and draws under the header. Otherwise it is pushed down
     * by the theme's actionBarSize, so the opaque header does not cover content.
     */
    private void setupActionBar(String url) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebView
                .getLayoutParams();

        if (TextUtils.isEmpty(url) || Utils.isCouplesMiddlePage(url)) {
            setInitActionBarColor();
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            setNormalActionBarColor();
            TypedArray ta = getFragmentActivity().getTheme()
                    .obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            int actionBarHeight = (int) ta.getDimension(0, 0);
            // The TypedArray is recycled as soon as its single attribute has been read.
            ta.recycle();
            layoutParams.setMargins(0, actionBarHeight, 0, 0);
        }

        mWebView.setLayoutParams(layoutParams);

    }

    protected WebViewClient newWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageStartedAction(view, url, favicon);

                // Drops the previous page's ad as soon as a navigation starts.
                if (mBounce != null) {
                    mBounce.destroy();
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                onPageFinishedAction(view, url);

                // Any ad still present is destroyed before a new one is made, so at most one
                // exists per load.
                if (mBounce != null) {
                    mBounce.destroy();
                }

                // A new ad is made only for non-ad links whose page rendered content; otherwise
                // the field is cleared. The ad's height is taken from the title bar, so the title
                // bar must already be laid out.
                if (mLink != null && !mLink.isAd() && view.getContentHeight() > 0) {

                    View titleBar = getView().findViewById(R.id.actionbar_title_with_arrow);
                    TrendDetailBaseFragment.this.mBounce = new FiveAdBounce(
                            getActivity(),
                            "YOUR_FIVE_SLOT_ID",
                            Utils.getDispWidth(getContext()),
                            titleBar.getHeight());
                    mBounce.setListener(new OriginalFiveAdListener());
                    mBounce.setTargetView(view);
                    mBounce.loadAd();

                } else {

                    mBounce = null;

                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean ret = false;

                // Play Store links open the installed app for that package if it can be launched,
                // and otherwise fall back to ACTION_VIEW. Returning true stops the WebView from
                // loading them.
                if (Utils.isPlayStoreLink(url)) {

                    String packageName = Utils.getPackageName(url);
                    Intent intent = getFragmentActivity().getPackageManager()
                            .getLaunchIntentForPackage(packageName);

                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }

                    startActivity(intent);
                    ret = true;

                } else {

                    ret = shouldOverrideUrlLoadingAction(view, url);
                }

                return ret;

            }
        };
    }

    protected WebChromeClient newWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                onProgressChangedAction(view, newProgress);
            }

        };
    }

    @Override
    public void onShareItemClick(ShareListView.Sharable item) {

        // Ignores the tap when Utils reports it as a double click.
        if (!Utils.isDoubleClickEvent()) {

            // The tapped item is identified by its drawable resource id, which ShareItem maps back
            // to a share action.
            ShareItem shareItem = ShareItem.valueOf(item.getDrawableResId());

            switch (shareItem) {
            case EVENT:
                onEvent();
                break;
            case TALK:
                onTalk();
                break;
            case NOTE:
                onNote();
                break;

            case BROWSER:
                String url = mLink.getUrl();
                ShareHelper.shareBrowser(url, this);
                break;
            case URL:
                String toastMessage = getFragmentActivity().getString(
                        R.string.date_detail_share_toast_url_message);
                ClipboardHelper.copyText(getFragmentActivity(), mLink.getUrl(), toastMessage);
                break;
            case MAIL:
                ShareHelper.shareMail(null, mLink.getShareText(), this);
                break;
            case TWITTER:
                ShareHelper.shareTwitter(mLink.getShareTextForTwitter(getFragmentActivity()), this);
                break;
            case LINE:
                ShareHelper.shareLine(mLink.getShareText(), this);
                break;
            case FACEBOOK:
                ShareHelper.shareFacebook(mLink.getUrl(), this);
                break;
            case OTHERS:
                ShareHelper.shareText(mLink.getUrl(), this);
                break;
            default:
                break;

            }
        }

    }

    protected void onNote() {
        Intent intent = CreatePostActivity.createIntent(getFragmentActivity(), mLink.getIdentity());
        startActivity(intent);
    }

    /**
     * Opens event creation linked to mLink with the current time. The result comes back under
     * REQUEST_TREND_EVENT_SELECT.
     */
    protected void onEvent() {
        Intent intent = EventCreateActivity.createIntent(getFragmentActivity(),
                3, new Date().getTime(), mLink.getIdentity());
        startActivityForResult(intent, REQUEST_TREND_EVENT_SELECT);
    }

    protected void onTalk() {
        Intent intent = new Intent(getFragmentActivity(), TalkActivity.class);
        intent.putExtra(KEY_BUNDLE_LINK_ID, mLink.getIdentity());
        startActivity(intent);
    }

    /**
     * Shows the share dialog, listing every ShareItem except those passed in. The dialog and its
     * list are built only on the first call, so exclusions given in later calls are ignored.
     */
    protected void showShareListDialog(ShareItem... shareItems) {

        if (mShareListDialog == null) {
            mShareListDialog = ShareListDialog.newInstance();
            mShareListDialog.setListener(this);

            List<ShareItem> items = new ArrayList<ShareItem>(Arrays.asList(ShareItem.values()));
            for (ShareItem item : shareItems) {
                items.remove(item);
            }
            mShareListDialog.setSharableList(items);

        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing before adding lets the same instance be shown again without a duplicate
        // fragment. commitAllowingStateLoss lets this run even after state has been saved.
        ft.remove(mShareListDialog);
        ft.add(mShareListDialog, DIALOG_SHARE_LIST_TAG);
        ft.commitAllowingStateLoss();

    }

    protected boolean goForward() {
        // Stays false when the WebView is gone or has no forward entry.
        boolean result = false;

        if (mWebView != null && mWebView.canGoForward()) {

            WebBackForwardList backForward = mWebView.copyBackForwardList();
            // The target URL is read from a copy of the history before navigating, because getUrl
            // still reports the old page until the load begins. mLink and the header are updated
            // from that URL.
            String url = backForward.getItemAtIndex(backForward.getCurrentIndex() + 1).getUrl();
            setLinkByURL(url);
            mWebView.goForward();
            setupActionBar(url);

            result = true;
        }

        return result;
    }

    protected boolean goBack() {

        boolean result = false;

        if (mWebView != null && mWebView.canGoBack()) {

            WebBackForwardList backForward = mWebView.copyBackForwardList();
            // Same as goForward, but with the entry one index before the current one.
            String url = backForward.getItemAtIndex(backForward.getCurrentIndex() - 1).getUrl();
            setLinkByURL(url);
            mWebView.goBack();
            setupActionBar(url);

            result = true;
        }

        return result;

    }

    /**
     * Looks the link up locally first, then falls back to a server request that takes the first
     * result. mLink keeps the current link until that response arrives, and a failed request
     * leaves it so. The title changes only for a non-empty title.
     */
    protected void setLinkByURL(String url) {

        if (!TextUtils.isEmpty(url)) {

            Link link = Link.findByUrl(url);

            if (link == null) {

                Link.getLinks(getFragmentActivity(), url, null,
                        new RequestListener.SuccessListener<List<Link>>() {

                            @Override
                            public void onResponse(List<Link> response) {

                                if (!response.isEmpty()) {
                                    mLink = response.get(0);
                                    if (mLink != null && !TextUtils.isEmpty(mLink.getTitle())) {
                                        mTitle.setText(mLink.getTitle());
                                    }
                                }

                            }

                        }, new RequestListener.FailureListener() {

                            @Override
                            public void onErrorResponse(CouplesError error) {

                            }

                        });
            } else {
                mLink = link;
                if (!TextUtils.isEmpty(mLink.getTitle())) {
                    mTitle.setText(mLink.getTitle());
                }
            }

        }

    }

    @Override
    public void onDestroy() {
        // Clients are detached before destroy, so no page callback reaches the fragment
        // afterwards. The fields are nulled, so a later goBack or goForward sees no WebView.
        super.onDestroy();

        if (mBounce != null) {
            mBounce.destroy();
            mBounce = null;
        }
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView history first, and finishes the activity only when there
        // is no earlier page.
        if (!goBack()) {
            getFragmentActivity().finish();
        }
    }

}
