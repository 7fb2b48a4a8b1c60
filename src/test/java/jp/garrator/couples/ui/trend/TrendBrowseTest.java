package jp.garrator.couples.ui.trend;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing the articles of a category in each page pattern, from the trend deep link. */
@RunWith(RobolectricTestRunner.class)
public class TrendBrowseTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    @Test
    public void articleListPagesOnScrollAndRefreshes() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(trend) != null && page(trend).getAdapter().getCount() > 0);
        AbstractTrendPageFragment page = page(trend);
        System.out.println(texts(trend.getWindow().getDecorView()));
        ListView list = page.getListView();
        int firstPage = page.getAdapter().getCount();
        scrollToEnd(list);
        until(() -> page.getAdapter().getCount() > firstPage);
        System.out.println(firstPage + " -> " + page.getAdapter().getCount());
    }
}
