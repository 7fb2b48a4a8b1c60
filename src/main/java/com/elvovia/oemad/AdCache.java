/*
 * Contract for the ad cache: tracked ads keyed by CcId, a queue filled by pushFront and pushBack
 * and drained by take(), removal and pinning by CcId, per-slot weighted lookup, and the current
 * sound settings.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface AdCache {
    void setConfig(@NonNull SoundSettings config);

    @Nullable SoundSettings getConfig();

    void pushFront(@NonNull Ad ad);

    void pushBack(@NonNull Ad ad);

    void track(@NonNull Ad ad);

    void pinAd(@NonNull CcId ccId);

    void removeAd(@NonNull CcId ccId);

    @NonNull Either<OemFiveAdListener.ErrorCode, Ad> fetchCachedAd(@NonNull OemFiveAdFormat adFormat, @NonNull String slotId);

    // 広告の配信割合を受け取り、それに応じて広告を返す確率を変更する。
    void setSlotWeights(@Nullable Map<String, List<AdScore>> slotWeights);

    @NonNull Collection<CcId> listAdKeys();

    @NonNull Ad take() throws InterruptedException;
}
