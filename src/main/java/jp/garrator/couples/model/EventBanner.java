/*
 * Stores event banners in the EventBanners table and fills each one from a server JSON object in
 * setResponse, using the keys in ParamKeys. saveRespondedAt writes a millisecond timestamp to
 * SharedPreferences, and hasCache checks whether that timestamp is less than an hour old.
 * findByEventBannerAfterToday reads stored banners from today onward, while getEventBannerList
 * hands a paged request to EventBannerRequest. getTargetType maps the free-form target string to a
 * Target constant by substring match.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.request.EventBannerRequest;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

@Table(name = "EventBanners")
public class EventBanner extends Base {

    /**
     * JSON keys read by setResponse; the value under event_banner_id becomes the row's identity.
     */
    public static class ParamKeys {
        public static final String EVENT_BANNER_ID = "event_banner_id";
        public static final String DISPLAY_AT = "display_at";
        public static final String HEADLINE = "headline";
        public static final String THUMBNAIL_IMAGE_URL = "thumbnail_image_url";
        public static final String TITLE = "title";
        public static final String SUB_TITLE = "sub_title";
        public static final String TARGET = "target";
    }

    public static final int EVENT_BANNER_API_LIMIT = 100;
    /**
     * Preference key under which saveRespondedAt stores an epoch-millisecond time and from which
     * hasCache reads it.
     */
    public static final String KEY_EVENT_BANNER_RESPONDED_AT = "key_event_banner_responded_at";

    @Column(name = "DisplayAt")
    private Date displayAt;

    @Column(name = "Headline")
    private String headline;

    @Column(name = "ThumbnailImageUrl")
    private String thumbnailImageUrl;

    @Column(name = "Title")
    private String title;

    @Column(name = "SubTitle")
    private String subTitle;

    @Column(name = "Target")
    private String target;

    public Date getDisplayAt() {
        return displayAt;
    }

    public String getHeadline() {
        return headline;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public boolean setResponse(JSONObject obj) {
        // Base decides whether this object takes the new data. The fields are overwritten only
        // when it returns true, and that same flag is returned to the caller.
        boolean isUpdate = super.setResponse(obj);
        if (isUpdate) {
            this.identity = JsonUtil.getLong(obj, ParamKeys.EVENT_BANNER_ID);
            this.displayAt = JsonUtil.getDate(obj, ParamKeys.DISPLAY_AT);
            this.headline = JsonUtil.getString(obj, ParamKeys.HEADLINE);
            this.thumbnailImageUrl = JsonUtil.getString(obj, ParamKeys.THUMBNAIL_IMAGE_URL);
            this.title = JsonUtil.getString(obj, ParamKeys.TITLE);
            this.subTitle = JsonUtil.getString(obj, ParamKeys.SUB_TITLE);
            this.target = JsonUtil.getString(obj, ParamKeys.TARGET);
        }
        return isUpdate;
    }

    /**
     * Checks constants in declaration order and returns the first whose string occurs anywhere in
     * target, so "open_trend?id=5" gives TREND_CATEGRY. UNKNOWN is tested first, so any target
     * containing "unknown" maps to it. Null, empty or unmatched targets also give UNKNOWN.
     */
    public Target getTargetType() {
        if (!TextUtils.isEmpty(target)) {
            for (Target t : Target.values()) {
                if (target.contains(t.target)) {
                    return t;
                }
            }
            return Target.UNKNOWN;
        } else {
            return Target.UNKNOWN;
        }
    }

    public static boolean hasCache(Context context) {
        // A stored 0 means no cache. Otherwise the cache counts as fresh while now is before the
        // saved time plus getOneHour(): saved at 1,000,000 ms with an hour of 3,600,000 ms, it
        // stays fresh until 4,600,000 ms.
        long respondetAt = SharedPreferencesHelper.getLong(context, KEY_EVENT_BANNER_RESPONDED_AT);
        return ((respondetAt != 0) && (TimeHelper.getOneHour() + respondetAt > System.currentTimeMillis()));
    }

    public static void saveRespondedAt(Context context, long respondetAt) {
        SharedPreferencesHelper.save(context, KEY_EVENT_BANNER_RESPONDED_AT, respondetAt);
    }

    /**
     * Non-deleted banners whose DisplayAt is not before TimeHelper.getRoundedDay(new Date()),
     * earliest first.
     */
    public static List<EventBanner> findByEventBannerAfterToday() {
        return new Select()
                .from(EventBanner.class)
                .where("DisplayAt >= ?", TimeHelper.getRoundedDay(new Date()))
                .and("IsDeleted = ?", 0)
                .orderBy("DisplayAt ASC")
                .execute();
    }

    /**
     * Pure delegation; the listener receives whatever EventBannerRequest delivers for this date
     * range and page.
     */
    public static void getEventBannerList(Date minUpdatedAt, Date maxUpdatedAt, int limit, int page,
            RequestResult<List<EventBanner>> listener) {
        EventBannerRequest.getEventBannerList(minUpdatedAt, maxUpdatedAt, limit, page, listener);
    }

    /**
     * Each constant's string is the substring that getTargetType looks for inside a banner's
     * target.
     */
    public enum Target {
        UNKNOWN ("unknown"),
        EVENT_CHANNEL ("open_eventchannel_dialog"),
        TREND_CATEGRY ("open_trend"),
        ARTICLE_DETAIL ("open_article_detail");

        public final String target;
        private Target(String target) {
            this.target = target;
        }
    }
}
