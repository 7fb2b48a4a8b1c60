/*
 * Anniversary event cache: init gives it a fresh EventHolder prepared by initAnniversary, and
 * createCacheIn fills the given month plus the following ANNIVERSARY_TERMS months.
 */
package jp.garrator.couples.util.cache;

import org.joda.time.DateTime;

public class AnniversaryEventCache extends EventCache {

    private static final int ANNIVERSARY_TERMS = 24;

    public AnniversaryEventCache() {
        init();
    }

    @Override
    public void init() {
        mEventHolder = new EventHolder();
        mEventHolder.initAnniversary();
    }

    @Override
    public void createCacheIn(DateTime monthDateTime) {
        createTransientEvents(monthDateTime);
        // i runs from 1 to 24, so with the base month 25 months are built; a January start runs
        // through January two years later.
        for (int i = 1; i <= ANNIVERSARY_TERMS; i++) {
            createTransientEvents(monthDateTime.plusMonths(i));
        }
    }

}
