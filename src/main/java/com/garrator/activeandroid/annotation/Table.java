/*
 * Marks a class with the table name it maps to, read at runtime; the id column name defaults to
 * "Id".
 */
package com.garrator.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String DEFAULT_ID_NAME = "Id";

    public String name();

    public String id() default DEFAULT_ID_NAME;

}
