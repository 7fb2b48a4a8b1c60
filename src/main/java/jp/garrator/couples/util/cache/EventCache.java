package jp.garrator.couples.util.cache;

import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.RecurrenceHelper;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.util.RRuleUtils;

import org.joda.time.DateTime;

/**
 * Keeps local transient rows for the occurrences of recurring events, month by month.
 * Subclasses choose which events through their EventHolder.
 */
public abstract class EventCache {

    protected EventHolder mEventHolder;

    public abstract void init();

    public void createCacheIn(DateTime monthDateTime) {
        createTransientEvents(monthDateTime);
    }

    /**
     * Creates and saves a transient row for every occurrence in the given month that has neither
     * an instance event nor a transient yet and is not after the series' end. An existing
     * transient after the end is removed.
     */
    protected synchronized void createTransientEvents(DateTime monthDateTime) {
        DateTime fromDateTime = CalendarUtils.getMinDateTimeOfMonth(monthDateTime);
        DateTime toDateTime = CalendarUtils.getMaxDateTimeOfMonth(monthDateTime);
        List<Event> saveEvents = new ArrayList<>();

        for (Event parentEvent : mEventHolder.getAllRecurringEventsIn()) {
            Date recurrenceUntil = parentEvent.getRecurrenceUntil();
            DateTime untilDateTime = recurrenceUntil == null ? null : new DateTime(recurrenceUntil);

            List<DateTime> dateTimes = RecurrenceHelper.getDates(
                    parentEvent.getRecurrenceRule(), RRuleUtils.getDtStart(parentEvent), fromDateTime, toDateTime);

            for (DateTime startAt : dateTimes) {
                if (mEventHolder.getInstanceEvent(parentEvent.getIdentity(), startAt.toDate()) != null) {
                    continue;
                }
                boolean afterUntil = untilDateTime != null && startAt.isAfter(untilDateTime);
                Event transientEvent = mEventHolder.getTransientEvent(parentEvent.getIdentity(), startAt.toDate());
                if (transientEvent == null) {
                    if (!afterUntil) {
                        Event event = Event.createTransientEvent(parentEvent, startAt, startAt.plusSeconds(parentEvent.getDuration()));
                        mEventHolder.addTransientEvent(event);
                        saveEvents.add(event);
                    }
                } else if (afterUntil) {
                    mEventHolder.removeTransientEvent(transientEvent);
                }
            }
        }

        Event.refreshTransientEvents(saveEvents);
    }
}
