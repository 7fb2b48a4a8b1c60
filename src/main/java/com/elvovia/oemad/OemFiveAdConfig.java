package com.elvovia.oemad;

import java.util.EnumSet;
import java.util.Set;

/**
 * Settings handed to {@link OemFiveAd#initialize}: the app id, the formats the app shows and
 * whether test ads are asked for.
 */
public class OemFiveAdConfig {
    public final String appId;
    public Set<OemFiveAdFormat> formats = EnumSet.noneOf(OemFiveAdFormat.class);
    public boolean isTest = false;

    public OemFiveAdConfig(String appId) {
        this.appId = appId;
    }

    /** A copy that later changes to this config don't reach. */
    public OemFiveAdConfig deepCopy() {
        OemFiveAdConfig copy = new OemFiveAdConfig(appId);
        copy.formats = formats.isEmpty() ? EnumSet.noneOf(OemFiveAdFormat.class) : EnumSet.copyOf(formats);
        copy.isTest = isTest;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OemFiveAdConfig that = (OemFiveAdConfig) o;
        return isTest == that.isTest
                && (appId != null ? appId.equals(that.appId) : that.appId == null)
                && (formats != null ? formats.equals(that.formats) : that.formats == null);
    }

    @Override
    public int hashCode() {
        int result = appId != null ? appId.hashCode() : 0;
        result = 31 * result + (formats != null ? formats.hashCode() : 0);
        return 31 * result + (isTest ? 1 : 0);
    }
}
