package com.garrator.activeandroid.query;

import com.garrator.activeandroid.Model;

/**
 * SELECT of whole rows: new Select().from(Type.class)...execute().
 */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
