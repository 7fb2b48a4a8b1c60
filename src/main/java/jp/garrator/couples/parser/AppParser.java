/*
 * Copies the app-status JSON object onto the single App record, creating it when App.find returns
 * null, and saves once after all keys are applied. Keys are applied in their declared order, each
 * in its own try, so a missing or mistyped key leaves only its own fields untouched. Four
 * timestamps also drive sticky updated flags by comparing the incoming date with the stored one.
 * The modal and popup arrays are passed on to ModalParser, and the server object supplies the
 * websocket and API URLs.
 */
package jp.garrator.couples.parser;

import java.util.Date;

import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParser {
    private enum AppParamKeys {
        IS_IN_REVIEW("is_in_review"),
        PACKAGE_LAST_UPDATED_AT("package_last_updated_at"),
        NOTICE_LAST_UPDATED_AT("notice_last_updated_at"),
        NOTE_LAST_UPDATED_AT("note_last_updated_at"),
        CHAT_UNREAD_COUNT("chat_unread_count"),
        NOTIFICATION_UNREAD_COUNT("notification_unread_count"),
        PHOTOS_COUNT("photos_count"),
        ALBUMS_COUNT("albums_count"),
        FUTURE_EVENTS_COUNT("future_events_count"),
        FAVORITES_COUNT("favorites_count"),
        ARTICLE_BADGE_RELEASED_AT("article_badge_released_at"),
        ARTICLE_LAST_UPDATED_AT("article_last_updated_at"),
        CALENDAR_LAST_UPDATED_AT("calendar_last_updated_at"),
        USER_CALENDAR_LAST_UPDATED_AT("user_calendar_last_updated_at"),
        IS_PLUS_MEMBER("is_plus_member"),
        PARTNER_IS_PLUS_MEMBER("partner_is_plus_member"),
        HAS_PARTNER("has_partner"),
        PAIR_MERGED("pair_merged"),
        MODAL("modal"),
        POPUP("popup"),
        SERVER("server"),
        HOME_NOTIFICATION_LAST_UPDATE_AT("home_notification_last_updated_at");

        private String mKey;

        AppParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static App parse(JSONObject object) {
        // App.find yields the existing record or null; in the null case a new App is filled
        // instead.
        App app = App.find();

        if (app == null) {
            app = new App();
        }

        for (AppParamKeys key : AppParamKeys.values()) {
            try {
                setParam(object, key, app);
            } catch (JSONException ignored) {

            }
        }

        // Saved once, after every key, so a failure on one key does not stop the others from being
        // stored.
        app.save();

        return app;
    }

    /**
     * Private copy of the same helper as in BaseParser, since this class does not extend it; only
     * 1 is true.
     */
    private static boolean intToBoolean(int i) {
        return i == 1;
    }

    // An "updated" flag stays set once raised, or is raised when the server date is newer than the local one.
    private static void setParam(JSONObject object, AppParamKeys key, App app) throws JSONException {
        switch (key) {
            case IS_IN_REVIEW:
                app.setInReview(intToBoolean(object.getInt(key.getKey())));
                break;

            case PACKAGE_LAST_UPDATED_AT:
                // Example: flag false, stored date 10:00 and server date 10:05 gives true. A later
                // call with the same 10:05 keeps it true because the flag is already set. With the
                // flag false and equal dates it stays false. The stored date is read before it is
                // overwritten at the end of the case, so each call compares against the previous
                // server value.
                Date package_local = app.getPackageLastUpdatedAt();
                Date package_last_updated_at = Base.dateFromUnixTime(object.getLong(key.getKey()));
                if (app.isPackageLastUpdated() || package_local.before(package_last_updated_at)) {
                    app.setPackageLastUpdated(true);
                } else {
                    app.setPackageLastUpdated(false);
                }
                app.setPackageLastUpdatedAt(package_last_updated_at);
                break;

            case NOTICE_LAST_UPDATED_AT:
                // Same sticky rule as the package timestamp, applied to the notice dates.
                Date notice_local = app.getNoticeLastUpdatedAt();
                Date notice_last_updated_at = Base.dateFromUnixTime(object.getLong(key.getKey()));
                if (app.isNoticeLastUpdated() || notice_local.before(notice_last_updated_at)) {
                    app.setNoticeLastUpdated(true);
                } else {
                    app.setNoticeLastUpdated(false);
                }
                app.setNoticeLastUpdatedAt(notice_last_updated_at);
                break;

            case NOTE_LAST_UPDATED_AT:
                // Same sticky rule, applied to the note dates.
                Date note_local = app.getNoteLastUpdatedAt();
                Date note_last_updated_at = Base.dateFromUnixTime(object.getLong(key.getKey()));
                if (app.isNoteLastUpdated() || note_local.before(note_last_updated_at)) {
                    app.setNoteLastUpdated(true);
                } else {
                    app.setNoteLastUpdated(false);
                }
                app.setNoteLastUpdatedAt(note_last_updated_at);
                break;

            case CHAT_UNREAD_COUNT:
                // Counts are copied as given, with no range check here.
                app.setChatUnreadCount(object.getInt(key.getKey()));
                break;

            case NOTIFICATION_UNREAD_COUNT:
                app.setNotificationUnreadCount(object.getInt(key.getKey()));
                break;

            case PHOTOS_COUNT:
                app.setPhotosCount(object.getInt(key.getKey()));
                break;

            case ALBUMS_COUNT:
                app.setAlbumsCount(object.getInt(key.getKey()));
                break;

            case FUTURE_EVENTS_COUNT:
                app.setFutureEventsCount(object.getInt(key.getKey()));
                break;

            case FAVORITES_COUNT:
                app.setFavoritesCount(object.getInt(key.getKey()));
                break;

            case ARTICLE_BADGE_RELEASED_AT:
                // The article and calendar timestamps are copied without any updated flag.
                app.setArticleBadgeReleasedAt(Base.dateFromUnixTime(object.getLong(key.getKey())));
                break;

            case ARTICLE_LAST_UPDATED_AT:
                app.setArticleLastUpdatedAt(Base.dateFromUnixTime(object.getLong(key.getKey())));
                break;

            case CALENDAR_LAST_UPDATED_AT:
                app.setCalendarLastUpdatedAt(Base.dateFromUnixTime(object.getLong(key.getKey())));
                break;

            case USER_CALENDAR_LAST_UPDATED_AT:
                // Same sticky rule, applied to the user calendar dates.
                Date userCalendarLocal = app.getUserCalendarLastUpdatedAt();
                Date userCalendarLastUpdatedAt = Base.dateFromUnixTime(object.getLong(key.getKey()));
                if (app.isUserCalendarLastUpdated() || userCalendarLocal.before(userCalendarLastUpdatedAt)) {
                    app.setUserCalendarLastUpdated(true);
                } else {
                    app.setUserCalendarLastUpdated(false);
                }
                app.setUserCalendarLastUpdatedAt(userCalendarLastUpdatedAt);
                break;

            case IS_PLUS_MEMBER:
                // Membership and pairing flags use intToBoolean, so only 1 is true.
                app.setIsPlusMember(intToBoolean(object.getInt(key.getKey())));
                break;

            case PARTNER_IS_PLUS_MEMBER:
                app.setIsPartnerPlusMember(intToBoolean(object.getInt(key.getKey())));
                break;

            case HAS_PARTNER:
                app.setHasPartner(intToBoolean(object.getInt(key.getKey())));
                break;

            case PAIR_MERGED:
                app.setPairMerged(intToBoolean(object.getInt(key.getKey())));
                break;

            case MODAL:
                // optJSONArray returns null instead of throwing for a missing or non-array value,
                // so ModalParser is called only when an array is present.
                JSONArray modal = object.optJSONArray(key.getKey());

                if (modal != null) {
                    ModalParser.modalParse(modal);
                }

                break;

            case POPUP:
                JSONArray popup = object.optJSONArray(key.getKey());

                if (popup != null) {
                    ModalParser.popupParse(popup);
                }

                break;

            case SERVER:
                // websocket_server is set before api_server is read; if only api_server is
                // missing, the websocket URL still changes and the exception skips the rest of
                // this case.
                JSONObject server = object.getJSONObject(key.getKey());
                app.setWebSocketServerUrl(server.getString("websocket_server"));
                app.setApiServerUrl(server.getString("api_server"));
                break;

            case HOME_NOTIFICATION_LAST_UPDATE_AT:
                app.setHomeNotificationLastUpdateAt(Base.dateFromUnixTime(object.getLong(key.getKey())));
                break;
        }
    }
}
