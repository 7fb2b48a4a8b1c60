/*
 * Hands SQLiteOpenHelper the database name and version from the Configuration and builds the
 * schema from the tables registered in Cache.
 */
package com.garrator.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrator.activeandroid.util.SQLiteUtils;

/**
 * Creates the tables and indexes of every registered model and turns foreign keys on.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Configuration configuration) {
        super(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion());
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade, so foreign keys are enforced in all of
        // them.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One transaction covers all tables and indexes, so if any statement throws, none of the
        // schema is kept.
        db.beginTransaction();
        try {
            for (TableInfo tableInfo : Cache.getTableInfos()) {
                db.execSQL(SQLiteUtils.createTableDefinition(tableInfo));
                for (String index : SQLiteUtils.createIndexDefinitions(tableInfo)) {
                    db.execSQL(index);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the creation step again for every registered table.
        onCreate(db);
    }
}
