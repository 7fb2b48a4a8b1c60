/*
 * Ranking cell for general articles: sizes its image from an article frame and shows the rank with
 * a trailing dot, on top of the superclass rendering; the rank view comes from setLayout.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.ArticleCategoryV3;

/**
 * ランキングコンテンツ用のView。
 *
 */
public class ArticleRankingView extends AbstractArticleView {

    private TextView mRankView;

    public ArticleRankingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleRankingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleRankingView(Context context) {
        super(context);
    }

    /**
     * articleFrameを受け取り、画像サイズを変更します。
     *
     * @param articleFrame {@link ArticleCategoryV3.ArticleFrame}
     */
    public void setArticleFrame(ArticleCategoryV3.ArticleFrame articleFrame) {
        // Width is the fixed normal_article_width dimension and height scales it by the frame's
        // ratio, e.g. 300px at ratio 0.5 gives 150.
        int w = getContext().getResources()
                .getDimensionPixelSize(R.dimen.normal_article_width);
        int h = (int) (w * articleFrame.getImageRatio());
        setImageSize(w, h);
    }

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);
        mRankView = (TextView) findViewById(R.id.article_ranking_rank);
    }

    @Override
    int getLayoutResId() {
		return R.layout.article_ranking;
	}

    /**
     * ランキング順位をセットする。
     * @param rinking 順位
     */
    public void setRinking(int rinking) {
        // A rank of 3 is shown as "3.".
        mRankView.setText(Integer.toString(rinking) + ".");
    }

    /**
     * Icon and logo sizes match those of ArticleSmallView.
     */
    @Override
    int getFeatureIconSize() {
        return 12;
    }

    @Override
    int getFeatureLogoSize() {
        return 12;
    }
}
