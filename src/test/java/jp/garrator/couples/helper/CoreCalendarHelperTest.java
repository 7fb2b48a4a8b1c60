/*
 * Checks CalendarHelper's formatting, its truncation to midnight, its date4j conversion and its
 * name lookups. The default zone is set to Tokyo before each test, and all dates come from the at
 * helper, which builds them in that zone.
 */
package jp.garrator.couples.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hirondelle.date4j.DateTime;
import jp.garrator.couples.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreCalendarHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void tokyo() {
        // Both the helper and at use the default zone, so the day boundaries below are Tokyo's,
        // whatever zone the machine runs in.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so two dates built from the same fields
        // compare equal. The month argument is 1-based and Calendar's is 0-based, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void nullPatternFormatsTheDayAlone() {
        assertEquals("2017/05/03", CalendarHelper.getStringFromDate(at(2017, 5, 3, 23, 59), null));
        // 00:01 and 23:59 on the same day give the same text; one minute after 23:59 the text
        // changes.
        assertEquals(CalendarHelper.getStringFromDate(at(2017, 5, 3, 0, 1), null),
                CalendarHelper.getStringFromDate(at(2017, 5, 3, 23, 59), null));
        assertNotEquals(CalendarHelper.getStringFromDate(at(2017, 5, 3, 23, 59), null),
                CalendarHelper.getStringFromDate(at(2017, 5, 4, 0, 0), null));
    }

    @Test
    public void givenPatternsAreUsed() {
        assertEquals("07:05", CalendarHelper.getStringFromDate(at(2017, 5, 3, 7, 5), "HH:mm"));
        assertEquals("3", CalendarHelper.getStringFromDate(at(2017, 5, 3, 7, 5), "d"));
        // The shared formats keep the zone the process started in.
        TimeZone.setDefault(CalendarHelper.kkmmFormat.getTimeZone());
        // kk counts hours from 1 to 24, so the half hour after midnight prints as 24:30, not
        // 00:30.
        assertEquals("24:30", CalendarHelper.kkmmFormat.format(at(2017, 5, 3, 0, 30)));
        assertEquals("20170503", CalendarHelper.yyyyMMddNoSeparateFormat.format(at(2017, 5, 3, 7, 5)));
    }

    @Test
    public void formatDateAndDeleteTimeOfDayDropTheTime() throws ParseException {
        Date midnight = at(2017, 5, 3, 0, 0);
        // With a null pattern the result is the same day at 00:00, so 18:45 becomes midnight.
        assertEquals(midnight, CalendarHelper.getFormatDate(at(2017, 5, 3, 18, 45), null));
        assertEquals(midnight, CalendarHelper.deleteTimeOfDay(at(2017, 5, 3, 18, 45)));
    }

    @Test
    public void date4jConversionKeepsTheInstantInTheDeviceZone() {
        Date date = at(2017, 5, 3, 18, 45);
        DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
        assertEquals(Integer.valueOf(3), dateTime.getDay());
        assertEquals(Integer.valueOf(18), dateTime.getHour());
        // The round trip gives back an equal Date, so neither direction shifts the zone.
        assertEquals(date, CalendarHelper.convertDateTimeToDate(dateTime));
    }

    @Test
    public void weekAndMonthNames() {
        // 7 May 2017 was a Sunday, and the weekday array starts with Sunday at index 0.
        DateTime sunday = new DateTime("2017-05-07");
        String[] weekdays = context.getResources().getStringArray(R.array.weekday);
        assertEquals(weekdays[0], CalendarHelper.getWeekStr(context.getResources(), sunday));
        assertEquals("May", CalendarHelper.getMonthEnglishShort(context.getResources(), sunday));
    }
}
