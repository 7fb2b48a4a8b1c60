package jp.garrator.couples.ui.trend;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.android.volley.RequestQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.ui.note.CreatePostActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.util.VolleyManager;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The article detail: its page, pick and favourite, and sharing it to the talk, a note and an event. */
@RunWith(RobolectricTestRunner.class)
public class TrendDetailTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private String session;

    @Before
    public void setUp() {
        session = login();
    }

    /** How many of the pair's links the server holds with the flag set. */
    private int marked(String path, String flag) {
        int n = 0;
        for (com.google.gson.JsonElement link : StubServerRule.post(path, "session_id", session).getAsJsonArray("data")) {
            n += link.getAsJsonObject().get(flag).getAsInt();
        }
        return n;
    }

    @Test
    public void detailPicksFavouritesAndShares() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=2").get();
        until(() -> page(trend) instanceof TrendPagePattern3Fragment && page(trend).getAdapter().getCount() > 0);
        page(trend).getListView().findViewById(R.id.article).performClick();
        TrendDetailActivity detail = open(TrendDetailActivity.class);
        TrendDetailFragment fragment = fragment(detail, TrendDetailFragment.class);
        until(() -> fragment.getView() != null);
        assertEquals("Pancakes worth the queue", ((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString());

        detail.findViewById(R.id.fragment_date_detail_footer_item_pick_link).performClick();
        until(() -> marked("/link_picks/list", "is_picked") == 1 && fragment.mLink.isPicked());
        detail.findViewById(R.id.fragment_date_detail_footer_item_favorite).performClick();
        until(() -> marked("/link_favorites/list", "is_favorite") == 1 && fragment.mLink.isFavorite());
        detail.findViewById(R.id.fragment_date_detail_footer_item_pick_link).performClick();
        until(() -> marked("/link_picks/list", "is_picked") == 0);

        detail.findViewById(R.id.fragment_date_detail_footer_item_talk).performClick();
        long link = fragment.mLink.getIdentity();
        assertEquals(link, started(TalkActivity.class).getLongExtra(TrendDetailBaseFragment.KEY_BUNDLE_LINK_ID, 0));

        // the share sheet: a note about the article, and a calendar event with it
        detail.findViewById(R.id.fragment_date_detail_footer_item_share).performClick();
        until(() -> fragment.getChildFragmentManager().findFragmentByTag(TrendDetailBaseFragment.DIALOG_SHARE_LIST_TAG) != null);
        View sheet = fragment.getChildFragmentManager().findFragmentByTag(TrendDetailBaseFragment.DIALOG_SHARE_LIST_TAG).getView();
        assertEquals("[Note, Browser, Copy URL, Mail, Twitter, LINE, Facebook, Others]", texts(sheet).toString());
        tapShare(sheet, "Note");
        assertEquals(link, started(CreatePostActivity.class).getLongExtra(TrendDetailBaseFragment.KEY_BUNDLE_LINK_ID, 0));
        detail.findViewById(R.id.fragment_date_detail_footer_item_event).performClick();
        started(EventCreateActivity.class);
    }

    /** The app's direct link without an article id opens the page, and the screen made again holds one detail. */
    @Test
    public void directLinkWithoutArticleIdOpensOneDetail() {
        String url = Uri.encode(StubServerRule.url() + "article/4");
        ActivityController<TrendDetailActivity> detail = openLink(TrendDetailActivity.class,
                "jp.garrator.couples://open_article_detail_direct?url=" + url);
        until(() -> fragment(detail.get(), TrendDetailFragment.class) != null);
        detail.recreate();
        settle();
        assertEquals(1, ((ViewGroup) detail.get().findViewById(R.id.activity_date_detail_fragment_container)).getChildCount());
    }

    /** A direct link to a page whose URL holds a plus sign and an escape opens that page, not one decoded again. */
    @Test
    public void directLinkOpensThePageItNames() {
        String page = "https://example.com/spots?tag=date+spot&q=%E3%81%82";
        ActivityController<TrendDetailActivity> detail = openLink(TrendDetailActivity.class,
                "jp.garrator.couples://open_article_detail_direct?url=" + Uri.encode(page));
        until(() -> fragment(detail.get(), TrendDetailFragment.class) != null);
        assertEquals(page, fragment(detail.get(), TrendDetailFragment.class).mLink.getUrl());
    }

    /** Back while the linked page is still being looked up on the server closes the screen. */
    @Test
    public void backWhileTheLinkIsLookedUpCloses() {
        RequestQueue network = VolleyManager.getInstance().getRequestQueue();
        network.stop(); // a slow network: the lookup has not answered yet
        TrendDetailActivity detail = openLink(TrendDetailActivity.class,
                "jp.garrator.couples://open_article_detail_direct?url=" + Uri.encode("https://example.com/spots")).get();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        network.start();
    }
}
