/*
 * Plain holder for parsed media settings: the raw JSON text, whether sound is on, and the slots
 * that can deliver ads, each with its id, accepted formats and a not-deliverable probability that
 * defaults to 0.0. Fields are package-visible and are set after construction.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;

import java.util.List;

final class MediaConfig {

    static final class DeliverableSlot {
        String slotId;
        List<OemFiveAdFormat> adFormats;
        double notDeliverablePossibility = 0.0;

        @Override
        public final String toString() {
            return "DeliverableSlot{" +
                    "slotId='" + slotId + '\'' +
                    ", adFormats=" + adFormats +
                    ", notDeliverablePossibility=" + notDeliverablePossibility +
                    '}';
        }
    }

    @NonNull String jsonString;
    boolean soundEnabled;
    @NonNull List<DeliverableSlot> deliverableSlots;

    @Override
    public final String toString() {
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                '}';
    }
}
