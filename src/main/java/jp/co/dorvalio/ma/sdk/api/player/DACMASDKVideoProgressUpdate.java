package jp.co.dorvalio.ma.sdk.api.player;

public class DACMASDKVideoProgressUpdate {
    /**
     * Zero duration makes isValid() false, so this marks progress that is not yet known.
     */
    public static final DACMASDKVideoProgressUpdate VIDEO_TIME_NOT_READY = new DACMASDKVideoProgressUpdate(0, 0);

    private final float currentTimeMs;
    private final float durationMs;

    public DACMASDKVideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }

    /**
     * Returns the current time of the video being played, in milliseconds.
     */
    public float getCurrentTime() {
        return currentTimeMs;
    }

    /**
     * Returns the total duration of the video currently being played, in milliseconds.
     */
    public float getDuration() {
        return durationMs;
    }

    public float degreeOfProgress() {
        // For example, 5000 of 20000 ms gives 0.25; zero duration gives NaN or infinity.
        return currentTimeMs / durationMs;
    }

    public boolean isValid() {
        // Rejects negative time and non-positive duration.
        return !(currentTimeMs < 0) && !(durationMs <= 0) && !(degreeOfProgress() < 0) && !(Float.isNaN(degreeOfProgress()));
    }
}
