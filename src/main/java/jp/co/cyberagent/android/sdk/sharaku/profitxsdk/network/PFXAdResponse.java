/*
 * Turns a bid response's array of bid extension JSON objects into native ad models and reads
 * per-placement settings from them. toNativeAds walks every element. The getPlcmtcnt,
 * getAdPositions, getInterval and getRefreshInterval overloads that take an array read only the
 * first element, descending admNative, then ext, then the named key. Each level is checked with
 * hasNot first, so a missing key gives a default (null, 0, an empty list or an empty string)
 * rather than an exception.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXAdResponse {
    /**
     * An element becomes a PFXAd only when it has no filler key, has an admNative object, and that
     * object holds a non-empty assets array; all other elements are skipped silently. Any
     * JSONException, such as from a non-object element, discards the ads already collected and
     * returns null. Callers must therefore tell null (malformed input) apart from an empty list
     * (nothing usable). The initial capacity of 10 is not a limit.
     */
    public static ArrayList<PFXAd> toNativeAds(JSONArray bidExtArray, String tagId) {
        ArrayList<PFXAd> nativeAds;
        try {
            nativeAds = new ArrayList<>(10);
            for (int index = 0; index < bidExtArray.length(); index ++) {
                JSONObject bidExt = bidExtArray.getJSONObject(index);
                if (existFiller(bidExt)) {
                    // filler(no ad. blank): no action
                } else {
                    JSONObject admNative = getAdmNative(bidExt);
                    if (admNative != null) {
                        JSONArray assets = getAssets(admNative);
                        if (assets != null && 0 < assets.length()) {
                            // The whole bid extension and the tag id are handed to PFXAd, not just
                            // the assets checked above.
                            PFXAd nativeAd = new PFXAd(bidExt, tagId);
                            nativeAds.add(nativeAd);
                        }
                    } else { // invalid response
                        // no action
                    }
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
            nativeAds = null;
        }
        return nativeAds;
    }

    public static JSONObject getAdmNative(JSONObject bidExt) throws JSONException {
        return hasNotAdmNative(bidExt) ? null : bidExt.getJSONObject("admNative");
    }
    private static boolean hasNotAdmNative(JSONObject bidExt) {
        return hasNot(bidExt, "admNative");
    }
    public static JSONArray getAssets(JSONObject admNative) throws JSONException {
        return hasNotAssets(admNative) ? null : admNative.getJSONArray("assets");
    }
    private static boolean hasNotAssets(JSONObject admNative) {
        return hasNot(admNative, "assets");
    }

    public static JSONObject getAdmNativeExt(JSONObject admNative) throws JSONException {
        return hasNotAdmNativeExt(admNative) ? null : admNative.getJSONObject("ext");
    }
    private static boolean hasNotAdmNativeExt(JSONObject admNative) {
        return hasNot(admNative, "ext");
    }

    /**
     * Only element 0 is consulted; a null or empty array gives 0 without reading anything.
     */
    public static Integer getPlcmtcnt(JSONArray bidExtArray) throws JSONException {
        return (bidExtArray != null && 0 < bidExtArray.length())
                ? getPlcmtcnt(bidExtArray.getJSONObject(0))
                : 0;
    }
    /**
     * A missing admNative, ext or plcmtcnt each gives 0, so 0 also means "not set".
     */
    public static Integer getPlcmtcnt(JSONObject bidExt) throws JSONException {
        Integer plcmtcnt;
        JSONObject admNative = getAdmNative(bidExt);
        if (admNative == null) {
            plcmtcnt = 0;
        } else {
            JSONObject admNativeExt = getAdmNativeExt(admNative);
            if (admNativeExt == null) {
                plcmtcnt = 0;
            } else {
                // For {"admNative":{"ext":{"plcmtcnt":3}}} this yields 3, while a plcmtcnt value
                // that getInt cannot read as a number throws JSONException to the caller.
                plcmtcnt = hasNotPlcmtcnt(admNativeExt) ? 0 : admNativeExt.getInt("plcmtcnt");
            }
        }
        return plcmtcnt;
    }
    private static boolean hasNotPlcmtcnt(JSONObject admNativeExt) {
        return hasNot(admNativeExt, "plcmtcnt");
    }

    /**
     * Returns an empty raw list when the array is null or empty; otherwise only element 0 supplies
     * the positions.
     */
    public static ArrayList getAdPositions(JSONArray bidExtArray) throws JSONException {
        return (bidExtArray != null && 0 < bidExtArray.length())
                ? getAdPositions(bidExtArray.getJSONObject(0))
                : new ArrayList(0);
    }
    public static ArrayList getAdPositions(JSONObject bidExt) throws JSONException {
        ArrayList positions;
        JSONObject admNative = getAdmNative(bidExt);
        if (admNative == null) {
            positions = new ArrayList(0);
        } else {
            JSONObject admNativeExt = getAdmNativeExt(admNative);
            if (admNativeExt == null) {
                positions = new ArrayList(0);
            } else {
                // The adPositions array is converted by PFXJSONUtil.toList, and any missing level
                // above it gives a fresh empty list rather than null, so callers can iterate
                // without a null check.
                positions = hasNotAdPositions(admNativeExt)
                        ? new ArrayList(0)
                        : PFXJSONUtil.toList(admNativeExt.getJSONArray("adPositions"));
            }
        }
        return positions;
    }
    private static boolean hasNotAdPositions(JSONObject admNativeExt) {
        return hasNot(admNativeExt, "adPositions");
    }

    public static Integer getInterval(JSONArray bidExtArray) throws JSONException {
        return (bidExtArray != null && 0 < bidExtArray.length())
                ? getInterval(bidExtArray.getJSONObject(0))
                : 0;
    }
    public static Integer getInterval(JSONObject bidExt) throws JSONException {
        Integer interval;
        JSONObject admNative = getAdmNative(bidExt);
        if (admNative == null) {
            interval = 0;
        } else {
            JSONObject admNativeExt = getAdmNativeExt(admNative);
            if (admNativeExt == null) {
                interval = 0;
            } else {
                // Uses the same admNative, ext and key descent as getPlcmtcnt, so 0 also stands
                // for an absent interval.
                interval = hasNotInterval(admNativeExt) ? 0 : admNativeExt.getInt("interval");
            }
        }
        return interval;
    }
    private static boolean hasNotInterval(JSONObject admNativeExt) {
        return hasNot(admNativeExt, "interval");
    }

    public static Integer getRefreshInterval(JSONArray bidExtArray) throws JSONException {
        return (bidExtArray != null && 0 < bidExtArray.length())
                ? getRefreshInterval(bidExtArray.getJSONObject(0))
                : 0;
    }
    public static Integer getRefreshInterval(JSONObject bidExt) throws JSONException {
        Integer refreshInterval;
        JSONObject admNative = getAdmNative(bidExt);
        if (admNative == null) {
            refreshInterval = 0;
        } else {
            JSONObject admNativeExt = getAdmNativeExt(admNative);
            if (admNativeExt == null) {
                refreshInterval = 0;
            } else {
                // A missing refreshInterval at any level gives 0, the same sentinel the other
                // settings use.
                refreshInterval = hasNotRefreshInterval(admNativeExt) ? 0 : admNativeExt.getInt("refreshInterval");
            }
        }
        return refreshInterval;
    }
    private static boolean hasNotRefreshInterval(JSONObject admNativeExt) {
        return hasNot(admNativeExt, "refreshInterval");
    }

    public static String getBidderName(JSONObject bidExt) throws JSONException {
        // Returns an empty string, never null, when bidderName is absent.
        return hasNotBidderName(bidExt) ? "" : bidExt.getString("bidderName");
    }
    public static boolean hasNotBidderName(JSONObject bidExt) {
        return hasNot(bidExt, "bidderName");
    }

    private static boolean existFiller(JSONObject bidExt) throws JSONException {
        return bidExt.has("filler");
    }
    private static JSONObject getFiller(JSONObject bidExt) throws JSONException {
        return bidExt.getJSONObject("filler");
    }
    /**
     * Checks only that the key exists, not its type; a present key holding null or a value of the
     * wrong type passes, and the following get call then throws JSONException.
     */
    private static boolean hasNot(JSONObject json, String key) {
        return !json.has(key);
    }
}
