package jp.garrator.couples.ui.history;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import org.robolectric.RuntimeEnvironment;
import jp.garrator.couples.ui.calendar.CalendarActivity;
import jp.garrator.couples.ui.calendar.CalendarTestSupport;
import jp.garrator.couples.ui.calendar.EventCreateActivity;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.at;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.child;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.clickRow;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.open;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.partnerEvent;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.rows;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.today;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the history part (upcoming plans, timeline, favourites, notices, chat detail), through their screens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    @Test
    public void upcomingPlansListTheRepeatsAndLeadToDetailCreateAndCalendar() {
        String partner = pairedUser();
        LocalDate tomorrow = today().plusDays(1);
        partnerEvent(partner, "event_title", "Dinner", "start_at_text", at(tomorrow, 19), "end_at_text", at(tomorrow, 21));
        partnerEvent(partner, "event_title", "Gym", "start_at_text", at(tomorrow, 7), "end_at_text", at(tomorrow, 8),
                "recurrence", "FREQ=WEEKLY");

        EventListActivity upcoming = open(EventListActivity.class, EventListActivity.createIntent(RuntimeEnvironment.getApplication(), EventListActivity.NORMAL));
        ListView list = (ListView) upcoming.findViewById(android.R.id.list);
        waitFor(() -> rows(list).contains("Dinner") && rows(list).lastIndexOf("Gym") > rows(list).indexOf("Gym"));

        clickRow(list, 0);
        child(upcoming, EventDetailActivity.class);
        shadowOf(upcoming).clickMenuItem(R.id.action_plus_event);
        child(upcoming, EventCreateActivity.class);
        upcoming.findViewById(R.id.item_calendar_relative).performClick();
        assertTrue(upcoming.isFinishing());
        assertTrue(CalendarActivity.class.getName().equals(shadowOf(upcoming).getNextStartedActivity().getComponent().getClassName()));
    }
}
