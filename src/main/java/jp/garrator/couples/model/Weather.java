/*
 * Stores one day's forecast per row in the Weathers table, and fetches, parses and queries those
 * rows. get() asks WeatherRequest for the forecast, saves the response's area name to shared
 * preferences, turns its data array into Weather objects with WeatherParser and hands them to the
 * caller. The find methods read stored rows by day. findWeather matches one day exactly,
 * findOneWeekWeatherFrom calls it for seven consecutive days, and findByWeeklyWeathers selects a
 * seven-day range starting today. The Type enum maps the stored weatherTypeId to the icon
 * resources used for display.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.WeatherParser;
import jp.garrator.couples.request.WeatherRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Weathers")
public class Weather extends Base {

    /**
     * Number of days covered by both week queries below. findOneWeekWeatherFrom makes one lookup
     * per day, and findByWeeklyWeathers uses it as the length of its date range.
     */
    private static final int DAYS_OF_WEEK = 7;

    /**
     * Each constant pairs the numeric id kept in the WeatherTypeId column with three drawable
     * resources: a normal icon, a big icon and a calendar icon. The ids are unique across
     * constants, which lets getWeatherType map a stored id back to exactly one constant.
     */
    public enum Type {
        CLEAR(11,
                R.drawable.icon_weather_11,
                R.drawable.big_icon_weather_11,
                R.drawable.drw_calendar_weather_11),
        CLEAR_THEN_CLOUDY(12,
                R.drawable.icon_weather_12,
                R.drawable.big_icon_weather_12,
                R.drawable.drw_calendar_weather_12),
        CLEAR_THEN_RAIN(13,
                R.drawable.icon_weather_13,
                R.drawable.big_icon_weather_13,
                R.drawable.drw_calendar_weather_13),
        CLEAR_THEN_SNOW(14,
                R.drawable.icon_weather_14,
                R.drawable.big_icon_weather_14,
                R.drawable.drw_calendar_weather_14),

        CLOUDY_THEN_CLEAR(21, R.drawable.icon_weather_21,
                R.drawable.big_icon_weather_21,
                R.drawable.drw_calendar_weather_21),
        CLOUDY(22,
                R.drawable.icon_weather_22,
                R.drawable.big_icon_weather_22,
                R.drawable.drw_calendar_weather_22),
        CLOUDY_THEN_RAIN(23,
                R.drawable.icon_weather_23,
                R.drawable.big_icon_weather_23,
                R.drawable.drw_calendar_weather_23),
        CLOUDY_THEN_SNOW(24,
                R.drawable.icon_weather_24,
                R.drawable.big_icon_weather_24,
                R.drawable.drw_calendar_weather_24),

        RAIN_THEN_CLEAR(31,
                R.drawable.icon_weather_31,
                R.drawable.big_icon_weather_31,
                R.drawable.drw_calendar_weather_31),
        RAIN_THEN_CLOUDY(32,
                R.drawable.icon_weather_32,
                R.drawable.big_icon_weather_32,
                R.drawable.drw_calendar_weather_32),
        RAIN(33,
                R.drawable.icon_weather_33,
                R.drawable.big_icon_weather_33,
                R.drawable.drw_calendar_weather_33),
        RAIN_THEN_SNOW(34,
                R.drawable.icon_weather_34,
                R.drawable.big_icon_weather_34,
                R.drawable.drw_calendar_weather_34),

        SNOW_THEN_CLEAR(41,
                R.drawable.icon_weather_41,
                R.drawable.big_icon_weather_41,
                R.drawable.drw_calendar_weather_41),
        SNOW_THEN_CLOUDY(42,
                R.drawable.icon_weather_42,
                R.drawable.big_icon_weather_42,
                R.drawable.drw_calendar_weather_42),
        SNOW_THEN_RAIN(43,
                R.drawable.icon_weather_43,
                R.drawable.big_icon_weather_43,
                R.drawable.drw_calendar_weather_43),
        SNOW(44,
                R.drawable.icon_weather_44,
                R.drawable.big_icon_weather_44,
                R.drawable.drw_calendar_weather_44);

        /**
         * Value matched against Weather.weatherTypeId; it is the only field used for lookup, and
         * the other three are only returned for display.
         */
        private int mId;
        private int mNormalIconId;
        private int mBigIconId;
        private int mCalendarIconId;

        Type(int id, int normalIconId, int bigIconId, int calendarIconId) {
            this.mId = id;
            this.mNormalIconId = normalIconId;
            this.mBigIconId = bigIconId;
            this.mCalendarIconId = calendarIconId;
        }

        public int getId() {
            return mId;
        }

        public int getNormalIconId() {
            return mNormalIconId;
        }

        public int getBigIconId() {
            return mBigIconId;
        }

        public int getCalendarIconId() {
            return mCalendarIconId;
        }
    }

    /**
     * JSON keys read from the forecast response in get(). DATA names the array handed to
     * WeatherParser, and WEATHER_AREA_NAME names the area string saved to preferences.
     */
    private static final String DATA = "data";
    private static final String WEATHER_AREA_NAME = "weather_area_name";

    /**
     * Preference key under which get() stores the latest area name; each response that reaches the
     * save step overwrites the previous value.
     */
    public static final String SP_KEY_WEATHER_AREA_NAME = "SP_KEY_WEATHER_AREA_NAME";

    /**
     * Day of the forecast. Queries compare this column with a millisecond value, so findWeather
     * only finds a row whose stored instant equals the converted search date exactly.
     */
    @Column(name = "Date")
    private Date date;

    @Column(name = "WeatherStr")
    private String weatherStr;

    /**
     * Temperatures are held as text, so this class does no arithmetic or unit handling on them.
     */
    @Column(name = "MaxTemperature")
    private String maxTemperature;

    @Column(name = "MinTemperature")
    private String minTemperature;

    @Column(name = "RainFallChance")
    private int rainFallChance;

    /**
     * Holds one of the Type ids. A value matching no constant, including the default 0 of a new
     * instance, makes getWeatherType return null.
     */
    @Column(name = "WeatherTypeId")
    private int weatherTypeId;


    /**
     * Linear scan over all sixteen constants, returning the one whose id equals weatherTypeId; for
     * example, 23 yields CLOUDY_THEN_RAIN.
     */
    public Type getWeatherType() {
        Type[] types = Type.values();
        for (Type type : types) {
            if (type.getId() == weatherTypeId) {
                return type;
            }
        }
        return null;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getWeatherStr() {
        return weatherStr;
    }

    public void setWeatherStr(String weatherStr) {
        this.weatherStr = weatherStr;
    }

    public String getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(String maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public String getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(String minTemperature) {
        this.minTemperature = minTemperature;
    }

    public int getRainFallChance() {
        return rainFallChance;
    }

    public void setRainFallChance(int rainFallChance) {
        this.rainFallChance = rainFallChance;
    }

    public int getWeatherTypeId() {
        return weatherTypeId;
    }

    public void setWeatherTypeId(int weatherTypeId) {
        this.weatherTypeId = weatherTypeId;
    }

    /**
     * Fetches the forecast over the network and delivers parsed Weather objects. A request failure
     * reported by WeatherRequest is passed to failureListener unchanged, without the thread switch
     * used for parse results.
     */
    public static void get(final Context context,
                           final RequestListener.SuccessListener<List<Weather>> successListener,
                           final RequestListener.FailureListener failureListener) {
        // Parsing runs on a background thread and the success listener, or the failure listener
        // for a malformed response, is called back on the UI thread.
        WeatherRequest.getInstance(context).get(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The area name is read and saved before the data array is parsed. If
                            // DATA is missing or malformed, the failure listener fires but the new
                            // area name is already stored; a missing area name fails before
                            // anything is saved.
                            final String weatherAreaName = response.getString(WEATHER_AREA_NAME);
                            SharedPreferencesHelper.save(context, SP_KEY_WEATHER_AREA_NAME, weatherAreaName);
                            final List<Weather> weathers = WeatherParser.parse(response.getJSONArray(DATA));
                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    successListener.onResponse(weathers);
                                }
                            });
                        } catch (final JSONException e) {
                            e.printStackTrace();
                            // The JSONException is wrapped in CouplesError, so the failure
                            // listener sees parse failures and request failures through the same
                            // type.
                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    failureListener.onErrorResponse(new CouplesError(e));
                                }
                            });
                        }
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Returns the stored weather for one day, or null when findDate is null, when no row matches,
     * or when CalendarHelper.getFormatDate throws ParseException.
     */
    public static Weather findWeather(Date findDate) {
        Weather weather = null;
        if (findDate != null) {
            try {
                // The search date passes through CalendarHelper.getFormatDate before its
                // millisecond value is used as an equality filter on Date. The value stored for
                // that day must carry the same instant for the row to match.
                Date date = CalendarHelper.getFormatDate(findDate, null);
                weather = new Select()
                        .from(Weather.class)
                        .where("Date = ?", date.getTime())
                        .orderBy("Date DESC")
                        .executeSingle();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return weather;
    }

    /**
     * Builds a list of exactly seven entries, one per consecutive day starting at from, in date
     * order. Days without a stored row appear as null entries, so each index always equals the day
     * offset from 0 to 6.
     */
    public static List<Weather> findOneWeekWeatherFrom(DateTime from) {
        List<Weather> weathers = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(CalendarHelper.convertDateTimeToDate(from));
        // The first day is looked up before the loop, so the loop only advances one day per step.
        // Calendar.add carries over month and year ends, so a start on the last day of a month
        // continues into the next month.
        weathers.add(findWeather(calendar.getTime()));
        for (int i = 1; i < DAYS_OF_WEEK; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            weathers.add(findWeather(calendar.getTime()));
        }
        return weathers;
    }

    /**
     * Parses text in year/month/day form separated by slashes, returning null when the text does
     * not match.
     */
    public static java.util.Date toDateFormat(String str) {
        java.util.Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy/MM/dd");
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.setLenient(false);
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns every row whose IsDeleted flag is 0, with no date filter.
     */
    public static List<Weather> findAllValidWeathers() {
        return new Select()
                .from(Weather.class)
                .where("IsDeleted = ?", 0)
                .execute();
    }

    /**
     * 現在日付(時刻を除く)から7日間の天気を取得する
     *
     * @return 1日から7日間の天気
     */
    public static List<Weather> findByWeeklyWeathers() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Clearing the time fields makes the range start at midnight of the current day in the
        // default time zone. A forecast stored at midnight for today is included whatever the
        // current hour.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        // The end is exclusive: starting at midnight of day D, the range covers D through D+6 and
        // leaves out rows at midnight of D+7.
        calendar.add(Calendar.DAY_OF_MONTH, DAYS_OF_WEEK);
        Date end = calendar.getTime();

        return new Select().from(Weather.class)
                .where("IsDeleted = ?", 0)
                .and("Date >= ?", start.getTime())
                .and("Date < ?", end.getTime())
                .execute();
    }

}
