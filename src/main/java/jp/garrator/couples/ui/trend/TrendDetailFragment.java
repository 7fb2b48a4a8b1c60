/*
 * Shows one article or link page in the base class's WebView, with a footer of pick, favorite,
 * event, talk and share actions. For some articles it also shows a cover image above the page,
 * which becomes a looping video for ad articles. onCreate resolves mLink from the Article argument
 * or from a URL, onCreateView builds the cover and footer and fetches fresh link state, and the
 * WebView callbacks route each URL to the read-more flow, native sharing, another page activity or
 * an external intent. A receiver registered only between onResume and onPause refreshes the
 * favorite state. The video position is kept in mVideoDuration across pause, resume and cover
 * hiding, and each stop reports how much was played.
 */
package jp.garrator.couples.ui.trend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ProtocolHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.TextureVideoView;

/**
 * 記事詳細のWebViewを表示するFragment
 */
public class TrendDetailFragment extends TrendDetailBaseFragment implements View.OnClickListener {
    private static final String LOG_TAG = LogUtils.makeLogTag(TrendDetailFragment.class);

    /**
     * Passed as the delay argument to showPartnerInvitationActivity after the favorite animation
     * ends; onActivityResult passes 0 for the same call.
     */
    private static final int START_OFFSET_TIME = 500;

    /**
     * These ids serve both to register the footer click listeners and as onClick switch cases, so
     * one footer item cannot be changed without the other.
     */
    private static final int RES_PICK_LINK = R.id.fragment_date_detail_footer_item_pick_link;
    private static final int RES_FAVORITE = R.id.fragment_date_detail_footer_item_favorite;
    private static final int RES_EVENT = R.id.fragment_date_detail_footer_item_event;
    private static final int RES_TALK = R.id.fragment_date_detail_footer_item_talk;
    private static final int RES_SHARE = R.id.fragment_date_detail_footer_item_share;

    /**
     * Preference key for the cover video sound choice; it is read in onCreateView unless the
     * device is in manner mode, and written on every sound toggle.
     */
    private static final String SP_VIDEO_SOUND_ENABLE = "SP_TrendDetail_VideoSoundEnable";

    /**
     * Null when the fragment was opened with only a link URL; the cover paths check it before use.
     */
    private Article mArticle;

    private ImageView mPickLinkImage;
    private ImageView mFavoriteImage;

    private View mTrendClip;
    private ImageView mTrendClipImage;
    private TextView mTrendClipText;

    /**
     * True while the clip dialog animation runs, so a second pick or favorite success does not
     * restart the animation.
     */
    private boolean isAnimating = false;

    /**
     * Created once in onCreate so that onResume and onPause register and unregister the same
     * instance.
     */
    private GcmUpdateReceiver mReceiver;

    /**
     * Set when a jump_to_article link is tapped; the next http(s) load is then treated as the
     * destination page, which hides the cover.
     */
    private boolean mIsReadMore;

    //従来カバー（boolean isNoHeader = true）
    private RelativeLayout mCoverLayout;
    /**
     * Assigned only when the cover is shown; the video callbacks swap it with the video view.
     */
    private ImageView mThumbnailView;

    private ImageView mFavoriteView;
    /**
     * Top offset that places the floating favorite button across the lower edge of the cover;
     * onScroll adds it to -scrollY.
     */
    private int mFavoriteTopMarginY;
    /**
     * Last scroll position recorded while the cover was visible; showCover, the cancel button and
     * the delayed task in onPageFinishedAction replay it to put the cover back in place.
     */
    private int mPrevScrollX;
    private int mPrevScrollY;

    //動画カバー
    private View mVideoCancelBtn;
    private ImageView mVideoSoundsBtn;
    /**
     * Non-null only for ad articles that show a cover, so most video calls are guarded by a null
     * check.
     */
    private TextureVideoView mVideoView;
    /**
     * Holds a playback position from getCurrentPosition, not a length, and is later passed to
     * seekTo; it starts from the bundle value, which defaults to 0 (play from the start).
     */
    private int mVideoDuration;

    /**
     * True by default, so a plain cover scrolls with the page. Ad articles set it to false, which
     * pins the cover while the video is active; the cancel button sets it back to true.
     */
    private boolean mVideoCanceled = true;
    private boolean mVideoSounds = false;

    /**
     * The bundle must carry either the article parcelable or the link URL string, because onCreate
     * reads one of the two.
     */
    public static TrendDetailFragment newInstance(Bundle bundle) {
        TrendDetailFragment fragment = new TrendDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // The Article argument takes precedence; when it is present, the link comes from the
        // article and no open notification is sent here.
        mArticle = bundle.getParcelable("jp.garrator.couples.KEY_BUNDLE_ARTICLE");
        // 0 means the cover video starts from its beginning.
        mVideoDuration = getArguments().getInt("jp.garrator.couples.KEY_BUNDLE_MOVIE_DURATION", 0);
        if(mArticle != null){
            mLink = mArticle.getLink();
        }else {
            String url = bundle.getString("jp.garrator.couples.KEY_BUNDLE_LINK_URL");
            // Looked up as it is: a link's url parameter was already decoded by
            // Uri.getQueryParameter.
            mLink = Link.findByUrl(url);
            notifyArticleOpen();
        }

        // Only builds the receiver; registration waits for onResume so updates arrive only while
        // the fragment is visible.
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();

        // The video resumes only while the cover is shown; a hidden cover, as on a read-more page,
        // keeps it stopped.
        if(mVideoView != null && mCoverLayout.getVisibility() == View.VISIBLE){
            playCoverVideo();
        }

        // An empty or null WebView URL, as before the first load, hides the floating favorite
        // button.
        setCoverFavorite(mWebView.getUrl());
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReceiver();

        if(mVideoView != null && mCoverLayout.getVisibility() == View.VISIBLE) {
            // The position is saved before stop so the next playCoverVideo seeks back to it, and
            // sendVideoDuration reports the percentage played so far.
            mVideoDuration = mVideoView.getCurrentPosition();
            sendVideoDuration();
            mVideoView.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_date_detail, null);

        initProgressBar(layout, R.id.fragment_date_detail_progress_bar);

        // The cover replaces the normal header only when the article has a jump URL and its link
        // URL is a middle page; every other page gets no cover.
        boolean isNoHeader = false;
        if(mArticle != null && !TextUtils.isEmpty(mArticle.getJumpUrl()) && Utils.isCouplesMiddlePage(mLink.getUrl())){
            isNoHeader = true;
        }

        initWebView(layout, R.id.fragment_date_detail_web_view_container, isNoHeader);

        setTitleBar(layout);


        setTitleBar(layout);
        getV(layout, R.id.title_arrow_image).setOnClickListener(this);

        // The title bar share button is hidden; sharing goes through the footer share item
        // instead.
        getV(layout, R.id.actionbar_title_share_container).setVisibility(View.GONE);

        //カバー
        mCoverLayout = getRv(layout, R.id.cover_layout);
        mVideoCancelBtn = getV(layout, R.id.article_video_cancel);
        mVideoSoundsBtn = getIv(layout, R.id.article_video_sounds);
        mFavoriteView = getIv(layout, R.id.article_cover_favorite);
        mFavoriteView.setOnClickListener(this);

        // The cover height is this fraction of the display width; for example, a 1080 px wide
        // screen gives (int)(1080 × 0.53333336) = 576 px.
        final float COVER_RATIO = 0.53333336f;
        int coverHeight = (int)(Utils.getDispWidth(getContext()) * COVER_RATIO);
        // Cover height minus 60% of the button height, so 60% of the button overlaps the cover and
        // 40% hangs below it; with a 576 px cover and a 100 px button the margin is 516.
        mFavoriteTopMarginY = coverHeight - (int)(getContext().getResources().getDimension(R.dimen.trend_cover_favorite_height) * 0.6f);

        // The cast requires the favorite view's parent to give it margin layout params, or a
        // ClassCastException is thrown.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mFavoriteView.getLayoutParams();
        lp.topMargin = mFavoriteTopMarginY;
        mFavoriteView.setLayoutParams(lp);

        if(isNoHeader) {
            mCoverLayout.setVisibility(View.VISIBLE);
            mCoverLayout.setOnClickListener(this);

            RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) mCoverLayout.getLayoutParams();
            coverLP.height = coverHeight;
            mCoverLayout.setLayoutParams(coverLP);

            mVideoSoundsBtn.setVisibility(View.VISIBLE);
            mVideoSoundsBtn.setOnClickListener(this);
            // Manner mode forces the video to start muted without changing the saved preference.
            mVideoSounds = Utils.isMannerMode(getContext()) ? false : SharedPreferencesHelper.getBoolean(getContext(), SP_VIDEO_SOUND_ENABLE);

            mThumbnailView = getIv(mCoverLayout, R.id.article_thumbnail);
            Glide.with(this).load(mArticle.getThumbnailImageUrl()).into(mThumbnailView);

            // Only ad articles get a video. Clearing mVideoCanceled keeps the cover pinned while
            // it plays, and non-ad covers hide both video buttons.
            if(mArticle.isArticleAd()) {
                mVideoCanceled = false;
                mVideoView = (TextureVideoView) mCoverLayout.findViewById(R.id.article_video);
                mVideoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);
                mVideoCancelBtn.setOnClickListener(this);
            }else{
                mVideoCancelBtn.setVisibility(View.GONE);
                mVideoSoundsBtn.setVisibility(View.GONE);
            }
        }else{
            // Without a cover, the favorite button's visibility is left to setCoverFavorite.
            mCoverLayout.setVisibility(View.GONE);
            mVideoCancelBtn.setVisibility(View.GONE);
            mVideoSoundsBtn.setVisibility(View.GONE);
        }

        // footerを設定
        getV(layout, RES_PICK_LINK).setOnClickListener(this);
        getV(layout, RES_FAVORITE).setOnClickListener(this);
        getV(layout, RES_EVENT).setOnClickListener(this);
        getV(layout, RES_TALK).setOnClickListener(this);
        getV(layout, RES_SHARE).setOnClickListener(this);
        mPickLinkImage = getIv(layout, R.id.fragment_date_detail_footer_item_pick_link_image);
        mFavoriteImage = getIv(layout, R.id.fragment_date_detail_footer_item_favorite_image);

        mTrendClip = getV(layout, R.id.dialog_trend_clip_layout);
        mTrendClipImage = getIv(layout, R.id.dialog_trend_clip_image);
        mTrendClipText = getTv(layout, R.id.dialog_trend_clip_text);

        // Needs a non-null mLink, because it reads mLink.getUrl() to request fresh state.
        initFooterButtonState();



        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is shown if either tutorial is pending, and the flag tells it which one.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        if (TutorialHelper.showDateDetailTutorial(getFragmentActivity()) || !TutorialHelper.isDisableTrendPickTutorial(getFragmentActivity())) {
            TrendDetailTutorialDialog dialog = TrendDetailTutorialDialog.newInstance(TutorialHelper.showDateDetailTutorial(getFragmentActivity()));
            dialog.setCancelable(false);

            FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Three cases. When the video is canceled or absent, the base handling runs and the cover and
     * favorite button move with the page; when the cover is gone, only the favorite button moves;
     * otherwise both stay pinned. For example, scrollY 200 with a margin of 516 puts the button at
     * 316 in the first two cases.
     */
    @Override
    public void onScroll(int scrollX, int scrollY) {
        if(mVideoCanceled){
            super.onScroll(scrollX, scrollY);
            mCoverLayout.setY(-scrollY);
            mFavoriteView.setY(-scrollY + mFavoriteTopMarginY);
        }else if(mCoverLayout.getVisibility() == View.GONE){
            mFavoriteView.setY(-scrollY + mFavoriteTopMarginY);
        }else {
            mFavoriteView.setY(mFavoriteTopMarginY);
        }

        //詳細ヘッダが表示していれば、スクロール位置を記録
        if(mCoverLayout.getVisibility() == View.VISIBLE){
            mPrevScrollX = scrollX;
            mPrevScrollY = scrollY;
        }
    }

    @Override
    protected void onProgressChangedAction(WebView view, int newProgress) {
        super.onProgressChangedAction(view, newProgress);
        // Once the load passes 75%, the footer icons are redrawn from mLink; this can happen
        // several times for one page.
        if (newProgress > 75) {
            setPickLinkImage();
            setFavoriteImage();
        }
    }

    /**
     * Initialises the player, attaches both listeners and sets the data source last. Does nothing
     * without an article, and requires mVideoView to be non-null.
     */
    private void playCoverVideo(){
        if(mArticle != null) {
            mVideoView.initPlayer();
            mVideoView.setListener(new TextureVideoView.MediaPlayerListener() {
                @Override
                public void onVideoPrepared() {
                    // On prepare, the thumbnail is hidden, the volume is applied and playback
                    // resumes from the saved position in a loop. The cancel button appears only
                    // once the video has been fully played.
                    mThumbnailView.setVisibility(View.INVISIBLE);
                    setVideoVolume();
                    mVideoView.seekTo(mVideoDuration);
                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.setLooping(true);
                    mVideoView.play();

                    if(canVideoCancelBtn()){
                        mVideoCancelBtn.setVisibility(View.VISIBLE);
                    }else{
                        mVideoCancelBtn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onVideoCompletion() {
                    if(!mVideoCanceled) {
                        mVideoCancelBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            mVideoView.setErrorListener(new TextureVideoView.MediaPlayerErrorListener() {
                @Override
                public void onError() {
                    // On a playback error, the video is hidden and the thumbnail takes its place
                    // again.
                    mVideoView.setVisibility(View.INVISIBLE);
                    mThumbnailView.setVisibility(View.VISIBLE);
                }
            });

            mVideoView.setDataSource(getContext(), Uri.parse(mArticle.getMovieUrl()));
        }
    }

    /**
     * Runs when the WebView is back on its first page. It checks the same conditions as
     * onCreateView but uses the article's link URL. It resets the action bar colour, replays the
     * saved scroll so the cover lands where it was, and gives the video a fresh data source.
     */
    private void showCover(){
        if(mArticle != null && !TextUtils.isEmpty(mArticle.getJumpUrl())
                && Utils.isCouplesMiddlePage(mArticle.getLinkUrl())) {

            //ビデオ記事の場合、キャンセルボタンを表示する
            if(mArticle.isArticleAd() && !mVideoCanceled && canVideoCancelBtn()){
                mVideoCancelBtn.setVisibility(View.VISIBLE);
            }

            mCoverLayout.setVisibility(View.VISIBLE);

            setInitActionBarColor();
            //UIを更新
            onScroll(mPrevScrollX, mPrevScrollY);

            if(mVideoView != null) {
                mVideoView.setDataSource(getContext(), Uri.parse(mArticle.getMovieUrl()));
            }
        }
    }

    /**
     * Used when the read-more page loads: it hides the cover and cancel button, saves and reports
     * the video position, then stops playback.
     */
    private void hideCover(){
        if(mArticle != null) {
            mVideoCancelBtn.setVisibility(View.GONE);
            mCoverLayout.setVisibility(View.GONE);

            if (mVideoView != null) {
                mVideoDuration = mVideoView.getCurrentPosition();
                sendVideoDuration();
                mVideoView.stop();
            }
        }
    }

    /**
     * The floating favorite button appears only on middle page URLs; any other page, or an empty
     * URL, hides it.
     */
    private void setCoverFavorite(String url){
        if(!TextUtils.isEmpty(url) && Utils.isCouplesMiddlePage(url)){
            mFavoriteView.setVisibility(View.VISIBLE);
        }else{
            mFavoriteView.setVisibility(View.GONE);
        }
    }

    /**
     * Reports this article's played percentage as a PLAY_MOVIE_VIA action, with null and -1L for
     * the other arguments. It needs both the article and the video view, so plain covers send
     * nothing.
     */
    private void sendVideoDuration(){
        if(mArticle != null && mVideoView != null){
            List<Long> impArticlesIds = new ArrayList<>();
            impArticlesIds.add(mArticle.getArticleId());

            int durationPercentage = mVideoView.playDurationPercentage();
            LogUtils.LOGE("/api/article_actions/create", "duration = " + durationPercentage);
            Article.createAction(getContext(), ArticleRequest.ArticleActionType.PLAY_MOVIE_VIA, null, -1L, impArticlesIds, durationPercentage);
        }
    }

    /**
     * Returns early until the view and link exist, because progress and request callbacks can
     * arrive before onCreateView or before the link is resolved.
     */
    private void setPickLinkImage() {

        if (mLink == null || mPickLinkImage == null) {
            return;
        }
        if (mLink.isPicked()) {
            mPickLinkImage.setImageResource(R.drawable.drw_btn_date_detail_pick_action);
        } else {
            mPickLinkImage.setImageResource(R.drawable.drw_btn_date_detail_pick);
        }
    }

    private void setFavoriteImage() {
        if (mLink == null || mFavoriteImage == null || mFavoriteView == null) {
            return;
        }
        if (mLink.isFavorite()) {
            mFavoriteView.setImageResource(R.drawable.drw_cover_date_detail_favorite_action);
            mFavoriteImage.setImageResource(R.drawable.drw_btn_date_detail_favorite_action);
        } else {
            mFavoriteView.setImageResource(R.drawable.drw_cover_date_detail_favorite);
            mFavoriteImage.setImageResource(R.drawable.drw_btn_date_detail_favorite);
        }
    }

    /**
     * Returning true means the fragment handled the URL itself and the WebView does not load it.
     * Only an http(s) load with no recognised tap, or the load that follows a jump link, returns
     * false.
     */
    @Override
    protected boolean shouldOverrideUrlLoadingAction(WebView view, String url) {
        super.shouldOverrideUrlLoadingAction(view, url);

        boolean override = false;

        if (ProtocolHelper.isHttpOrHttps(url)) {

            LogUtils.LOGD(LOG_TAG, "shouldOverrideUrlLoadingAction:url = " + url);
            // The load after a jump link is the destination article: mLink follows it, the flag is
            // cleared, the cover is hidden, and the WebView continues the load itself.
            if (mIsReadMore) {
                setLinkByURL(url);
                mIsReadMore = false;
                hideCover();
                setCoverFavorite(url);
            } else {
                WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
                // A non-empty extra or a known hit type is treated as a user tap; anything else,
                // such as a redirect, falls through to setLinkByURL and loads normally.
                if (hitTestResult != null && (!TextUtils.isEmpty(hitTestResult.getExtra()) || hitTestResult.getType() != WebView.HitTestResult.UNKNOWN_TYPE)) {
                    if (url.contains("/web/article_actions/jump_to_article")) {
                        mIsReadMore = true;

                        LogUtils.LOGD(LOG_TAG, "[Web] url = " + url);
                        // Own-server jump URLs are loaded as a POST carrying the common
                        // parameters, and others as a plain GET; either way the load is started
                        // manually, so override is true.
                        if( UrlHelper.checkCouplesServerDomain(url)) {
                            mWebView.postUrl(url, ParameterHelper.getCouplesPostUrlParameter().getBytes());
                            LogUtils.LOGD(LOG_TAG, "[Web] url param = " + ParameterHelper.getCouplesPostUrlParameter());
                        }else{
                            mWebView.loadUrl(url);
                        }

                    } else if (url.contains("twitter.com/intent/tweet")) {
                        // Twitter and Facebook share URLs are not loaded; the link's own share
                        // text or URL goes to the native share helpers.
                        ShareHelper.shareTwitter(mLink.getShareTextForTwitter(getFragmentActivity()), this);
                    } else if (url.contains("www.facebook.com/dialog/feed")) {
                        ShareHelper.shareFacebook(mLink.getUrl(), this);
                    } else {
                        // Any other tapped http(s) link opens a separate page activity once its
                        // link record has been fetched.
                        startDateDetailAnotherPageActivity(url);
                    }

                    override = true;

                } else {
                    setLinkByURL(url);
                }
            }
        } else if (url.startsWith("line:")) {
            ShareHelper.shareLine(mLink.getShareText(), this);
            override = true;
        } else if (url.contains("open_browser")) {
            // For open_browser URLs, the target comes from the url query parameter and opens with
            // ACTION_VIEW, in Chrome when it is installed.
            Uri uri = Uri.parse(url);
            String openBrowserUrl = uri.getQueryParameter("url");
            Intent open_browser = new Intent(Intent.ACTION_VIEW, Uri.parse(openBrowserUrl));
            if(Utils.appInstalled(getFragmentActivity(), "com.android.chrome")){
                open_browser.setPackage("com.android.chrome");
            }
            startActivity(open_browser);
            override = true;
        } else {
            try {
                // Other schemes are parsed as intent URIs. The browsable category and the cleared
                // component and selector (the selector exists only from API 15) keep the intent
                // from naming a specific component. A parse failure is only logged, a missing
                // handler shows a toast, and the URL is always consumed.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string.application_not_found);
            }

            override = true;
        }

        return override;
    }

    private void startDateDetailAnotherPageActivity(String url) {
        // The context is taken before the asynchronous request; the callback still checks that the
        // fragment is attached before starting the activity.
        final Context context = getFragmentActivity();
        Link.getLinks(getFragmentActivity(), url, "",
                new RequestListener.SuccessListener<List<Link>>() {
                    @Override
                    public void onResponse(final List<Link> response) {
                        // An empty result or a detached fragment opens nothing, and failures are
                        // ignored, so the tap then does nothing.
                        if (getActivity() == null || isDetached() || response.isEmpty()) {
                            return;
                        }
                        Link link = response.get(0);
                        startActivity(DateDetailAnotherPageActivity.createIntent(context, link));
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                    }
                });
    }

    private void initFooterButtonState() {
        // Replaces mLink with the first server result and redraws both favorite and pick icons. An
        // empty result or an error keeps the link resolved in onCreate.
        Link.getLinks(getFragmentActivity(), mLink.getUrl(), null,
                new RequestListener.SuccessListener<List<Link>>() {
                    @Override
                    public void onResponse(final List<Link> response) {
                        if (response.isEmpty()) {
                            return;
                        }
                        mLink = response.get(0);
                        setPickLinkImage();
                        setFavoriteImage();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // A tap is ignored only when the view is animating and Utils reports a double click.
        if( (view.getAnimation() != null && Utils.isDoubleClickEvent()) ){
            return;
        }

        switch (view.getId()) {
            case R.id.title_arrow_image:{
                getFragmentActivity().finish();
                break;
            }
            case RES_PICK_LINK: {
                onPicked();
                break;
            }
            // The footer favorite and the floating cover favorite share one handler, so their
            // icons always change together.
            case R.id.fragment_date_detail_footer_item_favorite:
            case R.id.article_cover_favorite:{
                onFavorite();
                break;
            }
            case RES_TALK: {
                onTalk();
                break;
            }
            case RES_EVENT: {
                onEvent();
                break;
            }
            case RES_SHARE:{
                onShare();
                break;
            }
            // Tapping the cover opens the video activity for ad articles, or otherwise the
            // article's jump URL in another page activity.
            case R.id.cover_layout: {
                if(mArticle != null){
                    if(mArticle.isArticleAd()){
                        Intent videoIntent = ArticleAdVideoActivity.createIntent(getActivity(), mArticle);
                        startActivity(videoIntent);
                    } else {
                        startActivity(DateDetailAnotherPageActivity.createIntent(getContext(), mArticle.getJumpUrl(), LinkRequest.ActionFrom.ARTICLE_VIA_PAGE));
                    }
                }
                break;
            }
            case R.id.article_video_sounds:{
                // The new sound state is applied at once and saved, so later covers start with the
                // same choice unless manner mode is on.
                mVideoSounds = mVideoSounds ? false : true;
                setVideoVolume();
                SharedPreferencesHelper.save(getContext(), SP_VIDEO_SOUND_ENABLE, mVideoSounds);
                break;
            }
            case R.id.article_video_cancel:{
                // Canceling hides the button and replays the last scroll so the cover jumps to the
                // scrolled position and follows the page from then on.
                view.setVisibility(View.GONE);
                mVideoCanceled = true;

                onScroll(mPrevScrollX, mPrevScrollY);
                break;
            }
        }
    }

    /**
     * Sets both channels to 0.5 with sound on, or 0 with sound off, and switches the icon to
     * match. Requires mVideoView to be non-null.
     */
    private void setVideoVolume(){
        float volume = 0.0f;
        if(mVideoSounds){
            //音量50%
            volume = 0.5f;
            mVideoSoundsBtn.setImageResource(R.drawable.icon_article_movie_audio_on);
        }else{
            volume = 0;
            mVideoSoundsBtn.setImageResource(R.drawable.icon_article_movie_audio_off);
        }

        mVideoView.setVolume(volume, volume);
    }

    /**
     * Updates the icon at once, before the request. The RequestResult flips and saves the local
     * pick flag in the background. On success the clip dialog appears if the link is now picked;
     * on failure the icon is redrawn from mLink.
     */
    private void onPicked() {
        RequestResult<NoDataResponseData> result = new RequestResult<NoDataResponseData>(this) {
            @Override
            public NoDataResponseData findDBInBackground() {
                mLink.setIsPicked(!mLink.isPicked());
                mLink.save();
                return null;
            }

            @Override
            public void updateViewOnSuccess(NoDataResponseData dbData) {
                if (mLink.isPicked() && !isAnimating) {
                    showClipDialog(false);
                }
            }

            @Override
            public void updateViewOnFailure(int errorCode, String errorText) {
                setPickLinkImage();
            }
        };
        // The branch is chosen from the state before the toggle; a picked link is unpicked.
        if (mLink.isPicked()) {
            mLink.unPick(result);
            mPickLinkImage.setImageResource(R.drawable.drw_btn_date_detail_pick);
        } else {
            mLink.pick(result);
            mPickLinkImage.setImageResource(R.drawable.drw_btn_date_detail_pick_action);
        }
    }

    /**
     * Works like onPicked but updates both favorite icons, and the dialog it shows leads on to the
     * partner invitation.
     */
    private void onFavorite() {
        RequestResult<NoDataResponseData> result = new RequestResult<NoDataResponseData>(getFragmentActivity()) {
            @Override
            public NoDataResponseData findDBInBackground() {
                mLink.setIsFavorite(!mLink.isFavorite());
                mLink.save();
                return null;
            }

            @Override
            public void updateViewOnSuccess(NoDataResponseData dbData) {
                if (mLink.isFavorite() && !isAnimating) {
                    showClipDialog(true);
                }
            }

            @Override
            public void updateViewOnFailure(int errorCode, String errorText) {
                setFavoriteImage();
            }
        };
        if (mLink.isFavorite()) {
            mLink.unFavorite(result);
            mFavoriteImage.setImageResource(R.drawable.drw_btn_date_detail_favorite);
            mFavoriteView.setImageResource(R.drawable.drw_cover_date_detail_favorite);
        } else {
            mLink.favorite(result);
            mFavoriteImage.setImageResource(R.drawable.drw_btn_date_detail_favorite_action);
            mFavoriteView.setImageResource(R.drawable.drw_cover_date_detail_favorite_action);
        }
    }

    private void showClipDialog(final boolean isFavorite) {
        // Set before the animation starts and cleared in onAnimationEnd; during that time, success
        // callbacks skip starting another dialog.
        isAnimating = true;
        if (isFavorite) {
            mTrendClipImage.setImageResource(R.drawable.icon_article_dialog_fav);
            mTrendClipText.setText(R.string.favorite);
        } else {
            mTrendClipImage.setImageResource(R.drawable.icon_article_dialog_clip);
            mTrendClipText.setText(R.string.pick_link);
        }

        Animation animation = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.clip_dialog);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The clip view is hidden again when the animation ends. Only the favorite variant
                // then offers the partner invitation, after START_OFFSET_TIME.
                mTrendClip.setVisibility(View.GONE);
                isAnimating = false;

                if (isFavorite) {
                    PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(), PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_TREND_INVITATION, null, START_OFFSET_TIME);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation is attached before the view is made visible, so it runs as the view
        // appears.
        mTrendClip.setAnimation(animation);

        mTrendClip.setVisibility(View.VISIBLE);

    }

    private void onShare() {
        // Opens the base class share list with the event and talk items included.
        showShareListDialog(ShareItem.EVENT, ShareItem.TALK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code maps to the share target it reports; REQUEST_TREND_EVENT_SELECT
        // reopens the partner invitation with no delay.
        switch (requestCode) {
            case 1:
                notifyArticleShare(LinkRequest.ActionShareOn.FACEBOOK);
                break;

            case 2:
                notifyArticleShare(LinkRequest.ActionShareOn.TWITTER);
                break;

            case 3:
                notifyArticleShare(LinkRequest.ActionShareOn.LINE);
                break;

            case 5:
                notifyArticleShare(LinkRequest.ActionShareOn.MAIL);
                break;

            case REQUEST_TREND_EVENT_SELECT:
                PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(), PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_TREND_INVITATION, null, 0L);
                break;
            default:
                break;
        }
    }

    protected void notifyArticleShare(LinkRequest.ActionShareOn actionShareOn) {
        Long articleId;
        // The article id comes from the Article argument, or otherwise from the separate id
        // argument, which defaults to -1 when missing.
        Article article = getArguments().getParcelable("jp.garrator.couples.KEY_BUNDLE_ARTICLE");
        if (article != null) {
            articleId = article.getArticleId();
        } else {
            articleId = getArguments().getLong("jp.garrator.couples.KEY_BUNDLE_ARTICLE_ID", -1L);
        }
        mLink.createAction(
                getFragmentActivity(),
                LinkRequest.ActionFrom.ARTICLE,
                articleId,
                LinkRequest.ActionType.SHARE,
                actionShareOn);
    }

    @Override
    protected String getGAScreenName() {
        return "記事詳細";
    }

    private void initReceiver() {
        // The Handler is bound to the thread that runs onCreate, and each broadcast triggers
        // refresh.
        mReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });
    }

    private void registerReceiver() {
        // Matches only the LINKS target action in the default category.
        IntentFilter filter = new IntentFilter();
        filter.addAction(TargetItem.LINKS.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        getFragmentActivity().registerReceiver(mReceiver, filter);
    }

    private void unRegisterReceiver() {
        getFragmentActivity().unregisterReceiver(mReceiver);
    }

    private void refresh() {
        // Refetches the link and redraws the favorite icons. It also sets the floating button's
        // visibility from the link URL rather than the WebView URL. An empty result or an error
        // changes nothing.
        Link.getLinks(getFragmentActivity(), mLink.getUrl(), null,
                new RequestListener.SuccessListener<List<Link>>() {
                    @Override
                    public void onResponse(final List<Link> response) {
                        if (response.isEmpty()) {
                            return;
                        }
                        mLink = response.get(0);
                        setFavoriteImage();

                        setCoverFavorite(mLink.getUrl());
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                    }
                });
    }

    @Override
    protected void onPageFinishedAction(WebView view, String url){
        super.onPageFinishedAction(view, url);

        // When the WebView cannot go back, it is on its first page, so the cover is restored.
        if(!mWebView.canGoBack()){
            showCover();
        }

        setCoverFavorite(url);

        // Below API 17, the saved scroll is replayed after a 50 ms sleep on a pool thread.
        // onPostExecute runs on the main thread and skips the replay if the fragment has been
        // detached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 少し遅らせてからスクロール位置を反映する
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (!isDetached() && getActivity() != null) {
                        onScroll(mPrevScrollX, mPrevScrollY);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean canVideoCancelBtn(){
        // The cancel button is allowed only after playDurationPercentage reaches 100, that is,
        // after one full play.
        return mVideoView != null && mVideoView.playDurationPercentage() == 100;
    }
}
