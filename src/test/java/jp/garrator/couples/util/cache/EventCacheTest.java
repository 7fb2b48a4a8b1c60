/*
 * Checks the transient Event rows that AlarmEventCache and AnniversaryEventCache write for the
 * occurrences of recurring events. Each test saves a recurring parent through ActiveAndroid,
 * sometimes with children: an instance event that replaces one occurrence, or a transient row that
 * already exists. It then runs a cache's createCacheIn for a moment in the month, and reads back
 * the parent's transient rows ordered by start. The expected starts are compared as UTC strings.
 * For that to work, setUp puts the device zone and Joda's default zone in UTC before each test.
 */
package jp.garrator.couples.util.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.Configuration;
import com.garrator.activeandroid.query.Select;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.garrator.couples.model.Event;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Local transient rows for the occurrences of recurring events, as the caches build them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventCacheTest {

    /**
     * Holds the device zone from before the test, so that tearDown can put it back after tests
     * that change it.
     */
    private TimeZone mTimeZone;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda renders DateTime strings in its own default zone, so the expected and actual starts
        // both come out in Z form.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Registers Event as the only model class, which has to happen before any save() or Select
        // in the helpers.
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setModelClasses(Event.class).create());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /** A one-hour recurring event from Monday 2017-05-01 09:00 UTC. */
    private static Event parent(long identity, String rule, boolean memorial) {
        return parent(identity, rule, memorial, "2017-05-01T09:00:00.000Z");
    }

    /**
     * The end is derived from the start, giving a one-hour span: 09:00Z starts end at 10:00Z.
     * Every transient row checked later must keep this length.
     */
    private static Event parent(long identity, String rule, boolean memorial, String start) {
        Event event = new Event();
        event.setIdentity(identity);
        event.setEventType("default");
        event.setStartAtText(start);
        event.setEndAtText(new DateTime(start).plusHours(1).toString());
        event.setRecurrenceRule(rule);
        event.setIsRecurringEvent(true);
        event.setMemorial(memorial);
        event.save();
        return event;
    }

    /**
     * With instance true this builds a stand-alone replacement for the occurrence at start. With
     * instance false it builds a transient copy of the parent for that occurrence. Both are linked
     * to the parent through its identity.
     */
    private static Event child(Event parent, String start, boolean instance) {
        Event event = instance ? new Event() : Event.createTransientEvent(parent, new DateTime(start), new DateTime(start).plusHours(1));
        event.setRecurringEventId(parent.getIdentity());
        if (instance) {
            event.setIsInstanceEvent(true);
            // originalStartAt names the occurrence being replaced. The two-hour span keeps it
            // apart from the one-hour transient rows, so it would fail the 3600 check if it were
            // ever returned among them.
            event.setOriginalStartAt(new DateTime(start).toDate());
            event.setStartAtText(start);
            event.setEndAtText(new DateTime(start).plusHours(2).toString());
        }
        event.save();
        return event;
    }

    /**
     * Filters on IsTransientEvent and the parent's id and sorts by start. The list is therefore
     * comparable to an ordered expected list, and every row must last 3600 (one hour).
     */
    private static List<String> transientStarts(long parentId) {
        List<String> starts = new ArrayList<>();
        List<Event> events = new Select().from(Event.class).where("IsTransientEvent = ?", 1)
                .and("RecurringEventId = ?", parentId).orderBy("StartAt ASC").execute();
        for (Event event : events) {
            assertEquals(3600, event.getDuration());
            starts.add(new DateTime(event.getStartAt()).toString());
        }
        return starts;
    }

    @Test
    public void monthGetsOneTransientPerOccurrenceWithoutInstance() {
        // The Mondays of May 2017 are the 1st, 8th, 15th, 22nd and 29th. The 8th has an instance
        // event and the 15th already has a transient row.
        Event weekly = parent(100, "FREQ=WEEKLY;BYDAY=MO", false);
        child(weekly, "2017-05-08T09:00:00.000Z", true);
        child(weekly, "2017-05-15T09:00:00.000Z", false);

        DateTime may = new DateTime("2017-05-20T00:00Z");
        // Running the cache twice over the same month must leave one row per occurrence. Four rows
        // are expected: the 8th gets none because of its instance, and the 15th keeps only its
        // existing row.
        new AlarmEventCache().createCacheIn(may);
        new AlarmEventCache().createCacheIn(may);
        assertEquals(listOf("2017-05-01T09:00:00.000Z", "2017-05-15T09:00:00.000Z", "2017-05-22T09:00:00.000Z",
                "2017-05-29T09:00:00.000Z"), transientStarts(100));

        // The anniversary cache leaves events that are not anniversaries alone.
        Event plain = parent(200, "FREQ=DAILY", false);
        // The parent is a daily event with memorial false, so the anniversary cache writes nothing
        // for it.
        new AnniversaryEventCache().createCacheIn(may);
        assertEquals(0, transientStarts(plain.getIdentity()).size());
    }

    @Test
    public void occurrencesAfterUntilGetNoTransientAndLoseAnOldOne() {
        // UNTIL 2017-05-15T23:59:59Z stops the series after the Monday of the 15th. Memorial is
        // true, so the anniversary cache takes this parent.
        Event weekly = parent(100, "FREQ=WEEKLY;BYDAY=MO;UNTIL=20170515T235959Z", true);
        // This transient for the 22nd falls after UNTIL and is absent from the expected list, so
        // the cache has to remove it.
        child(weekly, "2017-05-22T09:00:00.000Z", false);

        new AnniversaryEventCache().createCacheIn(new DateTime("2017-05-02T00:00Z"));
        assertEquals(listOf("2017-05-01T09:00:00.000Z", "2017-05-08T09:00:00.000Z", "2017-05-15T09:00:00.000Z"),
                transientStarts(100));
    }

    @Test
    public void weekdaysFollowTheDeviceZoneWhenJodaIsInUtc() {
        // Monday 08:00 in Tokyo is Sunday 23:00 UTC: the occurrences stay on Tokyo's Mondays.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 08:00 at +09:00 on 1 May is 2017-04-30T23:00Z. The device zone is Tokyo while Joda's
        // default stays in UTC.
        parent(300, "FREQ=WEEKLY;BYDAY=MO", false, "2017-05-01T08:00:00.000+09:00");

        new AlarmEventCache().createCacheIn(CalendarUtils.getZonedDateTime(new DateTime("2017-05-10T00:00Z")));
        // The Tokyo Mondays of May at 08:00 are the UTC Sundays at 23:00, starting from 30 April.
        // That gives five rows, even though the first one falls in April in UTC.
        assertEquals(listOf("2017-04-30T23:00:00.000Z", "2017-05-07T23:00:00.000Z", "2017-05-14T23:00:00.000Z",
                "2017-05-21T23:00:00.000Z", "2017-05-28T23:00:00.000Z"), transientStarts(300));
    }

    /**
     * Each expected value goes through DateTime, so it comes out in the same form transientStarts
     * produces, such as 2017-05-01T09:00:00.000Z.
     */
    private static List<String> listOf(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(new DateTime(value).toString());
        }
        return result;
    }
}
