/*
 * Stores fortune results (rank, rank trend, item, comment, title) in the Fortunes table and
 * refreshes them from the server. get sends the request through FortuneRequest and parses the
 * "fortune_me" and "fortune_partner" parts through FortuneParser in the first runnable given to
 * ThreadHelper. The caller's listener gets the unparsed response in the second runnable. update
 * runs the same fetch with listeners that do nothing, so its only effect is what the parsers
 * store. RankTrendItem turns the stored trend text into an icon drawable.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.FortuneParser;
import jp.garrator.couples.request.FortuneRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Fortunes")
public class Fortune extends Base {

    /**
     * These are the keys of the response objects that hold the two fortunes, and each one goes to
     * its own parser method.
     */
    private static final String FORTUNE_ME = "fortune_me";
    private static final String FORTUNE_PARTNER = "fortune_partner";

    @Column(name = "Rank")
    private int rank;

    @Column(name = "RankTrend")
    private String rankTrend;

    @Column(name = "Item")
    private String item;

    @Column(name = "Comment")
    private String comment;

    @Column(name = "Title")
    private String title;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getRankTrend() {
        return rankTrend;
    }

    public void setRankTrend(String rankTrend) {
        this.rankTrend = rankTrend;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compares each constant's trend text with rankTrend. Because equals is called on the
     * constant, a null rankTrend does not throw and simply yields null. For example "up" gives UP,
     * while "Up" or an unknown value gives null.
     */
    public RankTrendItem getRankTrendItem() {
        for (RankTrendItem rankTrendItem: RankTrendItem.values()) {
            if (rankTrendItem.getTrend().equals(rankTrend)) {
                return rankTrendItem;
            }
        }
        return null;
    }

    /**
     * Applies no filter at all, so the row it returns may be soft-deleted and may be either
     * fortune.
     */
    public static Fortune find() {
        return new Select().from(Fortune.class).executeSingle();
    }

    /**
     * Returns the first row whose FromMe column equals the argument and whose IsDeleted is 0.
     */
    public static Fortune findByFromMe(boolean fromMe) {
        return new Select().from(Fortune.class)
            .where("FromMe = ? and IsDeleted = ?", fromMe, 0)
            .executeSingle();
    }

    @Override
    public String toString() {
        return super.toString() +
            " Rank : " + getRank() +
            " RankTrend : " + getRankTrend() +
            " Item : " + getItem() +
            " Comment : " + getComment() +
            " Title : " + getTitle();
    }

    public static void get(Context context,
                           final RequestListener.SuccessListener<JSONObject> successListener,
                           final RequestListener.FailureListener failureListener) {
        FortuneRequest.getInstance(context).get(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If "fortune_me" is missing, the JSONException also skips the partner
                            // parse. The exception is only printed, and the success listener below
                            // still runs with the whole response.
                            FortuneParser.parse(response.getJSONObject(FORTUNE_ME));
                            FortuneParser.parseForPartner(response.getJSONObject(FORTUNE_PARTNER));
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Passed to ThreadHelper after the parsing runnable, so the listener
                        // receives the raw JSON whether or not parsing succeeded.
                        successListener.onResponse(response);
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // Failures are passed on unchanged, and nothing is parsed or stored.
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Fire-and-forget refresh: both outcomes are ignored, so callers learn nothing about success
     * or failure.
     */
    public static void update(Context context) {
        get(context, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /**
     * Each constant links the trend text used in the stored data to the drawable shown for it.
     */
    public enum RankTrendItem {
        UP("up", R.drawable.icon_profcard_rankup),
        DOWN("down", R.drawable.icon_profcard_rankdown),
        STAY("stay", R.drawable.icon_profcard_rankstay);

        private String trend;
        private int imageResId;

        private RankTrendItem(String trend, int imageResId) {
            this.trend = trend;
            this.imageResId = imageResId;
        }

        public String getTrend() {
            return trend;
        }

        public int getImageResId() {
            return imageResId;
        }
    }
}
