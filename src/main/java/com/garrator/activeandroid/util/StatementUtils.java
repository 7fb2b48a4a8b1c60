/*
 * Binds one field of a model, read by reflection, into a compiled SQLite statement at a given
 * parameter index. A non-null value first passes through any serializer that Cache registers for
 * the field's declared type. The binding call is then chosen by the value's resulting type. If no
 * branch matches, nothing is bound at that index. Reflection errors are logged rather than thrown.
 */
package com.garrator.activeandroid.util;

import android.database.sqlite.SQLiteStatement;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;

public final class StatementUtils {

    private StatementUtils() {
        // this is private
    }

    /**
     * Copies each element into a primitive array, because bindBlob takes only byte[].
     */
    private static byte[] toPrimitive(Byte[] boxed) {
        byte[] bytes = new byte[boxed.length];
        for (int i = 0; i < boxed.length; i++) {
            bytes[i] = boxed[i];
        }
        return bytes;
    }

    /**
     * index is the statement's 1-based parameter position, as the SQLiteStatement bind methods
     * expect.
     */
    public static void bindField(Field field, Model entity, SQLiteStatement statement, int index) {
        Class<?> fieldType = field.getType();
        try {
            Object value = field.get(entity);
            // Use a serializer if one is available
            if (value != null) {
                final TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                if (typeSerializer != null) {
                    value = typeSerializer.serialize(value);
                    // Warn if the serializer returned a different type than it declares
                    if (value != null) {
                        // From here on the serialized value's runtime class replaces the declared
                        // type, so a serializer that turns a field into a Long is bound by the
                        // Long branch.
                        fieldType = value.getClass();
                        if (!fieldType.equals(typeSerializer.getSerializedType())) {
                            Log.w(String.format("TypeSerializer returned wrong type: expected a %s but got a %s",
                                    typeSerializer.getSerializedType(), fieldType));
                        }
                    }
                }
            }
            // Numeric fields with a null value bind 0 rather than SQL NULL; for example, a null
            // Integer is stored as 0.
            if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                statement.bindLong(index, value == null ? 0L : (Byte) value);
                return;
            } else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                statement.bindLong(index, value == null ? 0L : (Short) value);
                return;
            } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                statement.bindLong(index, value == null ? 0L : (Integer) value);
                return;
            } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                statement.bindLong(index, value == null ? 0L : (Long) value);
                return;
            } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                statement.bindDouble(index, value == null ? 0 : (Float) value);
                return;
            } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                statement.bindDouble(index, value == null ? 0 : (Double) value);
                return;
            } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                // true is stored as 1 and false or null as 0.
                statement.bindLong(index, value == null ? 0 : ((Boolean) value).booleanValue() ? 1 : 0);
                return;
            } else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                statement.bindString(index, value == null ? null : value.toString());
                return;
            } else if (fieldType.equals(String.class)) {
                statement.bindString(index, value == null ? null : value.toString());
                return;
            } else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                // Boxed Byte arrays are unboxed first, and a null array binds through bindBlob
                // with null.
                statement.bindBlob(index, value == null ? null
                        : value instanceof Byte[] ? toPrimitive((Byte[]) value) : (byte[]) value);
                return;
            } else if (ReflectionUtils.isModel(fieldType)) {
                if (value == null) {
                    statement.bindNull(index);
                } else {
                    statement.bindLong(index, ((Model) value).getId());
                }
                return;
            } else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                // Enums are stored by constant name, so renaming a constant changes which stored
                // values it matches.
                statement.bindString(index, value == null ? null : ((Enum<?>) value).name());
                return;
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // The exception is only logged, so the caller goes on and executes the statement with
            // this parameter left as it was.
            Log.e(e.getClass().getName(), e);
        }
    }

}
