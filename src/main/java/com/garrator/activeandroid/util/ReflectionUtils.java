package com.garrator.activeandroid.util;

import com.garrator.activeandroid.Model;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static boolean isModel(Class<?> type) {
        return isSubclassOf(type, Model.class);
    }

    /**
     * True when type is superClass or extends it, directly or not.
     */
    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        return type != null && superClass.isAssignableFrom(type);
    }
}
