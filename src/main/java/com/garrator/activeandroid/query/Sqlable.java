/*
 * Declares one method that renders an object as SQL text.
 */
package com.garrator.activeandroid.query;

public interface Sqlable {
    String toSql();
}
