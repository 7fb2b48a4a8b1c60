package com.garrator.activeandroid;

/**
 * Entry point of the ORM: set it up once with the app's Configuration, then use the models and
 * queries. Transactions nest the way SQLiteDatabase's do.
 */
public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Opens (creating if needed) the database with a table for each registered model. Called again,
     * it starts over with the new configuration.
     */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    /**
     * Forgets the loaded entities, so the next query reads fresh objects from the database.
     */
    public static void clearCache() {
        Cache.clear();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }
}
