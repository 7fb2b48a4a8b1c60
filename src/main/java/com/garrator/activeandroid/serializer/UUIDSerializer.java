/*
 * Stores UUID values in their standard string form and parses them back; null maps to null both
 * ways, and a malformed string makes UUID.fromString throw IllegalArgumentException.
 */
package com.garrator.activeandroid.serializer;

import java.util.UUID;

public final class UUIDSerializer extends TypeSerializer {
    public Class<?> getDeserializedType() {
        return UUID.class;
    }

    public Class<?> getSerializedType() {
        return String.class;
    }

    public String serialize(Object data) {
        return (data == null) ? null : ((UUID) data).toString();
    }

    public UUID deserialize(Object data) {
        return (data == null) ? null : UUID.fromString((String) data);
    }
}
