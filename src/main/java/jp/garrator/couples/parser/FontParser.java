package jp.garrator.couples.parser;

import jp.garrator.couples.model.Font;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses font JSON into Font rows looked up by font name, with one path per language.
 */
public class FontParser {
    /**
     * フォントパラメータのキー
     */
    private enum FontParamKeys {

        FONT_NAME_JA("font_name_ja_ios"),
        FONT_NAME_EN("font_name_en_ios"),
        FONT_URL_JA("font_url_ja"),
        FONT_URL_EN("font_url_en"),
        ;

        private String mKey;

        FontParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * 日本語フォントのパース
     */
    public static Font parseJa(JSONObject jsonObject, String key) {

        Font font = null;
        try {
            // The name comes from the caller's key, not from the font_name fields. An empty name
            // returns null and saves nothing. A missing name skips the lookup and creates a new
            // font.
            String fontName = jsonObject.getString(key);
            if(fontName.equals("")){
                return null;
            }
            font = Font.findByFontName(fontName);
        } catch (JSONException e) {
        }

        if(font == null){
            font = new Font();
        }

        // Only the _ja keys are applied; the English keys fall to default. A missing key keeps the
        // current value.
        for (FontParamKeys key1 : FontParamKeys.values()) {
            try {
                setFontParamJa(jsonObject, key1, font);
            } catch (JSONException e) {
            }
        }

        font.save();

        return font;
    }

    /**
     * 英語フォントのパース
     */
    public static Font parseEn(JSONObject jsonObject, String key) {
        Font font = null;
        try {
            // Same rules as parseJa, but only the _en keys are applied below.
            String fontName = jsonObject.getString(key);
            if(fontName.equals("")){
                return null;
            }
            font = Font.findByFontName(fontName);
        } catch (JSONException e) {
        }

        if(font == null){
            font = new Font();
        }

        for (FontParamKeys key1 : FontParamKeys.values()) {
            try {
                setFontParamEn(jsonObject, key1, font);
            } catch (JSONException e) {
            }
        }

        font.save();

        return font;
    }


    private static void setFontParamJa(JSONObject jsonObject, FontParamKeys key, Font font) throws JSONException {
        switch (key){
            case FONT_NAME_JA:
                font.setName(jsonObject.getString(key.getKey()));
                break;
            case FONT_URL_JA:
                font.setUrl(jsonObject.getString(key.getKey()));
                break;
            default:

                break;
        }
    }

    private static void setFontParamEn(JSONObject jsonObject, FontParamKeys key, Font font) throws JSONException {

        switch (key){
            case FONT_NAME_EN:
                font.setName(jsonObject.getString(key.getKey()));
                break;
            case FONT_URL_EN:
                font.setUrl(jsonObject.getString(key.getKey()));
                break;
            default:

                break;
        }
    }
}
