/*
 * Keeps ads in memory in two structures. A map of tracked ads keyed by CcId is what fetchCachedAd
 * draws a weighted random ad from for a slot. A deque is drained by take(), which blocks while it
 * is empty, and refilled by pushFront and pushBack. The ad last returned by take() stays in
 * currentAd until it is pushed again, so listAdKeys and removeAd still see it. Nested locks are
 * always taken in the order lock, adsByKey, pendingAds.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

final class MemoryAdCache implements AdCache {
    @NonNull private static final String TAG = AdCache.class.toString();
    @NonNull private final TaskExecutor executor;
    @NonNull private final AtomicReference<MediaConfig> mediaConfigRef;
    @NonNull private final AtomicReference<SoundSettings> adConfigRef;
    @NonNull private final ExpiryStore expiryStore;
    @NonNull private final Random random;
    @NonNull private final AdStorage storage;
    @NonNull private final AdAvailabilityChecker validator;

    // key: ccId
    @NonNull private final Map<CcId, Ad> adsByKey = new HashMap<>();

    // take()で取り出されるのを待つ広告のキュー
    @NonNull private final Deque<Ad> pendingAds = new LinkedList<>();

    // 最後にtake()で取り出された広告。キューに戻されたらnullにする
    @Nullable private Ad currentAd = null;

    // slot_idごとの、ccIdからweightへのmap.
    // slotからの広告の読み込みの際に参照する.
    @Nullable private Map<String, Map<CcId, Integer>> slotWeights = null;

    @NonNull private final Object lock = new Object(); // slotWeights用

    public MemoryAdCache(@NonNull final AdStorage storage,
                    @NonNull final AdAvailabilityChecker validator,
                    @NonNull final TaskExecutor executor,
                    @NonNull final AtomicReference<MediaConfig> mediaConfigRef,
                    @NonNull final AtomicReference<SoundSettings> adConfigRef,
                    @NonNull final ExpiryStore expiryStore,
                    @NonNull final Random random) {
        this.storage = storage;
        this.validator = validator;
        this.executor = executor;
        this.mediaConfigRef = mediaConfigRef;
        this.adConfigRef = adConfigRef;
        this.expiryStore = expiryStore;
        this.random = random;
    }

    @Override
    public final void pushFront(@NonNull final Ad ad) {
        final Deque<Ad> pendingAds = this.pendingAds;
        synchronized (pendingAds) {
            pendingAds.addFirst(ad);
            // Clearing currentAd when the taken ad comes back keeps listAdKeys and removeAd from
            // counting it twice, since it is now in the deque again.
            if (currentAd == ad) { currentAd = null; }
            // Each push adds exactly one ad, so waking a single waiting take() is enough.
            pendingAds.notify();
        }
    }

    @Override
    public final void pushBack(@NonNull final Ad ad) {
        final Deque<Ad> pendingAds = this.pendingAds;
        synchronized (pendingAds) {
            pendingAds.addLast(ad);
            if (currentAd == ad) { currentAd = null; }
            pendingAds.notify();
        }
    }

    @Override
    public final void track(@NonNull final Ad ad) {
        final Map<CcId, Ad> adsByKey = this.adsByKey;
        synchronized (adsByKey) {
            // A later ad with the same ccId replaces the earlier one.
            adsByKey.put(ad.ccId, ad);
        }
    }

    @Override
    @NonNull
    public final Ad take() throws InterruptedException {
        final Deque<Ad> pendingAds = this.pendingAds;
        synchronized (pendingAds) {
            while (true) {
                // pollFirst returns null on an empty deque; wait() releases the monitor so pushes
                // can run, and the loop checks again after every wake-up.
                currentAd = pendingAds.pollFirst();
                if (currentAd != null) {
                    return currentAd;
                } else {
                    // 何もすることがないのでキューが更新されるまで待つ
                    pendingAds.wait();
                }
            }
        }
    }

    @Override
    public final void pinAd(@NonNull final CcId ccId) {
        // Pinning only writes a fixed constant expiry for this ccId; the ad objects are not
        // touched.
        expiryStore.setExpiry(ccId, 4102444800000L);
    }

    @Override
    public final void removeAd(@NonNull final CcId ccId) {
        // Each ad to delete is collected here. Ads in the queue and currentAd keep their places
        // and only get the flag, and storage.removeAd runs after both monitors are released.
        final Set<Ad> toDelete = new HashSet<>();
        synchronized (adsByKey) {
            // delete from adsByKey
            final Ad ad = adsByKey.remove(ccId);
            if (ad != null) {
                ad.deletedByCachedAdOperation = true; // flip the flag
                toDelete.add(ad);
            }
        }
        synchronized (pendingAds) {
            // delete from pendingAds
            for (final Ad a : pendingAds) {
                if (a.ccId.equals(ccId)) {
                    a.deletedByCachedAdOperation = true;
                    toDelete.add(a);
                }
            }
            // delete from currentAd
            if (currentAd != null) {
                if (currentAd.ccId.equals(ccId)) {
                    currentAd.deletedByCachedAdOperation = true;
                    toDelete.add(currentAd);
                }
            }
        }
        // 当該広告をドメインから削除
        for (final Ad ad : toDelete) {
            storage.removeAd(ad);
        }
    }

    @Override
    @NonNull
    public final Either<OemFiveAdListener.ErrorCode, Ad> fetchCachedAd(
            @NonNull final OemFiveAdFormat adFormat,
            @NonNull final String slotId) {
        final MediaConfig mediaConfig = mediaConfigRef.get();
        final OemFiveAdListener.ErrorCode slotCheckResult =
                validator.checkSlot(slotId, adFormat, mediaConfig);
        // A non-null error from the slot check is returned as-is before any ad is looked at.
        if (slotCheckResult != null) {
            return Either.ofLeft(slotCheckResult);
        }
        // 再生可能広告の抽出
        final List<Ad> playableCachedAds = new ArrayList<>();
        synchronized (lock) {
            final Map<CcId, Integer> slotWeight;
            // No weights at all, or none for this slot, gives every ad weight 1; when the slot has
            // weights, an ad missing from them gets 0 and is skipped.
            if (this.slotWeights != null) {
                slotWeight = this.slotWeights.get(slotId);
            } else {
                slotWeight = null;
            }
            // 広告の再生可否を算出し,配信対象である広告に対しウェイト値を積算
            synchronized (adsByKey) {
                final int[] accumulatedWeight = new int[adsByKey.size()];
                int i = 0;
                int accumulatedTotalWeight = 0;
                for (final Ad ad : adsByKey.values()) {
                    // If several tracked ads have vast, which one is returned depends on HashMap
                    // iteration order.
                    if (ad.vast != null) {
                        // vastがある広告は配信対象に関わらずそのまま返す
                        return Either.ofRight(ad);
                    }
                    final int weight;
                    if (slotWeight == null) {
                        weight = 1;
                    } else {
                        final Integer score = slotWeight.get(ad.ccId);
                        weight = score != null ? score : 0;
                    }
                    // slot_idに広告が紐づいていないときは再生しない
                    if (weight <= 0 ||
                            !validator.isPlayable(ad, slotId, adFormat)) {
                        continue;
                    }
                    playableCachedAds.add(ad);
                    // accumulatedWeight[i] holds the start of ad i's range, e.g. weights 2, 3, 5
                    // give starts 0, 2, 5 and a total of 10; only the first i entries are filled.
                    accumulatedWeight[i] = accumulatedTotalWeight;
                    accumulatedTotalWeight += weight;
                    ++i;
                }

                // 再生対象の広告が無ければNO_CACHED_ADを返す
                final int playableCachedAdsSize = playableCachedAds.size();
                if (playableCachedAdsSize <= 0) {
                    return Either.ofLeft(OemFiveAdListener.ErrorCode.NO_CACHED_AD);
                }

                // 重み付き抽選
                final int rand = random.nextInt(accumulatedTotalWeight);
                int selectedIndex = 0;
                // Looks for j with start[j] <= rand < start[j+1], and falls back to the last ad.
                // With starts 0, 2, 5, rand 3 picks index 1 and rand 7 falls through to index 2. A
                // single ad skips the loop and gets index 0.
                for (int j = 0; j < playableCachedAdsSize - 1; ++j) {
                    if (accumulatedWeight[j] <= rand && rand < accumulatedWeight[j + 1]) {
                        selectedIndex = j;
                        break;
                    } else {
                        selectedIndex = playableCachedAdsSize - 1;
                    }
                }
                return Either.ofRight(playableCachedAds.get(selectedIndex));
            }
        }
    }

    @Override
    public final void setSlotWeights(@Nullable final Map<String, List<AdScore>> scoresBySlot) {
        synchronized (lock) {
            if (scoresBySlot == null) {
                slotWeights = null;
            } else {
                // A new map replaces the old one under lock, so a fetch sees either the old
                // weights or the new ones in full; a ccId repeated within one slot keeps its last
                // score.
                slotWeights = new HashMap<>();
                for (final Map.Entry<String, List<AdScore>> slotScores : scoresBySlot.entrySet()) {
                    final Map<CcId, Integer> slotWeight = new HashMap<>();
                    for (final AdScore adScore : slotScores.getValue()) {
                        slotWeight.put(adScore.ccId, adScore.score);
                    }
                    slotWeights.put(slotScores.getKey(), slotWeight);
                }
            }
        }
    }

    @Override
    @NonNull
    public final Collection<CcId> listAdKeys() {
        // Returns a new set that callers can hold without locks; a ccId found in several places
        // appears once.
        final Set<CcId> result = new HashSet<>();
        synchronized (this.adsByKey) {
            result.addAll(this.adsByKey.keySet());
            synchronized (this.pendingAds) {
                for (final Ad ad : this.pendingAds) {
                    result.add(ad.ccId);
                }
                if (currentAd != null) {
                    result.add(currentAd.ccId);
                }
            }
        }
        return result;
    }

    @Override
    public final void setConfig(@NonNull final SoundSettings config) {
        adConfigRef.set(config);
        // The reference is updated at once, while persistence is posted to the executor and reads
        // the reference only when it runs, so two quick calls may both store the later settings.
        executor.postFirst(new Runnable() {
            @Override
            public final void run() {
                storage.insertSetting(adConfigRef.get());
            }
        });
    }

    @Nullable
    @Override
    public final SoundSettings getConfig() {
        return adConfigRef.get();
    }
}
