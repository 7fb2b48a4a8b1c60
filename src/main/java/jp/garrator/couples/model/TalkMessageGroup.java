/*
 * Groups talk messages by calendar day: each row keeps its day as a yyyy-MM-dd string, and lookups
 * turn a Date into the same string before querying.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "TalkMessageGroups")
public class TalkMessageGroup extends Base {
    /**
     * Zero-padded year-month-day strings sort in the same order as the days, which is what lets
     * findWithRange compare them as text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Column(name = "Date", index = true)
    private String date;

    public String getDate() {
        return date;
    }

    /**
     * Drops the time of day, using the default time zone, so any two moments on the same local day
     * give the same group key.
     */
    public void setDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        this.date = format.format(date);
    }

    public List<TalkMessage> talkMessages() {
        return getMany(TalkMessage.class, "TalkMessageGroup");
    }

    public static TalkMessageGroup findByDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String dateString = format.format(date);

        // Does not filter IsDeleted, unlike findWithRange, so it can return a flagged group.
        TalkMessageGroup group = new Select()
                .from(TalkMessageGroup.class)
                .where("Date = ?", dateString)
                .executeSingle();

        return group;
    }

    /**
     * Both ends are inclusive and whole days; for example two moments on the same day return just
     * that day's group.
     */
    public static List<TalkMessageGroup> findWithRange(Date from, Date to) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String fromString = format.format(from);
        String toString = format.format(to);

        List<TalkMessageGroup> talkMessageGroups = new Select()
                    .from(TalkMessageGroup.class)
                    .where("Date >= ?", fromString)
                    .and("Date <= ?", toString)
                    .and("isDeleted = ?", 0)
                    .orderBy("Date ASC")
                    .execute();

        return talkMessageGroups;
    }

}
