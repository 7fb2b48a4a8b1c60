package com.elvovia.oemad;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Persists ads, slots, settings, user attributes and cache state. Writes report through VoidResult
 * and reads through Result.
 */
interface AdStorage {
    /**
     * beginTransaction pairs with commitTransaction.
     */
    VoidResult beginTransaction();
    VoidResult commitTransaction();

    VoidResult insertSetting(@NonNull final SoundSettings settings);
    VoidResult insertSlot(final MediaConfig mediaConfig);
    VoidResult insertAd(final Ad ad);
    VoidResult insertCache(final ExpiryStore timestampStore);

    VoidResult putAd(final String slotId, final AdResource ad);
    VoidResult putLatestAd(final String slotId, final AdResource ad);
    VoidResult putUserAttributes(final List<OemFiveAd.MediaUserAttribute> userAttributeList);
    Result<AdResource> fetchAd(final String slotId, final String cacheId);
    Result<AdResource> fetchLatestAd(final String slotId, final String cacheId);
    VoidResult updateAd(final Ad ad);

    Result<List<OemFiveAd.MediaUserAttribute>> loadUserAttributes();

    /**
     * Delete the ad from the storage
     * @param ad The ad to be deleted.
     */
    void removeAd(final Ad ad);

    /**
     * Marks that an ad has been shown.
     * @param ad The ad to be marked as shown.
     */
    void markAdShown(Ad ad);

    Result<String> listAdIds();
    Result<String> listSlotIds();
    Result<String> listCacheKeys();
    Result<AdContent> listOperations();
    /**
     * hasSlot and hasAd look up by slot id together with a cache key.
     */
    boolean hasSlot(String slotId, String cacheKey);
    boolean hasAd(String slotId, String cacheKey);
    boolean deleteAd(Ad ad);

}
