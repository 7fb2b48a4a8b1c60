package com.garrator.activeandroid.query;

import com.garrator.activeandroid.Model;

/**
 * SELECT of whole rows: new Select().from(Type.class)...execute(); new Select(columns) selects those columns.
 */
public final class Select {

    private final String[] mColumns;

    public Select(String... columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false, mColumns);
    }
}
