package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame;
import jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame.SIZE;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.view.LoopingViewPager;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the trend screens rest on: the looping pager, the article frames, month headers, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class TrendRulesTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static Article article(long id, String startAt) throws Exception {
        Article a = new Article();
        a.setResponse(new JSONObject().put("article_id", id).put("title", "a" + id).put("link_url", "http://x/" + id)
                .put("start_at", java.time.LocalDate.parse(startAt).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond()));
        return a;
    }

    private static List<Article> articles(long from, long to) throws Exception {
        List<Article> list = new ArrayList<>();
        for (long id = from; id <= to; id++) {
            list.add(article(id, "2026-12-01"));
        }
        return list;
    }

    /**
     * The last page is shown at the wrapped position 0, which the fake page before the first also holds: the page
     * stays attached when the pager moves there (a tab tap), and when it is swiped back past the first page.
     */
    @Test
    public void loopingPagerWrapsToTheSamePage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LoopingViewPager pager = new LoopingViewPager(activity);
        pager.setId(R.id.activity_date_pager);
        activity.setContentView(pager);
        List<Fragment> pages = Arrays.asList(new Page(), new Page(), new Page());
        pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        settle();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pages.get(0).isAdded() && !pages.get(0).isDetached() && pages.get(0).getView().getParent() == pager);

        pager.setCurrentItem(0, false);
        settle();
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        settle();
        assertEquals(2, pager.getCurrentItem());
        // the shown page is wrapped position (2 + 1) % 3 = 0 (TrendActivity's getCurrentItem() + 1)
        assertTrue(pages.get(0).isAdded() && !pages.get(0).isDetached() && pages.get(0).getView().getParent() == pager);
    }

    /** A page with a view of its own. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            return new View(getContext());
        }
    }

    /** The trend pager's last page: TrendActivity looks it up at count, the pager shows it at 0 – one fragment. */
    @Test
    public void lastCategoryPageIsOneFragment() {
        login();
        org.robolectric.android.controller.ActivityController<TrendActivity> controller =
                openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=4");
        TrendActivity trend = controller.get();
        until(() -> page(trend) instanceof TrendPagePattern5Fragment);
        controller.pause().resume();
        settle();
        int movies = 0;
        for (Fragment f : trend.getSupportFragmentManager().getFragments()) {
            if (f instanceof TrendPagePattern5Fragment) {
                movies++;
            }
        }
        assertEquals(1, movies);
    }

    /** Frames take articles in turn; a medium one takes two; after the last base frame they start again after the ranking (at the first, when it is last). */
    @Test
    public void framesTakeTheArticlesInTurn() throws Exception {
        List<ArticleFrame> base = Arrays.asList(new ArticleFrame(SIZE.LARGE, 640, 360), new ArticleFrame(SIZE.MEDIUM, 320, 180),
                new ArticleFrame(SIZE.RANKING, 160, 160), new ArticleFrame(SIZE.SMALL, 160, 120),
                new ArticleFrame(SIZE.SMALL, 160, 120), new ArticleFrame(SIZE.MEDIUM, 320, 180));
        AbstractTrendPageArticleFrameListFragment fragment = new TrendPagePattern1Fragment();
        AbstractTrendPageArticleFrameListFragment.DateContentAdapter adapter =
                fragment.new DateContentAdapter(RuntimeEnvironment.getApplication(), base, null);
        adapter.setRankingArticleList(articles(90, 92));
        adapter.addDataList(articles(1, 10));
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ArticleFrame f = (ArticleFrame) adapter.getItem(i);
            frames.add(f.getDisplaySize() + "" + f.getArticleList().size());
        }
        assertEquals("[LARGE1, MEDIUM2, RANKING3, SMALL1, SMALL1, MEDIUM2, SMALL1, SMALL1, MEDIUM1]", frames.toString());

        // the next page first fills the medium frame left with one article
        adapter.addDataList(articles(11, 13));
        assertEquals("a11", ((ArticleFrame) adapter.getItem(8)).getArticleList().get(1).getTitle());
        assertEquals(11, adapter.getCount());
        assertEquals(13, adapter.getArticleCount());

        // a ranking frame last: the frames start again at the first
        AbstractTrendPageArticleFrameListFragment.DateContentAdapter rankingLast = fragment.new DateContentAdapter(
                RuntimeEnvironment.getApplication(), Arrays.asList(base.get(0), base.get(2)), null);
        rankingLast.setRankingArticleList(articles(90, 92));
        rankingLast.addDataList(articles(1, 3));
        assertEquals("a3", ((ArticleFrame) rankingLast.getItem(rankingLast.getCount() - 1)).getArticle().getTitle());
    }

    /** Event lists get a month header before the first article of each month, the last one included. */
    @Test
    public void monthHeadersBeforeEachMonth() throws Exception {
        List<String> rows = new ArrayList<>();
        for (AbstractTrendPageFragment.ArticleWrapper w : AbstractTrendPageFragment.ArticleWrapper.createArticleWrappers(0,
                Arrays.asList(article(1, "2026-12-05"), article(2, "2026-12-20"), article(3, "2027-01-10")))) {
            rows.add(w.isHeader() ? "month" : w.getArticle().getTitle());
        }
        assertEquals("[month, a1, a2, month, a3]", rows.toString());
    }

    /** Deep links: an article detail needs a URL and an article id above 0; a trend link without its category shows the first. */
    @Test
    public void articleDetailLinkNeedsAnArticleId() {
        login();
        String url = Uri.encode(StubServerRule.url() + "article/4");
        openLink(TrendActivity.class, "jp.garrator.couples://open_article_detail?url=" + url + "&article_id=0");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        openLink(TrendActivity.class, "jp.garrator.couples://open_article_detail?url=" + url);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend").get();
        until(() -> page(trend) != null);
        openLink(TrendActivity.class, "jp.garrator.couples://open_article_detail?url=" + url + "&article_id=4");
        Intent detail = started(TrendDetailActivity.class);
        assertEquals(4, detail.getLongExtra(TrendDetailBaseFragment.KEY_BUNDLE_ARTICLE_ID, 0));
    }

    /** The weekly ranking of no category closes at once; an empty search word opens no result screen. */
    @Test
    public void rankingWithoutCategoryClosesAndEmptySearchStaysPut() {
        login();
        TrendWeeklyRankingActivity ranking = Robolectric.buildActivity(TrendWeeklyRankingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrendWeeklyRankingActivity.class)).setup().get();
        assertTrue(ranking.isFinishing());

        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        trend.findViewById(R.id.activity_date_header_search_btn).performClick();
        EditText input = (EditText) trend.findViewById(R.id.trend_header_search_input);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        trend.findViewById(R.id.trend_header_search_back).performClick();
        assertEquals(View.GONE, trend.findViewById(R.id.activity_trend_search_container).getVisibility());
    }

    /** The swipe hint above the pages shows on every fifth visit without a category change. */
    @Test
    public void swipeHintOnTheFifthVisit() {
        login();
        SharedPreferencesHelper.save(RuntimeEnvironment.getApplication(), "spKey_trendCategoryTutorial_showScreenCount", 3);
        TrendActivity fourth = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(fourth) != null);
        assertEquals(View.GONE, fourth.findViewById(R.id.activity_date_header_tutorial_layout).getVisibility());
        TrendActivity fifth = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(fifth) != null);
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.activity_date_header_tutorial_layout).getVisibility());
        assertEquals(0, SharedPreferencesHelper.getInteger(fifth, "spKey_trendCategoryTutorial_showScreenCount"));
    }
}
