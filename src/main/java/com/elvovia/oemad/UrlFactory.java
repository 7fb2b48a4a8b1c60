package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.oemad.OemFiveAd.MediaUserAttribute;
import com.elvovia.oemad.OemFiveAdListener.ErrorCode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** URL factory */
interface UrlFactory {
    String buildErrorUrl(@Nullable String loggingTag, @NonNull ErrorCode errorCode);

    /**
     * AdEventSinkImpl passes the presenter's sound flag as soundEnabled and the event's position
     * as position.
     */
    String buildEventUrl(String path, SizedAd sizedAd, String slotId, boolean soundEnabled, int position, @Nullable Map<String, String> extras);

    /**
     * The keys passed here come from the ads currently held in AdCache.
     */
    String buildAdRequestUrl(Collection<CcId> ccIdsToKeep);

    String buildMediaAttributesUrl(List<MediaUserAttribute> mediaUserAttributes);
}
