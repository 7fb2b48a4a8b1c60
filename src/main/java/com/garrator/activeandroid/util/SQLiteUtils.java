/*
 * Static helpers between the ORM and SQLite: they run statements and queries on the database Cache
 * opens, turn query rows into cached model entities, put query arguments into the form their
 * columns store, and build CREATE TABLE and CREATE INDEX statements from a TableInfo.
 * toSqlArgument and sqlType both apply the type's serializer from Cache first, so an argument is
 * compared in the same form its column was declared for.
 */
package com.garrator.activeandroid.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.TableInfo;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        Cache.openDatabase().execSQL(sql);
    }

    public static void execSql(String sql, Object[] bindArgs) {
        Cache.openDatabase().execSQL(sql, bindArgs);
    }

    /**
     * Runs a query whose arguments are bound by their type: NULL, a number or text.
     */
    public static Cursor rawQuery(String sql, final Object[] bindArgs) {
        // A cursor factory does the binding because rawQuery's own selection arguments are strings
        // only; here each argument is bound by its Java type, so a Long is compared as a number.
        // SQLite numbers parameters from 1, hence i + 1.
        return Cache.openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                for (int i = 0; i < bindArgs.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, bindArgs[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * The rows of the cursor as entities of type, closing the cursor. A row already loaded gives
     * the same object again, its fields set anew.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> processCursor(Class<? extends Model> type, Cursor cursor) {
        final List<T> entities = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                final String idName = Cache.getTableInfo(type).getIdName();
                // The id column is found by name, ignoring case; the query must return that
                // column, since the search stops only on a match.
                int idIndex = 0;
                while (!cursor.getColumnName(idIndex).equalsIgnoreCase(idName)) {
                    idIndex++;
                }
                do {
                    final long id = cursor.getLong(idIndex);
                    // Entities are looked up in Cache by type and id, so a row read twice gives
                    // the same object; loadFromCursor then overwrites its fields with this row's
                    // values.
                    Model entity = Cache.getEntity(type, id);
                    if (entity == null) {
                        // New entities need a public no-argument constructor; a failure is logged
                        // and rethrown as IllegalStateException, and the finally block closes the
                        // cursor in every case.
                        entity = type.getConstructor().newInstance();
                        entity.setId(id);
                        Cache.addEntity(entity);
                    }
                    entity.loadFromCursor(cursor);
                    entities.add((T) entity);
                } while (cursor.moveToNext());
            }
        } catch (ReflectiveOperationException e) {
            Log.e("Couldn't create a " + type.getName(), e);
            throw new IllegalStateException("Couldn't create a " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    /**
     * How a query argument is stored: as its column would hold it (serialized, a model's Id,
     * an enum's name, a boolean as 1 or 0).
     */
    public static Object toSqlArgument(Object arg) {
        if (arg == null) {
            return null;
        }
        // Serialization runs first and the branches below then convert its result: a Date becomes
        // its Long milliseconds through UtilDateSerializer and passes as a Number; true becomes
        // 1L, an enum its name, a model its Id, and anything else its toString().
        final TypeSerializer serializer = Cache.getParserForType(arg.getClass());
        if (serializer != null) {
            arg = serializer.serialize(arg);
        }
        if (arg instanceof Boolean) {
            return (Boolean) arg ? 1L : 0L;
        } else if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        } else if (arg instanceof Model) {
            return ((Model) arg).getId();
        } else if (arg instanceof Number || arg instanceof byte[]) {
            return arg;
        }
        return arg.toString();
    }

    public static String createTableDefinition(TableInfo tableInfo) {
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableInfo.getTableName()).append(" (")
                .append(tableInfo.getIdName()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        // Each field must carry @Column, since its onDelete is read without a null check. Example:
        // a model-typed field owner with onDelete CASCADE, pointing at table User with id column
        // Id, adds ", owner INTEGER REFERENCES User(Id) ON DELETE CASCADE ON UPDATE NO ACTION";
        // NO_ACTION is written as "NO ACTION" by replacing the underscore.
        for (Field field : tableInfo.getFields()) {
            sql.append(", ").append(tableInfo.getColumnName(field)).append(' ').append(sqlType(field.getType()));
            if (ReflectionUtils.isModel(field.getType())) {
                @SuppressWarnings("unchecked")
                TableInfo referenced = Cache.getTableInfo((Class<? extends Model>) field.getType());
                sql.append(" REFERENCES ").append(referenced.getTableName())
                        .append('(').append(referenced.getIdName()).append(") ON DELETE ")
                        .append(field.getAnnotation(Column.class).onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE NO ACTION");
            }
        }
        return sql.append(')').toString();
    }

    public static List<String> createIndexDefinitions(TableInfo tableInfo) {
        final List<String> definitions = new ArrayList<>();
        for (Field field : tableInfo.getFields()) {
            // As above, a field without @Column would make this read fail.
            if (field.getAnnotation(Column.class).index()) {
                final String table = tableInfo.getTableName();
                final String column = tableInfo.getColumnName(field);
                // Index names join table and column, so table Note and column title give
                // index_Note_title; IF NOT EXISTS lets the statements run again on an existing
                // database.
                definitions.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column
                        + " ON " + table + "(" + column + ")");
            }
        }
        return definitions;
    }

    /**
     * When a serializer exists, its stored type decides. Strings, chars and enums are TEXT, float
     * and double are REAL, byte[] is BLOB; everything else, including int, long, boolean, model
     * references and a serialized Date's Long, falls to INTEGER.
     */
    private static String sqlType(Class<?> type) {
        final TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == String.class || type == char.class || type == Character.class
                || ReflectionUtils.isSubclassOf(type, Enum.class)) {
            return "TEXT";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }
}
