/*
 * Expands a recurrence rule into occurrence dates between from and to. The rule is decoded, its
 * weekdays are adjusted when the zoned start falls on another day, its end is cleared, and it is
 * re-encoded. RRuleProcessor then expands it, and its Dates come back as Joda DateTimes.
 */
package jp.garrator.couples.helper;

import com.yuyakaido.android.couplescalendar.util.CalendarUtils;
import com.yuyakaido.android.rruleprocessor.RRuleProcessor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.util.RRuleUtils;

import org.joda.time.DateTime;

public class RecurrenceHelper {

    public static List<DateTime> getDates(String rrule, DateTime dtStartAtDate, DateTime from, DateTime to) {
        String calculatedRRuleText = "";
        try {
            RRuleUtils.RRuleHolder rRuleHolder = RRuleUtils.decode(rrule);
            // CalendarUtils gives the zoned form of the start; comparing day of month is what
            // detects that the two fall on different days.
            DateTime jaDateTime = CalendarUtils.getZonedDateTime(dtStartAtDate);
            // Shift the weekdays back by one day when the zoned start date falls on a different day
            if (dtStartAtDate.getDayOfMonth() != jaDateTime.getDayOfMonth()) {
                if (rRuleHolder.getDayOfWeeks() != null) {
                    List<RRuleUtils.DayOfWeek> newDayOfWeeks = new ArrayList<>();
                    for (RRuleUtils.DayOfWeek dayOfWeek : rRuleHolder.getDayOfWeeks()) {
                        newDayOfWeeks.add(dayOfWeek.minusOneDay());
                    }
                    rRuleHolder.setDayOfWeeks(newDayOfWeeks);
                }
            }
            // Clearing the rule's own end leaves from and to as the only bounds of the expansion.
            rRuleHolder.setRecurrenceEnd(null);
            calculatedRRuleText = RRuleUtils.encode(rRuleHolder);
        } catch (ParseException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        List<Date> dates = RRuleProcessor.getDates(calculatedRRuleText, dtStartAtDate.toDate(), from.toDate(), to.toDate());
        List<DateTime> dateTimes = new ArrayList<>();
        for (Date date : dates) {
            // new DateTime(Date) puts each result in the default time zone.
            dateTimes.add(new DateTime(date));
        }
        return dateTimes;
    }
}
