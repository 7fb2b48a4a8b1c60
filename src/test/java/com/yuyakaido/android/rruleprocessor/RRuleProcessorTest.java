/*
 * Tests of RRuleProcessor.getDates on the rule shapes RRuleUtils writes. Both default zones are
 * UTC, so dates print as Z times. expand runs a rule from a start over a window and prints each
 * date; list prints the expected values the same way, so the strings compare exactly. Rule cases
 * cover bounds, empty or unknown rules, weekly days with UNTIL or COUNT, biweekly weeks, days
 * missing from a month or year, and weekdays read in Joda's default zone.
 */
package com.yuyakaido.android.rruleprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Expansion of each RRULE shape that RRuleUtils builds. */
public class RRuleProcessorTest {

    private TimeZone mTimeZone;
    private DateTimeZone mJodaZone;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda's default zone also sets how expand and list print dates, so it must match the
        // platform's.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    private static Date d(String iso) {
        return new DateTime(iso).toDate();
    }

    /**
     * Passes start, window start and window end in that order to getDates, and prints each date in
     * the current Joda zone.
     */
    private static List<String> expand(String rule, String start, String from, String to) {
        List<String> result = new ArrayList<>();
        for (Date date : RRuleProcessor.getDates(rule, d(start), d(from), d(to))) {
            result.add(new DateTime(date).toString());
        }
        return result;
    }

    /**
     * Goes through the same DateTime toString as expand, so "2017-05-01T09:00Z" and the
     * processor's output come out in one form.
     */
    private static List<String> list(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(new DateTime(value).toString());
        }
        return result;
    }

    @Test
    public void dailyKeepsTimeToTheMillisecondAndBoundsAreInclusive() {
        // The start on the 30th is before the window, so it is left out; the window end,
        // 10:15:30.123 on the 2nd, is included.
        assertEquals(list("2017-05-31T10:15:30.123Z", "2017-06-01T10:15:30.123Z", "2017-06-02T10:15:30.123Z"),
                expand("FREQ=DAILY", "2017-05-30T10:15:30.123Z", "2017-05-31T10:15:30.123Z", "2017-06-02T10:15:30.123Z"));
    }

    @Test
    public void emptyOrBrokenRuleGivesNoDates() {
        // An empty rule, an empty BYDAY and the unsupported HOURLY frequency all give no dates.
        assertTrue(expand("", "2017-05-01T00:00Z", "2017-05-01T00:00Z", "2018-05-01T00:00Z").isEmpty());
        assertTrue(expand("FREQ=WEEKLY;BYDAY=", "2017-05-01T00:00Z", "2017-05-01T00:00Z", "2018-05-01T00:00Z").isEmpty());
        assertTrue(expand("FREQ=HOURLY", "2017-05-01T00:00Z", "2017-05-01T00:00Z", "2018-05-01T00:00Z").isEmpty());
    }

    @Test
    public void weeklyOnDaysStopsAtUntilDay() {
        // Monday 2017-05-01; UNTIL as RRuleUtils writes it includes the whole 10th.
        assertEquals(list("2017-05-01T09:00Z", "2017-05-03T09:00Z", "2017-05-08T09:00Z", "2017-05-10T09:00Z"),
                expand("FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=20170510T235959Z", "2017-05-01T09:00Z", "2017-05-01T00:00Z", "2017-06-01T00:00Z"));
        // With no BYDAY the start's weekday (Wednesday) is used, and COUNT=2 stops after the 3rd
        // and the 10th.
        assertEquals(list("2017-05-03T09:00Z", "2017-05-10T09:00Z"),
                expand("FREQ=WEEKLY;COUNT=2", "2017-05-03T09:00Z", "2017-05-01T00:00Z", "2017-06-01T00:00Z"));
    }

    @Test
    public void biweeklyCountsWeeksFromTheStartWeek() {
        // Tuesday 2017-05-02: weeks of May 1 and May 15 (Monday starts), none in the week of May 8.
        assertEquals(list("2017-05-02T20:00Z", "2017-05-07T20:00Z", "2017-05-16T20:00Z", "2017-05-21T20:00Z"),
                expand("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,SU", "2017-05-02T20:00Z", "2017-05-01T00:00Z", "2017-05-28T00:00Z"));
    }

    @Test
    public void monthlyAndYearlySkipMissingDays() {
        // From January 31, February, April and June have no 31st, so only March and May fall in
        // the window.
        assertEquals(list("2017-03-31T12:00Z", "2017-05-31T12:00Z"),
                expand("FREQ=MONTHLY", "2017-01-31T12:00Z", "2017-02-01T00:00Z", "2017-06-29T00:00Z"));
        // From February 29, 2016, only leap year 2020 has that day before the end of 2023.
        assertEquals(list("2016-02-29T00:00Z", "2020-02-29T00:00Z"),
                expand("FREQ=YEARLY", "2016-02-29T00:00Z", "2016-01-01T00:00Z", "2023-12-31T00:00Z"));
    }

    @Test
    public void weekdaysAreTakenInJodaDefaultZone() {
        // Monday 08:00 in Tokyo is Sunday 23:00 UTC. With Joda in UTC, RecurrenceHelper hands
        // BYDAY moved back to SU; with Joda in Tokyo, BYDAY stays MO. Both give the same instants.
        String start = "2017-05-07T23:00Z";
        // Joda's default zone changes only for the Tokyo run and is set back before the
        // assertions.
        List<String> utc = expand("FREQ=WEEKLY;BYDAY=SU", start, start, "2017-05-22T00:00Z");
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
        List<String> tokyo = expand("FREQ=WEEKLY;BYDAY=MO", start, start, "2017-05-22T00:00Z");
        DateTimeZone.setDefault(DateTimeZone.UTC);
        assertEquals(list("2017-05-07T23:00Z", "2017-05-14T23:00Z", "2017-05-21T23:00Z"), utc);
        // Runs the Tokyo strings through list so both sides have the same printed form.
        assertEquals(utc, list(tokyo.toArray(new String[0])));
    }
}
