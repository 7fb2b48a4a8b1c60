/*
 * Robolectric tests that drive the history screens end to end against StubServerRule. Each test
 * first seeds data by posting to the stub as the paired partner, through pairedUser, partnerEvent
 * or partnerSays. It then opens a screen and polls with waitFor until the asynchronous loads reach
 * the list. Finally it clicks rows, menus or buttons and checks which activity starts, or what the
 * screen and the server now show. Two tests point ServerUrlHolder.SERVER_URL_PROPERTY at another
 * address and restore it in a finally block, because a system property outlives the test and would
 * otherwise leak into the tests that follow.
 */
package jp.garrator.couples.ui.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.widget.ListView;

import org.joda.time.LocalDate;

import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.ui.other.OtherFragment.GridMenuType;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.testing.StubServerRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import jp.garrator.couples.ui.calendar.CalendarActivity;
import jp.garrator.couples.ui.calendar.CalendarTestSupport;
import jp.garrator.couples.ui.calendar.EventCreateActivity;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.at;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.child;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.clickRow;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.finished;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.guardedClick;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.guardedMenu;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.open;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.nestedOfType;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.rows;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.syncEvents;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the history part (upcoming plans, timeline, favourites, notices, chat detail), through their screens.
 * Native graphics: the screens lay out for real, so that a list's smooth scroll to a new comment comes to its end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobsTest {

    /**
     * Per-test server; the static post, waitFor and waitUntilIdle helpers used below work against
     * it.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();
    /**
     * Also a rule, so the static helpers imported from CalendarTestSupport (pairedUser, open,
     * child, rows and so on) run inside its per-test setup.
     */
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    @Test
    public void upcomingPlansListTheRepeatsAndLeadToDetailCreateAndCalendar() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(tomorrow, 19), "end_at_text", at(tomorrow, 21));
        // Only this plan repeats, so any second "Gym" row can come only from the weekly rule being
        // expanded into occurrences.
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");

        // NORMAL is the list mode for upcoming plans; the anniversary modes of the same activity
        // are exercised elsewhere.
        EventListActivity upcoming = open(EventListActivity.class, EventListActivity.createIntent(RuntimeEnvironment.getApplication(), EventListActivity.NORMAL));
        ListView list = (ListView) upcoming.findViewById(android.R.id.list);
        // A later "Gym" index than the first one means at least two occurrences are listed, not
        // just the stored plan.
        waitFor(() -> rows(list).contains("Dinner") && rows(list).lastIndexOf("Gym") > rows(list).indexOf("Gym"));

        // Any row leads to the detail screen, so the first row is enough here; child is then
        // expected to yield the started EventDetailActivity.
        clickRow(list, 0);
        child(upcoming, EventDetailActivity.class);
        // The plus action leads to the create screen, checked the same way as the detail.
        guardedMenu(upcoming, R.id.action_plus_event);
        child(upcoming, EventCreateActivity.class);
        // The calendar item leaves the list: the list must be finishing, and the next started
        // intent must name CalendarActivity.
        upcoming.findViewById(R.id.item_calendar_relative).performClick();
        assertTrue(upcoming.isFinishing());
        assertTrue(CalendarActivity.class.getName().equals(shadowOf(upcoming).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void upcomingPlansDropThePlanDeletedInItsDetail() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(tomorrow, 19), "end_at_text", at(tomorrow, 21));
        EventListActivity upcoming = open(EventListActivity.class, EventListActivity.createIntent(RuntimeEnvironment.getApplication(), EventListActivity.NORMAL));
        ListView list = (ListView) upcoming.findViewById(android.R.id.list);
        waitFor(() -> rows(list).contains("Dinner"));
        clickRow(list, 0);
        EventDetailActivity detail = child(upcoming, EventDetailActivity.class);
        // The delete button exists only once the detail has loaded its plan, and a click on a
        // disabled view does nothing. That is why the poll waits for it to be both present and
        // enabled.
        waitFor(() -> detail.findViewById(R.id.header_event_detail_action_delete) != null
                && detail.findViewById(R.id.header_event_detail_action_delete).isEnabled());
        detail.findViewById(R.id.header_event_detail_action_delete).performClick();
        // The delete asks first; pressing the positive button of the TextAlertDialog confirms it.
        WelcomeFlow.tap(WelcomeFlow.dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        // The detail closes back onto the list that started it.
        finished(upcoming, detail);
        // The list reloads on its return, and the deleted plan must be gone from it.
        waitFor(() -> !rows(list).contains("Dinner"));
    }

    /** The position of the stream row (history, favourites) showing the plan or message. */
    private static int streamOf(ListView list, String text) {
        // list.getAdapter() is the list's own adapter, headers and footers included, so the
        // returned index is a list position that clickRow and getFirstVisiblePosition use alike.
        // Items that are not a Stream are skipped, the first match wins, and no match fails the
        // test naming the text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Stream) {
                Stream stream = (Stream) item;
                if ((stream.getEvent() != null && text.equals(stream.getEvent().getEventTitle()))
                        || (stream.getTalkMessage() != null && text.equals(stream.getTalkMessage().getText()))) {
                    return i;
                }
            }
        }
        throw new AssertionError("No row of " + text);
    }

    /** A talk message that the partner sends; returns its display time in seconds, as the app's links carry it. */
    private static double partnerSays(String partner, String text) {
        // Posts as the partner; the reply's "data" array holds the chat messages, among them the
        // new one.
        JsonObject reply = StubServerRule.post("/chats/create", "session_id", partner, "message_text", text);
        for (JsonElement e : reply.getAsJsonArray("data")) {
            if (text.equals(e.getAsJsonObject().get("message_text").getAsString())) {
                // Kept as a double for the favourite call, which needs the same instant the app's
                // links carry.
                return e.getAsJsonObject().get("display_at").getAsDouble();
            }
        }
        // No message with that text: the whole reply goes into the failure.
        throw new AssertionError(reply.toString());
    }

    @Test
    public void historyListsThePlansJumpsToADayAndOpensOne() {
        String partner = pairedUser();
        partnerEvent(partner, "event_title", "Picnic", "start_at_text", at(today(), 0), "end_at_text", at(today(), 1));
        // Twelve past days of walks make the list long enough for "Walk 12" to lie well below the
        // first screen.
        for (int day = 1; day <= 12; day++) {
            partnerEvent(partner, "event_title", "Walk " + day, "start_at_text", at(today().minusDays(day), 9), "end_at_text", at(today().minusDays(day), 10));
        }
        // Synced before the history screen opens, so its first load already holds all thirteen
        // plans.
        syncEvents();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemActivity.class);
        // MenuItemActivity shows the menu whose id comes in the "MENU" extra; the HISTORY id gives
        // the history list.
        intent.putExtra("MENU", GridMenuType.HISTORY.menuId);
        MenuItemActivity history = open(MenuItemActivity.class, intent);
        ListView list = (ListView) history.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && rows(list).contains("Picnic") && rows(list).contains("Walk 12"));

        // the calendar jumps to the day's row, far down the list
        guardedMenu(history, R.id.action_bar_history_calendar);
        HistoryCalendarFragment calendar = (HistoryCalendarFragment) WelcomeFlow.dialog(history, "HistoryCalendarFragment");
        // The date is handed straight to the calendar's listener instead of tapping its grid; the
        // view argument is null.
        calendar.getCaldroidListener().onSelectDate(today().minusDays(11).toDate(), null);
        // The jump must leave the top, and the first visible row must be within one screen of
        // "Walk 12". For example, with "Walk 12" at row 13 and 6 rows on screen, the first visible
        // position must be at least 7.
        waitFor(() -> list.getFirstVisiblePosition() > 0 && list.getFirstVisiblePosition() >= streamOf(list, "Walk 12") - list.getChildCount());

        // Back at a row found by content rather than position, the plan of today still opens its
        // detail.
        clickRow(list, streamOf(list, "Picnic"));
        child(history, EventDetailActivity.class);
    }

    @Test
    public void aQaCardClosedBeforeItsImageCameLeavesTheFavouritesOpen() {
        String partner = pairedUser();
        String me = Myself.find().getSessionId();
        StubServerRule.post("/answers/update", "session_id", partner, "question_id", "2", "answer_body", "Yesterday");
        StubServerRule.post("/answers/update", "session_id", me, "question_id", "2", "answer_body", "Today");
        StubServerRule.post("/question_favorites/create", "session_id", me, "question_id", "2");
        FavoriteActivity favorites = open(FavoriteActivity.class);
        waitFor(() -> favorites.findViewById(R.id.item_qa_card_edit) != null);
        // The card's edit button opens the postcard panel, whose image then starts loading.
        favorites.findViewById(R.id.item_qa_card_edit).performClick();
        waitFor(() -> favorites.findViewById(R.id.fragment_share_anniversary_postcard) != null);
        // back, while the card's image still comes
        favorites.onBackPressed();
        // Lets the card's image request finish after the back press, so its late answer lands on a
        // closed panel.
        StubServerRule.waitUntilIdle();
        // Back closed only the panel: the favourites screen stays open.
        assertTrue(!favorites.isFinishing());
    }

    @Test
    public void favouritesListAMessageWhoseDetailTakesAComment() {
        String partner = pairedUser();
        double at = partnerSays(partner, "Remember this");
        // The favourite is keyed by the message's display time. BigDecimal's plain string keeps a
        // value such as 1.700000000123E9 as "1700000000.123" rather than in exponent form.
        StubServerRule.post("/chat_favorites/create", "session_id", Myself.find().getSessionId(), "created_at", java.math.BigDecimal.valueOf(at).toPlainString());
        FavoriteActivity favorites = open(FavoriteActivity.class);
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        // The list view is checked for null as well, since the lookup above ran before this poll.
        waitFor(() -> list != null && list.getAdapter() != null && rows(list).contains("Remember this"));
        // the blank space below the list (its last footer) takes a tap and opens nothing
        assertTrue(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
        clickRow(list, list.getAdapter().getCount() - 1);
        clickRow(list, streamOf(list, "Remember this"));
        ChatDetailActivity detail = child(favorites, ChatDetailActivity.class);
        ListView comments = (ListView) detail.findViewById(android.R.id.list);
        waitFor(() -> comments.getAdapter() != null && rows(comments).contains("Remember this"));
        // the comment is written once the detail's comment load is done (a load still running would set its older list)
        StubServerRule.waitUntilIdle();
        // The comment box is nested inside the comment_url_thumb view, so it is looked up within
        // that view.
        EditText comment = (EditText) detail.findViewById(R.id.comment_url_thumb).findViewById(R.id.edit_text_url_thumbnail);
        comment.setText("Let's go again");
        guardedClick(detail.findViewById(R.id.fragment_comment_button));
        // A sent comment clears the box and comes back as a row of the detail's list.
        waitFor(() -> comment.getText().length() == 0 && rows(comments).contains("Let's go again"));
    }

    @Test
    public void favouritesOfflineWithNoneSavedSayThereAreNone() {
        pairedUser();
        // For this test the app's server URL is a local address other than the stub's, so the
        // favourites load fails.
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        try {
            FavoriteActivity favorites = open(FavoriteActivity.class);
            // Lets the failing requests settle before the empty state is read.
            StubServerRule.waitUntilIdle();
            View empty = favorites.findViewById(R.id.no_favorite_memory);
            assertEquals(View.VISIBLE, empty.getVisibility());
            // the fragment's own spinner, next to the empty view (the list's footer holds one of the same id)
            ViewGroup root = (ViewGroup) empty.getParent();
            assertEquals(View.GONE, root.getChildAt(root.indexOfChild(empty) + 1).getVisibility());
        } finally {
            // Restores the stub's URL even when an assertion fails, since the property is
            // process-wide.
            System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, StubServerRule.url());
        }
    }

    @Test
    public void favouritesLeftJustAfterAnUpdatePushDropTheirReload() {
        pairedUser();
        // Built through a controller, so the test can drive the lifecycle step by step after
        // leaving.
        ActivityController<FavoriteActivity> favorites = Robolectric.buildActivity(FavoriteActivity.class).setup();
        StubServerRule.waitUntilIdle();
        // a push of the partner's new photo: the open list reloads a moment later, but the user has gone back
        favorites.get().sendBroadcast(new Intent(TargetItem.PHOTOS.getAction()).addCategory(Intent.CATEGORY_DEFAULT));
        // Runs the pending main-thread work, the receiver included, but not the reload it
        // schedules for later.
        shadowOf(Looper.getMainLooper()).idle();
        favorites.get().onBackPressed();
        // The screen is fully torn down before the scheduled reload's time comes.
        favorites.pause().stop().destroy();
        // Advances the main looper's clock by five seconds, past the reload. The test has no
        // assertion, so it fails only if that reload or its request throws after the screen is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StubServerRule.waitUntilIdle();
    }

    @Test
    public void noticesListThePartnersNewsAndOpenTheirTargets() {
        String partner = pairedUser();
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(today(), 19), "end_at_text", at(today(), 21));
        MainActivity main = open(MainActivity.class);
        // Switches the main screen to the notices tab, whose fragment sits nested inside it.
        main.pageChange(ActionBarTabItem.NOTICE.getId());
        NotificationFragment notices = (NotificationFragment) nestedOfType(main, NotificationFragment.class);
        waitFor(() -> notices.getView() != null);
        ListView list = (ListView) notices.getView().findViewById(R.id.fragment_notification_list_view);
        // rows(list) is matched as a whole string, because a notice's text only contains the
        // plan's title among other words.
        waitFor(() -> list.getAdapter() != null && rows(list).toString().contains("Dinner"));

        // Without a break the loop keeps the last notice whose target contains "events".
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Notification && ((Notification) item).getTarget().contains("events")) {
                row = i;
            }
        }
        clickRow(list, row);
        // The click starts an activity instead of changing this screen; resolve maps that intent
        // to the component it would open.
        Intent target = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), WelcomeFlow.resolve(target).getClassName());
        // The same intent is opened as a real screen, so the link's own loading path runs.
        EventDetailActivity detail = open(EventDetailActivity.class, target);
        // the link's screen adds its detail (and its list) once the plan has come from the server
        waitFor(() -> detail.findViewById(android.R.id.list) != null);
        ListView header = (ListView) detail.findViewById(android.R.id.list);
        waitFor(() -> header.getAdapter() != null && rows(header).contains("Dinner"));
    }
}
