package com.garrator.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a table column. Fields of superclasses are mapped too.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * What the database does with a referencing row when the referenced row is deleted.
     */
    enum ForeignKeyAction {
        CASCADE, NO_ACTION
    }

    /**
     * The column name; the field name when empty.
     */
    String name() default "";

    /**
     * Creates an index on this column.
     */
    boolean index() default false;

    /**
     * Used only when the field holds a model, which makes the column a foreign key.
     */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
