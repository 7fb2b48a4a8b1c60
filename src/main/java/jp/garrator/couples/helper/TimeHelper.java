/*
 * Converts, compares and formats times, mostly as epoch seconds from System.currentTimeMillis and
 * as local-time Date, Calendar and Joda DateTime values. Most methods stand alone.
 * getProfileElapsedTime chains the others: it rounds an event's start to midnight with
 * getRoundedDay, steps back a day with minusOneDay, builds a years/months/days label with
 * getBetweenDateStr, then appends a day count measured over the same span. getRoundedDay clears
 * the hour, minute and second of the caller's Date in place. Labels come from string resources of
 * the given Context.
 */
package jp.garrator.couples.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Event;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * 時間ヘルパー
 */
public class TimeHelper {

    private static final int MILLI = 1000;
    private static final int SECOND = 60;
    private static final int MINUTE = 60;
    private static final int HOUR = 24;
    private static final int MONTH = 12;

    /**
     * {@linkplain System#currentTimeMillis() システムの現在時刻を取得する}
     *
     * @return {long} システムの現在日時（秒）
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / MILLI;
    }

    /**
     * Truncates toward zero, so 1999 gives 1 and -1999 gives -1.
     */
    public static long getSecondFromMS(long milliSec) {
        return milliSec / MILLI;
    }

    /**
     * 今日の日時データを取得
     */
    public static long getToday() {
        // Hour, minute and second are cleared in the default time zone. The milliseconds stay set
        // but are dropped by the division into seconds, so the result is today's local midnight in
        // epoch seconds.
        Date dTime = new Date();
        dTime.setHours(0);
        dTime.setSeconds(0);
        dTime.setMinutes(0);

        return dTime.getTime() / MILLI;
    }

    /**
     * 切り捨てた日付を取得
     */
    public static long getRoundedDay(Date dTime) {
        // Changes the caller's Date before reading it back. The division and multiplication drop
        // the leftover milliseconds, so the result is that day's local midnight in epoch
        // milliseconds, not in seconds as getToday returns.
        dTime.setHours(0);
        dTime.setSeconds(0);
        dTime.setMinutes(0);

        return dTime.getTime() / MILLI * MILLI;
    }


    /**
     * Get Two years ago time
     * @return twoYearsAgeTime
     */
    public static long getTwoYearsAgeTime() {
        // Calendar.add keeps the current time of day. When the target year lacks the day (29
        // February), it clamps to the month's last day. The same holds for the two methods below.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -2);
        return calendar.getTimeInMillis() / MILLI;
    }

    /**
     * Get Two years later time
     * @return twoYearsLaterTime
     */
    public static long getTwoYearsLaterTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 2);
        return calendar.getTimeInMillis() / MILLI;
    }

    /**
     * Get one year later time
     * @return oneYearLaterTime
     */
    public static long getOneYearLaterTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTimeInMillis() / MILLI;
    }

    public static int getAge(Date birthDay) {
        if (birthDay == null) {
            return -1;
        }

        // Packs each date as a yyyyMMdd integer, so one subtraction and a division by 10000 give
        // whole years. A birthday one day short of its 34th anniversary gives 340000 - 1 = 339999,
        // which truncates to 33.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        int birthday = Integer.valueOf(sdf.format(birthDay));
        int today = Integer.valueOf(sdf.format(new Date()));

        return (today - birthday) / 10000;
    }

    public static int getPassedDays(Date associatedDate) {
        Date today = new Date();
        long oneDay = 86400000l;

        // Counts whole 24-hour spans from associatedDate to now, truncated toward zero. 36 hours
        // gives 1, and a future date gives a negative count. The spans are not aligned to calendar
        // midnights.
        return (int) ((today.getTime() - associatedDate.getTime()) / oneDay);
    }

    public static int getPassedDays(Date associstedDate, boolean isOneBase) {
        int result = getPassedDays(associstedDate);
        // Without one-based counting the result is one lower, so 36 hours gives 0.
        if(!isOneBase) {
            result --;
        }

        return result;
    }

    public static Date getDateOf(int year, int month, int date) {
        // 現在日時を取得
        Calendar cal = Calendar.getInstance();
        // 年と月と日を指定
        cal.set(year, month - 1, date);

        // Only year, month and day are set, so the hour, minute, second and millisecond of the
        // current moment carry over. The 1-based month was shifted to Calendar's 0-based month
        // above.
        return cal.getTime();
    }

    public static Date getDateTimeOf(int year, int month, int date, int hourOfDay, int minute) {
        // 現在日時を取得
        Calendar cal = Calendar.getInstance();
        // 年と月と日と時と分を指定
        cal.set(year, month - 1, date, hourOfDay, minute);

        // Seconds and milliseconds still come from the current moment.
        return cal.getTime();
    }

    public static String getMSExpressionFromSecs(long sec) {
        // Minutes are not wrapped into hours, so 125 gives "2:05" and 3725 gives "62:05". Seconds
        // below 10 get a leading zero.
        long min = TimeUnit.SECONDS.toMinutes(sec);
        long restedSec = sec - (MINUTE * min);
        return restedSec < 10 ? min + ":0" + restedSec : min + ":" + restedSec;

    }

    public static String getMSExpressionFromMills(long millsec) {
        long min = TimeUnit.MILLISECONDS.toMinutes(millsec);
        // Same layout from milliseconds, with the leftover milliseconds truncated, so 65500 gives
        // "1:05".
        long restedSec = (millsec - (min * MILLI * MINUTE)) / MILLI;
        return restedSec < 10 ? min + ":0" + restedSec : min + ":" + restedSec;
    }

    public static Date minusOneDay(Date dateTime) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(dateTime);
        // Adding to DAY_OF_YEAR rolls across month and year boundaries and keeps the time of day.
        dateCal.add(Calendar.DAY_OF_YEAR, -1);

        return dateCal.getTime();
    }

    public static String getCalendarScheduleTime(Date scheduleTime) {
        // 24-hour hour and minute in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(scheduleTime);
    }

    /**
     * 指定した期間の長さを返します。
     *
     * @param before 開始日
     * @param after  終了日
     * @param isOneBase 開始は1以上の数ですか？
     * @return 期間の長さ
     */
    public static String getBetweenDateStr(Context context, long before, long after, boolean isOneBase) {
        DateTime beforeDateTime = new DateTime(before);
        DateTime afterDateTime = new DateTime(after);

        return getBetweenDateStr(context, beforeDateTime, afterDateTime, isOneBase);
    }

    /**
     * 指定した期間の長さを返します。
     *
     * @param before 開始日
     * @param after  終了日
     * @param isOneBase 開始は1以上の数ですか？
     * @return 期間の長さ
     */
    public static String getBetweenDateStr(Context context, DateTime before, DateTime after, boolean isOneBase) {
        // Without one-based counting the end is pushed one day later, which makes the period below
        // one day shorter.
        after = isOneBase ? after : after.plusDays(1);
        PeriodType dayMonthDay = PeriodType.yearMonthDay();
        // The period runs from after to before, so its parts are positive only when before is the
        // later instant. getProfileElapsedTime passes the current time as before.
        Period diff = new Period(after, before, dayMonthDay);

        StringBuilder dateStr = new StringBuilder();
        // Zero and negative parts are skipped. One year, zero months and three days yields only
        // the year part and the day part. A span that is negative overall can yield an empty
        // string.
        if (diff.getYears() > 0) {
            dateStr.append(diff.getYears());
            dateStr.append(context.getString(R.string.year));
        }
        if (diff.getMonths() > 0) {
            dateStr.append(diff.getMonths());
            dateStr.append(context.getString(R.string.months));
        }

        // Only an exactly zero span prints a zero-day label, so a same-day range still yields
        // text.
        if (diff.getYears() == 0 && diff.getMonths() == 0 && diff.getDays() == 0) {
            dateStr.append(0);
            dateStr.append(context.getString(R.string.day_label));
        } else if (diff.getDays() > 0) {
            dateStr.append(diff.getDays());
            dateStr.append(context.getString(R.string.day_label));
        }

        return dateStr.toString();
    }

    /**
     * プロフィールの経過時間。初日もイベントの起点日として扱う
     */
    public static String getProfileElapsedTime(Context context, Event event) {
        // 現在日時
        DateTime now = new DateTime();
        // 起点日は1日スタート
        DateTime startAt = new DateTime(minusOneDay(new Date(getRoundedDay(event.getChildEventStartAt()))));

        StringBuilder result = new StringBuilder();
        // With one-based counting, a start three days ago at midnight puts startAt four days back,
        // so the label and the count both show 4. With zero-based counting, getBetweenDateStr adds
        // a day to startAt internally and shows 3.
        String elapsedMonthDay = getBetweenDateStr(context, now, startAt, event.isOneBasedCount());
        result.append(elapsedMonthDay);

        // 1日スタートか0日スタートから年と月を除いた差分計算値をまた加算して表示する
        if (!event.isOneBasedCount()) {
            // Repeats the one-day shift that getBetweenDateStr made internally, so the count
            // starts from the same point as the label.
            startAt = startAt.plusDays(1);
        }
        PeriodType dayMonthDay
                = PeriodType.yearMonthDay().withYearsRemoved().withMonthsRemoved();
        Period diff = new Period(startAt, now, dayMonthDay);

        // A start later than now would give a negative count, so it is clamped to 0.
        int dayCount = diff.getDays() < 0 ? 0 : diff.getDays();

        // 1日スタートの場合日テキスト = "1日目"、その以上場合 = "2日目"
        // 0日スタートの場合日テキスト = "0日目"、その以上場合 = "1日目"
        result.append("(").append(context.getString(R.string.day_count, dayCount)).append(")");

        return result.toString();
    }

    public static boolean isToday(DateTime date) {
        if (date == null) {
            return false;
        }

        // Compares calendar-day strings. The current date is formatted in the default zone and the
        // argument in its own zone.
        String todayStr = new DateTime().toString("yyyyMMdd");
        String dateStr = date.toString("yyyyMMdd");
        return todayStr.equals(dateStr);
    }

    public static boolean isThisMonth(DateTime date) {
        if (date == null) {
            return false;
        }

        // The same check at month granularity. A null date is never this month.
        String todayStr = new DateTime().toString("yyyyMM");
        String dateStr = date.toString("yyyyMM");
        return todayStr.equals(dateStr);
    }

    public static boolean isEqualOrAfter(DateTime d1, DateTime d2) {
        // Compares instants directly, so the two values' time zones do not affect the result.
        return d1.getMillis() >= d2.getMillis();
    }

    public static boolean isSameMonth(Date d1, Date d2) {
        // Year and month are read in the default time zone through Date's getters.
        return d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth();
    }

    public static long getSystemOneDaysTime() {
        // The product is 86,400,000, which fits in an int, so it does not overflow before widening
        // to long.
        long oneDaysTime = 1000 * 60 * 60 * 24;
        return System.currentTimeMillis() + oneDaysTime;
    }

    public static long getOneHour() {
        // 3,600,000 milliseconds.
        return 1000 * 60 * 60;
    }

    public static long getFiveMinutes() {
        // 300,000 milliseconds.
        return 1000 * 60 * 5;
    }
}
