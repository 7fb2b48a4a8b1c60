/*
 * Builds Banner objects from an array of banner JSON objects. Each element gets a new Banner, with
 * image URL, target, title and image size copied key by key; a missing or mistyped key leaves only
 * that field unset. Banners are neither looked up nor saved here, only returned in input order.
 * Elements that are not JSON objects are skipped.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {
    private enum BannerParamKeys {
        IMAGE_URL("image_url"),
        TARGET("target"),
        TITLE("title"),
        IMAGE_WIDTH("image_width"),
        IMAGE_HEIGHT("image_height");

        private String mKey;

        BannerParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    /**
     * Always a fresh Banner, so no stored record is reused or updated.
     */
    private static Banner parse(JSONObject object) {
        Banner banner = new Banner();

        for (BannerParamKeys key : BannerParamKeys.values()) {
            try {
                setParam(object, key, banner);
            } catch (JSONException ignored) {

            }
        }

        return banner;
    }

    /**
     * An empty array yields an empty list; a bad element is skipped and the loop goes on.
     */
    public static List<Banner> parse(JSONArray response) {
        List<Banner> banners = new ArrayList<>();
        int responseIndex = 0;

        while (responseIndex < response.length()) {
            try {
                JSONObject object = response.getJSONObject(responseIndex);
                Banner banner = parse(object);
                banners.add(banner);
            } catch (JSONException ignored) {

            }

            responseIndex++;
        }

        return banners;
    }

    private static void setParam(JSONObject object, BannerParamKeys key, Banner banner) throws JSONException {
        switch (key) {
            case IMAGE_URL:
                banner.setImageUrl(object.getString(key.getKey()));
                break;

            case TARGET:
                banner.setTarget(object.getString(key.getKey()));
                break;

            case TITLE:
                banner.setTitle(object.getString(key.getKey()));
                break;

            case IMAGE_WIDTH:
                // Width and height are read as ints with no check for zero or negative values.
                banner.setImageWidth(object.getInt(key.getKey()));
                break;

            case IMAGE_HEIGHT:
                banner.setImageHeight(object.getInt(key.getKey()));
                break;
        }
    }
}
