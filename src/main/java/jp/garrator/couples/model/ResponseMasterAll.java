/*
 * Parses a master-data response into the mood list from its "mood" array; moodList stays null when
 * the array is absent.
 */
package jp.garrator.couples.model;

import java.util.List;

import jp.garrator.couples.parser.MoodParser;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseMasterAll {
    private static final String MOOD ="mood";

    private List<Mood> moodList;

    public ResponseMasterAll(JSONObject jsonObject) {
        final JSONArray moodJsonArray = JsonUtil.getJSONArray(jsonObject, MOOD);
        if(moodJsonArray != null) {
            moodList = MoodParser.parse(moodJsonArray);
        }
    }

    public List<Mood> getMoodList() {
        return moodList;
    }
}
