/*
 * Small article cell that can also act as a native ad slot, sized from the fixed
 * normal_article_width. setLayout attaches the ad view's listener. setArticle lets the superclass
 * render the article; for an ad article it then blanks the title, site name and thumbnail and
 * starts an ad load. The listener then fills those views from the returned ad. It falls back to
 * the superclass rendering of the last article when that article is no longer an ad or the load
 * fails. setLayout must run before setArticle, which uses the ad view found there.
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

public class ArticleSmallView extends AbstractArticleView {

   private LinearLayout mArticleDefaultLayout;
   private PFXNativeAdView mProfitAdView;

   public ArticleSmallView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public ArticleSmallView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ArticleSmallView(Context context) {
      super(context);
   }

   /**
    * articleFrameを受け取り、画像サイズを変更します。
    *
    * @param articleFrame {@link jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame}
    */
   public void setArticleFrame(ArticleCategoryV3.ArticleFrame articleFrame) {
      int w = getContext().getResources().getDimensionPixelSize(R.dimen.normal_article_width);
      // E.g. a 300px width with frame ratio 0.75 gives h = 225; the cast truncates any fraction.
      int h = (int) (w * articleFrame.getImageRatio());
      setImageSize(w, h);
   }

   @Override
   int getLayoutResId() {
      return R.layout.article_small;
   }

   @Override
   int getFeatureIconSize() {
      return 12;
   }

   @Override
   int getFeatureLogoSize() {
      return 12;
   }

   @Override
   public void setLayout(Context context) {
      super.setLayout(context);
      mArticleDefaultLayout = (LinearLayout) findViewById(R.id.article_default_layout);
      mProfitAdView = (PFXNativeAdView) findViewById(R.id.article_profit_view);
      // Fallbacks call ArticleSmallView.super.setArticle, bypassing this class's override so
      // load() is not triggered again.
      mProfitAdView.setListener(new PFXAdView.PFXAdViewListener() {
         @Override
         public void onLoad(PFXAd pfxAd) {
            // 広告の情報を取得し、記事データに情報をセットし直す
            if (getLastArticle() != null && !getLastArticle().isAdProfitX()) {
               // 広告枠でなくなっているので通常の記事表示に戻す
               ArticleSmallView.super.setArticle(ArticleSmallView.this.getLastArticle());
            } else {
               getLastArticle().profitAdData = pfxAd;

               String title = pfxAd.getTitleLong();
               // An empty ad title leaves the title blank as setArticle left it.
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

               // Undoes the INVISIBLE set by setArticle before loading the ad's main image.
               mThumbnailImageView.setVisibility(View.VISIBLE);
               loadImage(pfxAd.getMainImageUrl());
            }
         }

         @Override
         public void onFailedToLoad(String s) {
            // 読み込みに失敗したので通常の記事表示に戻す
            ArticleSmallView.super.setArticle(ArticleSmallView.this.getLastArticle());
         }
      });
   }

   @Override
   public void setArticle(Article article) {
      // Runs first so the blanking below overwrites what the superclass drew.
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
