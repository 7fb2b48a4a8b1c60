/*
 * Fires the tracking events that are due for one playback progress update. It picks the
 * elapsed-time progress event first and the quartile event second, and TrackingEventTransformer
 * resolves each name. The AdData.TrackingEvents map it is given is consumed: when a name is found
 * there, it is removed before its events are sent, so later updates past the same point find
 * nothing to resend.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.util.List;

import jp.co.dorvalio.ma.sdk.api.player.DACMASDKVideoProgressUpdate;
import jp.co.dorvalio.ma.sdk.sdk.util.TrackingEventTransformer;

class TrackingEventTask implements Runnable {
    private static final String TAG = TrackingEventTask.class.getSimpleName();
    private final AdData.TrackingEvents trackingEvents;
    private final DACMASDKVideoProgressUpdate update;
    private final TrackingEventDelegate trackingEventDelegate;

    public TrackingEventTask(AdData.TrackingEvents trackingEvents, DACMASDKVideoProgressUpdate update, TrackingEventDelegate trackingEventDelegate) {
        this.trackingEvents = trackingEvents;
        this.update = update;
        this.trackingEventDelegate = trackingEventDelegate;
    }

    @Override
    public void run() {
        sendProgressSecondEvent();
        sendProgressDegreeEvent();
    }

    void sendProgressDegreeEvent() {
        float degree = update.degreeOfProgress();
        Logger.d(TAG, degree);
        String eventName = TrackingEventTransformer.getProgressDegreeEventName(degree);
        sendEvent(eventName);
    }

    void sendProgressSecondEvent() {
        // The time is cast to int milliseconds; for example, 31500 ms resolves to "progress30".
        int currentTimeMs = (int) update.getCurrentTime();
        String eventName = TrackingEventTransformer.getProgressSecondEventName(currentTimeMs);
        sendEvent(eventName);
    }

    private void sendEvent(String eventName) {
        if (eventName != null) {
            List<TrackingEvent> events = trackingEvents.get(eventName);
            if (events != null) {
                trackingEvents.remove(eventName);
                trackingEventDelegate.send(events, eventName);
            }
        }
    }

}
