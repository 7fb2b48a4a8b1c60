/*
 * Checks that tapping an article on category 1's trend page opens a feature screen listing that
 * article's collection. setUp logs in first, then the test opens TrendActivity by deep link and
 * waits for a page with rows. It taps an article, builds the TrendFeatureActivity that the tap
 * started, and waits until its list and header are filled. It then checks the title, the article
 * count and the second frame's article.
 */
package jp.garrator.couples.ui.trend;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;

/** A feature article opens its collection. */
@RunWith(RobolectricTestRunner.class)
public class TrendFeatureTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        // login() must run before any screen opens, because it registers the resume callbacks that
        // until() uses to draw frames.
        login();
    }

    @Test
    public void featureArticleOpensItsCollection() {
        // openLink throws an AssertionError unless the app's manifest resolves this URI to
        // TrendActivity.
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        // page() returns null until the categories arrive, so the null check has to come before
        // getAdapter().
        until(() -> page(trend) != null && page(trend).getAdapter().getCount() > 0);
        // findViewById returns the first view in the list with this id, so the first article row
        // is tapped.
        page(trend).getListView().findViewById(R.id.article).performClick();

        TrendFeatureActivity feature = open(TrendFeatureActivity.class);
        TrendFeatureFragment list = fragment(feature, TrendFeatureFragment.class);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TextView title = (TextView) feature.findViewById(R.id.trend_feature_header_text);
        until(() -> "Outdoor dates".contentEquals(title.getText()));
        assertEquals("Outdoor dates", ((TextView) feature.findViewById(R.id.title)).getText().toString());
        // getArticleCount counts articles, not rows: a medium frame holds two articles, so it can
        // differ from getCount().
        assertEquals(2, ((AbstractTrendPageArticleFrameListFragment.DateContentAdapter) list.getAdapter()).getArticleCount());
        // getItem(1) is the second frame, and its article is read through getArticle().
        jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame second =
                (jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame) list.getAdapter().getItem(1);
        assertEquals("Summer fireworks guide", second.getArticle().getTitle());
    }
}
