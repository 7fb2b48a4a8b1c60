/*
 * Large article card whose image fills the display width minus a margin on each side, with its
 * height taken from the frame's image ratio. Example: a 1080 px display with a 32 px margin gives
 * a width of 1016, and a ratio of 0.5 gives a height of 508.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.util.AttributeSet;

import jp.garrator.couples.R;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.util.Utils;

public class ArticleLargeView extends AbstractVideoArticleView {

    public ArticleLargeView(Context context) {
        super(context);
    }

    public ArticleLargeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleLargeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setArticleFrame(ArticleCategoryV3.ArticleFrame articleFrame) {
        int dispWidth = Utils.getDispWidth(getContext());
        int width = dispWidth - (int) (getContext().getResources().getDimension(R.dimen.date_medium_margin) * 2);
        int height = (int) (width * articleFrame.getImageRatio());

        this.setImageSize(width, height);
    }

    @Override
    int getLayoutResId() {
        return R.layout.article_large;
    }

    /**
     * Feature icon and logo sizes for this layout, interpreted by the base class.
     */
    @Override
    int getFeatureIconSize() {
        return 25;
    }

    @Override
    int getFeatureLogoSize() {
        return 24;
    }
}
