/*
 * Turns the ad server's JSON text into the SDK's model objects through three entry points: parseAd
 * builds a whole AdContent, parseAction builds a single Ad, and parseSizedAd builds a MediaConfig.
 * Each entry point wraps the text in a JSONObject and passes it to a private static helper. That
 * helper walks nested objects and arrays and hands each sub-structure to a smaller helper, so
 * control goes down from AdContent to Ad to Config2 and then to per-format settings, areas,
 * buttons and trackers. The helpers keep no shared state and build new model objects on every
 * call. Most optional sections follow one rule: an absent key gives null, a present value of the
 * wrong JSON type throws JSONException, and a missing required key throws from the org.json
 * getter.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Parses the JSON responses of the ad server into Ad, AdContent and MediaConfig objects. */
class AdResponseParser implements AdParser {
    private static final String TAG = AdResponseParser.class.toString();
    Random random = new Random();

    /* Parses a JSON string into an AdContent.
     *
     * An exception is thrown when the argument is invalid.
     * For example, when the argument cannot be parsed as a JSON, or required fields are missing, etc. */
    @Override
    @NonNull
    public final AdContent parseAd (String json_str) throws JSONException {
        // The JSONObject constructor throws JSONException when the text is not a well-formed JSON
        // object, so malformed input fails here before any model object is built.
        JSONObject jsonObject = new JSONObject(json_str);
        return parseAdResponse(jsonObject);
    }

    /* Parses a JSON string into a single Ad.
     *
     * An exception is thrown when the argument is invalid.
     * For example, when the argument cannot be parsed as a JSON, or required fields are missing, etc. */
    @Override
    @Nullable
    public final Ad parseAction (String json_str) throws JSONException {
        JSONObject jsonObject = new JSONObject(json_str);
        // The cast sends the call to the private parseAd(Object) helper rather than the public
        // String entry point. The argument here is a freshly parsed object, so the helper's null
        // branch is not taken on this path.
        return parseAd((Object) jsonObject);
    }

    /* Parses a JSON string into a MediaConfig.
     *
     * An exception is thrown when the argument is invalid.
     * For example, when the argument cannot be parsed as a JSON, or required fields are missing, etc. */
    @Override
    @NonNull
    public final MediaConfig parseSizedAd (String json_str) throws JSONException {
        // Only the media-config shape is accepted here. The text itself must be the object that
        // parseAdResponse would find under its "mcfg" key.
        JSONObject jsonObject = new JSONObject(json_str);
        return parseMediaConfig(jsonObject);
    }

    /**
     * Fills the AdContent in the fixed order ads, ss, mcfg, cc. The first failure throws, and the
     * partly filled adResponse is dropped, so callers get either a complete response or an
     * exception.
     */
    @NonNull
    private static AdContent parseAdResponse (JSONObject jsonObject) throws JSONException
            {
                AdContent adResponse = new AdContent();

                try {
                    // An absent "ads" key leaves ads null rather than an empty list, so
                    // consumers must tell the two cases apart.
                    final Object adsField = jsonObject.opt("ads");
                    final List<Ad> ads;
                    if (adsField == null) {
                        ads = null;
                    } else {
                        // A present "ads" value that is not an array is rejected instead of being
                        // treated as empty.
                        if (!(adsField instanceof JSONArray)) throw new JSONException("array expected.");
                        ads = new ArrayList<Ad>();
                        final JSONArray jsonArray = (JSONArray) adsField;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // parseAd returns null for a null element, and such elements are
                            // skipped, so the list can be shorter than the JSON array. For
                            // example, three elements with one null give two ads.
                            Ad ad = parseAd(jsonArray.opt(i));
                            if (ad != null)
                                ads.add(ad);
                        }
                    }
                    adResponse.ads = ads;
                    // "ss" is optional. When it is absent, scoresBySlot stays null rather than
                    // holding an empty map.
                    adResponse.scoresBySlot = parseScoreMap(jsonObject.opt("ss"));
                    // "mcfg" is required: get throws when the key is missing, and parseMediaConfig
                    // throws when the value is not an object.
                    adResponse.mediaConfig = parseMediaConfig(jsonObject.get("mcfg"));
                    // "cc" is optional in the same way as "ss". When it is absent,
                    // cachedAdOperations is null.
                    adResponse.cachedAdOperations = parseCachedAdOperations(jsonObject.opt("cc"));
                } catch (NullPointerException e) {
                    // Any NullPointerException raised while building the response is rethrown as
                    // JSONException, so callers only need to handle the one checked failure type.
                    throw new JSONException(e.getMessage());
                }
                return adResponse;
            }

    /* This routine parses an object into an Ad
     *
     * The return value will be null if the object is null.
     *
     * This can also throw an exception when the argument is invalid.
     * For example, when the argument cannot be parsed as a JSON, or required fields are missing, etc. */
    @Nullable
    private static Ad parseAd (Object object) throws JSONException {
        // A null element is not an error at this level. Callers such as parseAdResponse use the
        // null result to skip the entry.
        if (object == null) {
            return null;
        }

        if (!(object instanceof JSONObject))
            throw new JSONException("null or JSONObject expected.");
        final JSONObject jsonObject = (JSONObject) object;
        Ad ad = new Ad();
        // Keeps the ad's own JSON serialized as text beside the parsed fields, so the raw form
        // stays available after parsing.
        ad.jsonString = jsonObject.toString();
        ad.ots = jsonObject.getString("ots");
        ad.timestampMs = jsonObject.getLong("ts");
        // The three required ints are passed to CcId in the order cm, cmv, cr. The score and
        // cached-operation parsers build CcId the same way from a, av, c.
        ad.ccId = new CcId(jsonObject.getInt("cm"), jsonObject.getInt("cmv"), jsonObject.getInt("cr"));

        // Keys read with optInt or optDouble fall back to 0 when absent, so fqt, sr, mms and rt
        // never fail parsing. The required ts, cmt and as use getters that throw.
        ad.frequencyCapType = FrequencyCapType.fromCode(jsonObject.optInt("fqt", 0));
        ad.campaignEndTimestampMs = jsonObject.getLong("cmt");
        ad.screenRatio = jsonObject.optDouble("sr", 0.0);
        ad.movieSize = AdSize.fromId(jsonObject.getInt("as"));
        ad.sortOrder = jsonObject.optInt("mms", 0);
        ad.sdkRedirectType = Ad.SdkRedirectType.fromCode(jsonObject.optInt("rt", 0));
        ad.appUrl = jsonObject.optString("au");
        // As with "ads", the blacklist stays null when the key is absent and becomes a possibly
        // empty list when it is present. A non-array value throws.
        final Object blacklistField = jsonObject.opt("blcksi");
        final List<String> blacklist;
        if (blacklistField == null) {
            blacklist = null;
        } else {
            if (!(blacklistField instanceof JSONArray)) throw new JSONException("array expected.");
            blacklist = new ArrayList<String>();
            final JSONArray blacklistJsonArray = (JSONArray) blacklistField;
            for (int i = 0; i < blacklistJsonArray.length(); i++) {
                blacklist.add(blacklistJsonArray.getString(i));
            }
        }
        ad.blackListedSlotIds = blacklist;
        ad.movie = new AdResource();
        ad.movie.url = jsonObject.getString("m");
        ad.movie.extension = MimeTypeMap.getFileExtensionFromUrl(ad.movie.url);
        // The preview and postview images are built only when their keys exist. Otherwise the
        // fields keep their defaults instead of getting an AdResource with no URL.
        if (jsonObject.has("i")) {
            ad.postviewImage = new AdResource();
            ad.postviewImage.url = jsonObject.getString("i");
            ad.postviewImage.extension = MimeTypeMap.getFileExtensionFromUrl(ad.postviewImage.url);
        }
        if (jsonObject.has("pi")) {
            ad.previewImage = new AdResource();
            ad.previewImage.url = jsonObject.getString("pi");
            ad.previewImage.extension = MimeTypeMap.getFileExtensionFromUrl(ad.previewImage.url);
        }
        if (jsonObject.has("p"))
            ad.adParameter = jsonObject.getString("p");
        // The restriction is stored as whatever raw JSON value sits under "r", object or
        // otherwise, and as null when the key is absent.
        ad.restriction = jsonObject.opt("r");

        // Unlike the button texts in the OS prompt, these are never null: an absent key gives an
        // empty string.
        ad.advertiserName = jsonObject.optString("an");  // optString(key) returns "" when it fails.
        ad.adTitle = jsonObject.optString("bt");  // optString(key) returns "" when it fails.
        // Each sub-section of "cfg" is optional and is checked separately. An absent key leaves
        // that part of Config2 null, and a value of the wrong type throws, which aborts the whole
        // ad.
        final Object configField = jsonObject.opt("cfg");
        Ad.Config2 config = null;
        if (configField != null) {
            if (!(configField instanceof JSONObject)) throw new JSONException("cfg field should be null or JSONObject");
            config = new Ad.Config2();
            final JSONObject configJsonObject = (JSONObject) configField;

            final Object midField = configJsonObject.opt("mid");
            Ad.Config2.MidMovieConfig midMovieConfig = null;
            if (midField != null) {
                if (!(midField instanceof JSONObject)) throw new JSONException("mid field should be null or JSONObject");
                midMovieConfig = new Ad.Config2.MidMovieConfig();
                final JSONObject midJsonObject = (JSONObject) midField;
                // Icon and countdown positions are set only when their keys exist, so an empty
                // "mid" object still gives a MidMovieConfig, with its fields at their defaults.
                if (midJsonObject.has("i"))
                    midMovieConfig.infoIconPosition = Ad.Config2.Position.fromCode(midJsonObject.getInt("i"));
                if (midJsonObject.has("c"))
                    midMovieConfig.countDownPosition = Ad.Config2.Position.fromCode(midJsonObject.getInt("c"));
            }
            config.midMovieConfig = midMovieConfig;

            final Object postField = configJsonObject.opt("post");
            Ad.Config2.PostMovieConfig postMovieConfig = null;
            if (postField != null) {
                if (!(postField instanceof JSONObject)) throw new JSONException("post field should be null or JSONObject");
                postMovieConfig = new Ad.Config2.PostMovieConfig();
                final JSONObject postJsonObject = (JSONObject) postField;
                if (postJsonObject.has("t"))
                    postMovieConfig.postMovieType = Ad.Config2.PostMovieType.fromCode(postJsonObject.getInt("t"));

                final Object osField = postJsonObject.opt("o");
                if (osField == null) {
                    postMovieConfig.osPrompt = null;
                } else {
                    if (!(osField instanceof JSONObject)) throw new JSONException("os field should be null or JSONObject");
                    postMovieConfig.osPrompt = new Ad.Config2.OsPrompt();
                    final JSONObject osJsonObject = (JSONObject) osField;
                    // Title and description are required once an "o" object is present, while the
                    // back and install button texts may be omitted.
                    postMovieConfig.osPrompt.titleText = osJsonObject.getString("t");
                    postMovieConfig.osPrompt.descriptionText = osJsonObject.getString("d");
                    // optString with a null fallback gives null for an absent key, so a missing
                    // button text can be told apart from an empty one.
                    postMovieConfig.osPrompt.backButtonText = osJsonObject.optString("b", null);
                    postMovieConfig.osPrompt.installButtonText = osJsonObject.optString("i", null);
                }

                // The HTML prompt is parsed by the shared helper, which returns null when "h" is
                // absent.
                postMovieConfig.htmlPrompt = parseHtmlPayload(postJsonObject.opt("h"));

                final Object frameField = postJsonObject.opt("f");
                if (frameField == null) {
                    postMovieConfig.lastFrame = null;
                } else {
                    if (!(frameField instanceof JSONObject)) throw new JSONException("frame field should be null or JSONObject");
                    postMovieConfig.lastFrame = new Ad.Config2.LastFrame();
                    final JSONObject lastFrameJsonObject = (JSONObject) frameField;
                    // Frame width and height and the click area "c" are required, while the image
                    // area "i" is optional. get throws when a required key is missing.
                    postMovieConfig.lastFrame.width = lastFrameJsonObject.getInt("w");
                    postMovieConfig.lastFrame.height = lastFrameJsonObject.getInt("h");
                    if (lastFrameJsonObject.has("i"))
                        postMovieConfig.lastFrame.imageArea = parseArea(lastFrameJsonObject.get("i"));
                    postMovieConfig.lastFrame.clickArea = parseArea(lastFrameJsonObject.get("c"));
                }
            }
            config.postMovieConfig = postMovieConfig;

            final Object ilField = configJsonObject.opt("il");
            if (ilField == null) {
                config.interstitialLandscapeConfig = null;
            } else {
                if (!(ilField instanceof JSONObject)) throw new JSONException("il field should be null or JSONObject");
                config.interstitialLandscapeConfig = new Ad.Config2.InterstitialLandscapeConfig();
                final JSONObject interstitialLandscapeJsonObject = (JSONObject) ilField;
                // The landscape and portrait interstitials share the close-button, click and
                // pre-movie helpers. Only the portrait variant also reads a popup under "pop".
                config.interstitialLandscapeConfig.controlButtonConfig = parseCloseButton(interstitialLandscapeJsonObject.opt("cb"));
                config.interstitialLandscapeConfig.clickConfig = parseClickConfig(interstitialLandscapeJsonObject.opt("clk"));
                config.interstitialLandscapeConfig.preMovieConfig = parsePreset(interstitialLandscapeJsonObject.opt("pre"));
            }

            final Object ipField = configJsonObject.opt("ip");
            if (ipField == null) {
                config.interstitialPortraitConfig = null;
            } else {
                if (!(ipField instanceof JSONObject)) throw new JSONException("ip field should be null or JSONObject");
                config.interstitialPortraitConfig = new Ad.Config2.InterstitialPortraitConfig();
                final JSONObject interstitialPortraitJsonObject = (JSONObject) ipField;
                config.interstitialPortraitConfig.controlButtonConfig = parseCloseButton(interstitialPortraitJsonObject.opt("cb"));
                config.interstitialPortraitConfig.clickConfig = parseClickConfig(interstitialPortraitJsonObject.opt("clk"));
                config.interstitialPortraitConfig.preMovieConfig = parsePreset(interstitialPortraitJsonObject.opt("pre"));
                config.interstitialPortraitConfig.popupInterstitialConfig = parsePopup(interstitialPortraitJsonObject.opt("pop"));
            }

            // The in-feed and bounce sections are delegated whole to their helpers, which return
            // null when the key is absent.
            config.inFeedConfig = parseInlineAd(configJsonObject.opt("in"));

            config.bounceConfig = parseBottomBar(configJsonObject.opt("bo"));

            // The key "w32h18" fills w320H180Config, and "w30h25" further down fills
            // w300H250Config.
            final Object w320h180Field = configJsonObject.opt("w32h18");
            if (w320h180Field == null) {
                config.w320H180Config = null;
            } else {
                if (!(w320h180Field instanceof JSONObject)) throw new JSONException("w32h18 field should be null or JSONObject");
                config.w320H180Config = new Ad.Config2.W320H180Config();
                final JSONObject w320h180JsonObject = (JSONObject) w320h180Field;
                config.w320H180Config.controlButtonConfig = parseCloseButton(w320h180JsonObject.opt("cb"));
                config.w320H180Config.clickConfig = parseClickConfig(w320h180JsonObject.opt("clk"));

                final Object fullscreenField = w320h180JsonObject.opt("full");
                if (fullscreenField == null) {
                    config.w320H180Config.fullscreenConfig = null;
                } else {
                    if (!(fullscreenField instanceof JSONObject)) throw new JSONException("full field should be null or JSONObject");
                    config.w320H180Config.fullscreenConfig = new Ad.Config2.FullscreenConfig();
                    final JSONObject fullscreenJsonObject = (JSONObject) fullscreenField;
                    if (fullscreenJsonObject.has("con"))
                        config.w320H180Config.fullscreenConfig.continuePlaying = fullscreenJsonObject.getBoolean("con");
                    // The orientation "o" is the only required key in the fullscreen block. The
                    // four corners, view-through type and click type are set only when present.
                    config.w320H180Config.fullscreenConfig.orientationType = Ad.Config2.FullscreenOrientationType.fromCode(fullscreenJsonObject.getInt("o"));
                    if (fullscreenJsonObject.has("tl"))
                        config.w320H180Config.fullscreenConfig.topLeft = parseCornerStyle(fullscreenJsonObject.get("tl"));
                    if (fullscreenJsonObject.has("tr"))
                        config.w320H180Config.fullscreenConfig.topRight = parseCornerStyle(fullscreenJsonObject.get("tr"));
                    if (fullscreenJsonObject.has("bl"))
                        config.w320H180Config.fullscreenConfig.bottomLeft = parseCornerStyle(fullscreenJsonObject.get("bl"));
                    if (fullscreenJsonObject.has("br"))
                        config.w320H180Config.fullscreenConfig.bottomRight = parseCornerStyle(fullscreenJsonObject.get("br"));
                    if (fullscreenJsonObject.has("v"))
                        config.w320H180Config.fullscreenConfig.viewThroughType = Ad.Config2.FullscreenViewThroughType.fromCode(fullscreenJsonObject.getInt("v"));
                    if (fullscreenJsonObject.has("c"))
                        config.w320H180Config.fullscreenConfig.clickType = Ad.Config2.FullscreenClickType.fromCode(fullscreenJsonObject.getInt("c"));
                }
            }

            final Object w300h250Field = configJsonObject.opt("w30h25");
            if (w300h250Field == null) {
                config.w300H250Config = null;
            } else {
                if (!(w300h250Field instanceof JSONObject)) throw new JSONException("w30h25 field should be null or JSONObject");
                config.w300H250Config = new Ad.Config2.W300H250Config();
                final JSONObject w300h250JsonObject = (JSONObject) w300h250Field;
                config.w300H250Config.controlButtonConfig = parseCloseButton(w300h250JsonObject.opt("cb"));
                config.w300H250Config.clickConfig = parseClickConfig(w300h250JsonObject.opt("clk"));
            }
        }
        ad.config = config;

        // "tr" is optional at the ad level, but once present it must be an array, because
        // parseTrackers throws on anything else. When it is absent, extraTrackingBeacons keeps its
        // default.
        if (jsonObject.has("tr"))
            ad.extraTrackingBeacons = parseTrackers(jsonObject.opt("tr"));
        final Object vastField = jsonObject.opt("v");

        if (vastField == null) {
            ad.vast = null;
        } else {
            if (!(vastField instanceof JSONObject)) throw new JSONException("field should be null or JSONObject");
            ad.vast = new Ad.Vast2();
            final JSONObject vastJsonObject = (JSONObject) vastField;

            ad.vast.clickThrough = vastJsonObject.optString("ct");
            // Inside "v", the beacon list "bs" is required: get throws when it is missing. The
            // click-through "ct" defaults to an empty string.
            ad.vast.extraTrackingBeacons = parseTrackers(vastJsonObject.get("bs"));

            if (vastJsonObject.has("p")) {
                final Object paymentField = vastJsonObject.get("p");
                // A PaymentInfo is created only when the value is a JSONObject. Any other type
                // leaves it null, and the next line turns that into an exception.
                final Ad.Vast2.PaymentInfo paymentInfo =
                        (paymentField == null) ? null :
                        (paymentField instanceof JSONObject) ? new Ad.Vast2.PaymentInfo() : null;
                if (paymentInfo == null) throw new JSONException("field shoul be JSONObject");
                final JSONObject paymentJsonObject = (JSONObject) paymentField;
                paymentInfo.paymentBeaconType = Ad.Vast2.PaymentBeaconType.fromCode(paymentJsonObject.getInt("ev"));
                paymentInfo.paymentPayload = paymentJsonObject.getString("d");
                // The time "t" is read only for the AT_MS beacon type. For other types it is
                // ignored even if present, and timeInMs keeps its default.
                if (paymentInfo.paymentBeaconType == Ad.Vast2.PaymentBeaconType.AT_MS)
                    paymentInfo.timeInMs = paymentJsonObject.getInt("t");
                ad.vast.paymentInfo = paymentInfo;
            }
        }

        return ad; }

    /**
     * Builds the pre-movie settings. The effect type is set only when "t" exists, the length
     * defaults to 0 ms, and the color defaults to null.
     */
    @Nullable
    private static Ad.Config2.PreMovieConfig parsePreset (Object preField) throws JSONException {
        if (preField == null) {
            return null;
        } else if (preField instanceof JSONObject) {
            final JSONObject preJsonObject = (JSONObject) preField;
            Ad.Config2.PreMovieConfig preMovieConfig = new Ad.Config2.PreMovieConfig();
            if (preJsonObject.has("t"))
                preMovieConfig.effectType = Ad.Config2.EffectType.fromCode(preJsonObject.getInt("t"));
            preMovieConfig.lengthMs = preJsonObject.optInt("len", 0);
            preMovieConfig.color = preJsonObject.optString("c", null);
            return preMovieConfig; }
        else {
            throw new JSONException("pre field should be null or JSONObject");
        }
    }

    /**
     * Builds the in-feed layout. Size, movie position, the resource array "r" and the HTML "s" are
     * required, while the description and button text default to empty strings.
     */
    @Nullable
    private static Ad.Config2.InFeedConfig parseInlineAd (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("in field should be null or JSONObject");
                final Ad.Config2.InFeedConfig config = new Ad.Config2.InFeedConfig();
                final JSONObject inlineJsonObject = (JSONObject) field;
                config.controlButtonConfig = parseCloseButton(inlineJsonObject.opt("cb"));
                config.clickConfig = parseClickConfig(inlineJsonObject.opt("clk"));
                config.width = inlineJsonObject.getInt("w");
                config.height = inlineJsonObject.getInt("h");
                config.descriptionText = inlineJsonObject.optString("d");
                config.buttonText = inlineJsonObject.optString("b");
                config.movieX = inlineJsonObject.getInt("x");
                config.movieY = inlineJsonObject.getInt("y");

                // shared resources
                final JSONArray jsonArray = inlineJsonObject.getJSONArray("r");
                config.sharedResourceMap = new HashMap<String, AdResource>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    String key = entry.getString("i");
                    AdResource value = new AdResource();
                    value.url = entry.getString("u");
                    value.extension = MimeTypeMap.getFileExtensionFromUrl(value.url);
                    // Resources are keyed by their "i" id. A repeated id replaces the earlier
                    // entry, so [{i:"a",u:"x.png"},{i:"a",u:"y.png"}] leaves only "a" pointing to
                    // y.png.
                    config.sharedResourceMap.put(key, value);
                }
                config.html = inlineJsonObject.getString("s");
                return config; }

    /**
     * Builds the bounce bar. Unlike the in-feed config, its shared resources are not listed in the
     * JSON but are taken from the two button image URLs.
     */
    @Nullable
    private static Ad.Config2.BounceConfig parseBottomBar (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("bo field should be null or JSONObject");
                final Ad.Config2.BounceConfig config = new Ad.Config2.BounceConfig();
                final JSONObject jsonObject = (JSONObject) field;
                config.controlButtonConfig = parseCloseButton(jsonObject.opt("cb"));
                config.clickConfig = parseClickConfig(jsonObject.opt("clk"));
                config.designId = jsonObject.getInt("i");
                config.clickableButtonImageUrl = jsonObject.getString("cbt");
                config.notClickableButtonImageUrl = jsonObject.getString("nbt");
                config.buttonText = jsonObject.getString("t");
                config.clickableButtonTextColor = jsonObject.getString("cc");
                config.notClickableButtonTextColor = jsonObject.getString("nc");
                if (jsonObject.has("bg"))
                    config.bgColor = jsonObject.getString("bg");

                // shared resources
                config.sharedResourceMap = new HashMap<String, AdResource>();
                // keys and urls are parallel arrays, so index 0 pairs the clickable key with the
                // clickable URL and index 1 pairs the non-clickable ones. The loop bound of 2
                // matches their length.
                final String[] keys = { config.clickableButtonKey(), config.notClickableButtonKey() };
                final String[] urls = { config.clickableButtonImageUrl, config.notClickableButtonImageUrl };
                for (int i = 0; i < 2; i++) {
                    AdResource value = new AdResource();
                    value.url = urls[i];
                    value.extension = MimeTypeMap.getFileExtensionFromUrl(value.url);
                    config.sharedResourceMap.put(keys[i], value);
                }
                return config; }

    /**
     * Builds the post-movie HTML prompt with the same resource-list layout as the in-feed config:
     * required size, an "r" array of {i, u} entries, and the markup in "s".
     */
    @Nullable
    private static Ad.Config2.HtmlPrompt parseHtmlPayload (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("html field should be null or JSONObject");
                final Ad.Config2.HtmlPrompt htmlPrompt = new Ad.Config2.HtmlPrompt();
                final JSONObject htmlJsonObject = (JSONObject) field;
                htmlPrompt.width = htmlJsonObject.getInt("w");
                htmlPrompt.height = htmlJsonObject.getInt("h");
                // shared resources
                final JSONArray jsonArray = htmlJsonObject.getJSONArray("r");
                htmlPrompt.sharedResourceMap = new HashMap<String, AdResource>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    String key = entry.getString("i");
                    AdResource value = new AdResource();
                    value.url = entry.getString("u");
                    value.extension = MimeTypeMap.getFileExtensionFromUrl(value.url);
                    htmlPrompt.sharedResourceMap.put(key, value);
                }
                htmlPrompt.html = htmlJsonObject.getString("s");
                return htmlPrompt; }

    /**
     * All four of x, y, w and h are required. A missing one throws rather than defaulting to 0.
     */
    @Nullable
    private static Ad.Config2.RectangleArea parseArea (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("area field should be null or JSONObject");
                final Ad.Config2.RectangleArea rectangleArea = new Ad.Config2.RectangleArea();
                final JSONObject rectangleAreaJsonObject = (JSONObject) field;
                rectangleArea.x = rectangleAreaJsonObject.getInt("x");
                rectangleArea.y = rectangleAreaJsonObject.getInt("y");
                rectangleArea.width = rectangleAreaJsonObject.getInt("w");
                rectangleArea.height = rectangleAreaJsonObject.getInt("h");
                return rectangleArea; }

    /**
     * Builds the popup interstitial. All seven keys are required, and its three image URLs become
     * the shared resources.
     */
    @Nullable
    private static Ad.Config2.PopupInterstitialConfig parsePopup (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("pop field should be null or JSONObject");
                final Ad.Config2.PopupInterstitialConfig config = new Ad.Config2.PopupInterstitialConfig();
                final JSONObject jsonObject = (JSONObject) field;
                config.designId = jsonObject.getInt("i");
                config.backgroundImageUrl = jsonObject.getString("bg");
                config.notClickableButtonImageUrl = jsonObject.getString("nbt");
                config.clickableButtonImageUrl = jsonObject.getString("cbt");
                config.buttonText = jsonObject.getString("t");
                config.notClickableButtonTextColor = jsonObject.getString("nc");
                config.clickableButtonTextColor = jsonObject.getString("cc");

                // shared resources
                config.sharedResourceMap = new HashMap<String, AdResource>();
                // Three parallel entries are built in the order background, clickable button,
                // non-clickable button. The loop bound of 3 must match both array lengths.
                final String[] keys = { config.backgroundKey(), config.clickableButtonKey(), config.notClickableButtonKey() };
                final String[] urls = { config.backgroundImageUrl, config.clickableButtonImageUrl, config.notClickableButtonImageUrl };
                for (int i = 0; i < 3; i++) {
                    AdResource value = new AdResource();
                    value.url = urls[i];
                    value.extension = MimeTypeMap.getFileExtensionFromUrl(value.url);
                    config.sharedResourceMap.put(keys[i], value);
                }
                return config; }

    /**
     * Each button-visibility type is set only when its key exists. Each size ratio falls back to
     * 0.09375 when its key is absent, so a bare {} still gives a fully sized config.
     */
    @Nullable
    private static Ad.Config2.ControlButtonConfig parseCloseButton (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("cb field should be null or JSONObject");
                final Ad.Config2.ControlButtonConfig config = new Ad.Config2.ControlButtonConfig();
                final JSONObject closeButtonJsonObject = (JSONObject) field;
                if (closeButtonJsonObject.has("c"))
                    config.showCloseButtonType = Ad.Config2.ShowButtonType.fromCode(closeButtonJsonObject.getInt("c"));
                if (closeButtonJsonObject.has("r"))
                    config.showReplayButtonType = Ad.Config2.ShowButtonType.fromCode(closeButtonJsonObject.getInt("r"));
                if (closeButtonJsonObject.has("s"))
                    config.showSoundButtonType = Ad.Config2.ShowButtonType.fromCode(closeButtonJsonObject.getInt("s"));
                config.closeButtonRatio = closeButtonJsonObject.optDouble("cs", 0.09375);
                config.replayButtonRatio = closeButtonJsonObject.optDouble("rs", 0.09375);
                config.soundButtonRatio = closeButtonJsonObject.optDouble("ss", 0.09375);
                return config; }

    /**
     * An absent "t" leaves clickType at its default, and an absent "ms" gives enablePlaytimeMs 0.
     */
    @Nullable
    private static Ad.Config2.ClickConfig parseClickConfig (Object field) throws JSONException {
        Ad.Config2.ClickConfig clickConfig;
        if (field == null) {
            clickConfig = null;
        } else if (field instanceof JSONObject) {
            clickConfig = new Ad.Config2.ClickConfig();
            final JSONObject jsonObject = (JSONObject) field;
            if (jsonObject.has("t"))
                clickConfig.clickType = Ad.Config2.ClickType.fromCode(jsonObject.getInt("t"));
            clickConfig.enablePlaytimeMs = jsonObject.optInt("ms", 0); }
        else {
            throw new JSONException("clk field should be null or JSONObject");
        }
        return clickConfig;
    }

    /**
     * Describes one fullscreen corner. The control type "t" is required, while the click type and
     * text are set only when present.
     */
    @Nullable
    private static Ad.Config2.FullscreenControlConfig parseCornerStyle (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONObject)) throw new JSONException("field should be null or JSONObject");
                final Ad.Config2.FullscreenControlConfig config = new Ad.Config2.FullscreenControlConfig();
                final JSONObject jsonObject = (JSONObject) field;
                config.controlType = Ad.Config2.FullscreenControlType.fromCode(jsonObject.getInt("t"));
                if (jsonObject.has("c"))
                    config.clickType = Ad.Config2.FullscreenClickType.fromCode(jsonObject.getInt("c"));
                if (jsonObject.has("s"))
                    config.text = jsonObject.getString("s");
                return config; }

    /* This method parses an object into ExtraTrackingBeacons
     *
     * This can throw an exception when the argument is invalid.
     * For example, when the argument cannot be parsed as a JSON, or required fields are missing, etc. */
    @NonNull
    private static List<Ad.ExtraTrackingBeacon> parseTrackers (Object field) throws JSONException
            {
                // Unlike most helpers here, a null field is an error, because callers reach this
                // only when the tracker key is present or required.
                if (field == null || !(field instanceof JSONArray)) {
                    throw new JSONException("field should be JSONArray");
                }
                List<Ad.ExtraTrackingBeacon> trackers = new ArrayList<>();
                final JSONArray jsonArray = (JSONArray) field;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object element = jsonArray.get(i);
                    // Every element must be an object, and a non-object anywhere fails the whole
                    // list. "ev" and "u" are required, while "t" defaults to 0.
                    if (element == null || !(element instanceof JSONObject))
                        throw new JSONException("field should be JSONObject");
                    JSONObject jsonObject = (JSONObject) element;
                    Ad.ExtraTrackingBeacon tracker = new Ad.ExtraTrackingBeacon();
                    tracker.extraTrackingEventType = Ad.ExtraTrackingEventType.fromCode(jsonObject.getInt("ev"));
                    tracker.timeInMs = jsonObject.optInt("t", 0);
                    tracker.url = jsonObject.getString("u");
                    trackers.add(tracker); }
                return trackers; }

    /**
     * Maps each slot id "i" to its score list. For [{"i":"A","s":[{"a":1,"av":2,"c":3,"s":50}]}],
     * "A" maps to one AdScore with CcId(1,2,3) and score 50, and a repeated id keeps only the last
     * list.
     */
    @Nullable
    private static Map<String, List<AdScore>> parseScoreMap (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONArray)) throw new JSONException("ss field should be null or JSONArray");
                final Map<String, List<AdScore>> map = new HashMap<String, List<AdScore>>();
                final JSONArray resourcesJsonArray = (JSONArray) field;
                for (int i = 0; i < resourcesJsonArray.length(); i++) {
                    // getJSONObject throws when an element is not an object, so one malformed
                    // filter fails the whole map.
                    final JSONObject filter = resourcesJsonArray.getJSONObject(i);
                    final String key = filter.getString("i");
                    final List<AdScore> scores = parseScoreList(filter.get("s"));
                    map.put(key, scores); }
                return map; }

    @Nullable
    private static List<AdScore> parseScoreList (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONArray)) throw new JSONException("s field should be null or JSONArray");
                final List<AdScore> scores = new ArrayList<AdScore>();
                final JSONArray scoresJsonArray = (JSONArray) field;
                for (int j = 0; j < scoresJsonArray.length(); j++) {
                    // A new AdScore is created only for an object element. Null elements are
                    // skipped, while any other type leaves score null and throws below.
                    final AdScore score =
                            (scoresJsonArray.opt(j) == null) ? null :
                            (scoresJsonArray.opt(j) instanceof JSONObject) ? new AdScore() : null;
                    if (scoresJsonArray.opt(j) != null) {
                        if (score == null) throw new JSONException("should be null or JSONObject");
                        final JSONObject scoreJsonObject = (JSONObject) scoresJsonArray.opt(j);
                        score.ccId = new CcId(scoreJsonObject.getInt("a"), scoreJsonObject.getInt("av"), scoreJsonObject.getInt("c"));
                        score.score = scoreJsonObject.getInt("s");
                        scores.add(score); } }
                return scores; }

    /**
     * Needs an object holding a "ds" array and an "sn" boolean, and fails when either is missing
     * or of the wrong type. The raw JSON text is kept in jsonString, as it is for each Ad.
     */
    @NonNull
    private static MediaConfig parseMediaConfig (Object field) throws JSONException
            {
                if (field == null || !(field instanceof JSONObject)) {
                    throw new JSONException("mcfg field should be JSONObject");
                }
                final JSONObject jsonObject = (JSONObject) field;
                final MediaConfig mediaConfig = new MediaConfig();
                mediaConfig.jsonString = jsonObject.toString();
                final Object formatMapField = jsonObject.get("ds");
                if (formatMapField == null || !(formatMapField instanceof JSONArray)) {
                    throw new JSONException("ds field should be JSONArray");
                }
                final JSONArray jsonArray = (JSONArray) formatMapField;
                final List<MediaConfig.DeliverableSlot> deliverableSlots = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Null elements come back as null and are left out, so deliverableSlots can be
                    // shorter than "ds" but never holds null.
                    MediaConfig.DeliverableSlot e = parseFormatEntry(jsonArray.opt(i));
                    if (e != null)
                        deliverableSlots.add(e);
                }
                mediaConfig.deliverableSlots = deliverableSlots;
                mediaConfig.soundEnabled = jsonObject.getBoolean("sn");
                return mediaConfig; }

    /**
     * Reads one slot: a required id "i", a required array "f" of integer format codes turned into
     * OemFiveAdFormat in order, and an optional "nd" value.
     */
    @Nullable
    private static MediaConfig.DeliverableSlot parseFormatEntry (Object object) throws JSONException
            {
                MediaConfig.DeliverableSlot entry;
                if (object == null) {
                    entry = null;
                } else if (object instanceof JSONObject) {
                    entry = new MediaConfig.DeliverableSlot();
                    JSONObject jsonObject = (JSONObject) object;
                    entry.slotId = jsonObject.getString("i");
                    JSONArray jsonArray = jsonObject.getJSONArray("f");
                    entry.adFormats = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        entry.adFormats.add(OemFiveAdFormat.fromCode(jsonArray.getInt(i)));
                    }

                    // notDeliverablePossibility is set only when "nd" exists. Otherwise it keeps
                    // its default, and getDouble throws when the value is not numeric.
                    if (jsonObject.has("nd"))
                        entry.notDeliverablePossibility = jsonObject.getDouble("nd");
                } else {
                    throw new JSONException("each element should be JSONObject");
                }

                return entry;
            }

    /**
     * Builds the operation list. Null elements are skipped, and any other non-object element
     * throws.
     */
    @Nullable
    private static List<CachedAdOperation> parseCachedAdOperations (Object field) throws JSONException
            {
                if (field == null) return null;
                if (!(field instanceof JSONArray)) throw new JSONException("cc field should be null or JSONObject");
                final List<CachedAdOperation> operations = new ArrayList<CachedAdOperation>();
                final JSONArray operationsJsonArray = (JSONArray) field;
                for (int i = 0; i < operationsJsonArray.length(); i++) {
                    final Object entry = operationsJsonArray.opt(i);
                    final CachedAdOperation operation =
                            (entry == null) ? null :
                            (entry instanceof JSONObject) ? new CachedAdOperation() : null;
                    if (entry != null) {
                        if (operation == null) throw new JSONException("null or JSONObject expected.");
                        final JSONObject operationJsonObject = (JSONObject) entry;
                        operation.operationType = CachedAdOperation.OperationType.fromInt(operationJsonObject.getInt("t"));
                        // "npt" is read only for SET_NEXT_PLAYABLE_TIMESTAMP_MS operations. For
                        // other types it is ignored, and nextPlayableTimestampMs keeps its
                        // default.
                        if (operation.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS)
                            operation.nextPlayableTimestampMs = operationJsonObject.getLong("npt");
                        // The CcId is always required, whatever the operation type, and uses the
                        // same a, av, c key order as the score entries.
                        operation.ccId = new CcId(operationJsonObject.getInt("a"), operationJsonObject.getInt("av"), operationJsonObject.getInt("c"));
                        operations.add(operation); } }
                return operations; }
}
