/*
 * Tests finding messages again by keyword and by date. openMenuItem and shownMonth are also used
 * by TalkRulesTest. The keyword search shows nothing for one character, counts its matches, and
 * jumps to the message that is tapped. For a user who is not a Plus member, the date search is
 * first offered as a try and then opens the calendar directly; the server's chat_date_search_count
 * records each search. Once the expired-trial flag is in shared preferences, the dialog's button
 * leads to PlusMenuActivity instead.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;

/** Finding messages again: by words (two characters at least) and by date. */
@RunWith(RobolectricTestRunner.class)
public class TalkSearchTest {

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

    /**
     * Opens the talk menu, waits for its grid, and clicks the item at the given position; in these
     * tests 2 is the keyword search and 3 is the date search.
     */
    static void openMenuItem(android.app.Activity talk, int position) {
        talk.findViewById(R.id.activity_talk_menu).performClick();
        await(() -> talk.findViewById(R.id.fragment_talk_menu_grid_view) != null);
        GridView menu = (GridView) talk.findViewById(R.id.fragment_talk_menu_grid_view);
        // The clicked view is built fresh from the adapter, and the position also serves as the
        // item id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    @Test
    public void keywordSearchNeedsTwoCharactersAndJumpsToTheMessage() {
        pair.partnerSays("Shall we go to the aquarium?");
        pair.iSay("Sure, on Sunday");
        // Two of the three messages contain "aquarium", so the search should find two.
        pair.partnerSays("The aquarium opens at 10");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "opens at 10") != null);
        openMenuItem(talk, 2);
        await(() -> talk.findViewById(R.id.talk_keyword_search_input) != null);
        EditText input = (EditText) talk.findViewById(R.id.talk_keyword_search_input);
        ListView results = (ListView) talk.findViewById(R.id.fragment_talk_keyword_search_listview);

        // A single character gives no results and keeps the result count hidden.
        input.setText("a");
        TalkScreens.idleFor(1);
        assertEquals(0, results.getAdapter().getCount());
        assertFalse(talk.findViewById(R.id.fragment_talk_keyword_search_result_count_text_view).isShown());

        input.setText("aquarium");
        await(() -> results.getAdapter().getCount() == 2);
        assertEquals("2 results", ((android.widget.TextView) talk.findViewById(R.id.fragment_talk_keyword_search_result_count_text_view)).getText().toString());
        // The input bar is hidden while results are listed.
        assertFalse(talk.findViewById(R.id.fragment_talk_edit_text_container).isShown());

        input.setText("zebra");
        // A word that matches nothing shows the empty-result container.
        await(() -> talk.findViewById(R.id.include_no_keyword_search_result_container).isShown());

        input.setText("aquarium");
        await(() -> results.getAdapter().getCount() == 2);
        // Tapping the second result must close the search, bring back the input bar, and show the
        // first partner message in the talk list.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        await(() -> talk.findViewById(R.id.fragment_talk_edit_text_container).isShown()
                && TalkScreens.shownRow(talk, "Shall we go to the aquarium?") != null);
    }

    /** The grid of the month the date-search calendar shows. */
    static GridView shownMonth(android.view.View calendar) {
        // In a ViewPager the page on screen is the child whose left edge equals the pager's scroll
        // offset; null is returned if no child lines up.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) calendar.findViewById(R.id.talk_months_infinite_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void dateSearchIsTriedOnceThenPromotesPlus() {
        // The imported day lies three days back; the 25 messages posted today push it off the
        // screen, as the null check below confirms.
        java.time.LocalDate day = java.time.LocalDate.now().minusDays(3);
        pair.imported(String.format("%04d/%02d/%02d(Mon)%n09:00\tHanako\tBreakfast at the cafe%n09:05\tTaro\tOn my way",
                day.getYear(), day.getMonthValue(), day.getDayOfMonth()));
        for (int i = 1; i <= 25; i++) {
            pair.partnerSays("Today's message " + i);
        }
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "Today's message 25") != null);
        assertEquals(null, TalkScreens.shownRow(talk, "Breakfast at the cafe"));

        // not a Plus member: the promotion offers one try
        openMenuItem(talk, 3);
        await(() -> TalkScreens.dialogView(R.id.dialog_talk_date_search_button) != null);
        // The dialog's button reads try_out while the trial is unused.
        assertEquals(app.getString(R.string.try_out), ((android.widget.TextView) TalkScreens.dialogView(R.id.dialog_talk_date_search_button)).getText().toString());
        TalkScreens.dialogView(R.id.dialog_talk_date_search_button).performClick();

        searchDay(talk, day);
        // After the first search, the server has counted one.
        assertEquals(1, jp.garrator.couples.testing.StubServerRule.post("/features/list", "session_id", pair.mySession)
                .getAsJsonObject("data").get("chat_date_search_count").getAsInt());

        // the trial goes on with the calendar itself, three searches in all
        for (int i = 2; i <= 3; i++) {
            // During the trial, the menu item opens the calendar at once, so searchDay waits for
            // the calendar with no dialog step.
            openMenuItem(talk, 3);
            searchDay(talk, day);
        }
        assertEquals(3, jp.garrator.couples.testing.StubServerRule.post("/features/list", "session_id", pair.mySession)
                .getAsJsonObject("data").get("chat_date_search_count").getAsInt());

        // the trial is over: once the menu has heard so from the server, it leads to the Plus page
        talk.findViewById(R.id.activity_talk_menu).performClick();
        // The first menu press lets the app hear from the server that the trial is over, which
        // sets this shared preference flag.
        await(() -> jp.garrator.couples.helper.SharedPreferencesHelper.getBoolean(app, "expired_trial_chat_date_search"));
        talk.findViewById(R.id.activity_talk_menu).performClick();
        openMenuItem(talk, 3);
        // With the flag set, the dialog's button text changes to couples_plus_in_detail.
        await(() -> TalkScreens.dialogView(R.id.dialog_talk_date_search_button) != null
                && app.getString(R.string.couples_plus_in_detail).equals(((android.widget.TextView) TalkScreens.dialogView(R.id.dialog_talk_date_search_button)).getText().toString()));
        TalkScreens.dialogView(R.id.dialog_talk_date_search_button).performClick();
        // Pressing the button starts PlusMenuActivity.
        assertEquals(jp.garrator.couples.ui.plus.PlusMenuActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
    }

    /** In the date-search calendar that opens, the day is tapped; the talk then shows that day. */
    private void searchDay(TalkActivity talk, java.time.LocalDate day) {
        await(() -> TalkScreens.dialogView(R.id.talk_months_infinite_pager) != null);
        View calendar = TalkScreens.dialogView(R.id.talk_months_infinite_pager).getRootView();
        // If the day lies in the month before, for example today is the 2nd and the day falls
        // three days earlier, the left arrow moves back one month; one idle second lets the pager
        // settle.
        if (day.getMonthValue() != java.time.LocalDate.now().getMonthValue()) {
            calendar.findViewById(R.id.talk_calendar_left_arrow).performClick();
            TalkScreens.idleFor(1);
        } else {
            // no month after this one
            assertFalse(calendar.findViewById(R.id.talk_calendar_right_arrow).isEnabled());
        }
        // The page on screen is taken after any month change, so its cells belong to the month
        // that holds the day.
        GridView month = shownMonth(calendar);
        int cell = -1;
        // The loop keeps the last cell whose month and day match the day searched for.
        for (int i = 0; i < month.getAdapter().getCount(); i++) {
            hirondelle.date4j.DateTime d = (hirondelle.date4j.DateTime) month.getAdapter().getItem(i);
            if (d.getMonth() == day.getMonthValue() && d.getDay() == day.getDayOfMonth()) {
                cell = i;
            }
        }
        final int tapped = cell;
        await(() -> month.getChildAt(tapped) != null);
        month.performItemClick(month.getChildAt(tapped), tapped, tapped);
        // The tap must close the calendar and scroll the talk to show the imported breakfast line.
        await(() -> TalkScreens.dialogView(R.id.talk_months_infinite_pager) == null
                && TalkScreens.shownRow(talk, "Breakfast at the cafe") != null);
        // back to the newest for the next search
        talk.findViewById(R.id.talk_newest_button).performClick();
        await(() -> TalkScreens.shownRow(talk, "Breakfast at the cafe") == null);
    }
}
