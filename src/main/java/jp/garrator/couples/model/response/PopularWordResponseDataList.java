/*
 * Parses a popular-word response itself rather than through the list base class. The constructor
 * reads the responded_at time and the data array, builds one PopularWord per array element and
 * collects their titles in a parallel list. Nothing is persisted, so save is empty.
 */
package jp.garrator.couples.model.response;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.PopularWord;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularWordResponseDataList extends AbstractServerResponse {

    private JSONObject jsonObjectData;
    private List<PopularWord> parsedData;
    private long responseAt;
    private JSONArray jsonArrayData;
    private List<String> titleList;

    public PopularWordResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
        this.jsonObjectData = jsonObject;
        responseAt = JsonUtil.getLong(jsonObject, ParamKeys.RESPONDED_AT);

        jsonArrayData = JsonUtil.getJSONArray(jsonObject, ParamKeys.DATA);
        this.parsedData = new ArrayList<>();
        this.titleList = new ArrayList<>();
        try {
            // The null check covers a response without a data array, leaving both lists empty;
            // entry i of getTitleList belongs to entry i of getData.
            for (int i = 0; getJsonArrayData() != null && i < getJsonArrayData().length(); i++) {
                JSONObject jo = getJsonArrayData().getJSONObject(i);
                PopularWord popularWord = new PopularWord();
                popularWord.setResponse(jo);
                parsedData.add(popularWord);

                titleList.add(popularWord.getTitle());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJsonObjectData() {
        return jsonObjectData;
    }

    public List<PopularWord> getData() {
        return parsedData;
    }
    public List<String> getTitleList() {
        return titleList;
    }

    public long getResponseAt() {
        return responseAt;
    }

    public JSONArray getJsonArrayData() {
        return jsonArrayData;
    }

    @Override
    public void save() {
    }

    private static class ParamKeys {
        public static final String DATA = "data";
        public static final String RESPONDED_AT = "responded_at";
    }
}
