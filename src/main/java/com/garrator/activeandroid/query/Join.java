/*
 * Renders one INNER JOIN of the main query; on() stores the condition and returns the owning From
 * so the chain continues, and a join left without on() is written with no ON part.
 */
package com.garrator.activeandroid.query;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;

/**
 * An INNER JOIN of a From, finished by on(condition).
 */
public final class Join implements Sqlable {

    private final From mFrom;
    private final Class<? extends Model> mType;
    private String mOn;

    Join(From from, Class<? extends Model> table) {
        mFrom = from;
        mType = table;
    }

    public From on(String on) {
        mOn = on;
        return mFrom;
    }

    @Override
    public String toSql() {
        return "INNER JOIN " + Cache.getTableName(mType) + (mOn != null ? " ON " + mOn : "");
    }
}
