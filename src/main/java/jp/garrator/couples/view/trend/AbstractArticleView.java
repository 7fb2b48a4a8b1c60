/*
 * A base frame that shows one Article as a card: a subclass names the layout and feature sizes,
 * and construction inflates that layout into this frame and caches its child views, most of them
 * optional and null-checked. setArticle fills the card and remembers the article so refreshArticle
 * can redraw it, and loadImage fetches the thumbnail through a CDN URL sized by setImageSize. The
 * install button passes its clicks on to this frame's own click handling.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.util.Utils;

public abstract class AbstractArticleView extends FrameLayout {

    protected TextView mTitleView;
    protected ImageView mArticleTypeIcon;
    protected TextView mSiteNameView;

    protected ViewGroup mThumbnailImageContainer;
    protected ImageView mThumbnailImageView;
    protected TextView mInstallTextView;
    protected View mFeatureLayout;

    /**
     * Pixel size used for the thumbnail container and for the CDN image URL; it stays 0 until
     * setImageSize runs, and loadImage reads whatever value is stored at that moment.
     */
    public int mImageWidth;
    public int mImageHeight;

    /**
     * 一番最後に使われた記事を持っておく
     */
    private Article mLastArticle;

    /**
     * xmlで指定するレイアウト
     */
    abstract int getLayoutResId();

    /**
     * Called from setLayout during construction, before subclass fields are initialised, so
     * implementations must not rely on instance fields; the value is converted from dp.
     */
    abstract int getFeatureIconSize();

    /**
     * Passed to TextView.setTextSize, which treats the number as scaled pixels.
     */
    abstract int getFeatureLogoSize();

    public AbstractArticleView(Context context) {
        super(context);
        setLayout(context);
    }

    public AbstractArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayout(context);
    }

    public AbstractArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayout(context);
    }

    /**
     * 一番最後に{@link #setArticle(Article)}で設定された{@link Article}を返す
     */
    public Article getLastArticle() {
        return mLastArticle;
    }

    /**
     * Runs from every constructor. Children missing from a subclass layout are left null and
     * optional views are checked before use, but mThumbnailImageView is used without a check, so
     * every layout needs article_thumbnail.
     */
    protected void setLayout(Context context) {
        LayoutInflater.from(context)
                .inflate(getLayoutResId(), this);

        mTitleView = (TextView) findViewById(R.id.article_title);
        mArticleTypeIcon = (ImageView) findViewById(R.id.article_type_icon);
        mSiteNameView = (TextView) findViewById(R.id.artile_sitename);
        mThumbnailImageContainer = (ViewGroup) findViewById(R.id.article_thumbnail_container);
        mThumbnailImageView = (ImageView) findViewById(R.id.article_thumbnail);
        mInstallTextView = (TextView) findViewById(R.id.article_install_btn);
        if (mInstallTextView != null) {
            // Calling through super means any subclass override of performClick is bypassed.
            mInstallTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 親Viewの onClick を発火させるためにわざわざ呼ぶ
                    AbstractArticleView.super.performClick();
                }
            });
        }
        mFeatureLayout = findViewById(R.id.feature_layout);
        if (mFeatureLayout != null) {
            mFeatureLayout.setBackgroundResource(getFeatureLayoutBg());

            ImageView iconView = (ImageView) mFeatureLayout.findViewById(R.id.feature_icon);

            // The cast requires feature_icon to sit directly inside a LinearLayout.
            LinearLayout.LayoutParams iconLP = (LinearLayout.LayoutParams) iconView
                    .getLayoutParams();
            int dp2px = Utils.dp2px(context, getFeatureIconSize());
            iconLP.width = dp2px;
            iconLP.height = dp2px;
            iconView.setLayoutParams(iconLP);

            TextView logoView = (TextView) mFeatureLayout.findViewById(R.id.feature_logo);
            logoView.setTextSize(getFeatureLogoSize());
        }
    }

    int getFeatureLayoutBg() {
        return R.drawable.drw_trend_feature_cover_bg;
    }

    public Article getArticle() {
        return mLastArticle;
    }

    /**
     * 同じ商品でもレイアウトを使い回すときは状態をリセットするために、このメソッドを呼ぶ。
     */
    public void refreshArticle() {
        // Nothing happens when no article has been set yet, because setArticle ignores null.
        setArticle(mLastArticle);
    }

    /**
     * 記事データをViewに表示させる 。
     */
    public void setArticle(Article article) {
        // A null article is ignored and leaves the view and mLastArticle as they were.
        if (article != null) {
            mLastArticle = article;
            // profitAdData on the passed article is cleared each time it is shown, so the caller's
            // object itself is modified.
            article.profitAdData = null;

            // Title and site name are only shown here, never hidden, and are skipped when the view
            // is absent or the text is null or empty.
            if (mTitleView != null && !TextUtils.isEmpty(article.getTitle())) {
                mTitleView.setVisibility(VISIBLE);
                mTitleView.setText(article.getTitle());
            }

            if (mSiteNameView != null && !TextUtils.isEmpty(article.getSiteName())) {
                mSiteNameView.setVisibility(VISIBLE);
                mSiteNameView.setText(article.getSiteName());
            }

            mThumbnailImageView.setVisibility(VISIBLE);
            loadImage(article.getThumbnailImageUrl());

            // A non-zero feature category makes the card a feature, with feature icon and overlay
            // shown; otherwise the icon is PR or RSS according to isPr and the overlay is hidden.
            if (article.getFeatureCategoryId() != 0) {
                if (mArticleTypeIcon != null) {
                    mArticleTypeIcon.setVisibility(VISIBLE);
                    mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_feature_gray);
                }
                if (mFeatureLayout != null) {
                    mFeatureLayout.setVisibility(VISIBLE);
                }
            } else {
                if (mArticleTypeIcon != null) {
                    mArticleTypeIcon.setVisibility(VISIBLE);
                    if (article.isPr()) {
                        mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_pr_gray);
                    } else {
                        mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_rss_gray);
                    }
                }
                if (mFeatureLayout != null) {
                    mFeatureLayout.setVisibility(GONE);
                }
            }
            if (mInstallTextView != null) {
                if (article.isDownload()) {
                    mInstallTextView.setVisibility(VISIBLE);
                } else {
                    mInstallTextView.setVisibility(GONE);
                }
            }
            mLastArticle = article;
        }
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        if (mThumbnailImageContainer != null) {
            ViewGroup.LayoutParams lp = mThumbnailImageContainer.getLayoutParams();
            lp.width = mImageWidth;
            lp.height = mImageHeight;

            mThumbnailImageContainer.setLayoutParams(lp);
        }
    }

    protected void loadImage(String thumbnailImageUrl) {

        // Null or empty URLs load nothing and leave the thumbnail as it was.
        if (!TextUtils.isEmpty(thumbnailImageUrl)) {
            String imageUrl;

            try {
                // The full original URL is percent-encoded as one UTF-8 value, then handed with
                // the stored width and height to the CDN helper.
                imageUrl = UrlHelper.Image.getUrlWithCdn(URLEncoder.encode(thumbnailImageUrl, "UTF-8"), mImageWidth, mImageHeight);
            } catch (NullPointerException e) {
                // A NullPointerException while building the URL abandons the load entirely.
                e.printStackTrace();
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 support is required of every Java platform, so this fallback to the
                // unencoded URL is not expected in practice.
                imageUrl = thumbnailImageUrl;
            }

            boolean enlarge = false;

            try {
                if (enlarge) {
                    Glide.with(getContext())
                        .load(imageUrl)
                        .thumbnail(0.3f)
                            .placeholder(R.color.image_placeholder_date)
                            .error(R.drawable.image_placeholder)
                            .fitCenter()
                            .into(mThumbnailImageView);
                } else {
                    // Loads a 30% resolution thumbnail first, shows the placeholder colour
                    // meanwhile and the error drawable on failure, and crops the image to fill the
                    // view.
                    Glide.with(getContext())
                        .load(imageUrl)
                        .thumbnail(0.3f)
                            .placeholder(R.color.image_placeholder_date)
                            .error(R.drawable.image_placeholder)
                            .centerCrop()
                            .into(mThumbnailImageView);
                }

            } catch (IllegalArgumentException e) {
                // Glide.with() throws for an Activity that is already destroyed
                e.printStackTrace();
            }
        }
    }

}
