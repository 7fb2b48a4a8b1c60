/*
 * Converts between recurrence-rule strings in RRULE style (FREQ, INTERVAL, BYDAY, UNTIL parts
 * joined by ';') and RRuleHolder, which keeps a frequency, a weekday list and an end date. encode
 * builds the string from a holder, and decode splits a string back into one. getDtStart,
 * isSameRecurrenceRule and getEventRRule all go through decode to work on an Event's rule. The
 * enums pair each frequency, end option and weekday with its rule text or id and its string
 * resources.
 */
package jp.garrator.couples.util;

import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.model.Event;

import org.joda.time.DateTime;

public class RRuleUtils {

    private static final String YEARLY = "YEARLY";
    private static final String MONTHLY = "MONTHLY";
    private static final String WEEKLY = "WEEKLY";
    private static final String DAILY = "DAILY";

    /**
     * The frequency's rule text comes first, then an optional BYDAY part, then an optional UNTIL
     * part. For example, WEEKLY with [MO, WE] and an end date gives
     * "FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=<date>T235959Z".
     */
    public static String encode(RRuleHolder rRuleHolder) throws IllegalArgumentException {
        StringBuilder builder = new StringBuilder();
        try {
            // A holder without a frequency is rejected. A null holder fails here with
            // NullPointerException. The catch below logs either exception and rethrows it to the
            // caller.
            if (!rRuleHolder.hasRecurrenceFrequency()) {
                throw new IllegalArgumentException("RRuleHolder must have RecurrenceFrequency");
            }

            builder.append(rRuleHolder.getRecurrenceFrequency().getRule());

            List<DayOfWeek> dayOfWeeks = rRuleHolder.getDayOfWeeks();
            if (rRuleHolder.hasDayOfWeeks()) {
                builder.append(";");
                builder.append("BYDAY=");
                for (int i = 0; i < dayOfWeeks.size(); i++) {
                    DayOfWeek dayOfWeek = dayOfWeeks.get(i);
                    builder.append(dayOfWeek.name());
                    // A comma goes between entries only, so the last weekday has no trailing
                    // comma.
                    if (i < (dayOfWeeks.size() - 1)) {
                        builder.append(",");
                    }
                }
            }

            // getRecurrenceEnd returns null whenever the frequency's rule text is empty, as it is
            // for NONE, so a NONE holder never gets an UNTIL part.
            if (rRuleHolder.getRecurrenceEnd() != null) {
                builder.append(";");
                builder.append("UNTIL=");
                builder.append(CalendarHelper.getStringFromDate(rRuleHolder.getRecurrenceEnd(), CalendarHelper.yyyyMMddNoSeparateFormat.toPattern()));
                // The date uses the pattern of CalendarHelper.yyyyMMddNoSeparateFormat. It is
                // followed by the literal time T235959Z, which is the exact suffix decode strips
                // off.
                builder.append("T235959Z");
            }

        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        return builder.toString();
    }

    /**
     * A null rule throws, and an empty rule yields NONE. Otherwise the rule is checked for
     * biweekly first and then read part by part. Parts that match no branch, such as COUNT or
     * INTERVAL, are ignored.
     */
    public static RRuleHolder decode(String rule) throws IllegalArgumentException, ParseException {

        if (rule == null) {
            throw new IllegalArgumentException("RRuleUtils can't decode null.");
        }

        RRuleHolder rRuleHolder = new RRuleHolder();

        try {
            if (TextUtils.isEmpty(rule)) {
                rRuleHolder.setRecurrenceFrequency(RecurrenceFrequency.NONE);
                return rRuleHolder;
            }

            //2週間ごとの繰り返しの場合
            if (rule.contains("FREQ=WEEKLY") && rule.contains("INTERVAL=2")) {
                // BIWEEKLY is set before the loop, so the isBiweekly check below skips the FREQ
                // part instead of overwriting it with WEEKLY. For example,
                // "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU" decodes to BIWEEKLY with [TU].
                rRuleHolder.setRecurrenceFrequency(RecurrenceFrequency.BIWEEKLY);
            }

            String[] rules = rule.split(";");

            for (String r : rules) {

                if (!rRuleHolder.isBiweekly() && r.startsWith("FREQ")) {
                    String[] map = r.split("=");
                    if (map.length <= 1) {
                        throw new IllegalArgumentException("FREQ has no value");
                    }
                    // Unknown tags map to NONE through valueFromTag. For example, "FREQ=HOURLY"
                    // gives NONE, not an error.
                    rRuleHolder.setRecurrenceFrequency(RecurrenceFrequency.valueFromTag(map[1]));

                } else if (r.startsWith("BYDAY")) {
                    String[] map = r.split("=");
                    if (map.length <= 1) {
                        throw new IllegalArgumentException("BYDAY has no value");
                    }
                    String values = map[1];
                    String[] dayOfWeekStrings = values.split(",");
                    List<DayOfWeek> dayOfWeeks = new ArrayList<>();
                    for (String str : dayOfWeekStrings) {
                        // This is the enum's built-in valueOf(String), so only the exact
                        // two-letter names MO to SU are accepted. Any other text, including one
                        // with spaces, throws IllegalArgumentException, which is rethrown.
                        dayOfWeeks.add(DayOfWeek.valueOf(str));
                    }
                    rRuleHolder.setDayOfWeeks(dayOfWeeks);

                } else if (rRuleHolder.getRecurrenceFrequency() != null && r.startsWith("UNTIL")) {
                    String[] map = r.split("=");
                    if (map.length <= 1) {
                        throw new IllegalArgumentException("UNTIL has no value");
                    }
                    // The suffix is removed before parsing, so an UNTIL value without it parses
                    // the same way. A value the format cannot read throws ParseException.
                    rRuleHolder.setRecurrenceEnd(CalendarHelper.yyyyMMddNoSeparateFormat.parse(map[1].replace("T235959Z", "")));
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return rRuleHolder;
    }

    /**
     * Returns the raw text after '=' of the first part that contains UNTIL, with its T235959Z
     * suffix still attached. It returns null for null or empty input or when there is no UNTIL. A
     * part containing UNTIL but no '=' makes the index [1] throw ArrayIndexOutOfBoundsException.
     */
    public static String parseRecurrenceUntil(String recurrenceRule) {

        if (TextUtils.isEmpty(recurrenceRule) || !recurrenceRule.contains("UNTIL")) {
            return null;
        }

        String[] rules = recurrenceRule.split(";");

        for (String rule : rules) {
            if (rule.contains("UNTIL")) {
                return rule.split("=")[1];
            }
        }

        return null;
    }

    /**
     * Starts from the event's start and moves forward one day at a time until the zoned date falls
     * on a BYDAY weekday, keeping the time of day. For example, a Wednesday start with BYDAY=FR
     * returns the Friday two days later, and a rule with no weekdays returns the start unchanged.
     * Only ParseException is caught, so an IllegalArgumentException from decode, such as for a
     * null rule, reaches the caller.
     */
    public static DateTime getDtStart(Event event) {
        DateTime dtStart = event.getStartAtDateTime();
        try {
            RRuleUtils.RRuleHolder rrule = RRuleUtils.decode(event.getRecurrenceRule());

            while (isMatchByDay(CalendarUtils.getZonedDateTime(dtStart), rrule) == false) {
                dtStart = dtStart.plusDays(1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dtStart;
    }

    /**
     * A null or empty day list matches every day. Any other list matches only its own weekdays.
     */
    private static boolean isMatchByDay(DateTime dateTime, RRuleHolder rRuleHolder) {

        boolean byDayNull = true;

        if (rRuleHolder.hasDayOfWeeks()) {

            for (DayOfWeek dayOfWeek : rRuleHolder.getDayOfWeeks()) {
                // Joda's getDayOfWeek counts 1 for Monday through 7 for Sunday, which is the same
                // scale as the DayOfWeek ids.
                if (dateTime.getDayOfWeek() == dayOfWeek.getId()) {
                    return true;
                }
            }

            byDayNull = false;
        }

        return byDayNull;
    }

    /**
     * Two rules match when both decode, both have a frequency and the frequencies are equal. Only
     * WEEKLY also compares weekdays, so end dates and, for every other frequency, BYDAY are
     * ignored. "BYDAY=MO" decodes with no frequency and gives false. A null rule makes decode
     * throw, which also gives false. Two empty rules both decode to NONE and give true.
     */
    public static boolean isSameRecurrenceRule(String rule1, String rule2) {
        try {
            RRuleUtils.RRuleHolder rrule1 = RRuleUtils.decode(rule1);
            RRuleUtils.RRuleHolder rrule2 = RRuleUtils.decode(rule2);

            if (rrule1.getRecurrenceFrequency() == null || rrule2.getRecurrenceFrequency() == null) {
                return false;
            }

            if (rrule1.getRecurrenceFrequency() != rrule2.getRecurrenceFrequency()) {
                return false;
            }

            if (rrule1.getRecurrenceFrequency() == RecurrenceFrequency.WEEKLY) {

                // A missing day list on either side counts as a match, so "FREQ=WEEKLY" and
                // "FREQ=WEEKLY;BYDAY=MO" compare as the same.
                if (rrule1.getDayOfWeeks() == null || rrule2.getDayOfWeeks() == null) {
                    return true;
                }

                // The size check followed by the containment check makes the comparison ignore
                // order. For example, [MO, WE] and [WE, MO] match.
                if (rrule1.getDayOfWeeks().size() != rrule2.getDayOfWeeks().size()) {
                    return false;
                }

                for (RRuleUtils.DayOfWeek dayOfWeek : rrule1.getDayOfWeeks()) {
                    if (!rrule2.getDayOfWeeks().contains(dayOfWeek)) {
                        return false;
                    }
                }

            }
        } catch (ParseException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null event, an empty rule or a rule that fails to decode; a decode
     * failure is logged. An instance event uses its parent's rule when Event.findByIdentity finds
     * the parent, and otherwise keeps its own.
     */
    public static RRuleUtils.RRuleHolder getEventRRule(Event event) {
        RRuleUtils.RRuleHolder rRule = null;

        if (event != null) {
            String rrule = event.getRecurrenceRule();
            //繰り返し予定のインスタンスイベントの場合は親予定からrruleを取得
            if (event.isInstanceEvent()) {
                Event parentEvent = Event.findByIdentity(event.getRecurringEventId());
                if (parentEvent != null) {
                    rrule = parentEvent.getRecurrenceRule();
                }
            }

            if (!TextUtils.isEmpty(rrule)) {
                try {
                    rRule = RRuleUtils.decode(rrule);
                } catch (ParseException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return rRule;
    }

    /**
     * Mutable result of decode and input to encode. A null or empty weekday list means the rule
     * has no weekday restriction.
     */
    public static class RRuleHolder {

        private RecurrenceFrequency mRecurrenceFrequency;
        private Date mRecurrenceEnd;
        private List<DayOfWeek> mDayOfWeeks;

        public RecurrenceFrequency getRecurrenceFrequency() {
            return mRecurrenceFrequency;
        }

        public void setRecurrenceFrequency(RecurrenceFrequency recurrenceFrequency) {
            this.mRecurrenceFrequency = recurrenceFrequency;
        }

        public Date getRecurrenceEnd() {
            // This reads the frequency without a null check, so calling it with no frequency set
            // throws NullPointerException. encode checks hasRecurrenceFrequency before it gets
            // here.
            if (TextUtils.isEmpty(mRecurrenceFrequency.getRule())) {
                return null;
            }
            return mRecurrenceEnd;
        }

        public void setRecurrenceEnd(Date recurrenceEnd) {
            this.mRecurrenceEnd = recurrenceEnd;
        }

        public List<DayOfWeek> getDayOfWeeks() {
            return mDayOfWeeks;
        }

        public void setDayOfWeeks(List<DayOfWeek> dayOfWeeks) {
            this.mDayOfWeeks = dayOfWeeks;
        }

        public boolean hasRecurrenceFrequency() {
            return mRecurrenceFrequency != null;
        }

        public boolean hasDayOfWeeks() {
            return !(mDayOfWeeks == null || mDayOfWeeks.isEmpty());
        }

        public boolean isBiweekly() {
            return mRecurrenceFrequency == RecurrenceFrequency.BIWEEKLY;
        }
    }

    /**
     * The tag is what valueFromTag matches against a decoded FREQ value, and the rule is the text
     * encode writes. WEEKLY and BIWEEKLY share the tag WEEKLY. valueFromTag scans in declaration
     * order, so the tag always resolves to WEEKLY, and decode reaches BIWEEKLY only through its
     * INTERVAL=2 check.
     */
    public enum RecurrenceFrequency {
        //no repeation
        NONE("", "", R.string.calendar_recurrence_none),
        //every day
        DAILY(RRuleUtils.DAILY, "FREQ=DAILY", R.string.calendar_recurrence_everyday),
        //every week
        WEEKLY(RRuleUtils.WEEKLY, "FREQ=WEEKLY", R.string.calendar_recurrence_every_week),
        //every 2 weeks
        BIWEEKLY(RRuleUtils.WEEKLY, "FREQ=WEEKLY;INTERVAL=2", R.string.calendar_recurrence_every_2weeks),
        //every month
        MONTHLY(RRuleUtils.MONTHLY, "FREQ=MONTHLY", R.string.calendar_recurrence_every_month),
        //every year
        YEARLY(RRuleUtils.YEARLY, "FREQ=YEARLY", R.string.calendar_recurrence_every_year);

        private String mTag;
        private String mRule;
        @StringRes
        private int mStringResId;

        RecurrenceFrequency(String tag, String rule, @StringRes int stringResId) {
            this.mTag = tag;
            this.mRule = rule;
            this.mStringResId = stringResId;
        }

        public String getTag() {
            return mTag;
        }

        public String getRule() {
            return mRule;
        }


        @StringRes
        public int getStringResId() {
            return mStringResId;
        }

        /**
         * Tags that match no constant fall back to NONE. A null tag throws NullPointerException at
         * equals.
         */
        public static RecurrenceFrequency valueFromTag(String tag) {
            for (RecurrenceFrequency recurrenceFrequency : values()) {
                if (tag.equals(recurrenceFrequency.getTag())) {
                    //NONE用
                    return recurrenceFrequency;
                }
            }
            return NONE;
        }
    }

    public enum RecurrenceEndItem {
        NONE(0, R.string.calendar_recurrence_none),
        SELECT_DATE(1, R.string.calendar_recurrence_end_date);

        private int mTag;
        @StringRes
        private int mStringResId;

        RecurrenceEndItem(int tag, @StringRes int stringResId) {
            this.mTag = tag;
            this.mStringResId = stringResId;
        }

        public int getTag() {
            return mTag;
        }

        @StringRes
        public int getStringResId() {
            return mStringResId;
        }
    }

    /**
     * The constant names are the BYDAY codes, so encode's name() and decode's valueOf(String) read
     * each other's output. The ids 1 to 7 follow Joda's Monday-first day numbering.
     */
    public enum DayOfWeek {
        MO(1, R.string.recurrence_monday, R.string.weekday_monday),
        TU(2, R.string.recurrence_tuesday, R.string.weekday_tuesday),
        WE(3, R.string.recurrence_wednesday, R.string.weekday_wednesday),
        TH(4, R.string.recurrence_thursday, R.string.weekday_thursday),
        FR(5, R.string.recurrence_friday, R.string.weekday_friday),
        SA(6, R.string.recurrence_saturday, R.string.weekday_satruday),
        SU(7, R.string.recurrence_sunday, R.string.weekday_sunday);

        private int mId;
        @StringRes
        private int mStringResId;
        @StringRes
        private int mSimpleStringResId;

        DayOfWeek(int id, @StringRes int stringResId, @StringRes int simpleStringResId) {
            this.mId = id;
            this.mStringResId = stringResId;
            this.mSimpleStringResId = simpleStringResId;
        }

        public static DayOfWeek valueOf(DateTime dateTime) {
            int id = dateTime.getDayOfWeek();
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                if (dayOfWeek.getId() == id) {
                    return dayOfWeek;
                }
            }
            return null;
        }

        /**
         * Converts through CalendarUtils.getZonedDateTime before the lookup, so the weekday is
         * that of the zoned time.
         */
        public static DayOfWeek zonedValueOf(DateTime dateTime) {
            return DayOfWeek.valueOf(CalendarUtils.getZonedDateTime(dateTime));
        }

        /**
         * Returns null for any id outside 1 to 7.
         */
        public static DayOfWeek valueOf(int id) {
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                if (dayOfWeek.getId() == id) {
                    return dayOfWeek;
                }
            }
            return null;
        }

        public int getId() {
            return mId;
        }

        @StringRes
        public int getStringResId() {
            return mStringResId;
        }

        @StringRes
        public int getSimpleStringResId() {
            return mSimpleStringResId;
        }

        /**
         * MO wraps around to SU. Any other day maps to the id one lower, for example WE (3) to TU
         * (2).
         */
        public DayOfWeek minusOneDay() {
            if (this.equals(MO)) {
                return SU;
            }
            return DayOfWeek.valueOf(getId() - 1);
        }
    }
}
