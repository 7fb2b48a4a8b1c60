package jp.garrator.couples.util;

import android.app.Application;
import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The dates and times the screens show for a moment, on a phone outside UTC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {

    private TimeZone mTimeZone;
    private DateTimeZone mJodaZone;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        // A phone in Japan: Joda reads its default zone from the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    /** Monday 1 May, 20:30 in Tokyo shows as that day and time, not nine hours later. */
    @Test
    public void showsTheDeviceZonesDayAndTime() {
        Context context = RuntimeEnvironment.getApplication();
        long millis = new DateTime("2017-05-01T20:30:00+09:00").getMillis();
        assertEquals("5/1(Mon)", DateUtils.getMonthDayWeek(context, millis));
        assertEquals("2017/05/01 20:30", DateUtils.getYearMonthDaySlash(context, millis) + " " + DateUtils.getHourMinute(context, millis));
    }
}
