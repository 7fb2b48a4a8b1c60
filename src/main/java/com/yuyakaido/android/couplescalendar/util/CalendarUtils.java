package com.yuyakaido.android.couplescalendar.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers of the calendar. "Zoned" means the device zone by its raw offset (daylight saving
 * left out), while a plain DateTime stays in Joda's default zone.
 */
public class CalendarUtils {

    /** Months that the calendar shows ahead of the current one. */
    private static final int MAX_MONTHS_AHEAD = 60;

    private static final long TWELVE_HOURS_MILLIS = 12L * 60 * 60 * 1000;

    /**
     * The device zone by raw offset, read on every call so that a changed zone is seen at once.
     */
    public static DateTimeZone getZone() {
        return DateTimeZone.forOffsetMillis(TimeZone.getDefault().getRawOffset());
    }

    public static DateTime getZonedDateTime() {
        return new DateTime(getZone());
    }

    public static DateTime getZonedDateTime(Date date) {
        return new DateTime(date, getZone());
    }

    public static DateTime getZonedDateTime(DateTime dateTime) {
        return dateTime.withZone(getZone());
    }

    public static DateTime getZonedMidnight() {
        return getZonedDateTime().withTimeAtStartOfDay();
    }

    /**
     * 00:00 of the same day, in the argument's own zone.
     */
    public static DateTime getMidnight(DateTime dateTime) {
        return dateTime.withTimeAtStartOfDay();
    }

    /**
     * Compares the calendar dates, each in its own zone.
     */
    public static boolean isSameDay(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.toLocalDate().equals(dateTime2.toLocalDate());
    }

    public static boolean isLongerThenTwelveHours(Duration duration) {
        return duration.getMillis() > TWELVE_HOURS_MILLIS;
    }

    /**
     * 00:00 of the first day of the argument's month, in its zone.
     */
    public static DateTime getMinDateTimeOfMonth(DateTime dateTime) {
        return dateTime.withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * The last millisecond of the argument's month, in its zone.
     */
    public static DateTime getMaxDateTimeOfMonth(DateTime dateTime) {
        return getMinDateTimeOfMonth(dateTime).plusMonths(1).minusMillis(1);
    }

    /**
     * The last millisecond of the last month the calendar can show.
     */
    public static DateTime getMaxDateTime() {
        return getMaxDateTimeOfMonth(getZonedDateTime().plusMonths(MAX_MONTHS_AHEAD));
    }

    /**
     * Default start of a new event on the selected day: the next full hour after now, on that day.
     */
    public static DateTime getStartAtDateTime(DateTime selected) {
        DateTime now = getZonedDateTime();
        return getZonedDateTime(selected).withTimeAtStartOfDay().plusHours(Math.min(now.getHourOfDay() + 1, 23));
    }

    /**
     * Default end of a new event: one hour after its default start.
     */
    public static DateTime getEndAtDateTime(DateTime selected) {
        return getStartAtDateTime(selected).plusHours(1);
    }
}
