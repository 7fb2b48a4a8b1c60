/*
 * Converts File values to their path strings for storage and back, passing null through unchanged
 * in both directions.
 */
package com.garrator.activeandroid.serializer;

import java.io.File;

public final class FileSerializer extends TypeSerializer {
    public Class<?> getDeserializedType() {
        return File.class;
    }

    public Class<?> getSerializedType() {
        return String.class;
    }

    public String serialize(Object data) {
        return data == null ? null : ((File) data).toString();
    }

    public File deserialize(Object data) {
        return data == null ? null : new File((String) data);
    }
}
