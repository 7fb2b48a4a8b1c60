/*
 * Maps a Java object to a table row. Reflection over the @Column fields that TableInfo lists turns
 * field values into ContentValues on save and cursor columns back into fields on load. The
 * serializers from Cache convert field types that SQLite cannot store. Saved objects go into
 * Cache's entity cache, so a reference read from a column resolves to the loaded object when there
 * is one and to a query otherwise. getLatestId, getBindableInsertQuery and bindAllField let a
 * caller build one INSERT statement and bind each model's Id and fields into it.
 */
package com.garrator.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garrator.activeandroid.query.Select;
import com.garrator.activeandroid.serializer.TypeSerializer;
import com.garrator.activeandroid.util.Log;
import com.garrator.activeandroid.util.ReflectionUtils;
import com.garrator.activeandroid.util.StatementUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of the table that its class maps. The Id is null until the row is saved or loaded.
 */
public abstract class Model {

    /**
     * Null marks an unsaved object; save, equals and hashCode depend on it.
     */
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final void setId(Long id) {
        mId = id;
    }

    private TableInfo tableInfo() {
        return Cache.getTableInfo(getClass());
    }

    /**
     * Inserts the row when it has no Id yet, else updates it. Returns the Id (-1 when the insert
     * failed).
     */
    public final Long save() {
        final TableInfo tableInfo = tableInfo();
        final SQLiteDatabase db = Cache.openDatabase();
        final ContentValues values = new ContentValues();
        // Every column is written, including those whose value is null.
        for (Field field : tableInfo.getFields()) {
            putValue(values, tableInfo.getColumnName(field), field);
        }
        if (mId == null) {
            // SQLiteDatabase.insert returns -1 on failure; the object then keeps its null Id and
            // is not cached.
            final long id = db.insert(tableInfo.getTableName(), null, values);
            if (id == -1) {
                return id;
            }
            mId = id;
            Cache.addEntity(this);
        } else {
            // Matches the row by Id without checking the affected-row count, so saving an object
            // whose row was deleted changes nothing and still returns the Id.
            db.update(tableInfo.getTableName(), values, tableInfo.getIdName() + "=?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    private void putValue(ContentValues values, String name, Field field) {
        Object value;
        try {
            value = field.get(this);
        } catch (IllegalAccessException e) {
            Log.e(e.getClass().getName(), e);
            return;
        }
        if (value != null) {
            // The serializer is picked by the field's declared type and applied only to non-null
            // values; its output then goes through the type checks below.
            TypeSerializer serializer = Cache.getParserForType(field.getType());
            if (serializer != null) {
                value = serializer.serialize(value);
            }
        }
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Model) {
            // A reference is stored as the referenced row's Id, and an unsaved reference (null Id)
            // is stored as NULL.
            Long id = ((Model) value).getId();
            if (id == null) {
                values.putNull(name);
            } else {
                values.put(name, id);
            }
        } else if (value instanceof Enum) {
            // Enums are stored by constant name, which readValue reads back with Enum.valueOf.
            values.put(name, ((Enum<?>) value).name());
        } else if (value instanceof Boolean) {
            // Booleans become 1 or 0, matching readValue's test getInt != 0.
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Character) {
            values.put(name, value.toString());
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            // Anything else is stored as its toString.
            values.put(name, value.toString());
        }
    }

    /**
     * Deletes the row (rows referencing it go as their foreign keys say) and forgets the entity.
     */
    public final void delete() {
        final TableInfo tableInfo = tableInfo();
        Cache.openDatabase().delete(tableInfo.getTableName(), tableInfo.getIdName() + "=?",
                new String[]{String.valueOf(mId)});
        // Leaves the entity cache so a later load does not return this deleted object.
        Cache.removeEntity(this);
    }

    /**
     * Deletes the row of type with that Id, and forgets a loaded entity of it.
     */
    public static void delete(Class<? extends Model> type, long id) {
        // A loaded entity is deleted through itself so that it also leaves the cache; otherwise
        // the row is deleted directly.
        final Model entity = Cache.getEntity(type, id);
        if (entity != null) {
            entity.delete();
        } else {
            final TableInfo tableInfo = Cache.getTableInfo(type);
            Cache.openDatabase().delete(tableInfo.getTableName(), tableInfo.getIdName() + "=?",
                    new String[]{String.valueOf(id)});
        }
    }

    /**
     * Sets the fields from the cursor's current row. A NULL column leaves its field as it is.
     */
    public final void loadFromCursor(Cursor cursor) {
        final TableInfo tableInfo = tableInfo();
        final String[] names = cursor.getColumnNames();
        for (Field field : tableInfo.getFields()) {
            // Columns are found by name, not position, so the cursor may hold extra columns or
            // lack some.
            final int index = indexOf(names, tableInfo.getColumnName(field));
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            final TypeSerializer serializer = Cache.getParserForType(type);
            if (serializer != null) {
                // With a serializer, the cursor is read as the serialized type and the result is
                // then deserialized into the field's type.
                type = serializer.getSerializedType();
            }
            try {
                Object value = readValue(cursor, index, type);
                if (serializer != null) {
                    value = serializer.deserialize(value);
                }
                // A null result (unknown type, bad enum name or empty char column) leaves the
                // field unchanged, as a NULL column does.
                if (value != null) {
                    field.set(this, value);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // A value of the wrong type for its field is logged and that field is skipped; the
                // other fields still load.
                Log.e(e.getClass().getName(), e);
            }
        }
    }

    /**
     * The first column of that name, so that in a join the selected table's columns win.
     */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            // The match ignores case, as SQLite column names do.
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            // Narrowed from int, so a stored 300 comes back as 44.
            return (byte) cursor.getInt(index);
        } else if (type == char.class || type == Character.class) {
            String s = cursor.getString(index);
            // An empty string gives null, which leaves the field as it was.
            return s.isEmpty() ? null : s.charAt(0);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (ReflectionUtils.isModel(type)) {
            final long id = cursor.getLong(index);
            final Class<? extends Model> modelType = (Class<? extends Model>) type;
            // Reuses the cached object for that Id if there is one; otherwise it queries the
            // referenced table for the row.
            final Model entity = Cache.getEntity(modelType, id);
            return entity != null ? entity
                    : new Select().from(modelType).where(Cache.getTableInfo(modelType).getIdName() + "=?", id).executeSingle();
        } else if (ReflectionUtils.isSubclassOf(type, Enum.class)) {
            try {
                return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
            } catch (IllegalArgumentException e) {
                // An unknown constant name is logged, and null is returned.
                Log.e("No constant " + cursor.getString(index) + " in " + type.getName(), e);
            }
        }
        return null;
    }

    /**
     * The rows of type whose column foreignKey references this row.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        // The column is qualified with the table name so it stays unambiguous when the query joins
        // other tables.
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", getId()).execute();
    }

    // Batch insert support (util.PreCompileUtils)

    /**
     * The largest Id in this model's table, 0 when it is empty.
     */
    public long getLatestId() {
        final TableInfo tableInfo = tableInfo();
        // IFNULL turns the NULL that MAX gives over an empty table into 0.
        return DatabaseUtils.longForQuery(Cache.openDatabase(),
                "SELECT IFNULL(MAX(" + tableInfo.getIdName() + "), 0) FROM " + tableInfo.getTableName(), null);
    }

    /**
     * INSERT INTO table (Id, columns...) VALUES (?, ...), in the order bindAllField binds.
     */
    public String getBindableInsertQuery() {
        final TableInfo tableInfo = tableInfo();
        final StringBuilder columns = new StringBuilder(tableInfo.getIdName());
        final StringBuilder marks = new StringBuilder("?");
        for (Field field : tableInfo.getFields()) {
            columns.append(", ").append(tableInfo.getColumnName(field));
            marks.append(", ?");
        }
        // A table Item with key column Id and fields name and price gives INSERT INTO Item (Id,
        // name, price) VALUES (?, ?, ?).
        return "INSERT INTO " + tableInfo.getTableName() + " (" + columns + ") VALUES (" + marks + ")";
    }

    public void bindAllField(SQLiteStatement statement) {
        // Statement indexes start at 1. The Id takes 1, and the fields follow from 2 in getFields
        // order, which is the order getBindableInsertQuery lists the columns. mId must be set
        // because it is unboxed here.
        statement.bindLong(1, mId);
        int index = 2;
        for (Field field : tableInfo().getFields()) {
            StatementUtils.bindField(field, this, statement, index++);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Saved objects are equal when their Id and table name match, so two objects for one row
        // compare equal; an unsaved object equals only itself.
        if (obj instanceof Model && mId != null) {
            final Model other = (Model) obj;
            return mId.equals(other.mId)
                    && tableInfo().getTableName().equals(other.tableInfo().getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        // Uses the same Id and table name as equals, and identity while unsaved, so saving changes
        // the hash code of an object already held in a hash-based collection.
        return mId == null ? super.hashCode() : 31 * tableInfo().getTableName().hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        // Gives "Item@5", or "Item@null" before saving.
        return tableInfo().getTableName() + "@" + getId();
    }
}
