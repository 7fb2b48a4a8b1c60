/*
 * Sends screen views and events to the Tracker held by the Couples application object. When
 * Myself.find() returns a user, each hit also carries custom dimensions for gender, age, market
 * name and partner status. Both public sendEvent overloads cast getApplication() to Couples and
 * hand off to one private overload that builds and sends the event. ClassCastException,
 * NullPointerException and (where listed) IllegalStateException are caught and printed rather than
 * passed to callers. The remaining static helpers turn durations in seconds into bucketed label
 * strings.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.app.Service;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.garrator.couples.Config;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.model.Myself;

public class GAUtil {

    private static final String TAG = "GoogleAnalytics";

    /**
     * Index numbers of the tracker's custom dimensions; the hits built below set indices 2 through
     * 5.
     */
    private static final int CUSTOM_FQ = 1;
    private static final int CUSTOM_GENDER = 2;
    private static final int CUSTOM_AGE = 3;
    private static final int CUSTOM_MARKET = 4;
    private static final int CUSTOM_PAIR = 5;

    public static void sendView(Activity activity, String trackingName) {
        try {
            Couples application = (Couples) activity.getApplication();
            Tracker tracker = application.getTracker();
            // The screen name is set on the shared tracker itself rather than on this hit's
            // builder.
            tracker.setScreenName(trackingName);

            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();

            Myself myself = Myself.find();
            // With no stored user, the hit is still sent, just without any custom dimensions.
            if (myself != null) {
                builder.setCustomDimension(CUSTOM_GENDER, myself.getGender());
                builder.setCustomDimension(CUSTOM_AGE, String.valueOf(myself.getAge()));
                builder.setCustomDimension(CUSTOM_MARKET, Config.MARKET.getMarketName());
                builder.setCustomDimension(CUSTOM_PAIR, toPairString(myself.hasPartner()));
            }

            tracker.send(builder.build());
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casting to Couples fails with ClassCastException if the activity's application is some other
     * class; that is caught and printed.
     */
    public static void sendEvent(Activity activity, String category, String action, String label, Long value) {
        try {
            Couples application = (Couples) activity.getApplication();
            sendEvent(application, category, action, label, value);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the Activity overload, but reaches the application through a Service.
     */
    public static void sendEvent(Service service, String category, String action, String label, Long value) {
        try {
            Couples application = (Couples) service.getApplication();
            sendEvent(application, category, action, label, value);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * IllegalStateException is caught here as well as NullPointerException. EventBuilder.setValue
     * takes a primitive long, so a null value unboxes into a NullPointerException, which is caught
     * and printed, and no event is sent.
     */
    private static void sendEvent(Couples application, String category, String action, String label, Long value) {
        try {
            Tracker tracker = application.getTracker();

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value);

            Myself myself = Myself.find();
            if (null != myself) {
                builder.setCustomDimension(CUSTOM_GENDER, myself.getGender());
                builder.setCustomDimension(CUSTOM_AGE, String.valueOf(myself.getAge()));
                builder.setCustomDimension(CUSTOM_MARKET, Config.MARKET.getMarketName());
                builder.setCustomDimension(CUSTOM_PAIR, toPairString(myself.hasPartner()));
            }

            tracker.send(builder.build());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buckets whole seconds into fixed ranges. Below 3, each second is its own bucket, so 2 gives
     * "2秒 ~ 2.99秒". Wider ranges follow; for example, 25 falls in "20秒 ~ 29.99秒". From 1200 up
     * there is one open-ended label.
     */
    public static String timeRounding(int time) {
        String str;

        if (time < 3) {
            str = time + "秒 ~ " + time + ".99秒";
        } else if (time < 5) {
            str = "3秒 ~ " + "4.99秒";
        } else if (time < 8) {
            str = "5秒 ~ " + "7.99秒";
        } else if (time < 12) {
            str = "8秒 ~ " + "11.99秒";
        } else if (time < 20) {
            str = "12秒 ~ " + "19.99秒";
        } else if (time < 30) {
            str = "20秒 ~ " + "29.99秒";
        } else if (time < 40) {
            str = "30秒 ~ " + "39.99秒";
        } else if (time < 60) {
            str = "40秒 ~ " + "1分";
        } else if (time < 120) {
            str = "1分 ~ " + "2分";
        } else if (time < 180) {
            str = "2分 ~ " + "3分";
        } else if (time < 300) {
            str = "3分 ~ " + "5分";
        } else if (time < 480) {
            str = "5分 ~ " + "8分";
        } else if (time < 720) {
            str = "8分 ~ " + "12分";
        } else if (time < 1200) {
            str = "12分 ~ " + "20分";
        } else {
            str = "20分以上";
        }

        return str;
    }

    public static String sessionTimeRounding(int time) {
        String str;

        // Step sizes are 15 s below 180, 30 s below 1200 and 60 s below 3600. For example, 200 is
        // floored to 180, giving to = 209, and the label becomes "3分0秒 ~ 3分29秒".
        if (time < 180) { // 3分未満 -> 15 sec刻み
            int from = (time / 15) * 15;
            int to = from + 14;
            str = String.format("%s ~ %s", timeFormat(from), timeFormat(to));
        } else if (time < 1200) { // 20分未満 -> 30 sec刻み
            int from = (time / 30) * 30;
            int to = from + 29;
            str = String.format("%s ~ %s", timeFormat(from), timeFormat(to));
        } else if (time < 3600) { // 60分未満 -> 1 min刻み
            int from = (time / 60) * 60;
            int to = from + 59;
            str = String.format("%s ~ %s", timeFormat(from), timeFormat(to));
        } else { // 60分以上
            str = "60分以上";
        }

        return str;
    }

    /**
     * Below 60 only seconds are shown; from 60 up, 209 splits into 3 and 29, giving "3分29秒".
     */
    public static String timeFormat(int sec) {
        String str;
        if (sec < 60) {
            str = String.format("%d秒", sec);
        } else {
            int min = sec / 60;
            sec = sec % 60;
            str = String.format("%d分%d秒", min, sec);
        }
        return str;
    }

    /**
     * Yields the "1"/"0" string stored in the partner custom dimension.
     */
    public static String toPairString(boolean isPair) {
        return isPair ? "1" : "0";
    }

}
