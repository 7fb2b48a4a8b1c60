/*
 * Shows a linked page in a WebView inside the article detail screen, with back and forward
 * buttons, a share button and a title arrow that closes the activity. onCreate loads the link
 * named by the arguments, then sets the title and reports that the article was opened. Page start
 * and finish events refresh the browser buttons from the WebView history. URL loading decides
 * where each address goes. Plain http(s) loads in the WebView, while server-domain URLs are
 * re-sent as POST with app parameters and any other scheme is opened as an external intent.
 */
package jp.garrator.couples.ui.trend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.net.URISyntaxException;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.ProtocolHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;

/**
 * 記事リンク詳細画面の別ページ表示フラグメントクラス
 *
 */
public class TrendDetailAnotherPageFragment extends TrendDetailBaseFragment
        implements View.OnClickListener, OnBackPressedListener, MenuItem.OnMenuItemClickListener {
    /**
     * Kept as constants so they can serve as case labels in onClick.
     */
    private static final int RES_BACK = R.id.fragment_date_detail_another_page_browser_button_back;
    private static final int RES_NEXT = R.id.fragment_date_detail_another_page_browser_button_next;

    /** ログ用のTAG */
    private static final String LOG_TAG = LogUtils.makeLogTag(TrendDetailAnotherPageFragment.class);
    private ImageView mBackButton;
    private ImageView mForwardButton;

    /**
     * 新規インスタンスを生成する (for WebView)
     *
     * @param bundle bundle
     * @return TrendDetailAnotherPageFragment
     */
    public static TrendDetailAnotherPageFragment newInstance(Bundle bundle) {
        final TrendDetailAnotherPageFragment fragment = new TrendDetailAnotherPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The link id comes from the arguments given to newInstance; mLink is set before setTitle
        // and notifyArticleOpen so both see the loaded link.
        mLink = Link.findByIdentity(getArguments().getLong("jp.garrator.couples.KEY_BUNDLE_LINK_ID"));
        setTitle(mLink.getTitle());
        notifyArticleOpen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_date_detail_another_page, null);

        initWebView(layout, R.id.fragment_date_detail_another_page_web_view_container, false);
        initProgressBar(layout, R.id.fragment_date_detail_another_page_progress_bar);
        initBrowserButtons(layout);
        setTitleBar(layout);

        // The title arrow finishes the whole activity rather than going back in the WebView
        // history.
        layout.findViewById(R.id.title_arrow_image).setOnClickListener(this);

        //シェアボタンの設定
        View share = layout.findViewById(R.id.actionbar_title_share_container);
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(this);

        return layout;
    }

    /**
     * ブラウザの進む戻るボタンの初期化を行う
     *
     * @param layout layout
     */
    private void initBrowserButtons(View layout) {
        // 「→」ボタンの設定
        mForwardButton = (ImageView) layout.findViewById(RES_NEXT);

        // 「←」ボタンの設定
        mBackButton = (ImageView) layout.findViewById(RES_BACK);

        // Listener設定
        mForwardButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
    }

    /**
     * WebViewの表示状態に応じてブラウザボタンの有効無効を設定する
     */
    private void updateButtonEnable() {
        // isShow turns true if either direction is possible, and then both buttons are shown, with
        // the unusable one given its disabled image. Example: on the first page with no history
        // both are hidden; after one navigation canGoBack is true, so both appear and forward
        // shows the disabled icon.
        boolean isShow = false;

        // 「→」ボタンの設定
        //進める場合の処理
        if (mWebView.canGoForward()) {
            mForwardButton.setImageResource(R.drawable.drw_btn_date_detail_browser_next);
            isShow = true;
        }
        else  {
            mForwardButton.setImageResource(R.drawable.icon_date_details_next_unable);
        }

        // 「←」ボタンの設定
        //戻る場合の処理
        if (mWebView.canGoBack()) {
            mBackButton.setImageResource(R.drawable.drw_btn_date_detail_browser_back);
            isShow = true;
        }
        else  {
            mBackButton.setImageResource(R.drawable.icon_date_details_back_unable);
        }

        if (isShow) {
            mForwardButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mForwardButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPageStartedAction(WebView webView, String url, Bitmap bitmap) {
        super.onPageStartedAction(webView, url, bitmap);
        // Refreshed at both page start and page finish so the buttons follow the history as it
        // changes.
        updateButtonEnable();
    }

    @Override
    protected void onPageFinishedAction(WebView webView, String url) {
        super.onPageFinishedAction(webView, url);
        updateButtonEnable();
    }

    @Override
    protected boolean shouldOverrideUrlLoadingAction(WebView webView, String url) {
        // The return value of super is ignored; only isOverridden decides whether the WebView
        // continues loading.
        super.shouldOverrideUrlLoadingAction(webView, url);
        //Http関連の場合はWebViewで処理
        boolean isOverridden = false;
        // http(s) stays in the WebView and returns false so loading continues. URLs accepted by
        // checkCouplesServerDomain are instead posted with the app's parameters and return true.
        if (ProtocolHelper.isHttpOrHttps(url)) {
            // Runs for every http(s) URL, whether or not it is later re-posted.
            setLinkByURL(url);

            LogUtils.LOGD(LOG_TAG, "[Web] url = " + url);
            if (UrlHelper.checkCouplesServerDomain(url)) {
                // The pending load is replaced by a POST carrying the parameter string as the
                // body, encoded with the platform default charset by getBytes().
                mWebView.postUrl(url, ParameterHelper.getCouplesPostUrlParameter().getBytes());
                isOverridden = true;
                LogUtils.LOGD(LOG_TAG, "[Web] url param posted");
            }

        } else {
            isOverridden = true;

            try {
                // Non-http URLs are parsed as intent URIs; with component and selector cleared and
                // the browsable category added, the target is resolved by intent filters rather
                // than named directly by the URL.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);

            } catch (URISyntaxException e) {
                // A malformed URI is only logged; true is still returned, so the WebView does not
                // try to load it.
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string.application_not_found);
            }
        }

        return isOverridden;
    }

    @Override
    public void onClick(View view) {
        // The double-click check runs only for views with an animation attached; other clicks are
        // handled every time.
        if (view.getAnimation() != null && Utils.isDoubleClickEvent()) { //ダブルクリック無効
            return;
        }

        switch (view.getId()) {
            case R.id.title_arrow_image://近読へ戻る
                getFragmentActivity().finish();
                break;

            case R.id.actionbar_title_share_container:
                showShareListDialog();
                break;

            case RES_BACK:
                goBack(); // 前のＵＲＬへ
                break;

            case RES_NEXT:
                goForward(); // 次のＵＲＬへ
                break;

            default:
                break;
        }
    }

    @Override
    protected String getGAScreenName() {
        return "\u8a18\u4e8b\u30ea\u30f3\u30af\u8a73\u7d30";
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false leaves the menu event unconsumed, so other handling of the item may
        // still run.
        if (!Utils.isDoubleClickEvent()) { //ダブルクリック無効
            showShareListDialog();
        }
        return false;
    }
}
