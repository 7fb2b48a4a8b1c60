package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Holiday;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses holiday JSON into Holiday rows, matched on start time and region.
 */
public class HolidayParser {

    /**
     * 祝日のパラメータキー
     */
    private enum HolidayParamKeys {

        HOLIDAY_NAME("holiday_title"),
        START_AT("start_at"),
        REGION("region"),
        ;

        private String mKey;

        HolidayParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static List<Holiday> parse(JSONArray jsonArray){
        List<Holiday> holidayList = new ArrayList<>();

        try {
            // The first element that is not a JSON object ends the loop. Holidays before it are
            // still returned, and are already saved.
            for(int i = 0 ; i < jsonArray.length() ;i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Holiday h = parse(jsonObject);
                holidayList.add(h);
            }
        } catch (JSONException e) {
        }

        return holidayList;
    }

    public static Holiday parse(JSONObject jsonObject){

        Holiday h = null;
        try {
            // Matching on start time and region lets a re-fetched holiday update its row instead
            // of adding another. If either key is missing, the lookup is skipped and a new holiday
            // is saved.
            long startAt = jsonObject.getLong(HolidayParamKeys.START_AT.getKey());
            Date date = Base.dateFromUnixTime(startAt);
            Holiday.Region region = Holiday.Region.getRegion(jsonObject.getString(HolidayParamKeys.REGION.getKey()));

            h = Holiday.findByStartAtAndRegion(date.getTime(),region);
        } catch (JSONException e) {
        }

        if(h == null){
            h = new Holiday();
        }

        for(HolidayParamKeys key : HolidayParamKeys.values()){

            try {
                setParam(h,jsonObject,key);
            } catch (JSONException e) {
            }
        }

        // DBに保存
        h.save();

        return h;
    }

    private static void setParam(Holiday h, JSONObject jsonObject, HolidayParamKeys key) throws JSONException {

        switch (key){
            case HOLIDAY_NAME:
                h.setName(jsonObject.getString(key.getKey()));
                break;
            case START_AT:
                h.setStartAt(jsonObject.getLong(key.getKey()));
                break;
            case REGION:
                h.setRegion(Holiday.Region.getRegion(jsonObject.getString(key.getKey())));
                break;
            default:
                break;
        }
    }
}
