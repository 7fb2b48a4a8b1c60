/*
 * Maps the EventLinks table, where each row pairs an event identity with a link identity, and
 * offers static queries over those pairs. The lookups only see rows with IsDeleted = 0, but the
 * delete removes rows whatever their flag. findLinkByEventIdentity first checks the event through
 * Event.findByIdentity and then joins Links to EventLinks to collect that event's links.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "EventLinks")
public class EventLink extends Base {

    private static final String LOG_TAG = LogUtils.makeLogTag(EventLink.class);
    public static final String DATA_KEY = "data";

    @Column(name = "EventIdentity")
    private long eventIdentity;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public long getEventIdentity() {
        return eventIdentity;
    }

    public void setEventIdentity(long eventIdentity) {
        this.eventIdentity = eventIdentity;
    }

    public long getLinkIdentity() {
        return linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * Only undeleted join rows are matched, so a soft-deleted pairing is not found even if the row
     * still exists.
     */
    public static EventLink findByEventAndLinkIdentity(long eventIdentity, long linkIdentity) {
        return new Select().from(EventLink.class)
            .where("IsDeleted = ? AND EventIdentity = ? AND LinkIdentity = ?"
                , 0, eventIdentity, linkIdentity).executeSingle();
    }

    /**
     * Returns null rather than an empty list when the event is missing or soft-deleted, so callers
     * must check for null. Both the link and its join row must have IsDeleted 0. Results come
     * newest first by Links.CreatedAt.
     */
    public static List<Link> findLinkByEventIdentity(long eventIdentity) {
        Event event = Event.findByIdentity(eventIdentity);
        if (event != null && !event.isDeleted()) {
            return new Select().from(Link.class)
                .innerJoin(EventLink.class).on("Links.Identity = EventLinks.LinkIdentity")
                .where("Links.IsDeleted = ? AND EventLinks.IsDeleted = ? AND EventLinks.EventIdentity = ?"
                    , 0, 0, eventIdentity)
                .orderBy("Links.CreatedAt Desc")
                .execute();
        }
        return null;
    }

    /**
     * This is a real delete with no IsDeleted filter, so soft-deleted rows for the same pair are
     * removed as well.
     */
    public static void deleteByEventAndLinkIdentity(long eventIdentity, long linkIdentity) {
        new Delete().from(EventLink.class)
            .where("EventIdentity = ? AND LinkIdentity = ?", eventIdentity, linkIdentity).execute();
    }
}
