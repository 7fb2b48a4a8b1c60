package jp.garrator.couples.helper;

import android.content.Context;
import android.content.res.Resources;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import jp.garrator.couples.R;
import jp.garrator.couples.util.DateUtils;

/**
 * 日付の書式変換ヘルパー
 */
public class CalendarHelper {

    /** A null pattern formats the day alone, so two dates compare equal on the same day. */
    private static final String DEFAULT_PATTERN = "yyyy/MM/dd";

    public static final SimpleDateFormat yyyyMMddNoSeparateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat yyyyMMddSlashFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static final SimpleDateFormat kkmmFormat = new SimpleDateFormat("kk:mm", Locale.US);

    public static String getStringFromDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern != null ? pattern : DEFAULT_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * Formats the date with the pattern and parses it back, which drops every field the pattern
     * leaves out (with a null pattern, the time of day).
     */
    public static Date getFormatDate(Date date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern : DEFAULT_PATTERN, Locale.getDefault());
        return format.parse(format.format(date));
    }

    /**
     * 時刻部分を 0:00:00.000 にした日付を返す
     */
    public static Date deleteTimeOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** date4j の DateTime (端末のタイムゾーン) に変換する */
    public static DateTime convertDateToDateTime(Date date) {
        return DateTime.forInstant(date.getTime(), TimeZone.getDefault());
    }

    public static Date convertDateTimeToDate(DateTime dateTime) {
        return new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
    }

    /** "Jan" … "Dec" */
    public static String getMonthEnglishShort(Resources resources, DateTime dateTime) {
        return new DateFormatSymbols(Locale.ENGLISH).getShortMonths()[dateTime.getMonth() - 1];
    }

    /** R.array.weekday は日曜始まり、date4j の getWeekDay は 1 = 日曜 */
    public static String getWeekStr(Resources resources, DateTime dateTime) {
        return resources.getStringArray(R.array.weekday)[dateTime.getWeekDay() - 1];
    }

    /** アクションバーの日付表示 (月日と曜日) */
    public static CharSequence actionBarDate(Context context, Date date) {
        return DateUtils.getMonthDayWeek(context, date.getTime());
    }
}
