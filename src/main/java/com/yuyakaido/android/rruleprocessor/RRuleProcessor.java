/*
 * Parses the rule string into a Rule, then walks periods aligned to the start of dtStart's day,
 * week, month or year, stepping INTERVAL periods at a time. Each period yields its candidate days
 * in order, and each day becomes an instant at dtStart's wall-clock time. Instants before dtStart
 * are dropped, and the rest count toward COUNT until the earlier of to and UNTIL is passed. Only
 * instants at or after from are returned. Because periods and candidates both ascend, the first
 * instant past the end ends the whole walk.
 */
package com.yuyakaido.android.rruleprocessor;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Expands an RFC 5545 RRULE (FREQ DAILY/WEEKLY/MONTHLY/YEARLY, INTERVAL, BYDAY without ordinals,
 * UNTIL, COUNT) into its occurrences. Weekdays and dates are taken in Joda's default zone; every
 * occurrence keeps dtStart's time of day. Other rule parts are ignored.
 */
public class RRuleProcessor {

    /**
     * Position plus one gives Joda's ISO weekday number, Monday 1 to Sunday 7, which is what byDay
     * holds and what getDayOfWeek returns.
     */
    private static final String[] DAY_CODES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    /**
     * Occurrences with from <= date <= to, ascending; empty when the rule is empty or invalid.
     * The periods are counted from dtStart's day, week (starting Monday), month or year.
     */
    public static List<Date> getDates(String rrule, Date dtStart, Date from, Date to) {
        List<Date> dates = new ArrayList<>();
        Rule rule = Rule.parse(rrule);
        if (rule == null || dtStart == null || from == null || to == null) {
            return dates;
        }

        // All calendar math runs on local dates and times, so occurrences keep the same clock time
        // across daylight-saving changes.
        DateTimeZone zone = DateTimeZone.getDefault();
        LocalDateTime start = new LocalDateTime(dtStart.getTime(), zone);
        LocalDate startDate = start.toLocalDate();
        LocalTime time = start.toLocalTime();
        long end = to.getTime();
        // The end is the earlier of to and UNTIL, and it is inclusive: only an instant strictly
        // after it stops the walk.
        if (rule.until != null && rule.until.getTime() < end) {
            end = rule.until.getTime();
        }

        // Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE with dtStart on a Wednesday starts at that
        // week's Monday. k=0 gives Monday, which is before dtStart and skipped, and Wednesday; k=1
        // jumps two weeks ahead.
        LocalDate periodStart = periodStartOf(rule.freq, startDate);
        int count = 0;
        // A COUNT of 0 means no limit, so then only passing the end leaves this loop.
        for (int k = 0; rule.count == 0 || count < rule.count; k++) {
            LocalDate first = addPeriods(rule.freq, periodStart, k * rule.interval);
            // Every candidate of a period is on or after its first day, so once that day at
            // dtStart's time is past the end, no later period can add anything.
            if (toMillis(first, time, zone) > end) {
                break;
            }
            for (LocalDate day : candidates(rule, first, startDate)) {
                long millis = toMillis(day, time, zone);
                // Skipped days are not counted, so COUNT counts from dtStart itself.
                if (millis < dtStart.getTime()) {
                    continue;
                }
                if (millis > end || (rule.count > 0 && count >= rule.count)) {
                    return dates;
                }
                // Occurrences before from still count toward COUNT, so the nth occurrence is the
                // same whatever window is asked for.
                count++;
                if (millis >= from.getTime()) {
                    dates.add(new Date(millis));
                }
            }
        }
        return dates;
    }

    /** The days of one period that the rule takes, ascending. */
    private static List<LocalDate> candidates(Rule rule, LocalDate first, LocalDate startDate) {
        List<LocalDate> days = new ArrayList<>();
        if (rule.byDay.isEmpty()) {
            LocalDate day;
            switch (rule.freq) {
                case "WEEKLY":
                    // withDayOfWeek stays in the Monday-based week of first, giving dtStart's
                    // weekday in that week.
                    day = first.withDayOfWeek(startDate.getDayOfWeek());
                    break;
                case "MONTHLY":
                    // A month without that day (e.g. the 31st) is skipped.
                    if (startDate.getDayOfMonth() > first.dayOfMonth().getMaximumValue()) {
                        return days;
                    }
                    day = first.withDayOfMonth(startDate.getDayOfMonth());
                    break;
                case "YEARLY":
                    // February 29th occurs in leap years only.
                    LocalDate month = first.withMonthOfYear(startDate.getMonthOfYear());
                    if (startDate.getDayOfMonth() > month.dayOfMonth().getMaximumValue()) {
                        return days;
                    }
                    day = month.withDayOfMonth(startDate.getDayOfMonth());
                    break;
                default:
                    // DAILY: the period is the single day first.
                    day = first;
                    break;
            }
            days.add(day);
            return days;
        }
        // With BYDAY every day of the period is scanned. For DAILY the period is one day, so BYDAY
        // only filters; MONTHLY with BYDAY=MO gives each Monday of the month.
        LocalDate next = addPeriods(rule.freq, first, 1);
        for (LocalDate day = first; day.isBefore(next); day = day.plusDays(1)) {
            if (rule.byDay.contains(day.getDayOfWeek())) {
                days.add(day);
            }
        }
        return days;
    }

    private static LocalDate periodStartOf(String freq, LocalDate date) {
        switch (freq) {
            case "WEEKLY":
                return date.withDayOfWeek(DateTimeConstants.MONDAY);
            case "MONTHLY":
                return date.withDayOfMonth(1);
            case "YEARLY":
                return date.withDayOfYear(1);
            default:
                return date;
        }
    }

    private static LocalDate addPeriods(String freq, LocalDate date, int periods) {
        switch (freq) {
            case "WEEKLY":
                return date.plusWeeks(periods);
            case "MONTHLY":
                return date.plusMonths(periods);
            case "YEARLY":
                return date.plusYears(periods);
            default:
                return date.plusDays(periods);
        }
    }

    /** A local time that a clock change skips is taken one hour later. */
    private static long toMillis(LocalDate day, LocalTime time, DateTimeZone zone) {
        LocalDateTime local = day.toLocalDateTime(time);
        if (zone.isLocalDateTimeGap(local)) {
            local = local.plusHours(1);
        }
        return local.toDateTime(zone).getMillis();
    }

    private static class Rule {
        String freq;
        /**
         * interval stays 1 unless INTERVAL is given, count 0 means no COUNT, and byDay holds ISO
         * weekday numbers.
         */
        int interval = 1;
        int count;
        Date until;
        Set<Integer> byDay = new HashSet<>();

        /** Null when the rule has no valid FREQ or a part can't be read. */
        static Rule parse(String rrule) {
            if (rrule == null) {
                return null;
            }
            Rule rule = new Rule();
            try {
                // Upper-casing makes the rule case-insensitive. A part without '=' is skipped, a
                // repeated FREQ, INTERVAL, COUNT or UNTIL keeps its last value, and repeated BYDAY
                // parts add up.
                for (String part : rrule.trim().toUpperCase(Locale.US).split(";")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length < 2) {
                        continue;
                    }
                    String value = pair[1].trim();
                    switch (pair[0].trim()) {
                        case "FREQ":
                            rule.freq = value;
                            break;
                        case "INTERVAL":
                            rule.interval = Integer.parseInt(value);
                            break;
                        case "COUNT":
                            rule.count = Integer.parseInt(value);
                            break;
                        case "UNTIL":
                            rule.until = parseUntil(value);
                            break;
                        case "BYDAY":
                            for (String code : value.split(",")) {
                                int index = Arrays.asList(DAY_CODES).indexOf(code.trim());
                                // A code with an ordinal such as 1MO is not in DAY_CODES, so the
                                // whole rule is rejected.
                                if (index < 0) {
                                    return null;
                                }
                                rule.byDay.add(index + 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalArgumentException e) {
                // Bad numbers (NumberFormatException is an IllegalArgumentException) and UNTIL
                // values Joda can't parse end up here.
                return null;
            }
            boolean knownFreq = "DAILY".equals(rule.freq) || "WEEKLY".equals(rule.freq)
                    || "MONTHLY".equals(rule.freq) || "YEARLY".equals(rule.freq);
            // COUNT=0 passes this check and behaves as no COUNT.
            return knownFreq && rule.interval > 0 && rule.count >= 0 ? rule : null;
        }

        /**
         * yyyyMMdd'T'HHmmss'Z' is UTC; a local date-time or a bare date (the whole day) is read in
         * the default zone.
         */
        private static Date parseUntil(String value) {
            if (value.endsWith("Z")) {
                // With a Z suffix the basic ISO format reads the value as UTC.
                return ISODateTimeFormat.basicDateTimeNoMillis().parseDateTime(value).toDate();
            }
            if (value.contains("T")) {
                return DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").parseDateTime(value).toDate();
            }
            // A bare date becomes the millisecond before the next day's midnight, so the whole
            // UNTIL day stays included.
            return DateTimeFormat.forPattern("yyyyMMdd").parseLocalDate(value)
                    .plusDays(1).toDateTimeAtStartOfDay().minusMillis(1).toDate();
        }
    }
}
