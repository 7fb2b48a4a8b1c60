/*
 * Opens the trend screen by deep link for category 3, which shows a pattern 4 event page, and for
 * category 4, which shows a pattern 5 movie page, and compares each page's adapter items as a list
 * of titles. The event test switches to the upcoming schedule tab and picks the second area in the
 * checkable dialog. The movie test switches the movie tab and opens the weekly ranking screen from
 * the read-more control. Controls inside the list are found through the ListView, so each can be
 * reached only while its row is laid out.
 */
package jp.garrator.couples.ui.trend;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.CheckableListDialog;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;

/** Event listings (page pattern 3) by schedule tab and area, and movie listings (pattern 4) with their ranking. */
@RunWith(RobolectricTestRunner.class)
public class TrendEventsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        start();
    }

    /**
     * Header items print as "[month]" and all others as their article's title; a null title prints
     * as "null" in the list's toString, as the movie page's fourth item does.
     */
    private static List<String> titles(AbstractTrendPageFragment page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            AbstractTrendPageFragment.ArticleWrapper item = (AbstractTrendPageFragment.ArticleWrapper) page.getAdapter().getItem(i);
            titles.add(item.isHeader() ? "[month]" : item.getArticle().getTitle());
        }
        return titles;
    }

    @Test
    public void eventsByScheduleTabAndArea() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=3").get();
        until(() -> page(trend) instanceof TrendPagePattern4Fragment && page(trend).getAdapter().getCount() > 0);
        AbstractTrendPageFragment page = page(trend);
        assertEquals("[Summer fireworks guide]", titles(page).toString());

        ListView list = page.getListView();
        list.findViewById(R.id.trend_event_tab_will).performClick();
        until(() -> titles(page).contains("Illuminations this winter"));
        assertEquals("[[month], Illuminations this winter, [month], Flea markets on weekends]", titles(page).toString());

        // The area selector is clicked only once it is visible; the dialog then lists the areas,
        // and position 1, the second, narrows the events to one, with the area text Osaka.
        until(() -> list.findViewById(R.id.target_area_select).getVisibility() == android.view.View.VISIBLE);
        list.findViewById(R.id.target_area_select).performClick();
        until(() -> fragment(trend, CheckableListDialog.class) != null);
        ListView areas = (ListView) fragment(trend, CheckableListDialog.class).getView().findViewById(R.id.dialog_checkable_list);
        areas.performItemClick(areas.getChildAt(1), 1, 1);
        until(() -> titles(page).toString().equals("[[month], Flea markets on weekends]"));
        assertEquals("Osaka", ((android.widget.TextView) list.findViewById(R.id.article_area_text_view)).getText().toString());
    }

    @Test
    public void moviesByTabWithTheRankingStripAndTheWeeklyRanking() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=4").get();
        until(() -> page(trend) instanceof TrendPagePattern5Fragment && titles(page(trend)).contains("The long summer"));
        AbstractTrendPageFragment page = page(trend);
        // the ranking strip, the tab row, then the movies now showing
        assertEquals("[Midnight bakery, Love in the rain, Stars over the sea, null, Love in the rain, The long summer]",
                titles(page).toString());

        ListView list = page.getListView();
        // The tab row and the read-more control are both reached through list row 4.
        row(list, 4).findViewById(R.id.trend_movie_tab_will).performClick();
        until(() -> titles(page).contains("Letters to spring"));
        assertEquals("[Midnight bakery, Love in the rain, Stars over the sea, null, [month], Midnight bakery, [month], Letters to spring]",
                titles(page).toString());

        row(list, 4).findViewById(R.id.ranking_read_more_layout).performClick();
        TrendWeeklyRankingActivity ranking = open(TrendWeeklyRankingActivity.class);
        ListView rows = (ListView) ranking.findViewById(R.id.fragment_trend_content_list_view);
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the wrapped adapter is
        // read to count and list only the ranked articles, five here.
        android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        until(() -> adapter.getCount() == 5);
        List<String> ranked = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ranked.add(((jp.garrator.couples.model.Article) adapter.getItem(i)).getTitle());
        }
        assertEquals("[Midnight bakery, Love in the rain, Stars over the sea, Letters to spring, The long summer]", ranked.toString());
        // The first text of row 2 is its rank number.
        assertEquals("2", texts(row(rows, 2)).get(0));
    }
}
