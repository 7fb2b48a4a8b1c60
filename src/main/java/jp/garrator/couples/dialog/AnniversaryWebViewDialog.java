/*
 * Shows a web page in a dialog sized from a width and height ratio, either for a stored Modal
 * record or for a plain URL marked as a landing page. The factories put every input into the
 * argument bundle. onCreateView sizes the web view and its loading, error and header overlays to
 * one box and installs a WebViewClient. onActivityCreated then loads the URL; for a Modal, this
 * happens only after a background lookup marks the stored record as referenced. The first finished
 * page URL is kept in mStartUrl: later navigations leave the web view, and the error button
 * reloads that URL.
 */
package jp.garrator.couples.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Modal;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.ui.trend.TrendActivity;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.WebViewRoundedCorners;

public class AnniversaryWebViewDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "anniversary_dialog_tag";

    public interface AnniversaryDialogDismissListener {
        void onDismiss();
    }

    /**
     * Argument keys written by the factories and read back in onCreateView and onActivityCreated;
     * only the URL factory writes KEY_IS_LANDING_PAGE, so a dialog built from a Modal reads it as
     * false.
     */
    public static final String KEY_MODAL_URL = "key_modal_url";
    public static final String KEY_MODAL_UPDATE_AT = "key_modal_updated_at";
    public static final String KEY_MODAL_SIZE_WIDTH = "key_modal_size_width";
    public static final String KEY_MODAL_SIZE_HEIGHT = "key_modal_size_height";
    public static final String KEY_MODAL_IS_AD = "key_modal_is_ad";
    public static final String KEY_MODAL_TITLE = "key_modal_title";
    private static final String KEY_IS_LANDING_PAGE = "key_is_landing_page";

    private TextView mTitle;
    private View mHeaderTitleArea;
    private ImageView mImage;
    private WebViewRoundedCorners mWebView;
    private AnniversaryDialogDismissListener mAnniversaryDialogDismissListener;
    /**
     * Null until the first page finishes loading, and reset to null in onActivityCreated. While it
     * is null, shouldOverrideUrlLoading lets the web view follow navigations itself, so redirects
     * before that first finish stay inside the dialog.
     */
    private String mStartUrl;
    private ImageView mLoadingImageView;
    private View mLayoutLoadingBackground;
    private View mErrView;
    private Button mErrButton;
    /**
     * Overwritten from the arguments in onActivityCreated, so the value set by the factory matters
     * only until then.
     */
    private boolean isLandingPage = false;

    public AnniversaryWebViewDialog() {
    }

    /**
     * The updated-at Date is stored as epoch milliseconds and rebuilt in onActivityCreated, where
     * it is part of the key for the stored-record lookup.
     */
    public static AnniversaryWebViewDialog newInstance(Modal modal) {
        Bundle args = new Bundle();
        args.putString(KEY_MODAL_URL, modal.getUrl());
        args.putLong(KEY_MODAL_UPDATE_AT, modal.getUpdatedAt().getTime());
        args.putInt(KEY_MODAL_SIZE_WIDTH, modal.getWidth());
        args.putInt(KEY_MODAL_SIZE_HEIGHT, modal.getHeight());
        args.putBoolean(KEY_MODAL_IS_AD, modal.IsAd());
        args.putString(KEY_MODAL_TITLE, modal.getTitle());

        AnniversaryWebViewDialog dialog = new AnniversaryWebViewDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Puts no title or ad flag in the arguments, so isAd reads false and the header stays hidden.
     * The current time fills the updated-at slot, but only the Modal path uses it.
     */
    public static AnniversaryWebViewDialog newInstance(String url, int width, int height) {
        Bundle args = new Bundle();
        args.putString(KEY_MODAL_URL, url);
        args.putLong(KEY_MODAL_UPDATE_AT, new Date().getTime());
        args.putInt(KEY_MODAL_SIZE_WIDTH, width);
        args.putInt(KEY_MODAL_SIZE_HEIGHT, height);
        args.putBoolean(KEY_IS_LANDING_PAGE, true);
        AnniversaryWebViewDialog dialog = new AnniversaryWebViewDialog();
        // The flag is also kept in the arguments, so a fragment recreated from them reads it back.
        dialog.isLandingPage = true;
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is not kept in the arguments, so a recreated fragment has none until this is
     * called again.
     */
    public void setListener(AnniversaryDialogDismissListener anniversaryDialogDismissListener) {
        mAnniversaryDialogDismissListener = anniversaryDialogDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_anniversary_popup, container, false);
        mWebView = (WebViewRoundedCorners) view.findViewById(R.id.webView);
        mLoadingImageView = (ImageView) view.findViewById(R.id.image_loading);
        mErrView = view.findViewById(R.id.bo_err_view);
        mErrButton = (Button) view.findViewById(R.id.bo_err_button);
        mErrButton.setOnClickListener(this);
        mErrView.setOnClickListener(null);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) mLoadingImageView.getDrawable();
        frameAnimation.start();
        ViewGroup.LayoutParams webLp = mWebView.getLayoutParams();
        int imageWidth = getArguments().getInt(KEY_MODAL_SIZE_WIDTH);
        int imageHeight = getArguments().getInt(KEY_MODAL_SIZE_HEIGHT);
        boolean isAd = getArguments().getBoolean(KEY_MODAL_IS_AD);
        String title = getArguments().getString(KEY_MODAL_TITLE);
        // Worked example on a 1080x1920 display: for 600x400 the ratio is 0.667, giving width 810
        // and height 540, under the cap of 1536. For 300x900 the ratio is 3, so height 2430 is
        // capped at 1536 and width becomes 1536 / 3 = 512, which keeps the ratio.
        final float imageRatio = ((float) imageHeight / (float) imageWidth);
        webLp.width = (int) (Utils.getDispWidth(getActivity()) * 0.75f);
        webLp.height = (int) (webLp.width * imageRatio);
        final int maxHeight = (int) (Utils.getDispHeight(getActivity()) * 0.8f);
        if (webLp.height > maxHeight) {
            webLp.height = maxHeight;
            webLp.width = (int) (webLp.height / imageRatio);
        }
        mWebView.setLayoutParams(webLp);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final StringBuilder builder = new StringBuilder();
        // The app's user-agent suffix is formatted from a string resource and appended to the web
        // view's default user agent, not substituted for it.
        builder.append(webSettings.getUserAgentString()).append(getString(R.string.app_user_agent, "5.0.5.0"));
        webSettings.setUserAgentString(builder.toString());
        final View loadingView = view.findViewById(R.id.bo_loading_view);
        final View layoutHeaderView = view.findViewById(R.id.layout_header_title_ara);

        mTitle = (TextView) view.findViewById(R.id.bo_title);
        mTitle.setText(title);
        // Looks up the same view id as layoutHeaderView above; setShowHeaderView toggles its
        // visibility.
        mHeaderTitleArea = view.findViewById(R.id.layout_header_title_ara);
        mImage = (ImageView) view.findViewById(R.id.image_bo);

        setShowHeaderView(isAd);
        // The header only takes the web view's width, while the loading and error overlays below
        // take both dimensions so that they cover the page exactly.
        ViewGroup.LayoutParams layoutHeaderViewLp = layoutHeaderView.getLayoutParams();
        layoutHeaderViewLp.width = webLp.width;
        layoutHeaderView.setLayoutParams(layoutHeaderViewLp);

        final ViewGroup.LayoutParams loadingViewLp = loadingView.getLayoutParams();
        loadingViewLp.width = webLp.width;
        loadingViewLp.height = webLp.height;
        loadingView.setLayoutParams(loadingViewLp);

        final ViewGroup.LayoutParams errViewLp =  mErrView.getLayoutParams();
        errViewLp.width = webLp.width;
        errViewLp.height = webLp.height;
        mErrView.setLayoutParams(errViewLp);


        // The corner setup of the web view and the loading background depends on whether the
        // header is shown above them (ads) or not.
        if (isAd) {
            mWebView.setCorners(false,false,true,true);
            loadingView.setBackgroundResource(R.drawable.bo_background_bottom_radius);
        } else {
            mWebView.setCorners(true);
            loadingView.setBackgroundResource(R.drawable.bo_background);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mErrView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished URL is recorded, so the error button always returns to
                // that page rather than to one reached later.
                if (mStartUrl == null) mStartUrl = url;
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (mStartUrl != null) {
                    Intent intent;
                    if (url.startsWith("jp.garrator.couples://open_trend")) {
                        intent = new Intent(getContext(), TrendActivity.class);
                        intent.putExtra("open_trend", url);
                        // fromUrl is the URL from the dialog's arguments, not the page the link
                        // was tapped on.
                        String fromUrl = getArguments().getString(KEY_MODAL_URL);
                        intent.putExtra("fromUrl", fromUrl);
                        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", LinkRequest.ActionFrom.MODAL.name());
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link, so it is left unopened.
                    }
                    view.stopLoading();
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload is also called for failed subresources, so only a main-frame
                // failure shows the overlay.
                if (request.isForMainFrame()) {
                    mErrView.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageView closeButton = (ImageView) view.findViewById(R.id.dialog_call_close_button);
        closeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared so that the first page finished by this load becomes the start URL.
        mStartUrl = null;
        final Bundle arg = getArguments();
        final String url = arg.getString(KEY_MODAL_URL);
        final Date updateAt = new Date();
        updateAt.setTime(arg.getLong(KEY_MODAL_UPDATE_AT));
        isLandingPage = arg.getBoolean(KEY_IS_LANDING_PAGE);
        if (isLandingPage) {
            mWebView.loadUrl(url);
        } else {
            // The Modal lookup and save run off the main thread on the shared pool. The record is
            // marked as referenced before its page is shown.
            new AsyncTask<Void, Void, Modal>() {
                @Override
                protected Modal doInBackground(Void... params) {
                    Modal modal = Modal.findByUrlAndUpdatedAt(url, updateAt);
                    if (modal != null) {
                        modal.setReference(true);
                        modal.save();
                    }
                    return modal;
                }
                @Override
                protected void onPostExecute(Modal modal) {
                    super.onPostExecute(modal);
                    // Results that arrive after the fragment is detached are ignored. A missing
                    // record closes the dialog, with state loss allowed because the task can
                    // finish after state has been saved. Otherwise the record's own URL is loaded.
                    if (!AnniversaryWebViewDialog.this.isDetached()) {
                        if (modal == null) {
                            dismissAllowingStateLoss();
                        } else {
                            mWebView.loadUrl(modal.getUrl());
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mAnniversaryDialogDismissListener != null) {
            mAnniversaryDialogDismissListener.onDismiss();
        }
    }

    /**
     * The title area and image are shown only for ads.
     */
    private void setShowHeaderView(boolean isAd) {
        if (isAd) {
            mHeaderTitleArea.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);
        } else {
            mHeaderTitleArea.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_call_close_button:
                dismiss();
                break;
            case R.id.bo_err_button:
                mWebView.loadUrl(mStartUrl);
                break;
            default:
                break;
        }
    }

}
