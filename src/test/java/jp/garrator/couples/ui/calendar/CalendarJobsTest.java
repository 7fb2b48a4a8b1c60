package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.view.View;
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
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.texts;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.withTag;
import static org.junit.Assert.assertEquals;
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
}
