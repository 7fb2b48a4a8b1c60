/*
 * Contract for sending one tracking event, a list of events, or raw URLs.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.util.List;

public interface TrackingEventDelegate {
    void send(TrackingEvent trackingEvent, String eventName);
    void send(List<TrackingEvent> trackingEvents, String eventName);
    void send(List<String> urlList);
}
