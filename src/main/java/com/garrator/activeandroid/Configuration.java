/*
 * Carries the settings that ActiveAndroid.initialize reads, built through Builder and fixed once
 * created. The builder gathers the context and the model and serializer classes. The database name
 * and version are constants that no setter changes.
 */
package com.garrator.activeandroid;

import android.content.Context;

import com.garrator.activeandroid.serializer.TypeSerializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What ActiveAndroid.initialize needs: the context, the database file and the registered models
 * and serializers. The model classes are always given; nothing scans the class path for them.
 */
public class Configuration {

    static final String DATABASE_NAME = "Application.db";
    static final int DATABASE_VERSION = 1;

    private final Context mContext;
    private final List<Class<? extends Model>> mModelClasses;
    private final List<Class<? extends TypeSerializer>> mTypeSerializers;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses,
            List<Class<? extends TypeSerializer>> typeSerializers) {
        mContext = context;
        mModelClasses = modelClasses;
        mTypeSerializers = typeSerializers;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /**
     * In the order they were given, which is the order of Cache.getTableInfos.
     */
    public List<Class<? extends Model>> getModelClasses() {
        // Returns the list given to the builder, not a copy.
        return mModelClasses;
    }

    public List<Class<? extends TypeSerializer>> getTypeSerializers() {
        return mTypeSerializers;
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Empty unless set, so a configuration without models gives a database with no tables.
         */
        private List<Class<? extends Model>> mModelClasses = Collections.emptyList();
        private List<Class<? extends TypeSerializer>> mTypeSerializers = Collections.emptyList();

        public Builder(Context context) {
            // Prefers the application context and falls back to the given one when that is null.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @SafeVarargs
        public final Builder setModelClasses(Class<? extends Model>... modelClasses) {
            // Arrays.asList wraps the given array as a fixed-size list; a second call replaces the
            // earlier list rather than adding to it.
            mModelClasses = Arrays.asList(modelClasses);
            return this;
        }

        @SafeVarargs
        public final Builder setTypeSerializers(Class<? extends TypeSerializer>... typeSerializers) {
            mTypeSerializers = Arrays.asList(typeSerializers);
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, mModelClasses, mTypeSerializers);
        }
    }
}
