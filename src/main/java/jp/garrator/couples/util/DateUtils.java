/*
 * Date helpers for comparing Date values, building relative "time ago" text and formatting millis
 * as display strings. Most formatting goes through Joda DateTime in the device's default zone,
 * read on each call, with patterns taken from string resources or Joda styles.
 */
package jp.garrator.couples.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * 日付関係のUtil系メソッドはこのクラスに書いてください。
 */
public class DateUtils {
    /**
     * Units in milliseconds, typed long so that products such as DAY * 7 use long arithmetic.
     */
    static final long SECOND = 1000;
    static final long MINUTE = 60 * SECOND;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    /**
     * 2つのDateが同じ日かどうか(年月日が同じ)を判定します。
     * ただし時刻まで完全に一致する場合はfalseを返します。
     *
     * @param d1 比較対象1
     * @param d2 比較対象2
     * @return trueなら同じ日
     */
    public static boolean isSameDay(Date d1, Date d2) {
        // Uses the deprecated Date getters, so the fields come from the default zone. A null
        // argument throws NullPointerException.
        return d1.getYear() == d2.getYear()
                && d1.getMonth() == d2.getMonth()
                && d1.getDate() == d2.getDate()
                && d1.getTime() != d2.getTime();
    }
    /**
     * 2つのDateが同じ時刻かどうかを判定します。
     *
     * @param d1 比較対象1
     * @param d2 比較対象2
     * @return trueなら同じ時刻
     */
    public static boolean isSameTime(Date d1, Date d2) {
        // True only when both values hold the same millisecond instant.
        return d1.getYear() == d2.getYear()
                && d1.getMonth() == d2.getMonth()
                && d1.getDate() == d2.getDate()
                && d1.getTime() == d2.getTime();
    }


    /**
     * Picks a phrase by elapsed time, checking the bands from smallest up. Example: 90 minutes is
     * 5,400,000 ms, which is not under HOUR but is under DAY, and 5,400,000 / HOUR gives 1 hour
     * ago. A future date gives a negative gap and lands in the first band.
     */
    public static String howMuchTimeAgoFromNowText(Context context, Date date) {
        long timeAgoFromNowMillis = howMuchTimeAgoFromNow(date);
        String result;

        if (timeAgoFromNowMillis < MINUTE) {
            result = context.getString(R.string.comment_just_now);
        } else if (timeAgoFromNowMillis < HOUR) {
            long minuteAgo = timeAgoFromNowMillis / MINUTE;
            result = String.valueOf(minuteAgo) + context.getString(R.string.comment_minutes_ago);
        } else if (timeAgoFromNowMillis < DAY) {
            long hourAgo = timeAgoFromNowMillis / HOUR;
            result = String.valueOf(hourAgo) + context.getString(R.string.comment_hours_ago);
        } else if (timeAgoFromNowMillis < DAY * 2) {
            result = context.getString(R.string.comment_yesterday) + CalendarHelper.kkmmFormat.format(date);
        } else if (timeAgoFromNowMillis < DAY * 7) {
            final String week;
            week = getWeekLong(date.getTime());
            result = week + " " + getHourMinute(context, date.getTime());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.simple_date_format_mm_dd_kk_mm), Locale.getDefault());
            result = sdf.format(date);
        }

        return result;
    }

    /**
     * Positive when date is in the past; measured against the current system time.
     */
    private static long howMuchTimeAgoFromNow(Date date) {
        Date now = Calendar.getInstance().getTime();
        return now.getTime() - date.getTime();
    }

    /**
     * Get Week view text color.
     */
    public static int getWeekTextColor(Date date, boolean isHoliday) {
        // Returns a color resource ID, not a resolved color, so callers must resolve it. Holidays
        // share the Sunday resource.
        int color;
        if (isHoliday) {
            color = R.color.couples_number201;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    color = R.color.couples_number201;
                    break;
                case Calendar.SATURDAY:
                    color = R.color.couples_number301;
                    break;
                default:
                    color = R.color.couples_number500;
                    break;
            }
        }
        return color;
    }

    /**
     * Get Year Month Day Hour Minute.
     */
    public static String getYearMonthDayHourSecond(Context context, long millis) {
        // Joins the long-style date and the resource hour-minute pattern with a single space.
        String ymd = getYearMonthDay(millis);
        String hms = getHourMinute(context, millis);
        return ymd + " " + hms;
    }

    /**
     * Get Year Month Day + Week.
     */
    public static String getYearMonthDayWeek(long millis) {
        // Puts the short weekday name in parentheses after the date.
        String ymd = getYearMonthDay(millis);
        String week = getWeekShort(millis);
        return ymd + "(" + week + ")";
    }

    /**
     * Get Year Month Day.
     */
    public static String getYearMonthDay(long millis) {
        // In the device's zone, read on every call. The "L-" style gives a locale-dependent long
        // date with no time.
        DateTime dateTime = new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));

        return DateTimeFormat.forStyle("L-").print(dateTime);
    }

    public static String getYearMonthDaySlash(Context context, long millis) {
        DateTime dateTime = new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));

        // The pattern comes from resources, so each locale can supply its own layout.
        return dateTime.toString(context.getString(R.string.date_format_yyyy_mm_dd_slash));
    }

    /**
     * Get Year Month.
     */
    public static String getYearMonth(Context context, long millis) {
        DateTime dateTime = new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));
        return dateTime.toString(context.getString(R.string.date_format_yyyy_mm));
    }

    /**
     * Get Month Day + Week.
     */
    public static String getMonthDayWeek(Context context, long millis) {
        String md = getMonthDay(context, millis);
        String week = getWeekShort(millis);
        return md + "(" + week + ")";
    }

    /**
     * Get Month Day.
     */
    public static String getMonthDay(Context context, long millis) {
        DateTime dateTime = new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));
        // The resource string is a format that takes month, then day, as numbers.
        return context.getString(R.string.date_format_mm_dd, dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
    }

    /**
     * Get Hour Minute.
     */
    public static String getHourMinute(Context context, long millis) {
        DateTime dateTime = new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));
        return dateTime.toString(context.getString(R.string.date_format_hh_mm));
    }

    /**
     * Get Week.
     */
    public static String getWeekShort(long millis) {
        // "E" gives the abbreviated weekday and "EEEE" the full name, both in the JVM default
        // locale.
        return new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault())).toString("E");
    }

    public static String getWeekLong(long millis) {
        return new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault())).toString("EEEE");
    }
}
