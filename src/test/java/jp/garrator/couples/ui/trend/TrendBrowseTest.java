/*
 * Opens the trend screen through its deep link for category 1 and checks, against the stub server,
 * how article pages load and switch. The first test sees a pattern 1 page of 50 articles, grows it
 * to 55 by scrolling to the end, and shrinks it back to 50 through the pull-to-refresh listener.
 * The second taps the Gourmet tab, gets a pattern 3 page of 4 articles, and checks that a tapped
 * medium cell starts the detail screen with that cell's article. Loading is asynchronous, so each
 * step waits with until before asserting.
 */
package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.view.trend.ArticleMediumView;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing the articles of a category, from the trend deep link. */
@RunWith(RobolectricTestRunner.class)
public class TrendBrowseTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    private static int articles(AbstractTrendPageFragment page) {
        // Counts through the adapter's getArticleCount rather than getCount, so the numbers
        // compared below are articles only; the cast throws ClassCastException if a page's adapter
        // is of another type.
        return ((AbstractTrendPageArticleFrameListFragment.DateContentAdapter) page.getAdapter()).getArticleCount();
    }

    /** Pattern 1: the first page of 50 articles, the rest on scrolling to the end, page 1 again on pull-to-refresh. */
    @Test
    public void articleListPagesOnScrollAndRefreshes() throws Exception {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(trend) != null && page(trend).getAdapter().getCount() > 0);
        AbstractTrendPageFragment page = page(trend);
        assertTrue(page instanceof TrendPagePattern1Fragment);
        assertTrue(texts(page.getView()).contains("A quiet picnic by the river"));
        assertEquals(50, articles(page));

        scrollToEnd(page.getListView());
        // The first page held 50, so 55 means the page loaded at the end of the list added 5 more.
        until(() -> articles(page) == 55);

        // back at the top, the list is pulled down
        row(page.getListView(), 0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.getView().findViewById(R.id.fragment_date_content_swipe_refresh_layout);
        // SwipeRefreshLayout exposes no getter for its listener, so its private mListener field is
        // read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Calling onRefresh directly does not show the spinner, so it is switched on first; the
        // last wait then checks that the page turns it off once page 1 is back.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> articles(page) == 50);
        until(() -> !refresh.isRefreshing());
    }

    /** A tab of the category strip shows that category's page (pattern 2); a tapped article opens its detail. */
    @Test
    public void tabShowsItsCategoryAndAnArticleOpens() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(trend) != null);
        org.lucasr.twowayview.TwoWayView tabs = (org.lucasr.twowayview.TwoWayView) trend.findViewById(R.id.activity_date_tab_scroll);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("Gourmet".contentEquals(((android.widget.TextView) tabs.getChildAt(i)).getText())) {
                // A child index counts from the first visible row, so the adapter position adds
                // getFirstVisiblePosition: child 2, with row 3 as the first visible row, is
                // position 5.
                int position = tabs.getFirstVisiblePosition() + i;
                tabs.performItemClick(tabs.getChildAt(i), position, position);
                break;
            }
        }
        until(() -> page(trend) instanceof TrendPagePattern3Fragment && page(trend).getAdapter().getCount() > 0);
        AbstractTrendPageFragment page = page(trend);
        assertEquals("Pancakes worth the queue", page.getArticleCategory().getTopArticle().getTitle());
        assertEquals(4, ((AbstractTrendPageArticleFrameListFragment.DateContentAdapter) page.getAdapter()).getArticleCount());

        ArticleMediumView medium = (ArticleMediumView) row(page.getListView(), 2).findViewById(R.id.article_left);
        medium.performClick();
        Intent detail = started(TrendDetailActivity.class);
        assertEquals(medium.getArticle().getArticleId(),
                ((Article) detail.getParcelableExtra("jp.garrator.couples.KEY_BUNDLE_ARTICLE")).getArticleId());
    }
}
