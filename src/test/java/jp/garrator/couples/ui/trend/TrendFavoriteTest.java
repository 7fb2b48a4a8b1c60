/*
 * Logs in, saves two favourites and one pick straight to the stub server, then opens the saved
 * articles screen from the trend header button. Favourites appear as Link items. The test selects
 * the first in edit mode, deletes it through the footer and the confirm dialog, and waits for one
 * to remain. It then switches to the picks tab and finds the one pick.
 */
package jp.garrator.couples.ui.trend;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The saved articles: favourites and picks, and deleting favourites in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class TrendFavoriteTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private String session;

    @Before
    public void setUp() {
        // The session is kept so the setup can save links for this user with direct posts.
        session = login();
        // saved earlier on the article screens (TrendDetailTest covers those buttons)
        StubServerRule.post("/link_favorites/create", "session_id", session, "link_url", StubServerRule.url() + "article/1");
        StubServerRule.post("/link_favorites/create", "session_id", session, "link_url", StubServerRule.url() + "article/4");
        StubServerRule.post("/link_picks/create", "session_id", session, "link_url", StubServerRule.url() + "article/7");
    }

    private static List<String> titles(AbstractFavoriteTrendFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Link) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void favouritesAndPicksWithEditModeDelete() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        trend.findViewById(R.id.activity_date_header_favorite_btn).performClick();
        TrendFavoriteActivity saved = open(TrendFavoriteActivity.class);

        FavoriteTrendFragment favourites = fragment(saved, FavoriteTrendFragment.class);
        until(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 2);
        // Two saved favourites are expected in this order, so a change in the order of the
        // server's list fails this line.
        assertEquals("[Pancakes worth the queue, A quiet picnic by the river]", titles(favourites).toString());

        // Edit mode comes first, so the item click at position 0 selects the first favourite for
        // deleting.
        saved.findViewById(R.id.item_edit).performClick();
        ListView list = favourites.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        saved.findViewById(R.id.fragment_favorite_date_footer_delete).performClick();
        // The delete goes ahead only through the positive button of the alert dialog.
        WelcomeFlow.tap(WelcomeFlow.dialog(saved, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        until(() -> favourites.getAdapter().getCount() == 1);
        assertEquals("[A quiet picnic by the river]", titles(favourites).toString());

        // Robolectric's TabHost keeps the tabs' indicator views in its shadow
        TabHost host = (TabHost) saved.findViewById(android.R.id.tabhost);
        // Tag "1" names the picks tab, whose indicator view is clicked to switch to it.
        shadowOf(shadowOf(host).getSpecByTag("1")).getIndicatorAsView().performClick();
        PickTrendFragment picks = fragment(saved, PickTrendFragment.class);
        // One pick, the link saved in the setup, is expected after the switch.
        until(() -> picks != null && picks.getAdapter() != null && picks.getAdapter().getCount() == 1);
        assertEquals("[Summer fireworks guide]", titles(picks).toString());
    }
}
