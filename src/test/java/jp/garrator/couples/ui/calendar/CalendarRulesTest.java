/*
 * Robolectric tests of calendar reminders, run against a stub server. A daily repeating event is
 * posted for a paired user, and one test checks that the alarm is scheduled an hour before the
 * next occurrence and that the alarm's link opens that occurrence. A second test shows that a link
 * to an occurrence the device never stored closes the detail screen with a toast. A third shows
 * that the screen for choosing whom to remind lists only "Me" for a user without a partner.
 */
package jp.garrator.couples.ui.calendar;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.util.AlarmUtil;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.open;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.pairedUser;
import static jp.garrator.couples.ui.calendar.CalendarTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the calendar jobs rest on: the reminder of a repeat, links to occurrences, and whom a reminder is for. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    /**
     * Before each test this rule sets the device zone to Asia/Tokyo and Joda's zone to UTC; after
     * it, the rule destroys every activity opened through open and restores both zones.
     */
    @Rule
    public CalendarTestSupport mSupport = new CalendarTestSupport();

    /** A repeat that began yesterday, at a time 3 hours from now, reminded an hour before; as this user's own plan. */
    private static DateTime repeat(String title) {
        // Seconds and milliseconds are zeroed so the time matches the whole-minute times the
        // checks compare; for example, 10:42:17.5 becomes 13:42:00.000.
        DateTime next = new DateTime(DateTimeZone.forID("Asia/Tokyo")).plusHours(3).withSecondOfMinute(0).withMillisOfSecond(0);
        // The series starts one day before next, so with FREQ=DAILY its next occurrence is exactly
        // next; the 60-minute reminder then falls at next minus one hour. The session id makes the
        // event belong to this install's user.
        StubServerRule.post("/events/create", "session_id", Myself.find().getSessionId(), "event_title", title,
                "start_at_text", next.minusDays(1).toString(), "end_at_text", next.minusDays(1).plusHours(1).toString(),
                "recurrence", "FREQ=DAILY", "event_reminder_to_me", "1", "event_reminder_minutes", "60");
        return next;
    }

    @Test
    public void theReminderOfARepeatIsForItsNextOccurrenceAndItsLinkOpensIt() {
        pairedUser();
        DateTime next = repeat("Walk");
        Application app = RuntimeEnvironment.getApplication();
        AlarmUtil.setAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits until at least one alarm has been scheduled before reading the first one.
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // With next at 13:42, the alarm must fire at 12:42 that day.
        assertEquals(next.minusHours(1).getMillis(), alarm.getTriggerAtMs());

        // the occurrence was stored as a transient row, which the reminder's link names
        String target = shadowOf(alarm.operation).getSavedIntent().getStringExtra("t");
        Event occurrence = Event.findTransientEvent(Event.findAllRecurringEvents().get(0).getIdentity(), next.getMillis());
        // The link has event_id 0 and names the occurrence by its series id and its start in epoch
        // milliseconds.
        assertEquals("events?event_id=0&recurring_event_id=" + occurrence.getRecurringEventId() + "&original_start_at=" + next.getMillis(), target);
        EventDetailActivity detail = open(EventDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jp.garrator.couples://" + target)));
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        // Waits until the detail list has an adapter and one of its rows shows the title.
        waitFor(() -> list.getAdapter() != null && rows(list).contains("Walk"));
    }

    @Test
    public void aLinkToAnOccurrenceThatIsGoneClosesWithANotice() {
        pairedUser();
        DateTime next = repeat("Walk");
        // No alarm is set here, unlike the first test, so the series reaches the device but no
        // stored row exists for the occurrence the link names.
        CalendarTestSupport.syncEvents();
        long recurring = Event.findAllRecurringEvents().get(0).getIdentity();
        EventDetailActivity detail = open(EventDetailActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("jp.garrator.couples://events?event_id=0&recurring_event_id=" + recurring + "&original_start_at=" + next.getMillis())));
        // The screen finishes on its own during setup instead of showing details.
        assertTrue(detail.isFinishing());
        assertEquals(app().getString(R.string.illegal_access_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whoIsRemindedOffersNoPartnerRowToAUserWithoutAPartner() {
        CoreTaskStack.install(app());
        // The user signs up but never pairs, unlike pairedUser.
        WelcomeFlow.freshInstall();
        WelcomeFlow.signUp("Aki");
        EventAlarmSettingTargetActivity target = open(EventAlarmSettingTargetActivity.class,
                EventAlarmSettingTargetActivity.createIntent(app(), true, true));
        // the list's second item is the partner's word, which the adapter compares to hide its row
        ListView list = (ListView) target.findViewById(R.id.activity_event_alarm_setting_list_view);
        // Only the user's own row is left, because the partner's row is hidden.
        assertEquals(Collections.singletonList("Me"), rows(list));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
