package jp.garrator.couples.util.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Event;

/**
 * The recurring events of a cache with their instance and transient rows, read once from the DB.
 */
public class EventHolder {

    private List<Event> mRecurringEvents = new ArrayList<>();
    private List<Event> mInstanceEvents = new ArrayList<>();
    private List<Event> mTransientEvents = new ArrayList<>();

    /** Every recurring event, for reminders. */
    public void initAlarm() {
        mRecurringEvents = Event.findAllRecurringEvents();
        mInstanceEvents = Event.findAllInstanceEvents();
        mTransientEvents = Event.findAllTransientEvents();
    }

    /** Recurring anniversaries. */
    public void initAnniversary() {
        mRecurringEvents = new ArrayList<>();
        for (Event event : Event.findAllRecurringEvents()) {
            if (event.isMemorial()) {
                mRecurringEvents.add(event);
            }
        }
        initMemorialChildren();
    }

    /** Recurring anniversaries that began before today. */
    public void initPastAnniversary() {
        mRecurringEvents = Event.findAllPastMemorialEvents();
        initMemorialChildren();
    }

    /** The one recurring anniversary with that identity. */
    public void initPastAnniversary(long recurringEventId) {
        mRecurringEvents = Event.findMemorialRecurringEventByIdentity(recurringEventId);
        initMemorialChildren();
    }

    private void initMemorialChildren() {
        mInstanceEvents = Event.findAllMemorialInstanceEvents();
        mTransientEvents = Event.findAllMemorialTransientEvents();
    }

    public List<Event> getAllRecurringEventsIn() {
        return mRecurringEvents;
    }

    /** The instance of that occurrence (deleted ones too), matched on its original start. */
    public Event getInstanceEvent(long recurringEventId, Date date) {
        return Event.getInstanceEvent(mInstanceEvents, recurringEventId, date);
    }

    /** The transient of that occurrence, matched on its start. */
    public Event getTransientEvent(long recurringEventId, Date date) {
        return Event.getTransientEvent(mTransientEvents, recurringEventId, date);
    }

    public void addTransientEvent(Event event) {
        mTransientEvents.add(event);
    }

    /** Drops the transient from the holder and deletes its row. */
    public void removeTransientEvent(Event event) {
        mTransientEvents.remove(event);
        event.delete();
    }

    public List<Event> getAllTransientEvents() {
        return mTransientEvents;
    }
}
