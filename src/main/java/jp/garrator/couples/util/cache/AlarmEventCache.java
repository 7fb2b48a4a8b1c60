/*
 * Alarm event cache: init gives it a fresh EventHolder prepared by initAlarm, and createCacheIn
 * builds transient events for the given month only.
 */
package jp.garrator.couples.util.cache;

import org.joda.time.DateTime;

public class AlarmEventCache extends EventCache {

    public AlarmEventCache() {
        init();
    }

    @Override
    public void init() {
        mEventHolder = new EventHolder();
        mEventHolder.initAlarm();
    }

    @Override
    public void createCacheIn(DateTime monthDateTime) {
        createTransientEvents(monthDateTime);
    }
}
