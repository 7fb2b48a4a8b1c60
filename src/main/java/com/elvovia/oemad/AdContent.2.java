package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * sizing is always present. The other fields may be null when the response has none.
 */
final class AdContent {
    @Nullable
    Map<String, List<AdScore>> resourcesByUrl;
    @NonNull
    MediaConfig sizing;
    @Nullable
    List<CachedAdOperation> extras;
    @Nullable
    List<Ad> beacons;
}
