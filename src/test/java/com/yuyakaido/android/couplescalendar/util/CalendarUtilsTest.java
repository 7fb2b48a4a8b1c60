/*
 * Tests for CalendarUtils under fixed zones. The platform default zone is set per test, and Joda's
 * default is UTC. Zoned times are shifted by the device zone's raw offset, ignoring daylight
 * saving; month bounds, the default start of a new event and the twelve-hour limit are checked
 * against worked instants. tearDown restores both zones and the system clock.
 */
package com.yuyakaido.android.couplescalendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

/** The device zone by raw offset, and the day and month bounds built on it. */
public class CalendarUtilsTest {

    private TimeZone mTimeZone;
    private DateTimeZone mJodaZone;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mJodaZone);
        // Undoes the fixed clock set by the new-event test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void zonedUsesRawOffsetOfDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 15:30Z plus Tokyo's nine hours is 00:30 on the 2nd, so minute of day is 30.
        DateTime zoned = CalendarUtils.getZonedDateTime(new DateTime("2017-05-01T15:30Z").toDate());
        assertEquals(2, zoned.getDayOfMonth());
        assertEquals(30, zoned.getMinuteOfDay());
        // New York in summer is UTC-4, but its raw offset (-5) is used.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // 15:00Z minus five hours is 10.
        assertEquals(10, CalendarUtils.getZonedDateTime(new DateTime("2017-07-01T15:00Z")).getHourOfDay());
    }

    @Test
    public void monthBoundsKeepTheZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 16:00Z is 01:00 on May 1 in Tokyo, so the month is May.
        DateTime zoned = CalendarUtils.getZonedDateTime(new DateTime("2017-04-30T16:00Z"));
        // May 1 00:00 in Tokyo is April 30 15:00Z, and the last millisecond of May 31 there is
        // 14:59:59.999Z.
        assertEquals(new DateTime("2017-04-30T15:00Z").getMillis(), CalendarUtils.getMinDateTimeOfMonth(zoned).getMillis());
        assertEquals(new DateTime("2017-05-31T14:59:59.999Z").getMillis(), CalendarUtils.getMaxDateTimeOfMonth(zoned).getMillis());
        assertTrue(CalendarUtils.isSameDay(zoned, CalendarUtils.getMidnight(zoned)));
    }

    @Test
    public void newEventCreatedAtElevenPmStartsOnTheSelectedDay() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The clock is fixed at 23:30 local; the new event starts on the selected 10th at 23:00.
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2017-05-01T23:30+09:00").getMillis());
        DateTime start = CalendarUtils.getStartAtDateTime(new DateTime("2017-05-10T12:00+09:00"));
        assertEquals(new DateTime("2017-05-10T23:00+09:00").getMillis(), start.getMillis());
    }

    @Test
    public void twelveHoursExactlyIsNotLonger() {
        // Exactly twelve hours is not longer; one millisecond more is.
        assertFalse(CalendarUtils.isLongerThenTwelveHours(Duration.standardHours(12)));
        assertTrue(CalendarUtils.isLongerThenTwelveHours(Duration.standardHours(12).plus(1)));
    }
}
