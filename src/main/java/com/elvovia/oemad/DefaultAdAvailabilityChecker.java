/*
 * Filters ads and slots before playback. isAvailable needs a config, no deletion by a cached-ad
 * operation, a campaign end time not yet passed, and a satisfied restriction. checkSlot finds the
 * first deliverable slot matching both id and format, then may randomly suppress it. isPlayable
 * adds readiness, the slot blacklist, the format's config block and the expiry held in the shared
 * ExpiryStore. Restrictions are evaluated recursively by matchesCondition.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether ads are available and playable.
 */
class DefaultAdAvailabilityChecker implements AdAvailabilityChecker {
    private final Context context;
    private final Random random;
    /**
     * Supplies the per-ad expiry that isPlayable compares with the current time.
     */
    private final ExpiryStore timestampStore;
    private static final String TAG = DefaultAdAvailabilityChecker.class.toString();

    public DefaultAdAvailabilityChecker(final Context context, final Random random, ExpiryStore timestampStore) {
        this.context = context;
        this.random = random;
        this.timestampStore = timestampStore;
    }

    @Override
    public final boolean isAvailable(final Ad ad) {
        // The end timestamp is inclusive: an ad whose campaign ends at exactly the current
        // millisecond still counts as available.
        return ad.config != null && !ad.deletedByCachedAdOperation &&
                (ad.campaignEndTimestampMs >= System.currentTimeMillis()) &&
                (ad.restriction == null || matchesCondition(ad.restriction));
    }

    @Override
    @Nullable
    public final OemFiveAdListener.ErrorCode checkSlot(final String slotId, final OemFiveAdFormat format,
                               @Nullable final MediaConfig mediaConfig) {
        // Without a media config no slot can be checked, so this reports NO_CACHED_AD rather than
        // BAD_SLOT_ID.
        if (mediaConfig == null) {
            return OemFiveAdListener.ErrorCode.NO_CACHED_AD;
        }
        for (final MediaConfig.DeliverableSlot deliverableSlot : mediaConfig.deliverableSlots) {
            if (deliverableSlot.adFormats.contains(format) && deliverableSlot.slotId.equals(slotId)) {
                // nextDouble falls in [0, 1), so a possibility of 0 never suppresses, 1 always
                // does, and 0.25 suppresses about one request in four. Only the first matching
                // slot is consulted.
                if (random.nextDouble() < deliverableSlot.notDeliverablePossibility) {
                    return OemFiveAdListener.ErrorCode.SUPPRESSED;
                } else {
                    return null;
                }
            }
        }
        // Reached when no slot matches both the id and the format, including an empty slot list.
        return OemFiveAdListener.ErrorCode.BAD_SLOT_ID;
    }

    @Override
    public final boolean isPlayable(final Ad ad, final String slotId, final OemFiveAdFormat format) {
        if (ad.config == null) {
            return false;
        }
        if (!ad.isReady()) {
            return false;
        }
        if (!isAvailable(ad)) {
            return false;
        }
        if (ad.blackListedSlotIds != null && ad.blackListedSlotIds.contains(slotId)) {
            return false;
        }
        // Each format needs its own config block; a landscape movie in a portrait interstitial
        // also needs the popup config.
        if (format == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE && ad.config.interstitialLandscapeConfig == null) {
            return false;
        }
        if (format == OemFiveAdFormat.INTERSTITIAL_PORTRAIT &&
                (ad.config.interstitialPortraitConfig == null ||
                        // If this movie is landscape, then interstitialPortraitConfig.popupInterstitialConfig must be specified.
                        (ad.movieSize.isLandscape() && ad.config.interstitialPortraitConfig.popupInterstitialConfig == null))) {
            return false;
        }
        if (format == OemFiveAdFormat.IN_FEED && ad.config.inFeedConfig == null) {
            return false;
        }
        if (format == OemFiveAdFormat.BOUNCE && ad.config.bounceConfig == null) {
            return false;
        }
        if (format == OemFiveAdFormat.W320_H180 && ad.config.w320H180Config == null) {
            return false;
        }
        if (format == OemFiveAdFormat.W300_H250 && ad.config.w300H250Config == null) {
            return false;
        }
        // For example, an expiry one second in the future blocks the ad for that second; no stored
        // expiry, or one at or before now, lets it play.
        final Long exp = timestampStore.getExpiry(ad.ccId);
        return exp == null || exp <= System.currentTimeMillis();
    }

    /**
     * Evaluates a restriction tree. A string leaf is true when a package of that name is
     * installed. An object has an op and an operand array v. Anything else is false.
     */
    private boolean matchesCondition(final Object cond) {
        if (cond instanceof String) {
            final String packageName = cond.toString();
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else if (cond instanceof JSONObject) {
            try {
                final JSONObject obj = (JSONObject) cond;
                final String op = obj.getString("op");
                final JSONArray vArray = obj.getJSONArray("v");
                // Example: {"op":"a","v":["pkg.one",{"op":"n","v":["pkg.two"]}]} is true when
                // pkg.one is installed and pkg.two is not.
                if (op.equals("n")) {
                    if (vArray.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    return !matchesCondition(vArray.get(0));
                } else if (op.equals("a")) {
                    // An empty operand array makes "a" true, while the "o" loop below makes it
                    // false.
                    for (int i = 0; i < vArray.length(); i++) {
                        if (!matchesCondition(vArray.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else if (op.equals("o")) {
                    for (int i = 0; i < vArray.length(); i++) {
                        if (matchesCondition(vArray.get(i))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    throw new JSONException("unsupported operator: " + op);
                }
            } catch (JSONException e) {
                return false;
            }

        } else {
            return false;
        }
    }
}
