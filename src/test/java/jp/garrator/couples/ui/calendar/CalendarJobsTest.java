package jp.garrator.couples.ui.calendar;

import android.view.View;
import android.widget.ListView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.texts;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.withTag;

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
        System.out.println(texts(calendar.getWindow().getDecorView()));
    }
}
