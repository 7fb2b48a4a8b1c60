/*
 * Runs the calendar's jobs end to end under Robolectric: each test drives screens with clicks,
 * then checks the rows shown and the JSON the server holds. Most tests begin with pairedUser and
 * put events in place through partnerEvent or StubServerRule.post. They then open CalendarActivity
 * or a channel screen. Screens fill in after server calls, so checks poll with waitFor instead of
 * reading once. The private helpers chain: retitle calls openDetail, which calls showDay, and
 * subscribe finds its row with channelIndex; detailTexts and partnerOccurrence read the detail
 * screen and the server for the assertions.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AnniversaryWebViewDialog;
import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.receiver.AlarmBroadcastReceiver;
import jp.garrator.couples.service.AlarmIntentService;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.util.RRuleUtils;

import com.google.gson.JsonObject;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.tap;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.at;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.back;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.child;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.clickRow;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.finished;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.fragmentView;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.guardedClick;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.nestedOfType;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.open;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.rows;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.texts;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.today;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar part's jobs, each driven through its screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * Two JUnit rules run around every test: StubServerRule answers the app's requests and the
     * posts made here, and CalendarTestSupport is the rule of the class whose static helpers are
     * imported above.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    /**
     * Today gets Dinner from 19 to 21 and tomorrow gets a weekly Gym; Dinner shows without any
     * tap, and the tap a week after tomorrow checks that the repeat is expanded beyond its first
     * day.
     */
    @Test
    public void monthCalendarShowsTheDaysEventsAndRepeats() {
        String partner = pairedUser();
        LocalDate today = today();
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(today, 19), "end_at_text", at(today, 21));
        LocalDate tomorrow = today.plusDays(1);
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");

        CalendarActivity calendar = open(CalendarActivity.class);
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        waitFor(() -> rows(list).contains("Dinner"));

        // If tomorrow is day 11 of the month, the weekly Gym has its second occurrence on day 18,
        // and that cell is tapped.
        LocalDate nextWeek = tomorrow.plusDays(7);
        // The month may not be drawn yet, so the test waits for the view tagged with that day
        // before clicking it.
        waitFor(() -> withTag(calendar.getWindow().getDecorView(), nextWeek) != null);
        withTag(calendar.getWindow().getDecorView(), nextWeek).performClick();
        waitFor(() -> rows(list).contains("Gym"));
    }

    /**
     * Changes three settings through the settings screens and checks that each one takes effect:
     * the week header's first label, the weather flag in Push with its header text, and the
     * holiday header on the next new year's day.
     */
    @Test
    public void settingsChangeTheFirstDayOfTheWeekTheWeatherAndTheHolidays() {
        pairedUser();
        CalendarActivity calendar = open(CalendarActivity.class);
        // Seven labels mean the week header is built, and with the default setting it starts on
        // Sunday.
        waitFor(() -> texts(calendar.findViewById(R.id.couplescalendar_week_layout)).size() == 7);
        assertEquals("Sun", texts(calendar.findViewById(R.id.couplescalendar_week_layout)).get(0));

        shadowOf(calendar).clickMenuItem(R.id.action_calendar_setting);
        // The settings screen is started for a result, so the recorded request is kept to hand
        // that result back to the calendar later.
        ShadowActivity.IntentForResult toSettings = shadowOf(calendar).getNextStartedActivityForResult();
        CalendarSettingActivity settings = open(CalendarSettingActivity.class, toSettings.intent);
        waitFor(() -> "Sunday".equals(((TextView) settings.findViewById(R.id.calendar_setting_first_day_text_view)).getText().toString()));

        settings.findViewById(R.id.calendar_setting_first_day).performClick();
        ShadowActivity.IntentForResult toFirstDay = shadowOf(settings).getNextStartedActivityForResult();
        CalendarSettingFirstDayActivity firstDay = open(CalendarSettingFirstDayActivity.class, toFirstDay.intent);
        firstDay.findViewById(R.id.calendar_setting_first_day_monday).performClick();
        // Back closes the first-day screen with its result, which is then passed to settings by
        // hand through receiveResult.
        firstDay.onBackPressed();
        shadowOf(settings).receiveResult(toFirstDay.intent, shadowOf(firstDay).getResultCode(), shadowOf(firstDay).getResultIntent());
        assertEquals("Monday", ((TextView) settings.findViewById(R.id.calendar_setting_first_day_text_view)).getText().toString());
        settings.findViewById(R.id.calendar_setting_weather).performClick();
        settings.findViewById(R.id.calendar_setting_show_holiday).performClick();
        // Taiwan is added to the holidays already on, so the label reads Japan, Taiwan once back
        // returns to settings.
        CalendarSettingHolidayActivity holidays = child(settings, CalendarSettingHolidayActivity.class);
        holidays.findViewById(R.id.calendar_setting_holiday_taiwan).performClick();
        back(settings, holidays);
        assertEquals("Japan, Taiwan", ((TextView) settings.findViewById(R.id.calendar_setting_show_holiday_text_view)).getText().toString());

        settings.onBackPressed();
        waitFor(settings::isFinishing);
        // Leaving settings reports RESULT_OK, and the weather switch is already saved in Push
        // before the calendar gets the result.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(Push.find().isWeatherEnabled());
        // The calendar gets the result with no data and then rebuilds its week header to start on
        // Monday.
        shadowOf(calendar).receiveResult(toSettings.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(calendar.findViewById(R.id.couplescalendar_week_layout)).size() == 7);
        assertEquals("Mon", texts(calendar.findViewById(R.id.couplescalendar_week_layout)).get(0));
        // the weather of the week comes from the server and shows in the day's header, as do the holidays
        waitFor(() -> calendar.findViewById(R.id.header_daily_event_list_weather_text_view).getVisibility() == View.VISIBLE);
        // The pager moves by the whole months from this month's first day to next year's first
        // day, so from the tenth month it moves 3 pages; passing false skips the scroll animation.
        LocalDate newYear = new LocalDate(today().getYear() + 1, 1, 1);
        ViewPager months = (ViewPager) calendar.findViewById(R.id.couplescalendar_pager);
        months.setCurrentItem(months.getCurrentItem() + Months.monthsBetween(today().withDayOfMonth(1), newYear).getMonths(), false);
        showDay(calendar, newYear);
        TextView holiday = (TextView) calendar.findViewById(R.id.header_daily_event_list_holiday_text_view);
        // both regions' holidays, Japan's first
        waitFor(() -> holiday.getText().toString().equals(" - New Year's Day，New Year's Day"));
    }

    /**
     * Builds a weekly Monday and Wednesday event with place, memo, end and reminder through the
     * create screen and its setting screens, then checks every field the server received.
     */
    @Test
    public void createsARepeatingEventWithPlaceMemoAndReminder() {
        String partner = pairedUser();
        CalendarActivity calendar = open(CalendarActivity.class);
        shadowOf(calendar).clickMenuItem(R.id.action_plus_event);
        EventCreateActivity create = child(calendar, EventCreateActivity.class);
        View page = fragmentView(create, NormalEventCreateFragment.class);
        View done = create.findViewById(R.id.item_save);

        // an empty title sends nothing
        assertFalse(done.isEnabled());
        // Tapping the disabled save must leave the create screen open.
        done.performClick();
        waitFor(() -> true);
        assertFalse(create.isFinishing());

        ((EditText) page.findViewById(R.id.event_edit_title_edit_text)).setText("Movie");
        ((EditText) page.findViewById(R.id.edit_text_location)).setText("Cinema");
        ((EditText) page.findViewById(R.id.event_body_url_thumb).findViewById(R.id.edit_text_url_thumbnail)).setText("Popcorn");

        // repeat weekly on Monday and Wednesday, until a month later
        page.findViewById(R.id.event_edit_date_recurrence).performClick();
        EventRecurrenceSettingActivity repeat = child(create, EventRecurrenceSettingActivity.class);
        ListView frequencies = (ListView) repeat.findViewById(R.id.activity_event_alarm_setting_list_view);
        // The frequency row is picked by the enum's ordinal, so the list's order must follow
        // RecurrenceFrequency.
        clickRow(frequencies, RRuleUtils.RecurrenceFrequency.WEEKLY.ordinal());
        ((View) repeat.findViewById(R.id.footer_setting_reccurence_message).getParent()).performClick();
        EventRecurrenceDayOfWeekSettingActivity days = child(repeat, EventRecurrenceDayOfWeekSettingActivity.class);
        ListView dayList = (ListView) days.findViewById(R.id.activity_event_alarm_setting_list_view);
        // All seven rows are cleared first, so only the two clicked rows stay checked: Monday at 0
        // and Wednesday at 2, as the BYDAY=MO,WE check shows.
        for (int i = 0; i < 7; i++) {
            dayList.setItemChecked(i, false);
        }
        clickRow(dayList, 0);
        clickRow(dayList, 2);
        // Screens are closed innermost first: the days screen back to repeat, then repeat back to
        // create.
        back(repeat, days);
        back(create, repeat);
        page.findViewById(R.id.event_edit_date_recurrence_end).performClick();
        EventRecurrenceEndSettingActivity end = child(create, EventRecurrenceEndSettingActivity.class);
        // Row 1 of the end list sets the end that the UNTIL part of the rule is checked for.
        clickRow((ListView) end.findViewById(R.id.activity_event_alarm_setting_list_view), 1);
        back(create, end);

        // remind 10 minutes before, the partner only
        page.findViewById(R.id.event_edit_alarm_timing).performClick();
        EventAlarmSettingActivity alarm = child(create, EventAlarmSettingActivity.class);
        // The reminder row is found by the item's own position rather than by a fixed index.
        clickRow((ListView) alarm.findViewById(R.id.activity_event_alarm_setting_list_view),
                EventAlarmSettingActivity.AlarmSettingItem.ALARM_10MINUTES_BEFORE.getPosition());
        back(create, alarm);
        page.findViewById(R.id.event_edit_alarm_target).performClick();
        EventAlarmSettingTargetActivity target = child(create, EventAlarmSettingTargetActivity.class);
        // Row 0 of the target list is the partner only, which the sent flags show as
        // reminder_to_me 0 and reminder_to_partner 1.
        clickRow((ListView) target.findViewById(R.id.activity_event_alarm_setting_list_view), 0);
        back(create, target);

        assertTrue(done.isEnabled());
        done.performClick();
        finished(calendar, create);

        // The two-argument partnerEvent is read as the server's JSON for the event titled Movie.
        JsonObject sent = partnerEvent(partner, "Movie");
        assertEquals("Cinema", sent.get("location").getAsString());
        assertEquals("Popcorn", sent.get("event_body").getAsString());
        // The rule must end in UNTIL, eight digits and T235959Z, the last second of that day in
        // UTC; the rule itself is the failure message, so a mismatch shows what was sent.
        assertTrue(sent.get("recurrence").getAsString(), sent.get("recurrence").getAsString().matches("FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=\\d{8}T235959Z"));
        assertEquals(10, sent.get("event_reminder_minutes").getAsInt());
        assertEquals(0, sent.get("event_reminder_to_me").getAsInt());
        assertEquals(1, sent.get("event_reminder_to_partner").getAsInt());
    }

    /**
     * Comments on the second week's Gym, edits and then deletes that comment from its menu, and
     * marks the occurrence a favourite, checking the server's occurrence after each step.
     */
    @Test
    public void detailOfARepeatTakesCommentsAndAFavourite() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        long gym = partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");
        CalendarActivity calendar = open(CalendarActivity.class);
        // Tomorrow plus 7 is the second occurrence, so the comment goes to a single week rather
        // than to the first event.
        EventDetailActivity detail = openDetail(calendar, tomorrow.plusDays(7), "Gym");

        EditText comment = (EditText) detail.findViewById(R.id.comment_url_thumb).findViewById(R.id.edit_text_url_thumbnail);
        comment.setText("See you there");
        guardedClick(detail.findViewById(R.id.fragment_comment_button));
        // The send counts as done once the box is empty and the comment is in the list.
        waitFor(() -> comment.getText().length() == 0 && detailTexts(detail).contains("See you there"));
        // the occurrence became an event of its own on the server, with the comment
        assertEquals(1, partnerOccurrence(partner, gym).get("comments_count").getAsInt());

        // my comment's menu: edit it, then delete it
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        commentMenu(list, R.id.edit_comment);
        EditCommentActivity edit = child(detail, EditCommentActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_url_thumbnail)).setText("See you at six");
        guardedClick(edit.findViewById(R.id.item_save));
        finished(detail, edit);
        waitFor(() -> detailTexts(detail).contains("See you at six"));
        commentMenu(list, R.id.delete_comment);
        // The positive button of the confirmation dialog deletes the comment, and the server's
        // count drops back to 0.
        tap(dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !detailTexts(detail).contains("See you at six"));
        assertEquals(0, partnerOccurrence(partner, gym).get("comments_count").getAsInt());

        detail.findViewById(R.id.header_event_detail_action_favorite).performClick();
        // The favourite is checked on the occurrence, not on the repeating event.
        waitFor(() -> partnerOccurrence(partner, gym).get("is_favorite").getAsInt() == 1);
    }

    /**
     * Deleting with the negative button removes only that week; the positive button removes that
     * week and every later one but leaves earlier weeks.
     */
    @Test
    public void deletesOneRepeatThenAllFutureOnes() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");
        CalendarActivity calendar = open(CalendarActivity.class);
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);

        EventDetailActivity detail = openDetail(calendar, tomorrow.plusDays(7), "Gym");
        detail.findViewById(R.id.header_event_detail_action_delete).performClick();
        tap(dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_NEGATIVE);
        finished(calendar, detail);
        // After the single delete, week two is empty while week three still shows Gym.
        showDay(calendar, tomorrow.plusDays(7));
        waitFor(() -> !rows(list).contains("Gym"));
        showDay(calendar, tomorrow.plusDays(14));
        waitFor(() -> rows(list).contains("Gym"));

        detail = openDetail(calendar, tomorrow.plusDays(14), "Gym");
        detail.findViewById(R.id.header_event_detail_action_delete).performClick();
        tap(dialog(detail, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        finished(calendar, detail);
        // After deleting from week three on, week four is empty, but the first week, tomorrow,
        // keeps Gym.
        showDay(calendar, tomorrow.plusDays(21));
        waitFor(() -> !rows(list).contains("Gym"));
        showDay(calendar, tomorrow);
        waitFor(() -> rows(list).contains("Gym"));
    }

    /**
     * Retitles week two alone as Yoga, then week three and later as Swim, then checks each week's
     * title and how the server split the series.
     */
    @Test
    public void editsOneRepeatThenAllFutureOnes() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        long gym = partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");
        CalendarActivity calendar = open(CalendarActivity.class);
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);

        retitle(calendar, tomorrow.plusDays(7), "Gym", "Yoga", DialogInterface.BUTTON_NEGATIVE);
        // the edited occurrence shows once, as its own event
        assertFalse(rows(list).contains("Gym"));
        showDay(calendar, tomorrow.plusDays(14));
        waitFor(() -> rows(list).contains("Gym"));

        retitle(calendar, tomorrow.plusDays(14), "Gym", "Swim", DialogInterface.BUTTON_POSITIVE);
        showDay(calendar, tomorrow.plusDays(21));
        waitFor(() -> rows(list).contains("Swim"));
        showDay(calendar, tomorrow);
        waitFor(() -> rows(list).contains("Gym"));
        showDay(calendar, tomorrow.plusDays(7));
        waitFor(() -> rows(list).contains("Yoga"));
        // on the server the first series now ends before the third week, and the rest is a series of its own
        String rule = partnerEvent(partner, "Gym").get("recurrence").getAsString();
        // The first series now has UNTIL right after FREQ=WEEKLY, Swim has recurring_event_id 0,
        // and partnerOccurrence finds the event linked to gym.
        assertTrue(rule, rule.startsWith("FREQ=WEEKLY;UNTIL="));
        assertEquals(0, partnerEvent(partner, "Swim").get("recurring_event_id").getAsLong());
        assertEquals(gym, partnerOccurrence(partner, gym).get("recurring_event_id").getAsLong());
    }

    /**
     * Changes only the memo of a one-off plan and checks that the saved JSON holds the new
     * event_body.
     */
    @Test
    public void editsOnlyThePlansMemo() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(tomorrow, 19), "end_at_text", at(tomorrow, 21),
                "location", "Harbour", "event_color_id", "1", "event_reminder_minutes", "-1");
        EventDetailActivity detail = openDetail(open(CalendarActivity.class), tomorrow, "Dinner");
        guardedClick(detail.findViewById(R.id.header_event_detail_action_edit));
        EventEditActivity edit = child(detail, EventEditActivity.class);
        waitFor(() -> edit.findViewById(R.id.event_edit_title_edit_text) != null);
        EditText memo = (EditText) edit.findViewById(R.id.event_body_url_thumb).findViewById(R.id.edit_text_url_thumbnail);
        memo.requestFocus();
        memo.setText("Book a table");
        // the memo loses its focus to the title before the save
        edit.findViewById(R.id.event_edit_title_edit_text).requestFocus();
        edit.findViewById(R.id.item_save).performClick();
        finished(detail, edit);
        // The server copy is matched as JSON text, so the field must appear exactly as written,
        // quotes included.
        waitFor(() -> partnerEvent(partner, "Dinner").toString().contains("\"event_body\":\"Book a table\""));
    }

    /**
     * Creates a plan with a 10-minute reminder under the user's own session and lets AlarmUtil
     * schedule it. The alarm is then fired by hand through the receiver and the service, and the
     * detail is opened from the notification.
     */
    @Test
    public void reminderRingsAndOpensThePlan() {
        pairedUser();
        // Seconds and milliseconds are zeroed so the alarm time compares exactly: a start of
        // 15:30:00.000 gives a trigger of 15:20:00.000.
        DateTime start = new DateTime(DateTimeZone.forID("Asia/Tokyo")).plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        // The plan is posted with the user's own session and reminder_to_me set to 1, so the
        // reminder is the user's.
        StubServerRule.post("/events/create", "session_id", Myself.find().getSessionId(), "event_title", "Dentist",
                "start_at_text", start.toString(), "end_at_text", start.plusHours(1).toString(),
                "event_reminder_to_me", "1", "event_reminder_minutes", "10");
        Application app = RuntimeEnvironment.getApplication();

        AlarmUtil.setAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        // The first scheduled alarm must trigger 10 minutes before the start.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(start.minusMinutes(10).getMillis(), alarm.getTriggerAtMs());

        // the alarm goes off: the receiver hands it to the service, which shows the notification
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmBroadcastReceiver().onReceive(app, fired);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmIntentService.class, service).handleIntent();
        // The notification is read by id 1 and must name the plan.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Dentist"));

        // The notification's tap intent opens the detail screen, which must show the plan.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        EventDetailActivity detail = open(EventDetailActivity.class, content);
        waitFor(() -> detailTexts(detail).contains("Dentist"));
    }

    /**
     * Subscribes to a channel and checks it in the subscribed list and its festival in the
     * calendar's month. It then unsubscribes through the edit list and checks that the server
     * holds no subscription.
     */
    @Test
    public void subscribesToAChannelWhoseEventsShowInTheCalendarThenUnsubscribes() {
        pairedUser();
        // The channel's dialog counts as ready once its list shows the festival.
        EventChannelActivity channels = subscribe("Seasonal events",
                view -> rows((ListView) view.findViewById(R.id.dialog_fragment_eventchannel_list)).contains("Cherry blossom festival"));

        // createIntent with false opens the plain list, and with true, further on, the edit list.
        MyEventChannelActivity mine = open(MyEventChannelActivity.class, MyEventChannelActivity.createIntent(channels, false));
        ListView subscribed = (ListView) mine.findViewById(R.id.activity_my_eventchannel_list);
        waitFor(() -> rows(subscribed).contains("Seasonal events"));

        // the channel's plans show in the calendar, in their month
        CalendarActivity calendar = open(CalendarActivity.class);
        ViewPager months = (ViewPager) calendar.findViewById(R.id.couplescalendar_pager);
        // This year's day is used unless it has already passed, then next year's, so the pager
        // only moves forward.
        LocalDate day = new LocalDate(today().getYear(), 4, 4);
        LocalDate cherry = day.isBefore(today()) ? day.plusYears(1) : day;
        // The pager needs its adapter before getCurrentItem and setCurrentItem are used.
        waitFor(() -> months.getAdapter() != null);
        months.setCurrentItem(months.getCurrentItem() + Months.monthsBetween(today().withDayOfMonth(1), cherry.withDayOfMonth(1)).getMonths(), false);
        showDay(calendar, cherry);
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        waitFor(() -> rows(list).contains("Cherry blossom festival"));

        // unsubscribing in the edit list
        MyEventChannelActivity edit = open(MyEventChannelActivity.class, MyEventChannelActivity.createIntent(channels, true));
        ListView editList = (ListView) edit.findViewById(R.id.activity_my_eventchannel_list);
        waitFor(() -> rows(editList).contains("Seasonal events"));
        // The channel is the only row, so row 0 is selected before delete, and the confirmation
        // dialog is found by its tag.
        clickRow(editList, 0);
        edit.findViewById(R.id.activity_my_eventchannel_delete).performClick();
        tap(dialog(edit, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !rows(editList).contains("Seasonal events"));
        assertEquals(0, StubServerRule.post("/user_calendars/list", "session_id", Myself.find().getSessionId())
                .getAsJsonArray("data").size());
    }

    /** Long-presses the detail's first comment and picks the item of its menu. */
    private static void commentMenu(ListView list, int item) {
        // The first comment sits right after the header views.
        int position = list.getHeaderViewsCount();
        // The long-press listener is called directly with a fresh row view built by the adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        // The menu the long press opened is the latest popup Robolectric recorded, and its click
        // listener is called with the chosen item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        waitFor(() -> true);
    }

    /** The texts of the detail's header and comments. */
    private static List<String> detailTexts(EventDetailActivity detail) {
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        // An empty list is returned while the screen or its adapter is not built yet, so waitFor
        // polls see no title instead of failing on null.
        return list == null || list.getAdapter() == null ? new java.util.ArrayList<String>() : rows(list);
    }

    /**
     * Goes from the channel list's see-all to the recommended list, which must show Seasonal
     * events but not Movie releases. It then opens the channel's detail from its dialog and
     * subscribes from there.
     */
    @Test
    public void recommendedChannelsLeadToAChannelsDetailAndItsSubscription() {
        pairedUser();
        EventChannelActivity channels = open(EventChannelActivity.class);
        ListView all = (ListView) channels.findViewById(R.id.fragment_eventchannel_list);
        waitFor(() -> rows(all).contains("Seasonal events"));
        channels.findViewById(R.id.header_eventchannel_fragment_see_all).performClick();
        Intent toRecommended = shadowOf(channels).getNextStartedActivity();
        RecommendedEventChannelActivity recommended = open(RecommendedEventChannelActivity.class, toRecommended);
        ListView list = (ListView) recommended.findViewById(R.id.activity_recommended_eventchannel_list);
        waitFor(() -> rows(list).contains("Seasonal events") && !rows(list).contains("Movie releases"));
        clickRow(list, 0);
        // The dialog is a fragment inside the screen, found by its type, and its view exists only
        // once it is shown.
        EventChannelDialog dialog = (EventChannelDialog) nestedOfType(recommended, EventChannelDialog.class);
        waitFor(() -> dialog.getView() != null);
        dialog.getView().findViewById(R.id.dialog_fragment_eventchannel_description_button).performClick();
        EventChannelDetailActivity detail = open(EventChannelDetailActivity.class, shadowOf(recommended).getNextStartedActivity());
        ListView plans = (ListView) detail.findViewById(R.id.activity_eventchannel_detail_list);
        waitFor(() -> rows(plans).contains("Seasonal events") && rows(plans).contains("Cherry blossom festival"));
        detail.findViewById(R.id.activity_eventchannel_detail_add_calendar).performClick();
        MyEventChannelSettingActivity setting = child(detail, MyEventChannelSettingActivity.class);
        setting.findViewById(R.id.activity_my_eventchannel_setting_enter).performClick();
        finished(detail, setting);
        // Exactly one subscription on the server confirms the setting screen's enter.
        waitFor(() -> StubServerRule.post("/user_calendars/list", "session_id", Myself.find().getSessionId())
                .getAsJsonArray("data").size() == 1);
    }

    /**
     * Subscribing to Movie releases opens a web popup. The test drives the WebViewClient by hand
     * to check the loading view, an error on part of the page that is ignored, and the Retry
     * button for an error on the main page.
     */
    @Test
    public void subscribingToAChannelWithAPopupOpensIt() {
        pairedUser();
        EventChannelActivity channels = subscribe("Movie releases", view -> true);
        AnniversaryWebViewDialog popup = (AnniversaryWebViewDialog) nestedOfType(channels, AnniversaryWebViewDialog.class);
        waitFor(() -> popup.getView() != null);
        android.webkit.WebView page = popup.getView().findViewById(R.id.webView);
        String url = StubServerRule.url() + "web/calendar/2/subscribed";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        View loading = popup.getView().findViewById(R.id.image_loading);
        View retry = popup.getView().findViewById(R.id.bo_err_button);
        // Before any page event, the loading view shows.
        assertTrue(loading.isShown());
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        // Starting and then finishing the page hides both the loading view and Retry.
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        assertFalse(loading.isShown() || retry.isShown());
        // a failed image or tracker leaves the loaded page uncovered
        client.onReceivedError(page, (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class}, (proxy, method, args) -> false), null);
        // Idling runs any UI change the client posted before Retry is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(retry.isShown());
        // a failed load of the page itself shows the Retry button over the page, inside the dialog
        client.onReceivedError(page, (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? android.net.Uri.parse(url) : method.getName().equals("isForMainFrame")),
                new android.webkit.WebResourceError() {
                    @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
                    @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
                });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View window = popup.getDialog().getWindow().getDecorView();
        // Screen positions check that Retry lies inside the dialog's window: with the window at y
        // 100 and 800 high, Retry's bottom must be at 900 or above, and its height above 0.
        int[] retryAt = new int[2], windowAt = new int[2];
        retry.getLocationOnScreen(retryAt);
        window.getLocationOnScreen(windowAt);
        assertTrue(retry.isShown() && retry.getHeight() > 0 && retryAt[1] + retry.getHeight() <= windowAt[1] + window.getHeight());
    }

    /**
     * Tomorrow has no plans, since none are seeded, so it shows the channel banner; tapping the
     * banner opens the dialog host, which must show Seasonal events.
     */
    @Test
    public void aDayWithoutPlansShowsItsBannerWhichOpensTheChannel() {
        pairedUser();
        CalendarActivity calendar = open(CalendarActivity.class);
        showDay(calendar, today().plusDays(1));
        View banner = calendar.findViewById(R.id.banner_event_channel_layout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Ideas for your next date", ((TextView) calendar.findViewById(R.id.banner_event_channel_title)).getText().toString());
        // the dialog shows the channel as the calendar's channel-list refresh saved it
        StubServerRule.waitUntilIdle();
        banner.performClick();
        Intent link = shadowOf(calendar).getNextStartedActivity();
        // The banner's intent is checked by the class it resolves to, and that host activity is
        // then opened from the same intent.
        assertEquals(EventChannelDialogActivity.class.getName(), WelcomeFlow.resolve(link).getClassName());
        EventChannelDialogActivity host = open(EventChannelDialogActivity.class, link);
        EventChannelDialog dialog = (EventChannelDialog) nestedOfType(host, EventChannelDialog.class);
        waitFor(() -> dialog.getView() != null);
        assertEquals("Seasonal events", ((TextView) dialog.getView().findViewById(R.id.dialog_fragment_eventchannel_title)).getText().toString());
    }

    /**
     * Opens the channel list and taps the channel; once its dialog's view is there and ready holds for it, subscribes
     * from the dialog through the settings screen.
     */
    private static EventChannelActivity subscribe(String title, java.util.function.Predicate<View> ready) {
        EventChannelActivity channels = open(EventChannelActivity.class);
        ListView all = (ListView) channels.findViewById(R.id.fragment_eventchannel_list);
        waitFor(() -> rows(all).contains(title));
        // channelIndex gives the index without headers and the click adds them back: with one
        // header and the channel at adapter position 3, channelIndex returns 2 and the click lands
        // on 3.
        clickRow(all, all.getHeaderViewsCount() + channelIndex(all, title));
        EventChannelDialog dialog = (EventChannelDialog) nestedOfType(channels, EventChannelDialog.class);
        // The caller's ready test lets a subscription wait for the dialog's content, or pass at
        // once with view -> true.
        waitFor(() -> dialog.getView() != null && ready.test(dialog.getView()));
        // The dialog's calendar button opens the setting screen, whose enter closes it back to the
        // channel list.
        dialog.getView().findViewById(R.id.dialog_fragment_eventchannel_calendar_button).performClick();
        MyEventChannelSettingActivity setting = child(channels, MyEventChannelSettingActivity.class);
        setting.findViewById(R.id.activity_my_eventchannel_setting_enter).performClick();
        finished(channels, setting);
        return channels;
    }

    /** The position among the list's items (headers not counted) of the channel with the title. */
    private static int channelIndex(ListView list, String title) {
        // Adapter positions include headers, and instanceof skips any item that is not an
        // EventChannel, null included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EventChannel && title.equals(((EventChannel) item).getTitle())) {
                return i - list.getHeaderViewsCount();
            }
        }
        // A missing title fails the test here instead of clicking a wrong row.
        throw new AssertionError("No channel " + title);
    }

    /** Opens the plan of the day, changes its title and saves it for this one (negative) or all future ones. */
    private static void retitle(CalendarActivity calendar, LocalDate day, String title, String newTitle, int which) {
        EventDetailActivity detail = openDetail(calendar, day, title);
        guardedClick(detail.findViewById(R.id.header_event_detail_action_edit));
        EventEditActivity edit = child(detail, EventEditActivity.class);
        // The edit screen's fields appear only after it loads, so the title box is awaited before
        // typing.
        waitFor(() -> edit.findViewById(R.id.event_edit_title_edit_text) != null);
        ((EditText) edit.findViewById(R.id.event_edit_title_edit_text)).setText(newTitle);
        edit.findViewById(R.id.item_save).performClick();
        tap(dialog(edit, "TextAlertDialog"), which);
        // The edit screen closes back to the detail and then the detail back to the calendar, in
        // that order, before the day is shown again and polled for the new title.
        finished(detail, edit);
        finished(calendar, detail);
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        showDay(calendar, day);
        waitFor(() -> rows(list).contains(newTitle));
    }

    /** Taps the day in the calendar, then the plan in the day list; returns its detail screen. */
    private static EventDetailActivity openDetail(CalendarActivity calendar, LocalDate day, String title) {
        ListView list = (ListView) calendar.findViewById(R.id.fragment_daily_event_list_list_view);
        // Row 0 is tapped, so callers pass a day whose first plan has the title, and the wait only
        // makes sure the list has loaded it.
        showDay(calendar, day);
        waitFor(() -> rows(list).contains(title));
        clickRow(list, 0);
        EventDetailActivity detail = child(calendar, EventDetailActivity.class);
        // The detail is returned only once it shows the title.
        waitFor(() -> detailTexts(detail).contains(title));
        return detail;
    }

    /** Taps the day's cell in the month calendar. */
    private static void showDay(CalendarActivity calendar, LocalDate day) {
        // The cell is awaited because the month page may not be drawn yet.
        waitFor(() -> withTag(calendar.getWindow().getDecorView(), day) != null);
        withTag(calendar.getWindow().getDecorView(), day).performClick();
        waitFor(() -> true);
    }

    /** The partner's copy of the occurrence that became an event of its own. */
    private static JsonObject partnerOccurrence(String partner, long recurringId) {
        // Events are listed with the partner's session, events without recurring_event_id are
        // skipped, and the first one linked to the id is returned.
        for (com.google.gson.JsonElement e : StubServerRule.post("/events/list", "session_id", partner).getAsJsonArray("data")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("recurring_event_id") && o.get("recurring_event_id").getAsLong() == recurringId) {
                return o;
            }
        }
        throw new AssertionError("No occurrence of " + recurringId);
    }

}
