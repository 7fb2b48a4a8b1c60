/*
 * Reads a model class's mapping by reflection once, in the constructor: the table name and key
 * column from @Table, and the column of each @Column field. Model relies on the field order kept
 * here for saving, loading and binding statements.
 */
package com.garrator.activeandroid;

import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class: its name (the @Table name, else the simple class name), its
 * key column and its @Column fields, the superclasses' fields first.
 */
public final class TableInfo {

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();

    public TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        // Without @Table, the simple class name is the table name and Table.DEFAULT_ID_NAME is the
        // key column.
        mTableName = table != null ? table.name() : type.getSimpleName();
        mIdName = table != null ? table.id() : Table.DEFAULT_ID_NAME;

        List<Class<?>> hierarchy = new ArrayList<>();
        // Walks up to Model without including it; adding each class at the front puts superclasses
        // first.
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // Static fields are skipped even when annotated.
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Lets Model read and write private fields.
                field.setAccessible(true);
                // An empty column name falls back to the field name.
                mColumnNames.put(field, TextUtils.isEmpty(column.name()) ? field.getName() : column.name());
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public Collection<Field> getFields() {
        // Superclass fields come first, then each class's fields in the order getDeclaredFields
        // returned them.
        return mColumnNames.keySet();
    }

    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }
}
