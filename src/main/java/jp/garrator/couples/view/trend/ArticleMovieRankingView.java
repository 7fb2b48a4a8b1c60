/*
 * Ranking cell for movie articles: on top of the superclass rendering, it shows the rank number
 * and, when the article has a start date, that date as the release date. setLayout must run before
 * setArticle or setRinking, since the rank and date views are looked up there.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.model.Article;

/**
 * ランキングコンテンツ用のView。
 *
 */
public class ArticleMovieRankingView extends AbstractArticleView {

    private TextView mRankView;
    private TextView mMovieReleaseDateView;

    public ArticleMovieRankingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleMovieRankingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleMovieRankingView(Context context) {
        super(context);
    }

    @Override
    int getLayoutResId() {
		return R.layout.article_movie_ranking;
	}

    @Override
    protected void setLayout(Context context) {
        super.setLayout(context);
        mRankView = (TextView) findViewById(R.id.trend_movie_ranking_rank);
        mMovieReleaseDateView = (TextView) findViewById(R.id.article_movie_release_date);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        // With no start date the release-date line is collapsed with GONE, so it takes no space.
        if (article.getStartAt() == null) {
            mMovieReleaseDateView.setVisibility(View.GONE);
        } else {
            mMovieReleaseDateView.setVisibility(View.VISIBLE);
            mMovieReleaseDateView.setText(CalendarHelper.getStringFromDate(article.getStartAt(), "yyyy.MM.dd"));
        }
	}

    /**
     * ランキング順位をセットする。
     *
     * @param rinking 順位
     */
    public void setRinking(int rinking) {
        // Shows the bare number, e.g. 3 becomes "3", with no trailing dot, unlike
        // ArticleRankingView.
        mRankView.setText(Integer.toString(rinking));
    }

    /**
     * Both size hooks return 0 here, where the other article views return nonzero sizes.
     */
    @Override
    int getFeatureIconSize() {
        return 0;
    }

    @Override
    int getFeatureLogoSize() {
        return 0;
    }
}
