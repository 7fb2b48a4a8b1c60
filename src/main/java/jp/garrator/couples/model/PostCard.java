/*
 * Persists a card in the PostCards table that is tied to a calendar event. Each card keeps the
 * event's identity, its original start time and its recurring-event id, which the constructors
 * copy from an Event. The class also looks up the non-deleted card for an event and sends a
 * fire-and-forget request that records a share action on the server.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

@Table(name = "PostCards")
public class PostCard extends Card {

    private static final String LOG_TAG = LogUtils.makeLogTag(PostCard.class);

    /**
     * Identity of the Event this card belongs to; findeByEventIdentify filters on this column.
     */
    @Column(name = "EventIdent")
    private long eventIdent;

    @Column(name = "OriginalStartAt")
    private Date originalStartAt;

    @Column(name = "RecurringEventId")
    private long recurringEventId;

    public PostCard() {
        super();
    }

    /**
     * Takes a snapshot of three values from the event at construction, so later changes to the
     * event do not reach the card.
     */
    public PostCard(Event event) {
        super();
        this.eventIdent = event.getIdentity();
        this.originalStartAt = event.getOriginalStartAt();
        this.recurringEventId = event.getRecurringEventId();
    }

    /**
     * Takes the same snapshot as the one-argument constructor, then sets the theme and photo
     * through the inherited setters.
     */
    public PostCard(Event event, DecorationTheme decorationTheme, Photo photo) {
        super();
        this.eventIdent = event.getIdentity();
        this.originalStartAt = event.getOriginalStartAt();
        this.recurringEventId = event.getRecurringEventId();
        this.setDecorationTheme(decorationTheme);
        this.setPhoto(photo);
    }

    public long getEventIdent() {
        return eventIdent;
    }

    public void setEventIdent(long ident) {
        this.eventIdent = ident;
    }

    public Date getOriginalStartAt() {
        return originalStartAt;
    }

    public void setOriginalStartAt(Date originalStartAt) {
        this.originalStartAt = originalStartAt;
    }

    public long getRecurringEventId() {
        return recurringEventId;
    }

    public void setRecurringEventId(long recurringEventId) {
        this.recurringEventId = recurringEventId;
    }

    public static void createActionShare(Context context, String shareOn) {
        UserActionsRequest request = UserActionsRequest.getInstance(context);
        // Both callbacks are empty, so neither the success nor the failure of the request reaches
        // the caller.
        request.createAction("share_memorial_image",
                shareOn, new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    /**
     * Returns one card whose EventIdent matches and whose IsDeleted is 0, or null when none does.
     * OriginalStartAt and RecurringEventId are not part of the filter, so if several rows match,
     * only one comes back.
     */
    public static PostCard findeByEventIdentify(long eventIdentity) {
        return new Select()
                .from(PostCard.class)
                .where("EventIdent = ? and IsDeleted = ?", eventIdentity, 0)
                .executeSingle();
    }

}
