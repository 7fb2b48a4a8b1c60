package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.elvovia.oemad.OemFiveAdW320H180;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdCallRequestExecutor;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;
import jp.garrator.couples.R;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad placements of the trend screens, from the app's start (Couples initialises the ad SDKs) against the ad hosts
 * that the settings put on this machine, where no ad server answers. The "Dates" list holds a Five, a DAC and two
 * ProFitX slots (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsPlacementTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private TrendActivity trend;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        login();
        refuseAdCallsLeftOver();
        trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        until(() -> page(trend) != null && page(trend).getAdapter().getCount() > 0);
        list = page(trend).getListView();
    }

    /** The Five video cell: its ad view fails with no ad and is removed; the cell shows its article, which opens on a tap. */
    @Test
    public void fiveVideoCellFallsBackToItsArticle() {
        View cell = row(list, 4).findViewById(R.id.article);
        until(() -> texts(cell).contains("Sunset walk at the harbour"));
        ViewGroup video = (ViewGroup) cell.findViewById(R.id.article_video_container);
        assertFalse(video.getChildAt(video.getChildCount() - 1) instanceof OemFiveAdW320H180);
        assertOpensArticle(cell, 100);
    }

    /** The DAC video cell: its player's ad request fails and the player is removed; the cell shows its article, which opens on a tap. */
    @Test
    public void dacVideoCellFallsBackToItsArticle() {
        View cell = row(list, 8).findViewById(R.id.article);
        until(() -> texts(cell).contains("Bookshop visit at the lake"));
        assertNull(cell.findViewById(R.id.videoplayer_with_ad_playback));
        assertOpensArticle(cell, 105);
    }

    /**
     * The ProFitX cells: the ad that TrendActivity's prepare fetched fills the small cell, whose tap opens the ad's
     * link; the medium cell's own ad call fails, and it shows its article.
     */
    @Test
    public void profitXCellsShowThePreparedAdOrFallBack() throws Exception {
        WebView adCall = PFXAdCallRequestExecutor.getInstance(trend).mWebView;
        until(() -> pending(adCall));
        assertEquals("http://127.0.0.1:9/tags/YOUR_PFX_SPOT_ID/pfx.html", shadowOf(adCall).getLastLoadedUrl());
        String ad = "[{\"admNative\":{\"assets\":[{\"id\":4,\"title\":{\"text\":\"Two tickets for one\"}},"
                + "{\"id\":2,\"img\":{\"url\":\"" + StubServerRule.url() + "gen/FFB74D_320x180.png\"}}],"
                + "\"link\":{\"url\":\"http://127.0.0.1:9/lp\"}}}]";
        adCall.loadUrl("about:blank");
        shadowOf(adCall).getWebViewClient().shouldOverrideUrlLoading(adCall, "pfx-ad-res:" + URLEncoder.encode(ad, "UTF-8"));

        View small = row(list, 5).findViewById(R.id.article);
        until(() -> texts(small).contains("Two tickets for one"));
        small.performClick();
        settle();
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()));
        assertEquals("http://127.0.0.1:9/lp", next.getDataString());

        View medium = row(list, 7).findViewById(R.id.article_left);
        until(() -> {
            refuse(adCall);
            return texts(medium).contains("Bike ride at the hill park");
        });
    }

    /** The bounce ad over an article's page: placed once the page has loaded; with no ad the page stays and scrolls. */
    @Test
    @Config(shadows = RenderedWebView.class)
    public void bounceAdOverTheDetailLeavesThePage() throws Exception {
        row(list, 2).findViewById(R.id.article_left).performClick();
        TrendDetailActivity detail = open(TrendDetailActivity.class);
        TrendDetailFragment fragment = fragment(detail, TrendDetailFragment.class);
        until(() -> fragment.mWebView != null && shadowOf(fragment.mWebView).getLastLoadedUrl() != null);
        // the page loads as a phone's WebView reports it
        WebViewClient client = shadowOf(fragment.mWebView).getWebViewClient();
        client.onPageStarted(fragment.mWebView, fragment.mLink.getUrl(), null);
        client.onPageFinished(fragment.mWebView, fragment.mLink.getUrl());
        settle();

        Field bounce = TrendDetailBaseFragment.class.getDeclaredField("mBounce");
        bounce.setAccessible(true);
        assertNotNull(bounce.get(fragment));
        fragment.mWebView.scrollTo(0, 400);
        settle();
        assertEquals(400, fragment.mWebView.getScrollY());
        assertTrue(fragment.mWebView.isShown());
        assertEquals("Rainy day museum walk", ((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    /** A phone's WebView: a page posted to is the current page, and a loaded page has content. */
    @Implements(WebView.class)
    public static class RenderedWebView extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            loadUrl(url);
        }

        @Implementation
        protected int getContentHeight() {
            return 2000;
        }
    }

    private static void assertOpensArticle(View cell, long articleId) {
        assertTrue(cell.isClickable());
        cell.performClick();
        Article opened = started(TrendDetailActivity.class).getParcelableExtra("jp.garrator.couples.KEY_BUNDLE_ARTICLE");
        assertEquals(articleId, opened.getArticleId());
    }

    /** An ad call that the SDK's WebView was asked to load and that has no answer yet. */
    private static boolean pending(WebView adCall) {
        String url = shadowOf(adCall).getLastLoadedUrl();
        return url != null && url.endsWith("/pfx.html");
    }

    /**
     * Robolectric's WebView loads nothing: an ad call to this machine's closed port fails as a phone's WebView reports
     * it (the blank page marks the call answered).
     */
    private static void refuse(WebView adCall) {
        if (pending(adCall)) {
            String url = shadowOf(adCall).getLastLoadedUrl();
            adCall.loadUrl("about:blank");
            shadowOf(adCall).getWebViewClient().onReceivedError(adCall, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        }
    }

    /** Ad calls of earlier tests' screens (Robolectric keeps the SDK's ad-call thread) are refused until none is left. */
    private static void refuseAdCallsLeftOver() throws Exception {
        Field thread = PFXAdRequest.class.getDeclaredField("adRequestHandlerThread");
        thread.setAccessible(true);
        WebView adCall = PFXAdCallRequestExecutor.getInstance(RuntimeEnvironment.getApplication()).mWebView;
        until(() -> {
            refuse(adCall);
            HandlerThread t;
            try {
                t = (HandlerThread) thread.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (t == null) {
                return true;
            }
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(PFXAdRequest.class.getName())) {
                    return false;
                }
            }
            return t.getLooper().getQueue().isIdle();
        });
    }
}
