package com.elvovia.oemad;

import android.content.Context;

import java.util.List;

/**
 * Use {@link OemFiveAd#initialize} to initialize this class first.
 * You can use {@link OemFiveAd#getSingleton()} to get the OemFiveAd instance.
 * Its settings are global:
 * - Sound on / off
 * - Loading on / off
 * - User attributes for ad targeting
 */
public abstract class OemFiveAd {
    /**
     * Initialize the ad network.
     * You must call this function before creating any ad views.
     */
    public static void initialize(final Context context, final OemFiveAdConfig config) {
        // Must run before getSingleton or any ad view is created.
        OemAdImpl.initialize2(context, config);
    }

    /**
     * Get the singleton instance.
     * {@link OemFiveAd#initialize} must be called before calling this function.
     * @return An {@link OemFiveAd} instance.
     */
    public static OemFiveAd getSingleton() {
        return OemAdImpl.getInstance();
    }

    /**
     * Returns the version of the ad library as an integer.
     */
    public abstract int getVersion();

    /**
     * Turn audio for ads on / off globally.
     */
    public abstract void enableSound(boolean enableSound);

    /**
     * Check whether audio for ads is enabled globally.
     */
    public abstract boolean isSoundEnabled();

    /**
     * Turn loading for ads on / off globally.
     */
    public abstract void enableLoading(boolean enableLoading);

    /**
     * Check whether loading of ads is enabled globally.
     * @return Return true if ads will be loaded.
     */
    public abstract boolean isLoadingEnabled();

    /**
     * Set user attributes for ad targeting.
     */
    public abstract void setMediaUserAttributes(List<MediaUserAttribute> attributes);

    /**
     * One user attribute used for ad targeting.
     */
    public static class MediaUserAttribute {
        /**
         * Equality and hash use both key and value. Either may be null.
         */
        public final String key;
        public final String value;

        public MediaUserAttribute(final String key, final String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass check means a subclass instance never equals a MediaUserAttribute.
            if (o == null || getClass() != o.getClass()) return false;

            final MediaUserAttribute that = (MediaUserAttribute) o;

            if (key != null ? !key.equals(that.key) : that.key != null) return false;
            return value != null ? value.equals(that.value) : that.value == null;

        }

        @Override
        public int hashCode() {
            // Uses the same null handling as equals, so equal attributes always get equal hashes.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MediaUserAttribute{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
