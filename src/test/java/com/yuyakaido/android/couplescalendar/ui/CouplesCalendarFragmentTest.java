/*
 * Robolectric tests of the month calendar fragment, hosted in a small activity that records each
 * callback. Both the platform and Joda default zones are set to UTC before each test, so today's
 * midnight is the same for the fragment and the assertions. After the fragment is added, the main
 * looper is idled so that posted work runs. Stub events and channels then drive the fragment:
 * setEvents gives the bars their rows, and a click on the cell tagged with a date reports that
 * day's events with events of unsubscribed channels left out. A second test detaches and
 * reattaches the fragment to check that the rebuilt view shows the month title.
 */
package com.yuyakaido.android.couplescalendar.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEventChannel;
import com.yuyakaido.android.couplescalendar.model.Theme;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.garrator.couples.R;

/** Day selection, channel filtering and multi-day rows of the month calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouplesCalendarFragmentTest {

    /**
     * The zone in effect before the test; tearDown puts it back.
     */
    private TimeZone mTimeZone;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda keeps its own default zone, so it is set alongside the platform one.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /**
     * Keeps only the last date selection but every month change, so the test can see how many
     * month callbacks came.
     */
    public static class Host extends FragmentActivity implements CouplesCalendarFragment.OnCalendarListener,
            CouplesCalendarFragment.EventChannelHolder {
        DateTime date;
        List<CouplesCalendarEvent> events;
        CouplesCalendarFragment.TapType tapType;
        List<DateTime> months = new ArrayList<>();
        /**
         * The fragment reads this list through getAllEventChannels, so channels must be added
         * before the fragment is attached.
         */
        List<CouplesCalendarEventChannel> channels = new ArrayList<>();

        @Override
        public void onDateSelected(DateTime date, List<CouplesCalendarEvent> events, CouplesCalendarFragment.TapType tapType) {
            this.date = date;
            this.events = events;
            this.tapType = tapType;
        }

        @Override
        public void onMonthChanged(DateTime month) {
            months.add(month);
        }

        @Override
        public List<CouplesCalendarEventChannel> getAllEventChannels() {
            return channels;
        }
    }

    /**
     * A plain event stub: fixed colour, no recurrence, and a line position that the fragment
     * writes and the test reads back.
     */
    static class E implements CouplesCalendarEvent {
        final DateTime start;
        final DateTime end;
        final long calendarId;
        LinePosition line;

        E(DateTime start, DateTime end, long calendarId) {
            this.start = start;
            this.end = end;
            this.calendarId = calendarId;
        }

        public Date getStartAt() { return start.toDate(); }
        public Date getEndAt() { return end.toDate(); }
        public DateTime getZonedStartAt() { return CalendarUtils.getZonedDateTime(start); }
        public DateTime getZonedEndAt() { return CalendarUtils.getZonedDateTime(end); }
        /**
         * The display end is the raw end, without the zoning applied in getZonedEndAt.
         */
        public DateTime getDisplayEndAt() { return end; }
        public int getEventColor(Context context) { return 0xFF00AA00; }
        public String getRecurrenceRule() { return ""; }
        public long getCalendarId() { return calendarId; }
        public LinePosition getLinePosition() { return line; }
        public void setLinePosition(LinePosition linePosition) { line = linePosition; }
        /**
         * Any span that ends on a later local date, such as the 14th to the 16th, counts as
         * MULTIPLE_DAYS.
         */
        public DurationType getDurationType() {
            return start.toLocalDate().equals(end.toLocalDate()) ? DurationType.ONE_DAY : DurationType.MULTIPLE_DAYS;
        }
    }

    /**
     * A channel stub whose only varying parts are its id and its subscription flag.
     */
    static class C implements CouplesCalendarEventChannel {
        final long id;
        final boolean subscribed;

        C(long id, boolean subscribed) {
            this.id = id;
            this.subscribed = subscribed;
        }

        public long getIdentity() { return id; }
        public String getMediumIconImageUrl() { return null; }
        public String getSmallIconImageUrl() { return null; }
        public boolean isSubscribed() { return subscribed; }
        public boolean isDisplayFuturePlans() { return true; }
        public int getMyChannelIndex() { return 0; }
    }

    @Test
    public void tapOnDayGivesItsShownEventsAndBarsTakeFreeRows() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Channel 7 is unsubscribed, so events with calendar id 7 must be filtered out.
        host.channels.add(new C(7, false));
        CouplesCalendarFragment fragment = CouplesCalendarFragment.newInstance(Theme.BLUE, true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the work the fragment posted while its view was being made, including the first
        // callbacks.
        ShadowLooper.idleMainLooper();

        DateTime today = CalendarUtils.getZonedMidnight();
        // Before any tap, the fragment reports today with tap type UNKNOWN and exactly one month
        // change, to the first of this month.
        assertEquals(CouplesCalendarFragment.TapType.UNKNOWN, host.tapType);
        assertEquals(today, host.date);
        assertEquals(Collections.singletonList(today.withDayOfMonth(1)), host.months);

        // The 15th is in no other month's six weeks, so only the shown page has a cell for it.
        DateTime day = today.withDayOfMonth(15);
        // longBar runs from the 14th 09:00 to the 16th 18:00, shortBar from the 15th 09:00 to the
        // 17th 18:00. Both last 57 hours, but longBar starts a day earlier.
        E longBar = new E(day.minusDays(1).plusHours(9), day.plusDays(1).plusHours(18), 0);
        E shortBar = new E(day.plusHours(9), day.plusDays(2).plusHours(18), 0);
        E oneDay = new E(day.plusHours(12), day.plusHours(13), 0);
        E hidden = new E(day.plusHours(12), day.plusHours(13), 7);
        // shortBar is passed first, yet longBar takes the FIRST row and shortBar the SECOND.
        fragment.setEvents(Arrays.asList(shortBar, oneDay, hidden, longBar));
        assertEquals(CouplesCalendarEvent.LinePosition.FIRST, longBar.line);
        assertEquals(CouplesCalendarEvent.LinePosition.SECOND, shortBar.line);

        ViewGroup page = (ViewGroup) fragment.getView().findViewById(R.id.couplescalendar_pager);
        // Day cells are tagged with their LocalDate, which findCell matches.
        View cell = findCell(page, day.toLocalDate());
        cell.performClick();
        assertEquals(CouplesCalendarFragment.TapType.DATE_CLICK, host.tapType);
        assertEquals(day, host.date);
        // The hidden event is dropped and the rest keep the order they were passed in.
        assertEquals(Arrays.<CouplesCalendarEvent>asList(shortBar, oneDay, longBar), host.events);
        // Two bars cross the 15th, so the second line shows and the third stays invisible.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.couplescalendar_line_second).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.couplescalendar_line_third).getVisibility());
    }

    /** A view made again for the fragment, as on return from the back stack, shows the month's title. */
    @Test
    public void viewMadeAgainShowsTheMonthTitle() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        CouplesCalendarFragment fragment = CouplesCalendarFragment.newInstance(Theme.BLUE, true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Detaching and then attaching the fragment makes it build its view again.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) fragment.getView().findViewById(R.id.couplescalendar_month_text);
        // The title is the current month as year, " / " and month number without padding.
        assertEquals(CalendarUtils.getZonedMidnight().toString("yyyy / M"), title.getText().toString());
    }

    /**
     * Depth-first search in child order; returns the first view whose tag equals the given value,
     * or null when none does.
     */
    private static View findCell(ViewGroup group, Object tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findCell((ViewGroup) child, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
