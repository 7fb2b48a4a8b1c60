/*
 * Builds DecorationTheme records from an array of anniversary theme JSON objects and stores them
 * all in one database transaction. Each element is matched to an existing theme by theme_id or
 * starts a new one. Top-level keys fill URLs, the deleted flag and the update time, while title,
 * date and name hold nested objects whose font, size and colour keys go into their own groups of
 * theme fields. Every key is read in its own try, so one missing value leaves only that field
 * unchanged. The object form never saves; the array form saves the whole batch.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.DecorationTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnniversaryParser {
    /**
     * Top-level keys of a theme object; TITLE, DATE and NAME point to nested objects rather than
     * plain values.
     */
    private enum AnniversaryParamKeys {
        THEME_ID("theme_id"),
        THEME_THUMBNAIL_URL("theme_thumbnail_url"),
        FRAME_IMAGE_URL("frame_image_url"),
        TITLE("title"),
        DATE("date"),
        NAME("name"),
        UPDATED_AT("updated_at"),
        IS_DELETED("is_deleted");

        private String mKey;

        AnniversaryParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    /**
     * Keys read inside the nested title object; the date enum below uses the same key strings, and
     * the name enum adds center_icon_url.
     */
    private enum AnniversaryTitleParamKeys {
        FONT_NAME_JA("font_name_ja_ios"),
        FONT_NAME_EN("font_name_en_ios"),
        FONT_SIZE("font_size"),
        FONT_URL_JA("font_url_ja"),
        FONT_URL_EN("font_url_en"),
        TEXT_COLOR("text_color");

        private String mKey;

        AnniversaryTitleParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    private enum AnniversaryDateParamKeys {
        FONT_NAME_JA("font_name_ja_ios"),
        FONT_NAME_EN("font_name_en_ios"),
        FONT_SIZE("font_size"),
        FONT_URL_JA("font_url_ja"),
        FONT_URL_EN("font_url_en"),
        TEXT_COLOR("text_color");

        private String mKey;

        AnniversaryDateParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    private enum AnniversaryNameParamKeys {
        FONT_NAME_JA("font_name_ja_ios"),
        FONT_NAME_EN("font_name_en_ios"),
        FONT_SIZE("font_size"),
        FONT_URL_JA("font_url_ja"),
        FONT_URL_EN("font_url_en"),
        TEXT_COLOR("text_color"),
        CENTER_ICON_URL("center_icon_url");

        private String mKey;

        AnniversaryNameParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    /**
     * Synchronized on the class, so two calls cannot interleave their parsing and saving. Elements
     * that are not JSON objects are skipped one by one, and each kept theme records its position
     * in the input array, so the stored indexes can have gaps: if element 1 is not an object, the
     * list holds themes with indexes 0 and 2.
     */
    public synchronized static List<DecorationTheme> parse(JSONArray response) {
        List<DecorationTheme> decorationThemes = new ArrayList<>();
        int responseIndex = 0;

        while (responseIndex < response.length()) {
            try {
                JSONObject object = response.getJSONObject(responseIndex);
                DecorationTheme decoTheme = parse(object);

                decoTheme.setResponseIndex(responseIndex);
                decorationThemes.add(decoTheme);
            } catch (JSONException ignored) {

            }

            responseIndex++;
        }

        // All saves share one transaction, and endTransaction in finally always runs; if a save
        // throws before setTransactionSuccessful, the batch is never marked successful and none of
        // it is committed.
        ActiveAndroid.beginTransaction();
        try {
            for (DecorationTheme decorationTheme : decorationThemes) {
                decorationTheme.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return decorationThemes;
    }

    private static DecorationTheme parse(JSONObject object) {
        DecorationTheme decorationTheme = null;

        try {
            // A missing or non-numeric theme_id skips the lookup, and a fresh DecorationTheme is
            // used.
            long identity = object.getLong(AnniversaryParamKeys.THEME_ID.getKey());

            decorationTheme = DecorationTheme.findByIdentity(identity);
        } catch (JSONException ignored) {

        }

        if (decorationTheme == null) {
            decorationTheme = new DecorationTheme();
        }

        // Because a found theme is reused, fields absent from this response keep their stored
        // values.
        for (AnniversaryParamKeys key : AnniversaryParamKeys.values()) {
            try {
                setParam(object, key, decorationTheme);
            } catch (JSONException ignored) {

            }
        }

        return decorationTheme;
    }

    /**
     * Title, date and name parsing share this shape: one try per key, so one bad value does not
     * stop the rest of its group.
     */
    private static void parseTitle(JSONObject object, DecorationTheme decorationTheme) {
        for (AnniversaryTitleParamKeys key : AnniversaryTitleParamKeys.values()) {
            try {
                setTitleParam(object, key, decorationTheme);
            } catch (JSONException ignored) {

            }
        }
    }

    private static void parseDate(JSONObject object, DecorationTheme decorationTheme) {
        for (AnniversaryDateParamKeys key : AnniversaryDateParamKeys.values()) {
            try {
                setDateParam(object, key, decorationTheme);
            } catch (JSONException ignored) {

            }
        }
    }

    private static void parseName(JSONObject object, DecorationTheme decorationTheme) {
        for (AnniversaryNameParamKeys key : AnniversaryNameParamKeys.values()) {
            try {
                setNameParam(object, key, decorationTheme);
            } catch (JSONException ignored) {

            }
        }
    }

    private static void setParam(JSONObject object, AnniversaryParamKeys key, DecorationTheme decorationTheme) throws JSONException {
        switch (key) {
            case THEME_ID:
                decorationTheme.setIdentity(object.getLong(key.getKey()));
                break;

            case THEME_THUMBNAIL_URL:
                decorationTheme.setThemeThumbnailUrl(object.getString(key.getKey()));
                break;

            case FRAME_IMAGE_URL:
                decorationTheme.setFrameImageUrl(object.getString(key.getKey()));
                break;

            case TITLE:
                // If the nested object is missing or is not an object, getJSONObject throws and
                // none of the title fields change.
                parseTitle(object.getJSONObject(key.getKey()), decorationTheme);
                break;

            case DATE:
                parseDate(object.getJSONObject(key.getKey()), decorationTheme);
                break;

            case NAME:
                parseName(object.getJSONObject(key.getKey()), decorationTheme);
                break;

            case IS_DELETED:
                decorationTheme.setIsDeleted(intToBoolean(object.getInt(key.getKey())));
                break;

            case UPDATED_AT:
                // updated_at is read as an int and then converted by Base.dateFromUnixTime.
                decorationTheme.setUpdatedAt(Base.dateFromUnixTime(object.getInt(key.getKey())));
                break;
        }
    }

    private static void setTitleParam(JSONObject object, AnniversaryTitleParamKeys key, DecorationTheme decorationTheme) throws JSONException {
        switch (key) {
            case FONT_NAME_JA:
                // FontParser receives the nested object and the key name and does its own lookup.
                decorationTheme.setTitleFontJa(FontParser.parseJa(object, key.getKey()));
                break;

            case FONT_NAME_EN:
                decorationTheme.setTitleFontEn(FontParser.parseEn(object, key.getKey()));
                break;

            case FONT_SIZE:
                decorationTheme.setTitleTextSize(object.getInt(key.getKey()));
                break;

            case TEXT_COLOR:
                decorationTheme.setTitleTextColor(object.getString(key.getKey()));
                break;
        }
    }

    private static void setDateParam(JSONObject object, AnniversaryDateParamKeys key, DecorationTheme decorationTheme) throws JSONException {
        switch (key) {
            case FONT_NAME_JA:
                decorationTheme.setDateFontJa(FontParser.parseJa(object, key.getKey()));
                break;

            case FONT_NAME_EN:
                decorationTheme.setDateFontEn(FontParser.parseEn(object, key.getKey()));
                break;

            case FONT_SIZE:
                decorationTheme.setDateTextSize(object.getInt(key.getKey()));
                break;

            case TEXT_COLOR:
                decorationTheme.setDateTextColor(object.getString(key.getKey()));
                break;
        }
    }

    private static void setNameParam(JSONObject object, AnniversaryNameParamKeys key, DecorationTheme decorationTheme) throws JSONException {
        switch (key) {
            case FONT_NAME_JA:
                decorationTheme.setNameFontJa(FontParser.parseJa(object, key.getKey()));
                break;

            case FONT_NAME_EN:
                decorationTheme.setNameFontEn(FontParser.parseEn(object, key.getKey()));
                break;

            case FONT_SIZE:
                decorationTheme.setNameTextSize(object.getInt(key.getKey()));
                break;

            case TEXT_COLOR:
                decorationTheme.setNameTextColor(object.getString(key.getKey()));
                break;

            case CENTER_ICON_URL:
                // center_icon_url exists only in the name group.
                decorationTheme.setNameCenterIconUrl(object.getString(key.getKey()));
                break;
        }
    }

    /**
     * This class keeps its own copy instead of extending BaseParser; only exactly 1 is true, so 0,
     * 2 or -1 all give false.
     */
    private static boolean intToBoolean(int i) {
        return i == 1;
    }
}
