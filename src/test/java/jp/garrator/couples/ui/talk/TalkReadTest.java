/*
 * Checks reading the talk from end to end. Messages are posted to the server through TalkPair;
 * then the main screen's talk tab or a TalkActivity is built. StubServerRule.waitFor polls until
 * TalkScreens.rows shows the expected text; that helper lays out each adapter row off screen,
 * joins the row's visible texts with "|" and ends each row with a newline. The tests cover message
 * order with a date header, a poll that brings a new message and a read mark, older pages loaded
 * on reaching the top, and a single talk fragment after the screen is rebuilt.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;

/** Reading the talk: both partners' messages in order under date headers, older pages, polling, read receipts. */
@RunWith(RobolectricTestRunner.class)
public class TalkReadTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private TalkPair pair;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        pair = TalkPair.loggedIn(app);
    }

    @Test
    public void talkTabShowsBothPartnersInOrderThenPollsAndShowsRead() {
        // My message is posted before the partner's, so the order in the list can be compared
        // against the order of sending.
        pair.iSay("Good morning");
        pair.partnerSays("Morning! Lunch today?");
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB_POSITION, ActionBarTabItem.TALK.getId())
                .putExtra(MainActivity.EXTRA_SHOW_SPLASH, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> TalkScreens.rows(main).contains("Lunch today?"));
        String rows = TalkScreens.rows(main);
        // The waitFor above only proves that the later text is present; indexOf returns -1 for a
        // missing earlier text, which would also pass, so the regex below also requires "Good
        // morning" in the first row.
        assertTrue(rows, rows.indexOf("Good morning") < rows.indexOf("Lunch today?"));
        // one date header above the first message of the day
        assertTrue(rows, rows.split("\n")[0].matches("\\d{1,2}/\\d{1,2}\\(\\w+\\)\\|.*Good morning.*"));
        // No read mark is shown yet, because the partner has not listed the chats.
        assertTrue(rows, !rows.contains("Read"));

        // the partner reads and answers; the next poll (10 s) brings both
        post("/chats/list", "session_id", pair.partnerSession, "update_last_read_at", "1");
        // The partner's list call with update_last_read_at comes first, so both the read mark and
        // the new message wait on the server for the next poll.
        pair.partnerSays("See you at noon");
        // Eleven seconds of looper time cover one 10 s poll interval.
        TalkScreens.idleFor(11);
        waitFor(() -> TalkScreens.rows(main).contains("See you at noon"));
        rows = TalkScreens.rows(main);
        // The first row, my own "Good morning", now carries the read mark.
        assertTrue(rows, rows.split("\n")[0].contains("Read"));
    }

    @Test
    public void scrollingToTheTopLoadsOlderPages() {
        // 45 messages are more than the talk shows at first, since message 1 is checked to be
        // absent below.
        for (int i = 1; i <= 45; i++) {
            pair.partnerSays("message " + i);
        }
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // The trailing "|" anchors the match, so "message 1|" does not match "message 10" to
        // "message 19" and "message 45|" is an exact row text.
        waitFor(() -> TalkScreens.rows(talk).contains("message 45|"));
        assertTrue(!TalkScreens.rows(talk).contains("message 1|"));
        ListView list = TalkScreens.talkList(talk);
        // At most three pages are tried; the loop stops as soon as message 1 is listed.
        for (int page = 0; page < 3 && !TalkScreens.rows(talk).contains("message 1|"); page++) {
            final int before = list.getAdapter().getCount();
            list.setSelection(0);
            waitFor(() -> true);
            // setSelection(0) only moves the list to its top, so the scroll listener is called by
            // hand with the idle state a finished scroll reports, and that call triggers loading
            // the older page.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // A larger adapter count means an older page has been added.
            waitFor(() -> list.getAdapter().getCount() > before);
        }
        String rows = TalkScreens.rows(talk);
        assertTrue(rows, rows.indexOf("message 1|") < rows.indexOf("message 2|"));
        // The count is one row beyond the 45 messages, the same extra row that an empty talk shows
        // in TalkRulesTest.
        assertEquals(45 + 1, list.getAdapter().getCount());
    }

    @Test
    public void aRotatedTalkIsShownOnce() {
        pair.partnerSays("Still here?");
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class).setup();
        waitFor(() -> TalkScreens.rows(controller.get()).contains("Still here?"));
        // recreate rebuilds the activity as a rotation would; controller.get() then returns the
        // new instance.
        controller.recreate();
        TalkActivity talk = controller.get();
        waitFor(() -> TalkScreens.rows(talk).contains("Still here?"));
        // Exactly one TalkFragment must exist, not a restored one plus a freshly added one.
        assertEquals(1, talk.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TalkFragment).count());
    }
}
