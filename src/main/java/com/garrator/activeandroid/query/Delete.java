package com.garrator.activeandroid.query;

import com.garrator.activeandroid.Model;

/**
 * DELETE of rows: new Delete().from(Type.class).where(...).execute(). Loaded entities of the
 * deleted rows stay in the cache until ActiveAndroid.clearCache().
 */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true, new String[0]);
    }
}
