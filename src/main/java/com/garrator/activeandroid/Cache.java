/*
 * Keeps the ORM's process-wide state in static fields guarded by the class lock: the app context,
 * the database helper, each model's table description, the serializers by field type and an LRU
 * cache of loaded entities. initialize replaces all of this state and must run before
 * openDatabase. The rest of the ORM reads tables, serializers and entities from here. Cached
 * entities are keyed by table name and Id, so a row maps to a single Model object for as long as
 * it stays in the cache.
 */
package com.garrator.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.garrator.activeandroid.serializer.FileSerializer;
import com.garrator.activeandroid.serializer.TypeSerializer;
import com.garrator.activeandroid.serializer.UUIDSerializer;
import com.garrator.activeandroid.serializer.UtilDateSerializer;
import com.garrator.activeandroid.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds what ActiveAndroid.initialize sets up: the context, the database, the table of each
 * registered model (in registration order), the serializers by field type, and the entity cache,
 * which hands out one object per loaded row.
 */
public final class Cache {

    /**
     * At most this many entities are kept; beyond that the least recently used are dropped.
     */
    private static final int ENTITY_CACHE_SIZE = 1024;

    private static Context sContext;
    private static DatabaseHelper sDatabaseHelper;
    /**
     * A linked map, so tables are created in registration order.
     */
    private static final Map<Class<?>, TableInfo> sTableInfos = new LinkedHashMap<>();
    private static final Map<Class<?>, TypeSerializer> sTypeSerializers = new HashMap<>();
    private static final LruCache<String, Model> sEntities = new LruCache<>(ENTITY_CACHE_SIZE);

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        // Dropping the old state first is what lets a second call start over.
        dispose();
        sContext = configuration.getContext();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            sTableInfos.put(type, new TableInfo(type));
        }
        // The built-in serializers go in first, so a configured serializer for the same
        // deserialized type replaces one of them in the map.
        for (Class<? extends TypeSerializer> type : Arrays.asList(UtilDateSerializer.class,
                FileSerializer.class, UUIDSerializer.class)) {
            addTypeSerializer(type);
        }
        for (Class<? extends TypeSerializer> type : configuration.getTypeSerializers()) {
            addTypeSerializer(type);
        }
        // The helper is made after the tables are registered because its onCreate reads
        // getTableInfos. Opening it now creates or upgrades the database during initialize, not on
        // first use.
        sDatabaseHelper = new DatabaseHelper(configuration);
        openDatabase();
    }

    private static void addTypeSerializer(Class<? extends TypeSerializer> type) {
        try {
            // Needs an accessible no-argument constructor; a failure is only logged, and that type
            // gets no serializer.
            TypeSerializer serializer = type.newInstance();
            sTypeSerializers.put(serializer.getDeserializedType(), serializer);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("Couldn't instantiate TypeSerializer " + type.getName(), e);
        }
    }

    static synchronized void dispose() {
        clear();
        if (sDatabaseHelper != null) {
            sDatabaseHelper.close();
            sDatabaseHelper = null;
        }
        sTableInfos.clear();
        sTypeSerializers.clear();
        sContext = null;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        // Needs initialize first: sDatabaseHelper is null before it and after dispose.
        return sDatabaseHelper.getWritableDatabase();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The registered tables, in the order the models were registered.
     */
    public static synchronized Collection<TableInfo> getTableInfos() {
        // A live view of the map, not a copy.
        return sTableInfos.values();
    }

    /**
     * A class that was not registered gets its table read from its annotations.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        // An unregistered class gets a new TableInfo on every call; nothing is stored.
        return tableInfo != null ? tableInfo : new TableInfo(type);
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    public static synchronized TypeSerializer getParserForType(Class<?> type) {
        return sTypeSerializers.get(type);
    }

    // Entity cache, keyed by table and Id

    private static String key(Class<? extends Model> type, long id) {
        // Id 5 of a class whose table is Item gives "Item@5"; classes mapped to the same table
        // name share keys.
        return getTableName(type) + "@" + id;
    }

    public static void addEntity(Model entity) {
        // The Id is unboxed here, so the entity must already have one.
        sEntities.put(key(entity.getClass(), entity.getId()), entity);
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(key(type, id));
    }

    static void removeEntity(Model entity) {
        sEntities.remove(key(entity.getClass(), entity.getId()));
    }

    static void clear() {
        sEntities.evictAll();
    }
}
