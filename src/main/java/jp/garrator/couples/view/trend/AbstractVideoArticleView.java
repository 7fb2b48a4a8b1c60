/*
 * Binds an article to a card that can show one of three media: a Five video ad, a DAC video ad
 * with its own player, or a muted looping clip in the shared TextureVideoView, with the thumbnail
 * as the fallback. setArticle builds or reuses the ad view for the article and sets up the static
 * parts of the card. playVideo and stopVideo then switch which of the views is visible and start
 * or pause playback. Both ad error listeners tear down the failed ad view and call refreshArticle,
 * which re-renders the card and calls playVideo again.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.oemad.OemFiveAdInterface;
import com.elvovia.oemad.OemFiveAdListener;
import com.elvovia.oemad.OemFiveAdW320H180;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;
import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.view.TextureVideoView;
import jp.garrator.couples.view.trend.dac.VideoPlayerController;
import jp.garrator.couples.view.trend.dac.VideoPlayerWithAdPlayback;

abstract public class AbstractVideoArticleView extends AbstractArticleView {
    private long mCategoryId;
    private LinkRequest.ActionFrom mActionFrom;
    /**
     * Cleared by playVideo and set by stopVideo; the prepared callback checks it so that a clip
     * which finishes preparing after stopVideo is never made visible or started.
     */
    private boolean mIsStop;
    private long mArticleId;
    protected OemFiveAdW320H180 mFiveAdVideoView;
    private VideoPlayerController mDacVideoPlayer;
    private VideoPlayerWithAdPlayback mDacAdVideoView;
    protected String mVideoUrl;
    protected TextureVideoView mVideoView;

    /**
     * Id of the article the current Five view was created for; if the next article has the same
     * id, the loaded ad view is reused instead of rebuilt, and -1 after an error forces a rebuild.
     */
    private long mFiveLoadingArticleId;
    /**
     * Same role as mFiveLoadingArticleId, but for the DAC player and its inflated layout.
     */
    private long mDacLoadingArticleId;

    public AbstractVideoArticleView(Context context) {
        super(context);
    }

    public AbstractVideoArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractVideoArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Re-renders through the base class, then reapplies media visibility and playback for the same
     * article.
     */
    @Override
    public void refreshArticle() {
        super.refreshArticle();
        playVideo(this.getArticle());
    }

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);
        mVideoView = (TextureVideoView) this.findViewById(R.id.article_video);
    }

    public void setActionParam(LinkRequest.ActionFrom actionFrom, long categoryId) {
        mActionFrom = actionFrom;
        mCategoryId = categoryId;
    }

    /**
     * Chooses one of three branches by ad type. The two ad branches hide the title and thumbnail
     * and make the card non-clickable. The plain branch shows the thumbnail and leaves the video
     * hidden until playVideo sees the clip prepared.
     */
    public void setArticle(Article article) {
        super.setArticle(article);

        this.mArticleTypeIcon.setVisibility(VISIBLE);
        this.mSiteNameView.setVisibility(VISIBLE);

        mArticleId = article.getArticleId();
        if (article.isAdMovieFive()) {
            // Rebuilds only when there is no view yet or it belongs to another article; the old
            // view is removed from the container first so the two never stack.
            if (mFiveAdVideoView == null || mFiveLoadingArticleId != article.getArticleId()) {
                if (mFiveAdVideoView != null) {
                    ((FrameLayout) this.findViewById(R.id.article_video_container)).removeView(mFiveAdVideoView);
                }
                mFiveAdVideoView = new OemFiveAdW320H180(getContext(), "YOUR_FIVE_SLOT_ID", mImageWidth);
                mFiveAdVideoView.setListener(mFiveAdListener);
                mFiveAdVideoView.loadAd();
                mFiveAdVideoView.enableSound(false);
                ((FrameLayout) this.findViewById(R.id.article_video_container)).addView(mFiveAdVideoView);
            }
            // Recorded even when the view is reused, so the next comparison is against this
            // article.
            mFiveLoadingArticleId = article.getArticleId();

            mTitleView.setVisibility(GONE);
            mThumbnailImageView.setVisibility(INVISIBLE);

            // An empty advertiser name falls back to the app name.
            String siteName = this.mFiveAdVideoView.getAdvertiserName();
            if(TextUtils.isEmpty(siteName)) {
                this.mSiteNameView.setText(R.string.app_name);
            }
            else {
                this.mSiteNameView.setText(siteName);
            }
            this.mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_pr_gray);

            this.setClickable(false);
            this.setBackgroundResource(R.color.white);

            article.setArticleViewReference(this);

        } else if (article.isAdMovieDac()) {
            // The old controller is destroyed and the old inflated root is removed before a fresh
            // layout and controller are created for this article.
            if (mDacVideoPlayer == null || mDacLoadingArticleId != article.getArticleId()) {
                if (mDacVideoPlayer != null) {
                    mDacVideoPlayer.destroy();
                }
                if (mDacAdVideoView != null) {
                    ((FrameLayout) this.findViewById(R.id.article_video_container)).removeView((View) mDacAdVideoView.getParent());
                }
                // Inflated without a parent and then added to the container, so the container
                // becomes the root's parent; this is why removal later goes through getParent().
                View result = LayoutInflater.from(getContext()).inflate(R.layout.article_dac_ad, null);

                ((FrameLayout) this.findViewById(R.id.article_video_container)).addView(result);
                mDacAdVideoView = (VideoPlayerWithAdPlayback) result.findViewById(R.id.videoplayer_with_ad_playback);
                mDacVideoPlayer = new VideoPlayerController(getContext(), mDacAdVideoView);
                mDacVideoPlayer.setOnAdErrorListener(mDacAdListener);
            }
            mDacLoadingArticleId = article.getArticleId();

            mTitleView.setVisibility(GONE);
            mThumbnailImageView.setVisibility(INVISIBLE);

            this.mSiteNameView.setText(R.string.app_name);
            this.mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_pr_gray);

            this.setClickable(false);
            this.setBackgroundResource(R.color.white);

            article.setArticleViewReference(this);
        } else {
            if (article.isArticleAd()) {
                // The player is re-initialised only when the URL changes, so rebinding the same
                // article keeps the prepared player.
                if (TextUtils.isEmpty(mVideoUrl) || !mVideoUrl.equals(article.getMovieUrl())) {
                    mVideoUrl = article.getMovieUrl();
                    mVideoView.initPlayer();
                }
                article.setArticleViewReference(this);
            } else {
                // Articles that are not video ads stop any clip left from an earlier binding of
                // this recycled view.
                mVideoView.stop();
            }
            mVideoView.setVisibility(INVISIBLE);
            mThumbnailImageView.setVisibility(VISIBLE);

            this.setClickable(true);
            this.setBackgroundResource(R.drawable.drw_date_content_bg);
        }
    }

    public void initPlayer() {
        if (mVideoView != null) {
            mVideoView.initPlayer();
        }
    }

    /**
     * Returns the player's current position, not the clip length; returns 0 when there is no video
     * view.
     */
    public int getVideoDuration() {
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    public void playVideo(Article article) {
        // Reset here so that a clip prepared from this call is allowed to start.
        mIsStop = false;
        if (article.isAdMovieFive() && mFiveAdVideoView != null) {
            mFiveAdVideoView.setVisibility(VISIBLE);
            mVideoView.setVisibility(INVISIBLE);
            mThumbnailImageView.setVisibility(INVISIBLE);
            if (mDacAdVideoView != null) {
                mDacAdVideoView.setVisibility(INVISIBLE);
            }
        } else if (article.isAdMovieDac() && mDacAdVideoView != null) {
            mDacAdVideoView.setVisibility(VISIBLE);
            mVideoView.setVisibility(INVISIBLE);
            mThumbnailImageView.setVisibility(INVISIBLE);
            mDacVideoPlayer.resume();
            if (mFiveAdVideoView != null) {
                mFiveAdVideoView.setVisibility(INVISIBLE);
            }
        } else {
            if (article.isArticleAd() && !TextUtils.isEmpty(mVideoUrl)) {
                // Listeners and the data source are set only when nothing is playing, so a
                // repeated call does not restart a running clip.
                if (!mVideoView.isPlaying()) {
                    mVideoView.setListener(new TextureVideoView.MediaPlayerListener() {
                        @Override
                        public void onVideoPrepared() {
                            // Shows the clip muted and looping and hides both ad views, unless
                            // stopVideo ran while preparing.
                            if (!mIsStop) {
                                mThumbnailImageView.setVisibility(INVISIBLE);
                                mVideoView.setVisibility(VISIBLE);
                                if (mFiveAdVideoView != null) {
                                    mFiveAdVideoView.setVisibility(INVISIBLE);
                                }
                                if (mDacAdVideoView != null) {
                                    mDacAdVideoView.setVisibility(INVISIBLE);
                                }
                                mVideoView.setVolume(0, 0);
                                mVideoView.setLooping(true);
                                mVideoView.play();
                            }
                        }

                        @Override
                        public void onVideoCompletion() {

                        }
                    });
                    // On a player error the card goes back to the thumbnail.
                    mVideoView.setErrorListener(new TextureVideoView.MediaPlayerErrorListener() {
                        @Override
                        public void onError() {
                            mVideoView.setVisibility(INVISIBLE);
                            mThumbnailImageView.setVisibility(VISIBLE);
                            if (mFiveAdVideoView != null) {
                                mFiveAdVideoView.setVisibility(INVISIBLE);
                            }
                            if (mDacAdVideoView != null) {
                                mDacAdVideoView.setVisibility(INVISIBLE);
                            }
                        }
                    });
                    mVideoView.setDataSource(getContext(), Uri.parse(mVideoUrl));
                }
            } else {
                mVideoView.setVisibility(INVISIBLE);
                mThumbnailImageView.setVisibility(VISIBLE);
                if (mFiveAdVideoView != null) {
                    mFiveAdVideoView.setVisibility(INVISIBLE);
                }
                if (mDacAdVideoView != null) {
                    mDacAdVideoView.setVisibility(INVISIBLE);
                }
            }
        }
    }

    public void stopVideo(Context context, Article article) {
        // Set first so that a pending prepare callback will not start playback after this call.
        mIsStop = true;
        // A Five ad falls into this empty branch, so stopVideo does nothing to it; a DAC ad is
        // only paused.
        if (article.isAdMovieFive() && mFiveAdVideoView != null) {
        } else if (article.isAdMovieDac() && mDacAdVideoView != null) {
            if (mDacVideoPlayer != null) {
                mDacVideoPlayer.pause();
            }
        } else if (mVideoView.isPlaying()) {
            // The played percentage is read and reported before stop() is called, and only when
            // the clip is actually playing.
            sendVideoDuration(context, mVideoView.playDurationPercentage());
            mVideoView.stop();
        }
    }

    /**
     * Reports the value as a single-article PLAY_MOVIE_LIST action, using the source and category
     * stored by setActionParam.
     */
    protected void sendVideoDuration(Context context, int duration) {
        List<Long> impArticlesIds = new ArrayList<>();
        impArticlesIds.add(mArticleId);

        LogUtils.LOGE("/api/article_actions/create", "duration = " + duration);

        Article.createAction(context, ArticleRequest.ArticleActionType.PLAY_MOVIE_LIST, mActionFrom,
                mCategoryId, impArticlesIds, duration);
    }

    private OemFiveAdListener mFiveAdListener = new OemFiveAdListener() {
        @Override
        public void onOemFiveAdLoad(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdStart(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdPause(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdResume(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdViewThrough(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdClick(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdClose(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdReplay(OemFiveAdInterface oemFiveAdInterface) {
        }

        @Override
        public void onOemFiveAdError(OemFiveAdInterface oemFiveAdInterface, OemFiveAdListener.ErrorCode errorCode) {
            // drop the failed ad and show the article without it
            if (errorCode != OemFiveAdListener.ErrorCode.INVALID_STATE) {
                // Except for INVALID_STATE, an error detaches the view and clears both the view
                // and its article id, so the next setArticle rebuilds it.
                if (mFiveAdVideoView != null) {
                    ((FrameLayout) AbstractVideoArticleView.this.findViewById(R.id.article_video_container)).removeView(mFiveAdVideoView);
                }
                mFiveAdVideoView = null;
                mFiveLoadingArticleId = -1;
                // adNetworkError is called only if the bound article is still a Five ad;
                // refreshArticle then re-renders and calls playVideo again.
                if (getArticle().isAdMovieFive()) {
                    getArticle().adNetworkError();
                }
                refreshArticle();
            }
        }
    };
    private DACMASDKAdErrorEvent.AdErrorListener mDacAdListener = new DACMASDKAdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(final DACMASDKAdErrorEvent event) {
            // Any DAC ad error removes the inflated root and clears the view and its id, so the
            // next bind builds a fresh player.
            if (mDacAdVideoView != null) {
                ((FrameLayout) AbstractVideoArticleView.this.findViewById(R.id.article_video_container)).removeView((View) mDacAdVideoView.getParent());
            }
            mDacAdVideoView = null;
            mDacLoadingArticleId = -1;
            if (getArticle().isAdMovieDac()) {
                getArticle().adNetworkError();
            }
            refreshArticle();
        }
    };
}
