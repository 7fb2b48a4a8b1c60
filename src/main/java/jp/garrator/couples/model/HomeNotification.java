/*
 * Stores home-screen notices in the HomeNotifications table: icon URL, URL scheme, HTML content,
 * and when each was displayed and checked. setResponse copies server fields into the record only
 * when Base.setResponse reports that it changed. findHomeNotificationNotCheckSingle chooses the
 * notice to show. The last display time is kept apart from the table, in SharedPreferences under
 * one key.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

/**
 * ホームお知らせデータ
 */
@Table(name = "HomeNotifications")
public class HomeNotification extends Base {

    /**
     * Both the getter and the saver below use this one preference key.
     */
    private static final String KEY_SHARED_HOME_NOTIFICATION_LAST_UPDATE_AT = "KEY_SHARED_HOME_NOTIFICATION_LAST_UPDATE_AT";

    @Column(name = "IconImageUrl")
    private String iconImageUrl;

    @Column(name = "UrlScheme")
    private String urlScheme;

    @Column(name = "ContentHtml")
    private String contentHtml;

    /**
     * displayedAt and checkedAt are only set through their setters, and setResponse never writes
     * them, so server updates keep the local display and check state.
     */
    @Column(name = "DisplayedAt")
    private Date displayedAt;

    @Column(name = "CheckedAt")
    private Date checkedAt;

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public Date getDisplayedAt() {
        return displayedAt;
    }

    public Date getCheckedAt() {
        return checkedAt;
    }

    public void setDisplayedAt(Date displayedAt) {
        this.displayedAt = displayedAt;
    }

    public void setCheckedAt(Date checkedAt) {
        this.checkedAt = checkedAt;
    }

    /**
     * Does not filter on IsDeleted, so soft-deleted notices are returned too.
     */
    public static HomeNotification findByIdentity(long identity) {
        return new Select()
            .from(HomeNotification.class)
            .where("Identity = ?", identity)
            .executeSingle();
    }

    /**
     * Picks an undeleted notice that has no CheckedAt, preferring the latest DisplayedAt. In
     * SQLite, NULL sorts lowest, so with DESC ordering notices that were never displayed come
     * after all displayed ones.
     */
    public static HomeNotification findHomeNotificationNotCheckSingle() {
        return new Select()
            .from(HomeNotification.class)
            .where("IsDeleted = ?", 0)
            .and("CheckedAt isnull")
            .orderBy("DisplayedAt DESC")
            .executeSingle();
    }

    /**
     * 更新があればアップデートし、trueを返す
     */
    @Override
    public boolean setResponse(JSONObject obj) {
        // Base decides whether the object holds an update. When it returns false, no field here
        // changes and false is passed back.
        boolean isUpdate = super.setResponse(obj);
        if (isUpdate) {
            // identity and updatedAt come from Base but are overwritten here, identity from
            // "home_notification_id" and updatedAt from the Unix time in "updated_at".
            identity = JsonUtil.getLong(obj, ParamKeys.NOTIFICATION_ID);
            iconImageUrl = JsonUtil.getString(obj, ParamKeys.ICON_IMAGE_URL);
            urlScheme = JsonUtil.getString(obj, ParamKeys.URL_SCHEME);
            contentHtml = JsonUtil.getString(obj, ParamKeys.CONTENT_HTML);
            updatedAt = Base.dateFromUnixTime(JsonUtil.getLong(obj, ParamKeys.UPDATED_AT));
        }
        return isUpdate;
    }

    public static class ParamKeys {
        public static final String NOTIFICATION_ID = "home_notification_id";
        public static final String ICON_IMAGE_URL = "icon_image_url";
        public static final String URL_SCHEME = "url_scheme";
        public static final String CONTENT_HTML = "content_html";
        public static final String UPDATED_AT = "updated_at";
    }

    /**
     * The value returned when nothing has been saved depends on SharedPreferencesHelper.getLong.
     */
    public static long getHomeNotificationLastDisplayAt(Context context) {
        return SharedPreferencesHelper.getLong(context, KEY_SHARED_HOME_NOTIFICATION_LAST_UPDATE_AT);
    }

    public static void saveHomeNotificationLastDisplayAt(Context context, long displayedAt) {
        SharedPreferencesHelper.save(context, KEY_SHARED_HOME_NOTIFICATION_LAST_UPDATE_AT, displayedAt);
    }
}
