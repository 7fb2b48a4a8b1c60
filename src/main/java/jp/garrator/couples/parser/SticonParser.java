/*
 * Builds stored Sticon records from JSON, matching an existing one by sticon_id. Each record is
 * linked to a SticonPackage, which is created the first time its id is seen. parseSticonList
 * unwraps the "data" array, and parseSticon fills one record key by key through setParam, skipping
 * keys that fail, then saves it.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonPackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SticonParser extends BaseParser {

    /**
     * Private, so the class is used only through its static methods.
     */
    private SticonParser() {
        // Do nothing
    }

    private enum SticonParamKeys {
        KEY_STICON_ID("sticon_id"),
        KEY_IMAGE_URL("image_url"),
        KEY_PACKAGE_ID("package_id"),
        KEY_DISPLAY_STRING("display_string");

        private String mKey;

        SticonParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static Sticon parseSticon(JSONObject data) {
        // Get existing or new sticon
        Sticon sticon = null;
        try {
            long identity = data.getLong(SticonParser.SticonParamKeys.KEY_STICON_ID.getKey());
            sticon = Sticon.findByIdentity(identity);
        } catch (JSONException e) {
            // do nothing
        }

        if (sticon == null) {
            sticon = new Sticon();
        }

        for (SticonParser.SticonParamKeys key : SticonParser.SticonParamKeys.values()) {
            try {
                setParam(sticon, data, key);
            } catch (JSONException e) {
                // do nothing
            }
        }

        sticon.save();

        return sticon;
    }

    /**
     * Yields null when "data" is absent or not an array, but an empty list for an empty array, so
     * callers must tell the two apart.
     */
    public static List<Sticon> parseSticonList(JSONObject json) {
        List<Sticon> stickons = null;

        try {
            stickons = parseSticonList(json.getJSONArray("data"));
        } catch (JSONException e) {
            // do nothing
        }

        return stickons;
    }

    private static List<Sticon> parseSticonList(JSONArray data) {
        List<Sticon> stickons = new ArrayList<Sticon>();

        // A single try covers the loop, so the first element that is not an object ends it and the
        // sticons parsed before it are kept.
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject pJson = data.getJSONObject(i);
                Sticon sticon = parseSticon(pJson);
                stickons.add(sticon);
            }
        } catch (JSONException e) {
            // do nothing
        }

        return stickons;
    }

    private static void setParam(Sticon sticon, JSONObject obj, SticonParamKeys key) throws JSONException {
        switch (key) {
            case KEY_STICON_ID: {
                sticon.setIdentity(obj.getLong(key.getKey()));
                break;
            }
            case KEY_IMAGE_URL: {
                sticon.setImageUrl(obj.getString(key.getKey()));
                break;
            }
            case KEY_PACKAGE_ID: {
                // Unlike the sticker parser, only the package object is linked here, and the id
                // itself is not stored on the sticon. A package not yet stored is created with
                // downloaded false and saved before linking; a stored one is reused unchanged.
                long packageId = obj.getLong(key.getKey());
                SticonPackage pack = SticonPackage.findByIdentity(packageId);
                if (pack == null) {
                    pack = new SticonPackage();
                    pack.setIdentity(packageId);
                    pack.setDownloaded(false);
                    pack.save();
                }
                sticon.setSticonPackage(pack);
                break;
            }
            case KEY_DISPLAY_STRING: {
                sticon.setDisplayString(obj.getString(key.getKey()));
                break;
            }
            default: {
                break;
            }
        }
    }
}
