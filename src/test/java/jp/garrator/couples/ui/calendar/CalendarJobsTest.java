package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.util.RRuleUtils;

import com.google.gson.JsonObject;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.tap;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.back;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.child;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.clickRow;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.finished;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.texts;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar part's jobs, each driven through its screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    private static String at(LocalDate day, int hour) {
        return day.toString() + "T" + (hour < 10 ? "0" : "") + hour + ":00:00.000+09:00";
    }

    @Test
    public void monthCalendarShowsTheDaysEventsAndRepeats() {
        String partner = pairedUser();
        LocalDate today = new DateTime(org.joda.time.DateTimeZone.forID("Asia/Tokyo")).toLocalDate();
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(today, 19), "end_at_text", at(today, 21));
        LocalDate tomorrow = today.plusDays(1);
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        waitFor(() -> texts(list).contains("Dinner"));

        LocalDate nextWeek = tomorrow.plusDays(7);
        waitFor(() -> withTag(calendar.getWindow().getDecorView(), nextWeek) != null);
        withTag(calendar.getWindow().getDecorView(), nextWeek).performClick();
        waitFor(() -> texts(list).contains("Gym"));
    }

    @Test
    public void settingsChangeTheFirstDayOfTheWeekAndTheWeather() {
        pairedUser();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        waitFor(() -> texts(calendar.findViewById(R.id.couplescalendar_week_layout)).size() == 7);
        assertEquals("Sun", texts(calendar.findViewById(R.id.couplescalendar_week_layout)).get(0));

        shadowOf(calendar).clickMenuItem(R.id.action_calendar_setting);
        ShadowActivity.IntentForResult toSettings = shadowOf(calendar).getNextStartedActivityForResult();
        CalendarSettingActivity settings = Robolectric.buildActivity(CalendarSettingActivity.class, toSettings.intent).setup().get();
        waitFor(() -> "Sunday".equals(((TextView) settings.findViewById(R.id.calendar_setting_first_day_text_view)).getText().toString()));

        settings.findViewById(R.id.calendar_setting_first_day).performClick();
        ShadowActivity.IntentForResult toFirstDay = shadowOf(settings).getNextStartedActivityForResult();
        CalendarSettingFirstDayActivity firstDay = Robolectric.buildActivity(CalendarSettingFirstDayActivity.class, toFirstDay.intent).setup().get();
        firstDay.findViewById(R.id.calendar_setting_first_day_monday).performClick();
        firstDay.onBackPressed();
        shadowOf(settings).receiveResult(toFirstDay.intent, shadowOf(firstDay).getResultCode(), shadowOf(firstDay).getResultIntent());
        assertEquals("Monday", ((TextView) settings.findViewById(R.id.calendar_setting_first_day_text_view)).getText().toString());
        settings.findViewById(R.id.calendar_setting_weather).performClick();

        settings.onBackPressed();
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(Push.find().isWeatherEnabled());
        shadowOf(calendar).receiveResult(toSettings.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(calendar.findViewById(R.id.couplescalendar_week_layout)).size() == 7);
        assertEquals("Mon", texts(calendar.findViewById(R.id.couplescalendar_week_layout)).get(0));
        // the weather of the week comes from the server and shows in the day's header
        waitFor(() -> calendar.findViewById(R.id.header_daily_event_list_weather_text_view).isShown());
    }

    @Test
    public void createsARepeatingEventWithPlaceMemoAndReminder() {
        String partner = pairedUser();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        shadowOf(calendar).clickMenuItem(R.id.action_plus_event);
        EventCreateActivity create = child(calendar, EventCreateActivity.class);
        NormalEventCreateFragment page = (NormalEventCreateFragment) visible(create, NormalEventCreateFragment.class);
        View done = create.findViewById(R.id.item_save);

        // an empty title sends nothing
        assertFalse(done.isEnabled());
        done.performClick();
        waitFor(() -> true);
        assertFalse(create.isFinishing());

        ((EditText) page.getView().findViewById(R.id.event_edit_title_edit_text)).setText("Movie");
        ((EditText) page.getView().findViewById(R.id.edit_text_location)).setText("Cinema");
        ((EditText) page.getView().findViewById(R.id.event_body_url_thumb).findViewById(R.id.edit_text_url_thumbnail)).setText("Popcorn");

        // repeat weekly on Monday and Wednesday, until a month later
        page.getView().findViewById(R.id.event_edit_date_recurrence).performClick();
        EventRecurrenceSettingActivity repeat = child(create, EventRecurrenceSettingActivity.class);
        ListView frequencies = (ListView) repeat.findViewById(R.id.activity_event_alarm_setting_list_view);
        clickRow(frequencies, RRuleUtils.RecurrenceFrequency.WEEKLY.ordinal());
        ((View) repeat.findViewById(R.id.footer_setting_reccurence_message).getParent()).performClick();
        EventRecurrenceDayOfWeekSettingActivity days = child(repeat, EventRecurrenceDayOfWeekSettingActivity.class);
        ListView dayList = (ListView) days.findViewById(R.id.activity_event_alarm_setting_list_view);
        for (int i = 0; i < 7; i++) {
            dayList.setItemChecked(i, false);
        }
        clickRow(dayList, 0);
        clickRow(dayList, 2);
        back(repeat, days);
        back(create, repeat);
        page.getView().findViewById(R.id.event_edit_date_recurrence_end).performClick();
        EventRecurrenceEndSettingActivity end = child(create, EventRecurrenceEndSettingActivity.class);
        clickRow((ListView) end.findViewById(R.id.activity_event_alarm_setting_list_view), 1);
        back(create, end);

        // remind 10 minutes before, the partner only
        page.getView().findViewById(R.id.event_edit_alarm_timing).performClick();
        EventAlarmSettingActivity alarm = child(create, EventAlarmSettingActivity.class);
        clickRow((ListView) alarm.findViewById(R.id.activity_event_alarm_setting_list_view),
                EventAlarmSettingActivity.AlarmSettingItem.ALARM_10MINUTES_BEFORE.getPosition());
        back(create, alarm);
        page.getView().findViewById(R.id.event_edit_alarm_target).performClick();
        EventAlarmSettingTargetActivity target = child(create, EventAlarmSettingTargetActivity.class);
        clickRow((ListView) target.findViewById(R.id.activity_event_alarm_setting_list_view), 0);
        back(create, target);

        assertTrue(done.isEnabled());
        done.performClick();
        finished(calendar, create);

        JsonObject sent = partnerEvents(partner, "Movie");
        assertEquals("Cinema", sent.get("location").getAsString());
        assertEquals("Popcorn", sent.get("event_body").getAsString());
        assertTrue(sent.get("recurrence").getAsString(), sent.get("recurrence").getAsString().matches("FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=\\d{8}T235959Z"));
        assertEquals(10, sent.get("event_reminder_minutes").getAsInt());
        assertEquals(0, sent.get("event_reminder_to_me").getAsInt());
        assertEquals(1, sent.get("event_reminder_to_partner").getAsInt());
    }

    @Test
    public void detailOfARepeatTakesACommentAndAFavourite() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        long gym = partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        EventDetailActivity detail = openDetail(calendar, tomorrow.plusDays(7), "Gym");

        EditText comment = (EditText) detail.findViewById(R.id.comment_url_thumb).findViewById(R.id.edit_text_url_thumbnail);
        comment.setText("See you there");
        detail.findViewById(R.id.fragment_comment_button).performClick();
        waitFor(() -> comment.getText().length() == 0 && texts(detail.findViewById(android.R.id.list)).contains("See you there"));
        // the occurrence became an event of its own on the server, with the comment
        assertEquals(1, partnerOccurrence(partner, gym).get("comments_count").getAsInt());

        detail.findViewById(R.id.header_event_detail_action_favorite).performClick();
        waitFor(() -> partnerOccurrence(partner, gym).get("is_favorite").getAsInt() == 1);
    }

    @Test
    public void deletesOneRepeatThenAllFutureOnes() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);

        EventDetailActivity detail = openDetail(calendar, tomorrow.plusDays(7), "Gym");
        detail.findViewById(R.id.header_event_detail_action_delete).performClick();
        tap(dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_NEGATIVE);
        finished(calendar, detail);
        showDay(calendar, tomorrow.plusDays(7));
        waitFor(() -> !texts(list).contains("Gym"));
        showDay(calendar, tomorrow.plusDays(14));
        waitFor(() -> texts(list).contains("Gym"));

        detail = openDetail(calendar, tomorrow.plusDays(14), "Gym");
        detail.findViewById(R.id.header_event_detail_action_delete).performClick();
        tap(dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        finished(calendar, detail);
        showDay(calendar, tomorrow.plusDays(21));
        waitFor(() -> !texts(list).contains("Gym"));
        showDay(calendar, tomorrow);
        waitFor(() -> texts(list).contains("Gym"));
    }

    /** Taps the day in the calendar, then the plan in the day list; returns its detail screen. */
    private static EventDetailActivity openDetail(CalendarActivity calendar, LocalDate day, String title) {
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        showDay(calendar, day);
        waitFor(() -> texts(list).contains(title));
        clickRow(list, 0);
        EventDetailActivity detail = child(calendar, EventDetailActivity.class);
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains(title));
        return detail;
    }

    private static LocalDate today() {
        return new DateTime(org.joda.time.DateTimeZone.forID("Asia/Tokyo")).toLocalDate();
    }

    /** Taps the day's cell in the month calendar. */
    private static void showDay(CalendarActivity calendar, LocalDate day) {
        waitFor(() -> withTag(calendar.getWindow().getDecorView(), day) != null);
        withTag(calendar.getWindow().getDecorView(), day).performClick();
        waitFor(() -> true);
    }

    /** The partner's copy of the occurrence that became an event of its own. */
    private static JsonObject partnerOccurrence(String partner, long recurringId) {
        for (com.google.gson.JsonElement e : StubServerRule.post("/events/list", "session_id", partner).getAsJsonArray("data")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("recurring_event_id") && o.get("recurring_event_id").getAsLong() == recurringId) {
                return o;
            }
        }
        throw new AssertionError("No occurrence of " + recurringId);
    }

    /** The partner's copy of the event with the title, from the server. */
    private static JsonObject partnerEvents(String partner, String title) {
        for (com.google.gson.JsonElement e : StubServerRule.post("/events/list", "session_id", partner).getAsJsonArray("data")) {
            if (title.equals(e.getAsJsonObject().get("event_title").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("The partner has no " + title);
    }

    /** The fragment of the type that the activity shows. */
    private static android.support.v4.app.Fragment visible(android.support.v4.app.FragmentActivity activity, Class<?> type) {
        waitFor(() -> true);
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }
}
