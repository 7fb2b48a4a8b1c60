/*
 * Tests the rules that the talk's sending and display rest on. openTalk builds a TalkActivity and
 * waits until its list has an adapter. partnersCount asks the server for the partner's chat list,
 * so it counts only what really arrived there. The tests cover: text of only line breaks is never
 * sent; the Enter key sends when that setting is on; a sticon template stays whole when the cursor
 * sits inside it; each day gets one date header; and the date search refuses a future day.
 * tearDown waits until no local TalkMessage is still SENDING, so a late server answer cannot land
 * in the next test.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;

/** The rules the talk's jobs rest on: what is sent, how sticons are edited, date headers, future days. */
@RunWith(RobolectricTestRunner.class)
public class TalkRulesTest {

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

    private TalkActivity openTalk() {
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.talkList(talk).getAdapter() != null);
        return talk;
    }

    private int partnersCount() {
        // This lists the chats as the partner without update_last_read_at and returns the size of
        // the data array.
        return post("/chats/list", "session_id", pair.partnerSession).getAsJsonArray("data").size();
    }

    @After
    public void tearDown() {
        // The wait queries the local TalkMessage table for rows still in the SENDING state, then
        // idles one more second.
        TalkScreens.awaitNothingSending();
    }

    @Test
    public void enterSendsWhenSetAndOnlyLineBreaksAreNeverSent() {
        TalkActivity talk = openTalk();
        EditText input = (EditText) talk.findViewById(R.id.edit_text_url_thumbnail);
        input.setText("\n\n");
        // "\n\n" holds only line breaks. After the tap, one idle second gives any send the time to
        // reach the server before the count is taken.
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        TalkScreens.idleFor(1);
        assertEquals(0, partnersCount());
        // The adapter still holds only its one extra row, so no local message was added either.
        assertEquals(0, TalkScreens.talkList(talk).getAdapter().getCount() - 1);

        // the "send with the Enter key" setting
        SharedPreferencesHelper.save(app, app.getString(R.string.key_send_by_enter), true);
        input.setText("Hi");
        input.setSelection(input.length());
        // Only the key-down event is sent; it is enough to trigger sending, and the input is then
        // cleared.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> partnersCount() == 1);
        assertEquals("Hi", post("/chats/list", "session_id", pair.partnerSession).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("message_text").getAsString());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aSticonIsNeverSplitByTheCursor() {
        // The sticons are downloaded first so the sticon grid has items to tap.
        TalkPair.downloadSticons(app);
        TalkActivity talk = openTalk();
        talk.findViewById(R.id.fragment_talk_stamp_button).performClick();
        await(() -> ((android.widget.AdapterView<?>) talk.findViewById(R.id.include_stamp_tab_horizontal_list_view)).getAdapter() != null);
        talk.findViewById(R.id.sticker_sticon_selector_sticon).performClick();
        // The grid must hold more than one item because items 0 and 1 are both tapped.
        await(() -> talk.findViewById(R.id.fragment_chat_sticon_grid) != null
                && ((GridView) talk.findViewById(R.id.fragment_chat_sticon_grid)).getAdapter() != null
                && ((GridView) talk.findViewById(R.id.fragment_chat_sticon_grid)).getAdapter().getCount() > 1);
        GridView grid = (GridView) talk.findViewById(R.id.fragment_chat_sticon_grid);
        EditText input = (EditText) talk.findViewById(R.id.edit_text_url_thumbnail);
        // A fresh item view is built from the adapter and its item_sticon_grid child is clicked,
        // which inserts the first sticon.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_sticon_grid).performClick();
        String first = input.getText().toString();
        // the cursor is put inside the template: the next sticon still goes after it
        input.setSelection(3);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_sticon_grid).performClick();
        String both = input.getText().toString();
        // The second template must follow the first text whole, not be split at the cursor.
        assertTrue(both, both.startsWith(first) && both.substring(first.length()).matches("\\{\\{sticon\\(\\d+,\\d+\\)\\}\\}"));
        // Each inserted template carries its own SticonSpan, so there are two in all.
        assertEquals(2, input.getText().getSpans(0, input.length(), jp.garrator.couples.model.SticonSpan.class).length);
        // two sticons are a text, not a stamp
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        await(() -> partnersCount() == 1);
        assertEquals(both, post("/chats/list", "session_id", pair.partnerSession).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("message_text").getAsString());
    }

    @Test
    public void eachDayHasOneDateHeader() {
        java.time.LocalDate yesterday = java.time.LocalDate.now().minusDays(1);
        // The import holds two lines from yesterday, and two messages follow today, so the talk
        // spans two days.
        pair.imported(String.format("%04d/%02d/%02d(Mon)%n21:00\tHanako\tGood night%n21:01\tTaro\tNight!",
                yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth()));
        pair.partnerSays("Good morning");
        pair.iSay("Morning");
        TalkActivity talk = openTalk();
        await(() -> TalkScreens.rows(talk).contains("Good night") && TalkScreens.rows(talk).contains("Morning|"));
        // Rows 0 and 2 must start with a date header for yesterday and today; rows 1 and 3 must
        // not, because the header is drawn only in the first row of each day.
        String[] rows = TalkScreens.rows(talk).split("\n");
        assertTrue(rows[0], rows[0].matches("\\d{1,2}/\\d{1,2}\\(\\w+\\)\\|.*Good night.*"));
        assertFalse(rows[1], rows[1].matches("\\d{1,2}/\\d{1,2}\\(\\w+\\)\\|.*"));
        assertTrue(rows[2], rows[2].matches("\\d{1,2}/\\d{1,2}\\(\\w+\\)\\|.*Good morning.*"));
        assertFalse(rows[3], rows[3].matches("\\d{1,2}/\\d{1,2}\\(\\w+\\)\\|.*"));
    }

    @Test
    public void theDateSearchCannotOpenADayToCome() {
        TalkActivity talk = openTalk();
        // Menu item 3 opens the date search dialog; its button opens the calendar.
        TalkSearchTest.openMenuItem(talk, 3);
        await(() -> TalkScreens.dialogView(R.id.dialog_talk_date_search_button) != null);
        TalkScreens.dialogView(R.id.dialog_talk_date_search_button).performClick();
        await(() -> TalkScreens.dialogView(R.id.talk_months_infinite_pager) != null);
        android.view.View calendar = TalkScreens.dialogView(R.id.talk_months_infinite_pager).getRootView();
        GridView month = TalkSearchTest.shownMonth(calendar);
        java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
        int cell = -1;
        // Each cell's item is a date4j DateTime. The loop keeps the last cell whose month and day
        // match tomorrow.
        for (int i = 0; i < month.getAdapter().getCount(); i++) {
            hirondelle.date4j.DateTime d = (hirondelle.date4j.DateTime) month.getAdapter().getItem(i);
            if (d.getMonth() == tomorrow.getMonthValue() && d.getDay() == tomorrow.getDayOfMonth()) {
                cell = i;
            }
        }
        final int tapped = cell;
        await(() -> month.getChildAt(tapped) != null);
        // The cell for a day to come is shown disabled.
        assertFalse(month.getChildAt(tapped).isEnabled());
        // The tap is made anyway; after it the calendar must still be open.
        month.performItemClick(month.getChildAt(tapped), tapped, tapped);
        TalkScreens.idleFor(1);
        assertTrue(TalkScreens.dialogView(R.id.talk_months_infinite_pager) != null);
        // The server's date search counter stays at 0, so the tap used no search.
        assertEquals(0, post("/features/list", "session_id", pair.mySession).getAsJsonObject("data").get("chat_date_search_count").getAsInt());
    }
}
