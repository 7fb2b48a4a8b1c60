/*
 * Turns a server response into Event models and, on save, rebuilds the rows joining events to
 * links. getLinkList gathers the links carried by the parsed events. save runs the inherited save,
 * then for each event in parsedUpdatedData deletes its previous EventLink rows and queues one
 * EventLink per current link, writing the queue in one ActiveAndroid transaction.
 */
package jp.garrator.couples.model.response;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public class EventResponseDataList extends AbstractResponseDataList<Event> {

    public EventResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<Event> getTableClass() {
        return Event.class;
    }

    @Override
    public Event createModelInstance() {
        return new Event();
    }

    @Override
    public String getIdentityKey() {
        return "event_id";
    }

    @Override
    protected List<Link> getLinkList() {
        // Flattens the links of all parsed events in order; an event whose link list is null adds
        // nothing, and the same link on two events appears twice.
        List<Link> linkList = new ArrayList<>();
        for (Event event: parsedData) {
            List<Link> eventLinkListLink = event.getLinkList();
            if (eventLinkListLink != null) {
                for (Link link: eventLinkListLink) {
                    linkList.add(link);
                }
            }
        }
        return linkList;
    }

    @Override
    public void save() {
        // The inherited save runs before any join rows are touched.
        super.save();

        // リンクの紐付け.
        List<EventLink> eventLinkList = new ArrayList<>();
        for (Event event: parsedUpdatedData) {
            // 前回の紐付け解除.
            List<Link> deleteLinks = EventLink.findLinkByEventIdentity(event.getIdentity());
            // Removes every join row found for this event, so links missing from this response
            // stop being associated with it.
            if (deleteLinks != null) {
                for (Link link: deleteLinks) {
                    EventLink.deleteByEventAndLinkIdentity(event.getIdentity(), link.getIdentity());
                }
            }

            // 今回の新しい紐付け.
            List<Link> linkList = event.getLinkList();
            if (linkList != null && linkList.size() > 0) {
                for (Link link: linkList) {
                    // Reuses a row found for the event and link pair, or else creates one; either
                    // way both identities are then set.
                    EventLink eventLink = EventLink.findByEventAndLinkIdentity(event.getIdentity(), link.getIdentity());
                    if (eventLink == null) {
                        eventLink = new EventLink();
                    }

                    eventLink.setEventIdentity(event.getIdentity());
                    eventLink.setLinkIdentity(link.getIdentity());

                    eventLinkList.add(eventLink);
                }
            }
        }

        // endTransaction in finally closes the transaction even if a save throws; without
        // setTransactionSuccessful the writes are not committed.
        ActiveAndroid.beginTransaction();
        try {
            for (EventLink eventLink: eventLinkList) {
                eventLink.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
