package jp.garrator.couples.parser;

import jp.garrator.couples.model.Fortune;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses one stored Fortune for the user and one for the partner, told apart by the fromMe flag.
 */
public class FortuneParser {

    private enum FortuneParamKeys {

        RANK("rank"),
        RANK_TREND("rank_trend"),
        ITEM("item"),
        COMMENT("comment"),
        TITLE("title"),
        ;

        private String mKey;

        FortuneParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static Fortune parse(JSONObject jsonObject) {

        // Reuses the user's row so each parse overwrites it instead of adding another. Keys
        // missing from the JSON keep the previous values.
        Fortune fortune = Fortune.findByFromMe(true);
        if(fortune == null){
            fortune = new Fortune();
        }
        fortune.setFromMe(true);

        for (FortuneParamKeys key : FortuneParamKeys.values()) {
            try {
                setParams(jsonObject, key, fortune);
            } catch (JSONException e) {
            }
        }

        fortune.save();

        return fortune;
    }

    public static Fortune parseForPartner(JSONObject jsonObject) {

        // Same as parse, for the partner's row with fromMe false.
        Fortune fortune = Fortune.findByFromMe(false);
        if(fortune == null){
            fortune = new Fortune();
        }
        fortune.setFromMe(false);

        for (FortuneParamKeys key : FortuneParamKeys.values()) {
            try {
                setParams(jsonObject, key, fortune);
            } catch (JSONException e) {
            }
        }

        fortune.save();

        return fortune;
    }

    public static Fortune parseNoSave(JSONObject jsonObject) {

        // Always a new, unsaved Fortune. Stored rows are untouched, and missing keys stay at the
        // defaults.
        Fortune fortune = new Fortune();

        for (FortuneParamKeys key : FortuneParamKeys.values()) {
            try {
                setParams(jsonObject, key, fortune);
            } catch (JSONException e) {
            }
        }

        return fortune;
    }

    private static void setParams(JSONObject jsonObject, FortuneParamKeys key, Fortune fortune) throws JSONException {
        switch (key){

            case RANK:
                fortune.setRank(jsonObject.getInt(key.getKey()));
                break;

            case ITEM:
                fortune.setItem(jsonObject.getString(key.getKey()));
                break;

            case COMMENT:
                fortune.setComment(jsonObject.getString(key.getKey()));
                break;

            case RANK_TREND:
                fortune.setRankTrend(jsonObject.getString(key.getKey()));
                break;

            case TITLE:
                fortune.setTitle(jsonObject.getString(key.getKey()));
                break;

            default:
                break;
        }
    }
}
