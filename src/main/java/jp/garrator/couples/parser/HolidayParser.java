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
                Holiday holiday = parse(jsonObject);
                holidayList.add(holiday);
            }
        } catch (JSONException e) {
        }

        return holidayList;
    }

    public static Holiday parse(JSONObject jsonObject){

        Holiday holiday = null;
        try {
            // Matching on start time and region lets a re-fetched holiday update its row instead
            // of adding another. If either key is missing, the lookup is skipped and a new holiday
            // is saved.
            long startAt = jsonObject.getLong(HolidayParamKeys.START_AT.getKey());
            Date date = Base.dateFromUnixTime(startAt);
            Holiday.Region region = Holiday.Region.getRegion(jsonObject.getString(HolidayParamKeys.REGION.getKey()));

            holiday = Holiday.findByStartAtAndRegion(date.getTime(),region);
        } catch (JSONException e) {
        }

        if(holiday == null){
            holiday = new Holiday();
        }

        for(HolidayParamKeys key : HolidayParamKeys.values()){

            try {
                setParam(holiday,jsonObject,key);
            } catch (JSONException e) {
            }
        }

        // DBに保存
        holiday.save();

        return holiday;
    }

    private static void setParam(Holiday holiday, JSONObject jsonObject, HolidayParamKeys key) throws JSONException {

        switch (key){
            case HOLIDAY_NAME:
                holiday.setName(jsonObject.getString(key.getKey()));
                break;
            case START_AT:
                holiday.setStartAt(jsonObject.getLong(key.getKey()));
                break;
            case REGION:
                holiday.setRegion(Holiday.Region.getRegion(jsonObject.getString(key.getKey())));
                break;
            default:
                break;
        }
    }
}
