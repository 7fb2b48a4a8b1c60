/*
 * Builds EventChannelBanner objects from a JSON array, one new banner for each element that is an
 * object, without looking up or saving banners. Each key is applied in its own try, so bad fields
 * are skipped. The nested calendar object is handed to EventChannelParser along the way, so
 * parsing a banner list also stores channels as a side effect.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.EventChannelBanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventChannelBannerParser extends BaseParser {

    /**
     * Always starts from a new banner. No stored banner is reused.
     */
    private static EventChannelBanner parse(JSONObject param) {
        EventChannelBanner eventChannelBanner = new EventChannelBanner();
        for (BannerParamKeys key : BannerParamKeys.values()) {
            try {
                setParam(param, key, eventChannelBanner);
            } catch (JSONException e) {
                // 握り潰す
            }
        }
        return eventChannelBanner;
    }

    /**
     * Elements that are not JSON objects are skipped. The returned list is not persisted here.
     */
    public static List<EventChannelBanner> parse(JSONArray params) {
        List<EventChannelBanner> eventChannelBanners = new ArrayList<EventChannelBanner>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                eventChannelBanners.add(parse(param));
            } catch (JSONException e) {
                // 握り潰す
            }
        }
        return eventChannelBanners;
    }

    private static void setParam(JSONObject param, BannerParamKeys key, EventChannelBanner eventChannelBanner) throws JSONException {
        switch (key) {
            case IMAGE_URL:
                eventChannelBanner.setImageUrl(param.getString(key.getKey()));
                break;
            // calendar_id is kept on the banner as an int. The calendar object itself goes only to
            // EventChannelParser.
            case CALENDAR_ID:
                eventChannelBanner.setCalendarId(param.getInt(key.getKey()));
                break;
            case CALENDAR:
                // Stores the channel under "calendar" with the BANNER type. Its return value is
                // not stored on the banner. A JSONException from it is swallowed like any other
                // field.
                EventChannelParser.parse(param.getJSONObject(key.getKey()), EventChannelParser.DataType.BANNER);
                break;
            case TITLE:
                eventChannelBanner.setTitle(param.getString(key.getKey()));
                break;
            case IMAGE_WIDTH:
                eventChannelBanner.setImageWidth(param.getInt(key.getKey()));
                break;
            case IMAGE_HEIGHT:
                // image_height is stored through setImageHight.
                eventChannelBanner.setImageHight(param.getInt(key.getKey()));
                break;
        }
    }

    /**
     * The calendar entry follows calendar_id, so the id is set on the banner before the nested
     * channel is parsed.
     */
    private static enum BannerParamKeys {
        IMAGE_URL("image_url"),
        CALENDAR_ID("calendar_id"),
        CALENDAR("calendar"),
        TITLE("title"),
        IMAGE_WIDTH("image_width"),
        IMAGE_HEIGHT("image_height");
        private String mKey;

        private BannerParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }
}
