/*
 * Full-width header card built on the video article view. It sizes its container from the display
 * width and the article kind, then lets the base class bind the media. After that it overrides
 * which overlays are visible: an ad-movie site-name strip for video ads, a feature title for
 * feature articles, or the normal title with a PR or RSS icon.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.TextureVideoView;

public class ArticleHeaderView extends AbstractVideoArticleView {
    private RelativeLayout mContainer;
    private View mThumbnailShadow;
    private TextView mFeatureTitle;
    private TextView mAdMovieSitename;
    private View mAdMovieSitenameLayout;

    public ArticleHeaderView(Context context) {
        super(context);
    }

    public ArticleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);
        mContainer = (RelativeLayout) this.findViewById(R.id.date_content);
        mThumbnailShadow = this.findViewById(R.id.article_thumbnail_shadow);
        mFeatureTitle = (TextView)this.findViewById(R.id.feature_title);
        mAdMovieSitenameLayout = this.findViewById(R.id.admovie_sitename_layout);
        mAdMovieSitename = (TextView) this.findViewById(R.id.admovie_sitename);
    }

    public void setArticle(Article article) {
        int width = Utils.getDispWidth(getContext());
        int height;

        // With a 1080 px display, a cover gets 1296 px of height (ratio 1.2), a Five ad gets 607
        // (9/16), and anything else gets 576 (8/15). The Five branch leaves both scale types as
        // they were.
        if (article.isCover()) {
            height = (int) (Utils.getDispWidth(getContext()) * 1.2f);
            mVideoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);
            mThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else if (article.isAdMovieFive()) {
            height = (int) (Utils.getDispWidth(getContext()) * (9.0f / 16.0f));
        } else {
            height = (int) (Utils.getDispWidth(getContext()) * (8.0f / 15.0f));
            mVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
            mThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        ViewGroup.LayoutParams containerLP = mContainer.getLayoutParams();
        containerLP.width = width;
        containerLP.height = height;
        mContainer.setLayoutParams(containerLP);

        // The container and image sizes are set before the base binding runs.
        this.setImageSize(width, height);

        super.setArticle(article);

        if(article.isAdMovieFive()) {
            mThumbnailShadow.setVisibility(INVISIBLE);
            mTitleView.setVisibility(INVISIBLE);
            mArticleTypeIcon.setVisibility(INVISIBLE);
            mSiteNameView.setVisibility(INVISIBLE);
            mAdMovieSitenameLayout.setVisibility(VISIBLE);
            mFeatureTitle.setVisibility(GONE);
            // By this point the base setArticle has created or reused the Five view for this
            // article, so the field is set.
            String siteName = this.mFiveAdVideoView.getAdvertiserName();
            if(TextUtils.isEmpty(siteName)) {
                this.mAdMovieSitename.setText(R.string.app_name);
            }
            else {
                this.mAdMovieSitename.setText(siteName);
            }
        } else if(article.isAdMovieDac()) {
            mThumbnailShadow.setVisibility(INVISIBLE);
            mTitleView.setVisibility(INVISIBLE);
            mArticleTypeIcon.setVisibility(INVISIBLE);
            mSiteNameView.setVisibility(INVISIBLE);
            mAdMovieSitenameLayout.setVisibility(VISIBLE);
            mFeatureTitle.setVisibility(GONE);
            this.mAdMovieSitename.setText(R.string.app_name);
        } else {
            // A non-zero feature category moves the title into mFeatureTitle and hides the normal
            // overlays; the white feature icon is set but stays invisible.
            if(article.getFeatureCategoryId() != 0) {
                mFeatureTitle.setVisibility(VISIBLE);
                mFeatureTitle.setText(article.getTitle());
                mThumbnailShadow.setVisibility(INVISIBLE);
                mTitleView.setVisibility(INVISIBLE);
                mArticleTypeIcon.setVisibility(INVISIBLE);
                mSiteNameView.setVisibility(INVISIBLE);
                mAdMovieSitenameLayout.setVisibility(GONE);
                mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_feature_white);
            } else {
                mFeatureTitle.setVisibility(GONE);
                mTitleView.setVisibility(VISIBLE);
                mThumbnailShadow.setVisibility(VISIBLE);
                mArticleTypeIcon.setVisibility(VISIBLE);
                mSiteNameView.setVisibility(VISIBLE);
                mAdMovieSitenameLayout.setVisibility(GONE);
                if(article.isPr()) {
                    mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_pr_white);
                }
                else {
                    mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_rss_white);
                }
            }
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.article_header;
    }

    @Override
    int getFeatureLayoutBg() {
        return R.drawable.drw_trend_feature_cover_top_bg;
    }

    /**
     * Feature icon and logo sizes for this layout; the base class interprets them.
     */
    @Override
    int getFeatureIconSize() {
        return 18;
    }

    @Override
    int getFeatureLogoSize() {
        return 17;
    }
}
