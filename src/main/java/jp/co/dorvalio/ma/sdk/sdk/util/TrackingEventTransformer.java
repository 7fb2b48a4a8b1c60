/*
 * Converts VAST tracking and impression entries into TrackingEvent objects and maps playback
 * position to event names. Quartile names come from the fraction played. Progress names come from
 * elapsed time, bucketed into fixed offsets, so a VAST progress tracking and a playback update
 * meet under the same key, such as "progress30".
 */
package jp.co.dorvalio.ma.sdk.sdk.util;

import jp.co.dorvalio.ma.sdk.model.vast.Impression;
import jp.co.dorvalio.ma.sdk.model.vast.Tracking;
import jp.co.dorvalio.ma.sdk.sdk.TrackingEvent;

public final class TrackingEventTransformer {
    private static final float FIRST_QUARTILE = 0.25f;
    private static final float MIDPOINT = 0.5f;
    private static final float THIRD_QUARTILE = 0.75f;
    /**
     * These are checked longest first, so a time takes the largest offset not above it; the
     * one-minute entry yields "progress60".
     */
    private static final int[] PROGRESS_MILLISECONDS = {1 * 60 * 1000,
            45 * 1000, 40 * 1000, 35 * 1000, 30 * 1000, 25 * 1000,
            20 * 1000, 15 * 1000, 10 * 1000};
    private static final String PROGRESS_EVENT_NAME = "progress";
    static final String FIRST_QUARTILE_NAME = "firstQuartile";
    static final String MIDPOINT_NAME = "midpoint";
    static final String THIRD_QUARTILE_NAME = "thirdQuartile";

    public static TrackingEvent transform(Tracking tracking) {
        String eventName = tracking.getEvent();
        if (PROGRESS_EVENT_NAME.equals(eventName)) {
            int seconds = tracking.getOffset();
            // The offset is in seconds; for example, 33 becomes 33000 ms and the name
            // "progress30", while an offset under 10 gives a null name.
            eventName = getProgressSecondEventName(seconds * 1000);
        }
        return new TrackingEvent(tracking.getUrl(), eventName);
    }

    public static TrackingEvent transform(Impression impression) {
        return new TrackingEvent(impression.getUrl(), "Impression");
    }

    public static String getProgressDegreeEventName(float degree) {
        String eventName = null;
        // A fraction below 0.25 gives null, so no quartile event is sent.
        if (degree >= THIRD_QUARTILE) {
            eventName = THIRD_QUARTILE_NAME;
        } else if (degree >= MIDPOINT) {
            eventName = MIDPOINT_NAME;
        } else if (degree >= FIRST_QUARTILE) {
            eventName = FIRST_QUARTILE_NAME;
        }
        return eventName;
    }

    public static String getProgressSecondEventName(int milliseconds) {
        String eventName = null;
        for (int time : PROGRESS_MILLISECONDS) {
            if (milliseconds >= time) {
                eventName = PROGRESS_EVENT_NAME + (time / 1000);
                break;
            }
        }

        return eventName;
    }

}
