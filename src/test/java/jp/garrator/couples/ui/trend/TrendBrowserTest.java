/*
 * Starts the main screen with a pushed target that names a link, and follows it into the in-app
 * browser activity and its page fragment. One test checks the URL the fragment's WebView loaded,
 * the host shown as the title and the visible share control. The other points the server URL at an
 * unanswered port, has the WebView client handle a new link, and checks that tapping Talk on the
 * share sheet still starts TalkActivity.
 */
package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.talk.TalkActivity;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Any link opens in the in-app browser: here a link pushed to the user, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TrendBrowserTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    @Test
    public void pushedLinkOpensInTheInAppBrowser() {
        DateDetailAnotherPageActivity browser = openPushedLink();
        TrendDetailAnotherPageFragment page = fragment(browser, TrendDetailAnotherPageFragment.class);
        assertEquals("https://example.org/tips", shadowOf(page.mWebView).getLastLoadedUrl());
        assertEquals("example.org", ((TextView) browser.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.actionbar_title_share_container).getVisibility());
    }

    /** A page the server can't be asked about (no network) still leaves the share sheet working. */
    @Test
    public void shareAfterAPageTheServerCouldNotResolve() {
        DateDetailAnotherPageActivity browser = openPushedLink();
        TrendDetailAnotherPageFragment page = fragment(browser, TrendDetailAnotherPageFragment.class);

        // Port 9 on this machine has no server, so requests the app sends to its server after this
        // point fail until the property is set back to the stub server's URL at the end.
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        // Robolectric's WebView loads nothing, so the client's shouldOverrideUrlLoading is called
        // directly as the page's move to a new link.
        shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "https://example.org/more");
        settle();
        browser.findViewById(R.id.actionbar_title_share_container).performClick();
        until(() -> page.getChildFragmentManager().findFragmentByTag(TrendDetailBaseFragment.DIALOG_SHARE_LIST_TAG) != null);
        tapShare(page.getChildFragmentManager().findFragmentByTag(TrendDetailBaseFragment.DIALOG_SHARE_LIST_TAG).getView(), "Talk");
        started(TalkActivity.class);
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, StubServerRule.url());
    }

    private static DateDetailAnotherPageActivity openPushedLink() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("jp.garrator.couples.TARGET", "links?link_url=https://example.org/tips");
        // setup runs create, start and resume, so MainActivity reads the TARGET extra and starts
        // the browser, which open then picks up.
        Robolectric.buildActivity(MainActivity.class, push).setup();
        DateDetailAnotherPageActivity browser = open(DateDetailAnotherPageActivity.class);
        // Both the fragment and its view are waited for, since the tests read its WebView and its
        // views right after.
        until(() -> fragment(browser, TrendDetailAnotherPageFragment.class) != null
                && fragment(browser, TrendDetailAnotherPageFragment.class).getView() != null);
        return browser;
    }
}
