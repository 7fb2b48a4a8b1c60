/*
 * Checks article search from the trend header. The header's search button shows the popular-words
 * list, and tapping its second row opens TrendSearchWordResultActivity with that word. The test
 * checks the filled-in input, the number of results and the order of the titles. A word with no
 * match typed in the result screen's header starts a further result screen, whose empty view must
 * become visible.
 */
package jp.garrator.couples.ui.trend;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;

/** Searching the articles: the popular words, a word's results, and a search that finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class TrendSearchTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    /**
     * Returns an empty list while the adapter is null, so both "not loaded" and "loaded but empty"
     * give size 0.
     */
    private static List<String> results(TrendSearchWordResultActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.fragment_date_search_result_list);
        List<String> titles = new ArrayList<>();
        // The footer rows are left out of the count, because their items would fail the cast to
        // Article; this treats the footers as coming after every article.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((Article) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void popularWordResultsAndAnEmptySearch() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        trend.findViewById(R.id.activity_date_header_search_btn).performClick();
        assertEquals(View.VISIBLE, trend.findViewById(R.id.activity_trend_search_container).getVisibility());
        TrendSearchFragment words = fragment(trend, TrendSearchFragment.class);
        // The wait needs at least two rows because row 1 is the one tapped below.
        until(() -> words.getListView().getAdapter() != null && words.getListView().getAdapter().getCount() > 1);
        ListView list = words.getListView();
        assertEquals("picnic", list.getAdapter().getItem(1));
        // Child index 1 matches position 1 only while the list is not scrolled.
        list.performItemClick(list.getChildAt(1), 1, 1);

        // open() builds the result screen from the intent that the word tap started.
        TrendSearchWordResultActivity result = open(TrendSearchWordResultActivity.class);
        assertEquals("picnic", ((EditText) result.findViewById(R.id.trend_header_search_input)).getText().toString());
        until(() -> !results(result).isEmpty());
        // The exact count and the titles' order below come from the stub server's answer for this
        // word.
        assertEquals(8, results(result).size());
        assertEquals("A quiet picnic by the river", results(result).get(0));
        assertEquals("Picnic lunch at the riverside", results(result).get(1));

        // a word typed in the header that no article has
        EditText input = (EditText) result.findViewById(R.id.trend_header_search_input);
        input.setText("volcano");
        // A non-empty word starts a new result screen, unlike the empty search, which starts
        // nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TrendSearchWordResultActivity empty = open(TrendSearchWordResultActivity.class);
        // The empty view is shown only after the answer arrives, so the test waits for it before
        // counting.
        until(() -> empty.findViewById(R.id.fragment_date_search_result_list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, results(empty).size());
    }
}
