/*
 * Defines a two-way conversion between a field type and the type it is stored as.
 */
package com.garrator.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();
    public abstract Class<?> getSerializedType();
    public abstract Object serialize(Object data);
    public abstract Object deserialize(Object data);
}
