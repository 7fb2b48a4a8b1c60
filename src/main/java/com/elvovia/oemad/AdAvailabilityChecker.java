/*
 * Decides whether an ad is available, whether a slot may serve a format, and whether an ad plays
 * there.
 */
package com.elvovia.oemad;

import android.support.annotation.Nullable;

interface AdAvailabilityChecker {
    boolean isAvailable(Ad ad);
    @Nullable OemFiveAdListener.ErrorCode checkSlot(String slotId, OemFiveAdFormat format,
                                                    @Nullable MediaConfig mediaConfig);
    boolean isPlayable(Ad ad, String slotId, OemFiveAdFormat format);
}
