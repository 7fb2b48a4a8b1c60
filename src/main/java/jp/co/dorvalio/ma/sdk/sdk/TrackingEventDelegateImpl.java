/*
 * Turns tracking events and raw URLs into Request objects and hands each to the AdsRequestClient,
 * logging and toasting what is sent and logging the outcome. The list overload fans out to the
 * single-event overload, which passes each request to sendRequest; the URL overload goes straight
 * to sendRequest. Nothing is read from a response; success and failure each produce only a debug
 * log.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.text.TextUtils;

import java.util.List;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;

class TrackingEventDelegateImpl implements TrackingEventDelegate {
    private static final String TAG = TrackingEventDelegateImpl.class.getSimpleName();

    private final AdsRequestClient client;

    public TrackingEventDelegateImpl(AdsRequestClient client) {
        this.client = client;
    }

    /**
     * A null event, or one whose tracking URL is null or empty, is skipped without any log.
     */
    public void send(TrackingEvent trackingEvent, String eventName) {
        if (trackingEvent != null) {
            String trackingUrl = trackingEvent.getTrackingUrl();
            if (!TextUtils.isEmpty(trackingUrl)) {
                Request request = new Request(trackingUrl);
                sendRequest(request, trackingEvent);
            }
        }
    }

    public void send(List<TrackingEvent> trackingEvents, String eventName) {
        // A null or empty list gets an error log and a toast naming the event, and then nothing is
        // sent.
        if (trackingEvents == null || trackingEvents.isEmpty()) {
            Logger.e(TAG, "trackingEvents is null");
            Logger.toast(client.getContext(), "nothing:" + eventName);
            return;
        }

        for (TrackingEvent trackingEvent : trackingEvents) {
            send(trackingEvent, eventName);
        }
    }

    /**
     * Each URL becomes a request as it is, and every request is logged under the fixed label
     * "Other event".
     */
    public void send(List<String> urlList) {
        if (urlList == null || urlList.isEmpty()) {
            return;
        }

        for (String url : urlList) {
            Request request = new Request(url);
            sendRequest(request, "Other event");
        }
    }

    /**
     * msg is only a label for the log and toast lines; the callback captures it so the later
     * success or failure log names the same item.
     */
    private void sendRequest(Request request, final Object msg) {
        Logger.d(TAG, "send : " + msg);
        Logger.toast(client.getContext(), msg);
        client.execute(request, new AdsRequestClient.Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                Logger.d(TAG, "success " + msg);
            }

            @Override
            public void onFailure(DACMASDKAdError error) {
                Logger.d(TAG, "failure " + msg);
            }
        });
    }
}
