package com.garrator.activeandroid.serializer;

import java.util.Date;

/**
 * Stores a java.util.Date as epoch milliseconds. A null value stays null in both directions.
 */
public final class UtilDateSerializer extends TypeSerializer {
    public Class<?> getDeserializedType() {
        return Date.class;
    }

    public Class<?> getSerializedType() {
        return Long.class;
    }

    public Long serialize(Object data) {
        return data == null ? null : ((Date) data).getTime();
    }

    public Date deserialize(Object data) {
        return data == null ? null : new Date((Long) data);
    }
}
