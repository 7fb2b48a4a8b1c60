/*
 * Robolectric tests of the anniversary features, from their screens down to what StubServerRule
 * then holds. They cover creating a yearly anniversary, sharing today's card to the pair's photos,
 * and picking the home and profile anniversaries. They also cover editing an anniversary's frame
 * and turning the screen while the share panel is open. Data is seeded as the partner with
 * partnerEvent, the screens' asynchronous loads are awaited with waitFor, and results are read
 * back by posting queries to the stub. Several share tests let the upload's answer arrive after
 * the panel or the whole screen has gone, to check that the list stays open and the panel ends
 * closed.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.Manifest;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.view.HorizontalListView;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.calendar.CalendarTestSupport;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.ui.calendar.EventRecurrenceSettingActivity;
import jp.garrator.couples.ui.history.EventListActivity;
import jp.garrator.couples.util.RRuleUtils;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.tap;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.guardedClick;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.guardedMenu;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.nested;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.nestedOrNull;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.back;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.child;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.clickRow;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.finished;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.fragmentView;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.frames;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.open;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.rows;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.syncEvents;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.texts;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anniversary jobs, through their screens against the stand-in server. The card is drawn, hence native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnniversaryJobsTest {

    /**
     * Per-test server behind the static post, waitFor and waitUntilIdle helpers.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();
    /**
     * Per-test setup for the static CalendarTestSupport helpers imported above.
     */
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    /**
     * Opens the event list in one of its modes: ANNIVERSARY, ANNIVERSARY_SELECT_FROM_HOME or
     * ANNIVERSARY_SELECT_FROM_PROFILE.
     */
    private static EventListActivity list(int mode) {
        return open(EventListActivity.class, EventListActivity.createIntent(RuntimeEnvironment.getApplication(), mode));
    }

    @Test
    public void createsAYearlyAnniversaryThatTheListShows() {
        String partner = pairedUser();
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        guardedMenu(anniversaries, R.id.action_plus_event);
        EventCreateActivity create = child(anniversaries, EventCreateActivity.class);
        View page = fragmentView(create, AnniversaryCreateFragment.class);
        frames();
        ((EditText) page.findViewById(R.id.event_edit_title_edit_text)).setText("First date");

        // A date one year and three days back from a year ago, so it is a past day that comes
        // round again shortly.
        LocalDate day = today().minusYears(1).plusDays(3);
        page.findViewById(R.id.event_date).performClick();
        // The date row opens a DatePickerDialog under this tag. Its month is 0-based while Joda's
        // getMonthOfYear is 1-based, hence the minus one below: March, month 3, is passed as 2.
        DialogFragment picker = dialog(create, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        ((DatePickerDialog) picker.getDialog()).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        page.findViewById(R.id.event_edit_date_recurrence).performClick();
        EventRecurrenceSettingActivity repeat = child(create, EventRecurrenceSettingActivity.class);
        // The repeat screen's rows follow the order of RecurrenceFrequency, so YEARLY's ordinal is
        // the row to click.
        clickRow((ListView) repeat.findViewById(R.id.activity_event_alarm_setting_list_view), RRuleUtils.RecurrenceFrequency.YEARLY.ordinal());
        // Back to the create screen, which keeps the chosen repeat.
        back(create, repeat);

        create.findViewById(R.id.item_save).performClick();
        finished(anniversaries, create);
        // Reads back from the server the partner-visible event with this title, as it was saved.
        JsonObject sent = CalendarTestSupport.partnerEvent(partner, "First date");
        // The anniversary create page marks the event as memorial, and the repeat choice reaches
        // the server as an RRULE string.
        assertEquals(1, sent.get("is_memorial").getAsInt());
        assertEquals("FREQ=YEARLY", sent.get("recurrence").getAsString());
        ListView listView = (ListView) anniversaries.findViewById(R.id.fragment_anniversary_list_listview);
        waitFor(() -> rows(listView).contains("First date"));
    }

    /** The partner's wedding of two years ago today, a yearly anniversary; returns the partner's session id. */
    private static String weddingToday() {
        // The wedding starts exactly two years before today and repeats yearly, so today is one of
        // its anniversaries and the list offers its card.
        String partner = pairedUser();
        String day = today().minusYears(2).toString();
        partnerEvent(partner, "event_title", "Wedding", "start_at_text", day, "end_at_text", day, "is_all_day", "1",
                "is_memorial", "1", "recurrence", "FREQ=YEARLY");
        // Storage permissions are granted up front so the share flow's permission checks do not
        // stop it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return partner;
    }

    /** Opens the share panel of the list's card; returns its button that sends the card to the pair's photos. */
    private static View sharePanel(EventListActivity anniversaries) {
        // The share header becomes enabled only after the card's data has loaded.
        View share = anniversaries.findViewById(R.id.header_anniversary_list_share);
        waitFor(share::isEnabled);
        guardedClick(share);
        // The panel's couples button must be both present and on screen before it is returned.
        waitFor(() -> anniversaries.findViewById(R.id.include_share_button_couples) != null
                && anniversaries.findViewById(R.id.include_share_button_couples).isShown());
        return anniversaries.findViewById(R.id.include_share_button_couples);
    }

    /** The card went up as a photo of the pair. */
    private static void cardSent(String partner) {
        // Polls the partner's photo list until an entry contains "memorial_image". Waiting for
        // idle afterwards lets the app handle the upload's answer before the caller asserts.
        waitFor(() -> StubServerRule.post("/photos/list", "session_id", partner).toString().contains("memorial_image"));
        StubServerRule.waitUntilIdle();
    }

    /** Answers yes to the panel's question whether to send the card; its upload's answer comes later. */
    private static void sendCard(EventListActivity anniversaries) {
        // Found in the activity's fragments by tag; its positive button is pressed directly on the
        // AlertDialog.
        DialogFragment ask = nested(anniversaries, "TextAlertDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void todaysAnniversaryCardIsSharedToThePairsPhotos() {
        String partner = weddingToday();
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        guardedClick(sharePanel(anniversaries));
        tap(nested(anniversaries, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        // the card went up as a photo of the pair, and the panel closed
        cardSent(partner);
        // The panel closes once the upload's answer arrives, so this is polled rather than checked
        // once.
        waitFor(() -> nestedOrNull(anniversaries, ShareFragment.TAG) == null);
    }

    @Test
    public void aCardThatCouldNotGoUpCanBeSharedAgain() {
        weddingToday();
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        View couples = sharePanel(anniversaries);
        // From here the upload goes to a local address other than the stub's, so it fails.
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        try {
            guardedClick(couples);
            // the question is read for longer than the buttons' half-second lock after a tap
            sleep(600);
            tap(nested(anniversaries, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
            // Both signs that the failure has been handled: the spinner hidden and the question
            // gone.
            waitFor(() -> anniversaries.findViewById(R.id.fragment_share_anniversary_progress_bar).getVisibility() == View.GONE
                    && nestedOrNull(anniversaries, "TextAlertDialog") == null);
            StubServerRule.waitUntilIdle();
        } finally {
            // The stub's URL is restored before the second attempt below.
            System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, StubServerRule.url());
        }
        // the panel stays, and its button asks again
        guardedClick(couples);
        // Finding the question again shows that the failed upload left the panel usable.
        nested(anniversaries, "TextAlertDialog");
    }

    @Test
    public void aCardThatGoesUpWhileTheScreenIsAwayClosesItsPanel() {
        String partner = weddingToday();
        // A controller instead of open, so the test can take the screen through pause, state
        // saving and stop itself.
        ActivityController<EventListActivity> screen = Robolectric.buildActivity(EventListActivity.class,
                EventListActivity.createIntent(RuntimeEnvironment.getApplication(), EventListActivity.ANNIVERSARY)).setup();
        try {
            guardedClick(sharePanel(screen.get()));
            sendCard(screen.get());
            // the user goes home while the card goes up
            screen.pause().saveInstanceState(new Bundle()).stop();
            cardSent(partner);
            assertNull(nestedOrNull(screen.get(), ShareFragment.TAG));
        } finally {
            // The screen is destroyed even when the test fails.
            screen.destroy();
        }
    }

    @Test
    public void aCardThatGoesUpAfterItsPanelClosedKeepsTheListOpen() {
        String partner = weddingToday();
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        guardedClick(sharePanel(anniversaries));
        sendCard(anniversaries);
        // while the card goes up, the user asks to change it: the panel closes for the editor
        anniversaries.findViewById(R.id.fragment_share_anniversary_change).performClick();
        cardSent(partner);
        // The late answer must not bring the panel back, nor finish the list.
        assertNull(nestedOrNull(anniversaries, ShareFragment.TAG));
    }

    @Test
    public void theSharePanelKeepsItsCardWhenTheScreenTurnsAndBackClosesIt() {
        String partner = pairedUser();
        // Twenty days ahead and without a repeat rule: a plain upcoming anniversary.
        String day = today().plusDays(20).toString();
        partnerEvent(partner, "event_title", "Trip", "start_at_text", day, "end_at_text", day, "is_all_day", "1",
                "is_memorial", "1");
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        ListView listView = (ListView) anniversaries.findViewById(R.id.fragment_anniversary_list_listview);
        waitFor(() -> rows(listView).contains("Trip"));
        // The first data row comes after the list's headers.
        clickRow(listView, listView.getHeaderViewsCount());
        // The detail is built from the intent the list started, through a controller, so that
        // recreate() can turn it below.
        ActivityController<EventDetailActivity> detail = Robolectric.buildActivity(EventDetailActivity.class,
                shadowOf(anniversaries).getNextStartedActivityForResult().intent).setup();
        try {
            waitFor(() -> detail.get().findViewById(R.id.header_anniversary_detail_share) != null
                    && detail.get().findViewById(R.id.header_anniversary_detail_share).isEnabled());
            guardedClick(detail.get().findViewById(R.id.header_anniversary_detail_share));
            nested(detail.get(), ShareFragment.TAG);

            // the screen turns: the system makes the panel again
            detail.recreate();
            EventDetailActivity turned = detail.get();
            // The recreated panel must show its card image again without another tap.
            waitFor(() -> turned.findViewById(R.id.fragment_share_anniversary_postcard) != null
                    && ((ImageView) turned.findViewById(R.id.fragment_share_anniversary_postcard)).getDrawable() != null);
            turned.onBackPressed();
            // The frames() call runs on each polling round until the panel is gone.
            waitFor(() -> {
                frames();
                return nestedOrNull(turned, ShareFragment.TAG) == null;
            });
            // Back closed only the panel; the detail screen stays open.
            assertTrue(!turned.isFinishing());
        } finally {
            // The detail is torn down even when an assertion fails.
            detail.pause().stop().destroy();
        }
    }

    /**
     * Blocks the test thread in real time; an interrupt fails the test through an AssertionError.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void picksTheHomeAnniversary() {
        String partner = pairedUser();
        String day = today().minusYears(2).plusDays(5).toString();
        // The event id kept here is what the user's home anniversary must point to afterwards.
        long wedding = partnerEvent(partner, "event_title", "Wedding", "start_at_text", day, "end_at_text", day, "is_all_day", "1",
                "is_memorial", "1", "recurrence", "FREQ=YEARLY");
        // Synced before the pick screen opens, so its first load already has the wedding.
        syncEvents();
        EventListActivity pick = list(EventListActivity.ANNIVERSARY_SELECT_FROM_HOME);
        ListView listView = (ListView) pick.findViewById(android.R.id.list);
        waitFor(() -> rows(listView).contains("Wedding"));
        clickRow(listView, 1);
        frames();
        pick.findViewById(R.id.item_save).performClick();
        waitFor(pick::isFinishing);
        // Gson writes the JsonObject compactly, with no space after the colon, so the plain
        // substring match on the id works.
        JsonObject me = StubServerRule.post("/users/get", "session_id", Myself.find().getSessionId());
        assertTrue(me.toString(), me.toString().contains("\"home_anniversary_event_id\":" + wedding));
    }

    @Test
    public void picksTheAnniversariesShownInTheProfile() {
        String partner = pairedUser();
        String day = today().minusYears(1).plusDays(5).toString();
        partnerEvent(partner, "event_title", "First trip", "start_at_text", day, "end_at_text", day, "is_all_day", "1",
                "is_memorial", "1");
        syncEvents();
        EventListActivity pick = list(EventListActivity.ANNIVERSARY_SELECT_FROM_PROFILE);
        ListView listView = (ListView) pick.findViewById(android.R.id.list);
        waitFor(() -> rows(listView).contains("First trip"));
        clickRow(listView, 0);
        frames();
        pick.findViewById(R.id.item_save).performClick();
        waitFor(pick::isFinishing);
        // The profile choice is saved on the event itself, so the poll waits for its
        // show_in_profile flag to become 1.
        waitFor(() -> CalendarTestSupport.partnerEvent(partner, "First trip").get("show_in_profile").getAsInt() == 1);
    }

    @Test
    public void editsAnAnniversaryWithAnotherFrame() {
        String partner = pairedUser();
        String day = today().plusDays(20).toString();
        // The trip's id links the event to its local PostCard, checked at the end.
        long trip = partnerEvent(partner, "event_title", "Trip", "start_at_text", day, "end_at_text", day, "is_all_day", "1",
                "is_memorial", "1");
        EventListActivity anniversaries = list(EventListActivity.ANNIVERSARY);
        ListView listView = (ListView) anniversaries.findViewById(R.id.fragment_anniversary_list_listview);
        waitFor(() -> rows(listView).contains("Trip"));
        clickRow(listView, listView.getHeaderViewsCount());
        EventDetailActivity detail = child(anniversaries, EventDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.header_anniversary_detail_edit) != null);
        guardedClick(detail.findViewById(R.id.header_anniversary_detail_edit));
        EventEditActivity editor = child(detail, EventEditActivity.class);
        HorizontalListView frames = (HorizontalListView) editor.findViewById(R.id.fragment_edit_anniversary_frame_list);
        // At least two frames must be listed so index 1 exists, and the change-photo button
        // enabled shows the editor has loaded.
        waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getCount() > 1
                && editor.findViewById(R.id.fragment_edit_anniversary_change_photo).isEnabled());
        // Simulates tapping the second frame with a view made by the adapter for position 1, using
        // id 1.
        frames.performItemClick(frames.getAdapter().getView(1, null, frames), 1, 1);
        ((EditText) editor.findViewById(R.id.event_edit_title_edit_text)).setText("Our trip");
        frames();
        editor.findViewById(R.id.item_save).performClick();
        finished(detail, editor);
        // Looked up by the new title, so a match also shows the rename was saved.
        assertEquals("Our trip", CalendarTestSupport.partnerEvent(partner, "Our trip").get("event_title").getAsString());
        DecorationTheme second = (DecorationTheme) frames.getAdapter().getItem(1);
        // The event's local PostCard must now carry the second frame's theme, compared by
        // identity.
        assertEquals(second.getIdentity(), PostCard.findeByEventIdentify(trip).getDecorationTheme().getIdentity());
    }
}
