/*
 * Builds stored Sticker records from JSON, reusing any record that has the same sticker_id. It
 * also creates the package record a sticker belongs to when that package is not stored yet.
 * parseStickerList unwraps the "data" array and calls parseSticker for each element. parseSticker
 * applies every StickerParamKeys key through setParam, skipping keys that fail, and then saves the
 * sticker.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.Sticker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerParser extends BaseParser {

    /**
     * Private, so the class is used only through its static methods.
     */
    private StickerParser() {
        // Do nothing
    }

    private enum StickerParamKeys {
        KEY_STICKER_ID("sticker_id"),
        KEY_IMAGE_URL("image_url"),
        KEY_PACKAGE_ID("package_id"),
        KEY_TYPE("type");

        private String mKey;

        StickerParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static Sticker parseSticker(JSONObject data) {
        // Get existing or new sticker
        Sticker sticker = null;
        try {
            long identity = data.getLong(StickerParamKeys.KEY_STICKER_ID.getKey());
            sticker = Sticker.findByIdentity(identity);
        } catch (JSONException e) {
            // do nothing
        }

        if (sticker == null) {
            sticker = new Sticker();
        }

        for (StickerParamKeys key : StickerParamKeys.values()) {
            try {
                setParam(sticker, data, key);
            } catch (JSONException e) {
                // do nothing
            }
        }

        sticker.save();

        return sticker;
    }

    /**
     * Returns null, not an empty list, when "data" is absent or not an array. An empty array gives
     * an empty list.
     */
    public static List<Sticker> parseStickerList(JSONObject json) {
        List<Sticker> stickers = null;

        try {
            stickers = parseStickerList(json.getJSONArray("data"));
        } catch (JSONException e) {
            // do nothing
        }

        return stickers;
    }

    private static List<Sticker> parseStickerList(JSONArray data) {
        List<Sticker> stickers = new ArrayList<Sticker>();

        // One try surrounds the loop, so a non-object element stops the walk and returns the
        // stickers parsed so far.
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject pJson = data.getJSONObject(i);
                Sticker sticker = parseSticker(pJson);
                stickers.add(sticker);
            }
        } catch (JSONException e) {
            // do nothing
        }

        return stickers;
    }

    private static void setParam(Sticker sticker, JSONObject obj, StickerParamKeys key) throws JSONException {
        switch (key) {
            case KEY_STICKER_ID: {
                sticker.setIdentity(obj.getLong(key.getKey()));
                break;
            }
            case KEY_IMAGE_URL: {
                sticker.setImageUrl(obj.getString(key.getKey()));
                break;
            }
            case KEY_PACKAGE_ID: {
                // The package is looked up by id. When none is stored, a placeholder marked
                // neither purchased nor downloaded is saved right away, so the sticker always
                // links to a stored Pack. An existing Pack keeps its own flags.
                long packageId = obj.getLong(key.getKey());
                sticker.setPackageId(packageId);
                Pack pack = Pack.findByIdentity(packageId);
                if (pack == null) {
                    pack = new Pack();
                    pack.setIdentity(packageId);
                    pack.setPurchased(false);
                    pack.setDownloaded(false);
                    pack.save();
                }
                sticker.setPack(pack);
                break;
            }
            case KEY_TYPE: {
                // The type string is turned into a Kind by Sticker.Kind.getKind before it is
                // stored.
                sticker.setKind(Sticker.Kind.getKind(obj.getString(key.getKey())));
                break;
            }
            default: {
                break;
            }
        }
    }
}
