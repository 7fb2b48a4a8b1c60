/*
 * Builds transient occurrences of past-anniversary recurring events. An EventHolder loaded by init
 * supplies the recurring parents, and createCacheIn expands each parent's recurrence rule into
 * dates. It adds at most one new transient event per parent, then passes the new ones to
 * Event.refreshTransientEvents. deleteTransientEvents deletes a parent's transient events inside
 * one ActiveAndroid transaction. Both public mutators are synchronized on the instance and share
 * mEventHolder.
 */
package jp.garrator.couples.util.cache;

import com.garrator.activeandroid.ActiveAndroid;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.RecurrenceHelper;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.util.RRuleUtils;

import org.joda.time.DateTime;

/**
 * this class is for PastAnniversary event
 * transient event is created from past anniversary recurring event
 */
public class PastAnniversaryEventCache extends EventCache {

    private static final String TAG = PastAnniversaryEventCache.class.getSimpleName();

    public PastAnniversaryEventCache() {
        init();
    }

    /**
     * Passes the id to the holder's initPastAnniversary overload instead of the no-argument one.
     */
    public PastAnniversaryEventCache(long recurringEventId) {
        init(recurringEventId);
    }

    @Override
    public void init() {
        mEventHolder = new EventHolder();
        mEventHolder.initPastAnniversary();
    }

    public void init(long recurringEventId) {
        mEventHolder = new EventHolder();
        mEventHolder.initPastAnniversary(recurringEventId);
    }

    public void createCacheIn() {
        createTransientEvents();
    }

    private synchronized void createTransientEvents() {
        List<Event> parentEvents = mEventHolder.getAllRecurringEventsIn();
        List<Event> saveEvents = new ArrayList<Event>();

        for (Event parentEvent : parentEvents) {
            // Dates are generated from the first moment of the month of the parent's zoned start
            // up to the calendar maximum; the until limit is applied to each date below, not to
            // the generator.
            DateTime fromDateTime = CalendarUtils.getMinDateTimeOfMonth(parentEvent.getZonedStartAt());
            DateTime toDateTime = CalendarUtils.getMaxDateTime();

            Date recurrenceUntil = parentEvent.getRecurrenceUntil();
            // Without a recurrence end date the limit equals the generation maximum, so no
            // generated date lies past it.
            DateTime untilDateTime = toDateTime;
            if (recurrenceUntil != null) {
                untilDateTime = new DateTime(recurrenceUntil);
            }

            // 繰り返し間隔に従って日付（のリスト）を作成
            List<DateTime> dateTimes = RecurrenceHelper.getDates(
                    parentEvent.getRecurrenceRule(), RRuleUtils.getDtStart(parentEvent), fromDateTime, toDateTime);

            // done is reset for each parent, so every parent can gain or keep one transient event
            // per run.
            boolean done = false;
            for (DateTime startAt : dateTimes) {
                DateTime endAt = startAt.plusSeconds(parentEvent.getDuration());

                // Dates already backed by an instance event are skipped, so the transient event
                // moves to the next uncovered date.
                if (mEventHolder.getInstanceEvent(parentEvent.getIdentity(), startAt.toDate()) != null) {
                    continue;
                }

                Event transientEvent = mEventHolder.getTransientEvent(parentEvent.getIdentity(), startAt.toDate());
                if (transientEvent == null) {
                    // A date past the until limit creates nothing and leaves done false, so the
                    // loop goes on to the later dates.
                    if (!startAt.isAfter(untilDateTime)) {
                        Event event = Event.createTransientEvent(parentEvent, startAt, endAt);
                        mEventHolder.addTransientEvent(event);
                        saveEvents.add(event);
                        done = true;
                    }
                } else {
                    // An existing transient past the until limit is dropped; either way the parent
                    // already has its earliest transient, so the search ends.
                    if (startAt.isAfter(untilDateTime)) {
                        // transientEvent delete
                        mEventHolder.removeTransientEvent(transientEvent);
                    }
                    done = true;
                }

                if (done) {
                    // 常に一番早いものを取得
                    break;
                }
            }
        }

        // Only events created in this run are passed on; transients that already existed, whether
        // kept or removed, are not.
        Event.refreshTransientEvents(saveEvents);
    }

    public synchronized void deleteTransientEvents(long recurringEventId) {
        // endTransaction runs in finally, so an exception from delete still closes the
        // transaction, without setTransactionSuccessful having been reached.
        ActiveAndroid.beginTransaction();
        try {
            List<Event> events = mEventHolder.getAllTransientEvents();
            for (Event e : events) {
                if (e.getRecurringEventId() == recurringEventId) {
                    e.delete();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
