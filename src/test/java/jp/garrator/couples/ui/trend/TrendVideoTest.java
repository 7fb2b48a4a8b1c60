/*
 * Opens a video article from the trend list and follows it through the detail cover, the
 * full-screen player and the player's share menu. The test checks the player's video URI against
 * the server rule's URL, and checks that sharing to Talk passes on the identity of the link of the
 * article the detail screen was opened with.
 */
package jp.garrator.couples.ui.trend;

import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.talk.TalkActivity;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A video article: its detail shows the movie cover, which opens the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class TrendVideoTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    @Test
    public void videoCoverOpensThePlayerWhichSharesTheArticle() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=2").get();
        // Row 4 is read only after category 2 shows the pattern-3 page with rows, as the video
        // article is expected at that position.
        until(() -> page(trend) instanceof TrendPagePattern3Fragment && page(trend).getAdapter().getCount() > 0);
        row(page(trend).getListView(), 4).findViewById(R.id.article).performClick();
        TrendDetailActivity detail = open(TrendDetailActivity.class);
        until(() -> detail.findViewById(R.id.cover_layout) != null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cover_layout).getVisibility());

        detail.findViewById(R.id.cover_layout).performClick();
        ArticleAdVideoActivity player = open(ArticleAdVideoActivity.class);
        VideoView video = (VideoView) player.findViewById(R.id.activity_date_articlead_video);
        until(() -> shadowOf(video).getVideoURIString() != null);
        // The movie is expected at the server rule's base URL plus the relative movie path.
        assertEquals(StubServerRule.url() + "movies/street-food-fair.mp4", shadowOf(video).getVideoURIString());

        // The share entry is an action view in the player's options menu, so its view is clicked
        // rather than the menu item.
        shadowOf(player).getOptionsMenu().findItem(R.id.date_video_bar_item).getActionView().performClick();
        until(() -> fragment(player, jp.garrator.couples.dialog.ShareListDialog.class) != null);
        tapShare(fragment(player, jp.garrator.couples.dialog.ShareListDialog.class).getView(), "Talk");
        // The link id given to Talk must equal the identity of the article's link; 0 is the
        // fallback when the extra is missing.
        assertEquals(detail.getIntent().<jp.garrator.couples.model.Article>getParcelableExtra(TrendDetailBaseFragment.KEY_BUNDLE_ARTICLE)
                .getLink().getIdentity(), started(TalkActivity.class).getLongExtra(TrendDetailBaseFragment.KEY_BUNDLE_LINK_ID, 0));
    }
}
