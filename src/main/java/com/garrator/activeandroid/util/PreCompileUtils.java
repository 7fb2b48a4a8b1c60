package com.garrator.activeandroid.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class PreCompileUtils {

    private static Model extractSingle(List<? extends Model> models) {
        return models.get(0);
    }

    private static List<Long> getContinuousIds(List<? extends Model> models) {
        int total = models.size();
        // Ids run consecutively from one past the first model's getLatestId(); e.g. latest 10 and
        // three models give 11, 12, 13.
        final long firstId = extractSingle(models).getLatestId() + 1;
        final List<Long> ids = new ArrayList<>(total);
        for (long targetId = firstId, maxId = firstId + total; targetId < maxId; targetId++) {
            ids.add(targetId);
        }
        return ids;
    }

    /**
     * Bulk batch insert using a single compiled statement.
     * The insert query is taken from the first model, so all models supplied here
     * must be of the identical class.
     *
     * @param models collection of Model, which must be typefied (identical class).
     */
    public static void insertAll(List<? extends Model> models) {
        // Returning early is required because extractSingle calls get(0), which throws on an empty
        // list.
        if (models.isEmpty()) {
            return;
        }
        SQLiteDatabase database = Cache.openDatabase();
        // Only the first model's insert query is compiled and reused for every model.
        SQLiteStatement statement = database.compileStatement(extractSingle(models).getBindableInsertQuery());
        try {
            List<Long> ids = getContinuousIds(models);
            int total = models.size();
            for (int i = 0; i < total; ++i) {
                Model target = models.get(i);
                // Each model gets its precomputed id before its fields are bound.
                target.setId(ids.get(i));
                target.bindAllField(statement);
                statement.executeInsert();
                // reset bindings before the next model is bound
                statement.clearBindings();
            }
        } finally {
            // Closing in finally releases the compiled statement even when an insert throws.
            statement.close();
        }
    }

}
