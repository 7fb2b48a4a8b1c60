/*
 * Keeps holidays (start date, name, region) in the Holidays table and offers lookups by start
 * time, region and time range. Some lookups include soft-deleted rows and others do not. getList
 * asks EventRequest for holidays within the window TimeHelper gives, then parses the "data" array
 * through HolidayParser on a background AsyncTask. It hands the parsed list to the success
 * listener in onPostExecute, which runs on the UI thread. Region converts between the stored enum
 * and its short server key.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.HolidayParser;
import jp.garrator.couples.request.EventRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name="Holidays")
public class Holiday extends Base {

    private static final String DATA = "data";

    @Column(name = "StartAt")
    private Date startAt;

    @Column(name = "Name")
    private String name;

    @Column(name = "Region")
    private Region region;

    public Date getStartAt() {
        return startAt;
    }

    /**
     * Takes a Unix time, not a Date, and converts it with Base.dateFromUnixTime, so the getter and
     * setter do not use the same type.
     */
    public void setStartAt(long unixTime) {
        startAt = Base.dateFromUnixTime(unixTime);
    }

    public String getName() {
        return name;
    }

    public Region getRegion() {
        return region;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public enum Region {
        JAPAN("jp"),
        TAIWAN("tw"),
        UNKNOWN("");

        private String mRegionKey;

        Region(String regionKey) {
            mRegionKey = regionKey;
        }

        public String getRegionKey() {
            return mRegionKey;
        }

        /**
         * A key that matches no constant, including null, falls back to JAPAN rather than UNKNOWN.
         * For example "tw" gives TAIWAN and "kr" gives JAPAN. Since equals is called on the
         * constant's key, a null argument does not throw.
         */
        public static Region getRegion(String regionKey) {
            for (Region region : values()) {
                if (region.getRegionKey().equals(regionKey)) {
                    return region;
                }
            }
            return JAPAN;
        }
    }

    /**
     * Filters on neither IsDeleted nor region, so with several regions sharing a date it returns
     * whichever matching row comes first.
     */
    public static Holiday findByStartAt(long startAt) {
        return new Select().
            from(Holiday.class)
            .where("StartAt = ?", startAt)
            .executeSingle();
    }

    /**
     * Unlike findByStartAtAndRegionActive, soft-deleted rows can be returned here.
     */
    public static Holiday findByStartAtAndRegion(long startAt, Region region) {
        return new Select().
            from(Holiday.class)
            .where("StartAt = ? and region = ?", startAt, region)
            .executeSingle();
    }

    /**
     * Same match as findByStartAtAndRegion but limited to rows with IsDeleted 0.
     */
    public static Holiday findByStartAtAndRegionActive(long startAt, Region region) {
        return new Select().
            from(Holiday.class)
            .where("IsDeleted = ?", 0)
            .and("StartAt = ?", startAt)
            .and("region = ?", region)
            .executeSingle();
    }

    public static List<Holiday> findAllValidHolidays() {
        return new Select()
            .from(Holiday.class)
            .where("IsDeleted = ?", 0)
            .execute();
    }

    /**
     * Both ends of the range are inclusive, rows from every region are included and results are
     * sorted by ascending start time.
     */
    public static List<Holiday> findByStartAtAndEndtAt(long startAt, long endAt) {
        return new Select()
            .from(Holiday.class)
            .where("IsDeleted = ?", 0)
            .and("StartAt >= ?", startAt)
            .and("StartAt <= ?", endAt)
            .orderBy("StartAt ASC")
            .execute();
    }

    /**
     * Same inclusive, ascending range query, narrowed to a single region.
     */
    public static List<Holiday> findByStartAtAndEndtAt(long startAt, long endAt, Region region) {
        return new Select()
            .from(Holiday.class)
            .where("IsDeleted = ?", 0)
            .and("region = ?", region)
            .and("StartAt >= ?", startAt)
            .and("StartAt <= ?", endAt)
            .orderBy("StartAt ASC")
            .execute();
    }

    public static void getList(Context context, final RequestListener.SuccessListener<List<Holiday>> successListener
        , final RequestListener.FailureListener failureListener) {
        EventRequest.getInstance(context).getHolidays(TimeHelper.getTwoYearsAgeTime(), TimeHelper.getTwoYearsLaterTime(), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object) {
                // THREAD_POOL_EXECUTOR runs the parse in parallel rather than in AsyncTask's
                // default serial queue, so it does not wait behind other tasks.
                new AsyncTask<Void, Void, List<Holiday>>() {
                    @Override
                    protected List<Holiday> doInBackground(Void... params) {
                        // If "data" is missing or is not an array, holidays stays null and the
                        // success listener receives null rather than an empty list.
                        List<Holiday> holidays = null;
                        try {
                            holidays = HolidayParser.parse(object.getJSONArray(DATA));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return holidays;
                    }

                    @Override
                    protected void onPostExecute(List<Holiday> holidays) {
                        super.onPostExecute(holidays);
                        // onPostExecute runs on the UI thread, so the listener may touch views
                        // directly.
                        successListener.onResponse(holidays);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }
}
