/*
 * Medium-size article cell that can also act as a native ad slot. setLayout attaches the ad view's
 * listener. setArticle lets the superclass render the article; for an ad article it then blanks
 * the title, site name and thumbnail and starts an ad load. The listener later fills those views
 * from the returned ad. It falls back to the superclass rendering of the last article when that
 * article is no longer an ad or the load fails. setLayout must have run before setArticle, since
 * the ad view is looked up there.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXNativeAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.util.Utils;

/**
 * 中サイズ用の特集用view。
 */
public class ArticleMediumView extends AbstractArticleView {

    private LinearLayout mArticleDefaultLayout;
    private PFXNativeAdView mProfitAdView;

    public ArticleMediumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleMediumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleMediumView(Context context) {
        super(context);
    }

    /**
     * 中サイズ用articleFrameを受け取り、
     * 中サイズ用の画像に変更します。
     *
     * @param articleFrame {@link ArticleCategoryV3.ArticleFrame}
     */
    public void setArticleFrame(ArticleCategoryV3.ArticleFrame articleFrame) {
        int padding = Utils.dp2px(getContext(), 16.5f);
        // Image width is half of Utils.getDispWidth minus a 16.5dp padding, and height follows the
        // frame's ratio; e.g. if getDispWidth gives 1080 and the padding comes to 50px, w = 540 -
        // 50 = 490, and ratio 0.75 gives h = (int) 367.5 = 367.
        int w = Utils.getDispWidth(getContext()) / 2 - padding;
        int h = (int) (w * articleFrame.getImageRatio());
        setImageSize(w, h);
    }

    @Override
    int getLayoutResId() {
        return R.layout.article_medium;
    }

    @Override
    int getFeatureIconSize() {
        return 18;
    }

    @Override
    int getFeatureLogoSize() {
        return 17;
    }

    @Override
    public void setLayout(Context context) {
        super.setLayout(context);
        mArticleDefaultLayout = (LinearLayout) findViewById(R.id.article_default_layout);
        mProfitAdView = (PFXNativeAdView) findViewById(R.id.article_profit_view);
        // Both fallbacks go through ArticleMediumView.super.setArticle, which skips this class's
        // override and so never reaches the ad branch or calls load() again.
        mProfitAdView.setListener(new PFXAdView.PFXAdViewListener() {
            @Override
            public void onLoad(PFXAd pfxAd) {
                // 広告の情報を取得し、記事データに情報をセットし直す
                if (getLastArticle() != null && !getLastArticle().isAdProfitX()) {
                    // 広告枠でなくなっているので通常の記事表示に戻す
                    ArticleMediumView.super.setArticle(ArticleMediumView.this.getLastArticle());
                } else {
                    getLastArticle().profitAdData = pfxAd;

                    String title = pfxAd.getTitleLong();
                    // An empty ad title skips this block, so the title stays blank as setArticle
                    // left it.
                    if (!TextUtils.isEmpty(title)) {
                        mTitleView.setVisibility(View.VISIBLE);
                        mTitleView.setText(title);
                    }

                    String siteName = pfxAd.getServiceName();
                    if (!TextUtils.isEmpty(siteName)) {
                        mSiteNameView.setVisibility(View.VISIBLE);
                        mSiteNameView.setText(siteName);
                    } else {
                        mSiteNameView.setText(R.string.app_name);
                    }

                    // Undoes the INVISIBLE set in setArticle before the ad's main image is loaded.
                    mThumbnailImageView.setVisibility(View.VISIBLE);
                    loadImage(pfxAd.getMainImageUrl());
                }
            }

            @Override
            public void onFailedToLoad(String s) {
                // 読み込みに失敗したので通常の記事表示に戻す
                ArticleMediumView.super.setArticle(ArticleMediumView.this.getLastArticle());
            }
        });
    }

    @Override
    public void setArticle(Article article) {
        // Runs first so the blanking below overwrites what the superclass filled in for the
        // placeholder article.
        super.setArticle(article);

        if (article.isAdProfitX()) {
            // 広告の読み込みが終わるまで表示を空にしておく
            mThumbnailImageView.setVisibility(View.INVISIBLE);
            mTitleView.setText("");
            mSiteNameView.setText("");
            mArticleTypeIcon.setImageResource(R.drawable.icon_date_article_pr_gray);

            // 広告を読み込む
            mProfitAdView.load();
        } else {
            // Restores the thumbnail in case this view last showed an ad article and left it
            // INVISIBLE.
            mThumbnailImageView.setVisibility(View.VISIBLE);
        }
    }

}
