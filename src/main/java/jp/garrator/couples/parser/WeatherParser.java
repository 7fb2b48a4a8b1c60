/*
 * Turns forecast JSON into Weather records. The private parse reuses the Weather stored for the
 * entry's date, as formatted by Weather.toDateFormat, or makes a new one; it then fills the record
 * through setParams key by key and saves it. The array overload runs that for each element.
 * parseNoSave fills a fresh Weather the same way without any lookup or save. A missing or mistyped
 * key only skips its own field.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser {

    /** Weatherのparametersのkeys */
    private enum WeatherParamKeys {
        DATE("date"),

        WEATHER("weather"),

        TEMPERATURE_MAX("temperature_max"),

        TEMPERATURE_MIN("temperature_min"),

        RAIN_FALL_CHANCE("rainfallchance"),

        WEATHER_TYPE_ID("weather_type_id");

        /**
         * JSON field name for this constant.
         */
        private String mKey;

        private WeatherParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static Weather parse(JSONObject jsonObject) {
        Weather weather = null;
        try {
            // A missing date skips the lookup and leads to a new record, which is still saved
            // below with no date set.
            weather =
                    Weather.findWeather(Weather.toDateFormat(jsonObject.getString(WeatherParamKeys.DATE
                            .getKey())));
        } catch (JSONException je) {
            // do nothing
        }

        if (weather == null) {
            weather = new Weather();
        }

        // 各情報を格納する
        for (WeatherParamKeys key : WeatherParamKeys.values()) {
            try {
                setParams(jsonObject, key, weather);
            } catch (JSONException e) {
                // 何もしない
            }
        }

        weather.save();
        return weather;
    }

    /**
     * JSONArrayから気象情報に解析
     */
    public static List<Weather> parse(JSONArray jsonArray) {
        List<Weather> weatherList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                // Elements that are not JSON objects are skipped, so the list can be shorter than
                // the array; each entry is saved inside parse before it is added.
                weatherList.add(parse(jsonArray.getJSONObject(i)));
            } catch (JSONException je) {
                // 何もしない
            }
        }
        return weatherList;
    }

    /**
     * JSONObjectから気象情報に解析(保存されない)
     *
     * @param jsonObject
     *            対象のJSON
     * @return 気象情報
     */
    public static Weather parseNoSave(JSONObject jsonObject) {
        // Always a new object, so a stored record for the same date is never touched.
        Weather weather = new Weather();
        // 各情報を格納する
        for (WeatherParamKeys key : WeatherParamKeys.values()) {
            try {
                setParams(jsonObject, key, weather);
            } catch (JSONException e) {
                // 何もしない
            }
        }
        return weather;
    }

    private static void setParams(JSONObject jsonObject, WeatherParamKeys key, Weather weather)
            throws JSONException {
        switch (key) {
            case DATE: {
                weather.setDate(Weather.toDateFormat(jsonObject.getString(key.getKey())));
            }
            break;

            case WEATHER:
                weather.setWeatherStr(jsonObject.getString(key.getKey()));
                break;

            case TEMPERATURE_MAX:
                weather.setMaxTemperature(jsonObject.getString(key.getKey()));
                break;

            case TEMPERATURE_MIN:
                weather.setMinTemperature(jsonObject.getString(key.getKey()));
                break;

            case RAIN_FALL_CHANCE:
                // rainfallchance and weather_type_id are read as ints, while the temperatures stay
                // strings. A value that cannot be read as a number throws and leaves that field
                // unset.
                weather.setRainFallChance(jsonObject.getInt(key.getKey()));
                break;

            case WEATHER_TYPE_ID:
                weather.setWeatherTypeId(jsonObject.getInt(key.getKey()));
                break;
        }
    }
}
