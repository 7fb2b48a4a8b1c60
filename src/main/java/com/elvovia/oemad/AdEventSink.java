package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.oemad.OemFiveAd.MediaUserAttribute;
import com.elvovia.oemad.OemFiveAdListener.ErrorCode;

import java.util.List;
import java.util.Map;

/** abstraction for ad event tracking */
interface AdEventSink {
    /** queue an ad load and wake the event queue. */
    void sendPending();

    /**
     * fire and forget posting of an error report.
     *
     * @param loggingTag optional tag of the report
     * @param event the error code
     * @param traceback optional text sent as the request body
     */
    void sendError(
        @Nullable final String loggingTag,
        @NonNull final ErrorCode event,
        @Nullable final String traceback
    );

    /** fire and forget logging of adEvent in the event queue */
    void sendAdEvent(
        @NonNull AdPresenter presenter,
        int index,
        int event,
        @Nullable Map<String, String> extra
    );

    /** fire and forget sending of fullscreen video event in an event queue */
    void sendFullscreenEvent(@NonNull AdPresenter presenter, int index, int event);

    /** fire and forget logging of quiz choice in the event queue */
    void sendChoice(@NonNull AdPresenter presenter, int index, int choice);

    /** fire and forget logging of tracking url in ping queue */
    void sendUrl(@NonNull String url);

    /** fire-and-forget sending of changed user attributes; onSuccess runs once they were accepted */
    void sendMediaAttributes(List<MediaUserAttribute> attributes, @Nullable Runnable onSuccess);
}
