package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.parser.AppParser;
import jp.garrator.couples.request.AppRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

@Table(name = App.TABLE_NAME)
public class App extends Base {
    public static final String TABLE_NAME = "Apps";
    public static final String PRE_NEW_BADGE_CALENDAR = "pre_new_badge_calendar";
    private static final String PRE_NEW_BADGE_CALENDAR_LAST_UPDATED_AT = "pre_new_badge_calendar_last_updated_at";
    public static final String PRE_NEW_BADGE_CALENDAR_SETTING = "pre_new_badge_calendar_setting";
    public static final String PRE_NEW_BADGE_STAMP_SHOP = "pre_new_badge_stamp_shop";
    public static final String PRE_NEW_BADGE_OTHER = "pre_new_badge_other";
    public static final String NEED_NEW_CALENDARS_LIST = "need_new_calendars_list";
    private static final String LOCAL_USER_CALENDAR_LAST_UPDATED_AT = "local_user_calendar_last_updated_at";
    public static final String NEED_NEW_EVENTS_LIST = "need_new_events_list";
    /**
     * The interval is in milliseconds.
     */
    private static final long STATUS_GET_INTERVAL = 3000L;

    private static App sInstance;
    private static ArrayList<Pair<SuccessListener<App>, FailureListener>> sPairArrayList;
    private static long sLoadedTime = 0L;
    private static boolean sLoading = false;

    @Column(name = "AlbumsCount")
    private int albumsCount;
    @Column(name = "ApiServerUrl")
    private String apiServerUrl;
    @Column(name = "ArticleBadgeReleasedAt")
    private Date articleBadgeReleasedAt;
    @Column(name = "ArticleLastUpdatedAt")
    private Date articleLastUpdatedAt;
    @Column(name = "CalendarLastUpdatedAt")
    private Date calendarLastUpdatedAt;
    @Column(name = "ChatUnreadCount")
    private int chatUnreadCount;
    @Column(name = "FavoritesCount")
    private int favoritesCount;
    @Column(name = "FutureEventsCount")
    private int futureEventsCount;
    @Column(name = "HomeNotificationLastUpDateAt")
    private Date homeNotificationLastUpdateAt;
    @Column(name = "IsArticleBadgeReleased")
    private boolean isArticleBadgeReleased;
    @Column(name = "IsArticleLastUpdated")
    private boolean isArticleLastUpdated;
    @Column(name = "IsInReview")
    private boolean isInReview;
    @Column(name = "IsNoteLastUpdated")
    private boolean isNoteLastUpdated;
    @Column(name = "IsNoticeLastUpdated")
    private boolean isNoticeLastUpdated;
    @Column(name = "IsPackageLastUpdated")
    private boolean isPackageLastUpdated;
    @Column(name = "IsUserCalendarLastUpdated")
    private boolean isUserCalendarLastUpdated;
    @Column(name = "LatestAppVersion")
    private String latestAppVersion;
    @Column(name = "NoteLastUpdatedAt")
    private Date noteLastUpdatedAt;
    @Column(name = "NoticeLastUpdatedAt")
    private Date noticeLastUpdatedAt;
    @Column(name = "NotificationUnreadCount")
    private int notificationUnreadCount;
    @Column(name = "PackageLastUpdatedAt")
    private Date packageLastUpdatedAt;
    @Column(name = "PhotosCount")
    private int photosCount;
    @Column(name = "UserCalendarLastUpdatedAt")
    private Date userCalendarLastUpdatedAt;
    @Column(name = "WebSocketServerUrl")
    private String webSocketServerUrl;
    @Column(name = "IsPlusMember")
    private boolean isPlusMember = false;
    @Column(name = "IsPartnerPlusMember")
    private boolean isPartnerPlusMember = false;
    @Column(name = "HasPartner")
    private boolean hasPartner = false;
    @Column(name = "PairMerged")
    private boolean pairMerged = false;
    /**
     * These flags are not columns and are not persisted. They only describe transitions made on
     * this object.
     */
    private boolean isPackageStateChange = false;
    private boolean isOtherStateChange = false;

    public boolean isInReview() {
        return isInReview;
    }

    public void setInReview(final boolean isInReview) {
        this.isInReview = isInReview;
    }

    /**
     * A null field yields a new current-time Date on each call and is not stored, so two calls can
     * return different values.
     */
    public Date getPackageLastUpdatedAt() {
        if (packageLastUpdatedAt == null) {
            return new Date();
        }

        return packageLastUpdatedAt;
    }

    public void setPackageLastUpdatedAt(Date packageLastUpdatedAt) {
        this.packageLastUpdatedAt = packageLastUpdatedAt;
    }

    public Date getNoticeLastUpdatedAt() {
        if (noticeLastUpdatedAt == null) {
            return new Date();
        }

        return noticeLastUpdatedAt;
    }

    public void setNoticeLastUpdatedAt(Date noticeLastUpdatedAt) {
        this.noticeLastUpdatedAt = noticeLastUpdatedAt;
    }

    public Date getNoteLastUpdatedAt() {
        if (noteLastUpdatedAt == null) {
            return new Date();
        }

        return noteLastUpdatedAt;
    }

    public void setNoteLastUpdatedAt(Date noteLastUpdatedAt) {
        this.noteLastUpdatedAt = noteLastUpdatedAt;
    }

    public boolean isPackageLastUpdated() {
        return isPackageLastUpdated;
    }

    public boolean isPackageStateChange() {
        return isPackageStateChange;
    }

    public boolean isOtherStateChange() {
        return isOtherStateChange;
    }

    public void setPackageLastUpdated(boolean isPackageLastUpdated) {
        // Only a false-to-true change raises the change flags. Setting the value back to false
        // leaves them raised until resetBadgeFlg() runs.
        if (!this.isPackageLastUpdated && isPackageLastUpdated) {
            isPackageStateChange = true;
            isOtherStateChange = true;
        }

        this.isPackageLastUpdated = isPackageLastUpdated;
    }

    public boolean isNoticeLastUpdated() {
        return isNoticeLastUpdated;
    }

    public void setNoticeLastUpdated(boolean isNoticeLastUpdated) {
        if (!this.isNoticeLastUpdated && isNoticeLastUpdated) {
            isOtherStateChange = true;
        }

        this.isNoticeLastUpdated = isNoticeLastUpdated;
    }

    public boolean isNoteLastUpdated() {
        return isNoteLastUpdated;
    }

    public void setNoteLastUpdated(boolean isNoteLastUpdated) {
        if (!this.isNoteLastUpdated && isNoteLastUpdated) {
            isOtherStateChange = true;
        }

        this.isNoteLastUpdated = isNoteLastUpdated;
    }

    public boolean isArticleBadgeReleased() {
        return isArticleBadgeReleased;
    }

    public void setArticleBadgeReleased(boolean isArticleBadgeReleased) {
        this.isArticleBadgeReleased = isArticleBadgeReleased;
    }

    /**
     * Unlike the other date getters, this one stores the current time when the field is null.
     * Later comparisons then use that first-read moment.
     */
    private Date getArticleBadgeReleasedAt() {
        if (articleBadgeReleasedAt == null) {
            articleBadgeReleasedAt = new Date();
        }
        return articleBadgeReleasedAt;
    }

    /**
     * Once the released flag is true, this setter keeps it true. Otherwise it becomes true only
     * when the new time is strictly later than the old one. For example, old 10:00 and new 11:00
     * gives true, while equal times give false.
     */
    public void setArticleBadgeReleasedAt(Date articleBadgeReleasedAt) {
        Date oldData = this.getArticleBadgeReleasedAt();
        if (this.isArticleBadgeReleased() || oldData.before(articleBadgeReleasedAt)) {
            this.setArticleBadgeReleased(true);
        } else {
            this.setArticleBadgeReleased(false);
        }
        this.articleBadgeReleasedAt = articleBadgeReleasedAt;
    }

    public boolean isArticleLastUpdated() {
        return isArticleLastUpdated;
    }

    public void setArticleLastUpdated(boolean isArticleLastUpdated) {
        this.isArticleLastUpdated = isArticleLastUpdated;
    }

    private Date getArticleLastUpdatedAt() {
        if (articleLastUpdatedAt == null) {
            return new Date();
        }
        return articleLastUpdatedAt;
    }

    /**
     * A null stored time counts as now, so a first value earlier than now leaves the flag false.
     * Once true, the flag stays true through this setter.
     */
    public void setArticleLastUpdatedAt(Date articleLastUpdatedAt) {

        Date oldData = this.getArticleLastUpdatedAt();
        if (this.isArticleLastUpdated() || oldData.before(articleLastUpdatedAt)) {
            this.setArticleLastUpdated(true);
        } else {
            this.setArticleLastUpdated(false);
        }
        this.articleLastUpdatedAt = articleLastUpdatedAt;
    }

    public Date getCalendarLastUpdatedAt() {
        if (calendarLastUpdatedAt == null) {
            return new Date();
        }

        return calendarLastUpdatedAt;
    }

    public void setCalendarLastUpdatedAt(final Date calendarLastUpdatedAt) {
        this.calendarLastUpdatedAt = calendarLastUpdatedAt;
    }

    public boolean isUserCalendarLastUpdated() {
        return isUserCalendarLastUpdated;
    }

    public void setUserCalendarLastUpdated(boolean userCalendarLastUpdated) {
        this.isUserCalendarLastUpdated = userCalendarLastUpdated;
    }

    public Date getUserCalendarLastUpdatedAt() {
        if (userCalendarLastUpdatedAt == null) {
            return new Date();
        }

        return userCalendarLastUpdatedAt;
    }

    public void setUserCalendarLastUpdatedAt(Date userCalendarLastUpdatedAt) {
        this.userCalendarLastUpdatedAt = userCalendarLastUpdatedAt;
    }

    /**
     * This clears only the transition flags. The persisted ...LastUpdated values are left as they
     * are.
     */
    public void resetBadgeFlg() {
        this.isPackageStateChange = false;
        this.isOtherStateChange = false;
    }

    public int getChatUnreadCount() {
        return chatUnreadCount;
    }

    public void setChatUnreadCount(int chatUnreadCount) {
        this.chatUnreadCount = chatUnreadCount;
    }

    public int getNotificationUnreadCount() {
        return notificationUnreadCount;
    }

    public void setNotificationUnreadCount(int notificationUnreadCount) {
        this.notificationUnreadCount = notificationUnreadCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public int getAlbumsCount() {
        return albumsCount;
    }

    public void setAlbumsCount(int albumsCount) {
        this.albumsCount = albumsCount;
    }

    public int getFutureEventsCount() {
        return futureEventsCount;
    }

    public void setFutureEventsCount(int futureEventsCount) {
        this.futureEventsCount = futureEventsCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public String getWebSocketServerUrl() {
        return webSocketServerUrl;
    }

    public void setWebSocketServerUrl(String webSocketServerUrl) {
        this.webSocketServerUrl = webSocketServerUrl;
    }

    public String getApiServerUrl() {
        return apiServerUrl;
    }

    public void setApiServerUrl(String apiServerUrl) {
        this.apiServerUrl = apiServerUrl;
    }

    public boolean isPlusMember() {
        return isPlusMember;
    }

    public void setIsPlusMember(boolean plusMember) {
        this.isPlusMember = plusMember;
    }

    public boolean isPartnerPlusMember() {
        return isPartnerPlusMember;
    }

    public void setIsPartnerPlusMember(boolean partnerPlusMember) {
        this.isPartnerPlusMember = partnerPlusMember;
    }

    public boolean hasPartner() {
        return hasPartner;
    }

    public void setHasPartner(boolean hasPartner) {
        this.hasPartner = hasPartner;
    }

    public boolean isPairMerged() {
        return pairMerged;
    }

    public void setPairMerged(boolean pairMerged) {
        this.pairMerged = pairMerged;
    }

    public void setHomeNotificationLastUpdateAt(Date homeNotificationLastUpdateAt) {
        this.homeNotificationLastUpdateAt = homeNotificationLastUpdateAt;
    }

    public Date getHomeNotificationLastUpdateAt() {
        if (homeNotificationLastUpdateAt == null) {
            return new Date();
        }

        return homeNotificationLastUpdateAt;
    }

    /**
     * The first loaded row is cached for the life of the process. The change flags are cleared on
     * load because a stored row carries no transitions. If no row exists, null is not cached and
     * the query runs again on the next call.
     */
    public static App find() {
        if (sInstance == null) {
            App app = new Select().from(App.class).executeSingle();
            if (app != null) {
                app.resetBadgeFlg();
            }
            sInstance = app;
        }

        return sInstance;
    }

    // Serves the cached status if it is fresh; otherwise queues the listeners and starts at most one request.
    public synchronized static void getStatus(final Context context, final SuccessListener<App> successListener, final FailureListener failureListener) {
        // The cache is fresh for 3000 ms after the last completed request. For example, a response
        // that finishes at 10000 ms is reused for calls up to 12999 ms. Any call at 13000 ms or
        // later joins the queue.
        if (sInstance != null && (sLoadedTime + STATUS_GET_INTERVAL) > System.currentTimeMillis()) {
            successListener.onResponse(sInstance);
        } else {
            if (sPairArrayList == null) {
                sPairArrayList = new ArrayList<Pair<SuccessListener<App>, FailureListener>>();
            }
            sPairArrayList.add(Pair.create(successListener, failureListener));

            if (!sLoading) {
                // The flag is raised before the request starts. Callers that arrive while it is in
                // flight only add their listeners, so one response answers them all.
                sLoading = true;

                AppRequest request = AppRequest.getInstance(context);
                request.getStatus(
                        new SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                new AsyncTask<Void, Void, App>() {
                                    @Override
                                    protected App doInBackground(Void... params) {
                                        App app = AppParser.parse(response);

                                        // If the parsed calendar time is null, the getter returns
                                        // the current time. That is later than any stored past
                                        // time, so this branch runs on every such response.
                                        if (isCalendarStateChange(context, app.getCalendarLastUpdatedAt())) {
                                            App.setShowOtherTabNewBadge(context, true);
                                            App.setShowCalendarNewBadge(context, true);
                                            App.setShowCalendarSettingNewBadge(context, true);
                                            App.setNeedNewCalendarsList(context, true);
                                        }
                                        // The stored calendar time is written only after the
                                        // comparison above. Writing it first would make the check
                                        // compare the value with itself and never raise the
                                        // badges.
                                        setLocalCalendarLastUpdatedAt(context, app.getCalendarLastUpdatedAt());

                                        if (isUserCalendarStateChange(context, app.getUserCalendarLastUpdatedAt())) {
                                            // User calendars changed, so forget when the event list was last fetched.
                                            SharedPreferencesHelper.save(context, "EVENT_LIST_LAST_RESPONDED_AT", 0L);
                                            App.setNeedNewEventsList(context, true);
                                        } else if (app.getUserCalendarLastUpdatedAt().getTime() == 0) {
                                            App.setNeedNewEventsList(context, true);
                                        }
                                        // As with the calendar time, this is saved only after the
                                        // comparison, so the next response is compared against
                                        // this one.
                                        setLocalUserCalendarLastUpdatedAt(context, app.getUserCalendarLastUpdatedAt());

                                        // These flags are only set on the freshly parsed instance,
                                        // by the false-to-true transitions in the setters. They
                                        // are never read from the database.
                                        if (app.isPackageStateChange()) {
                                            App.setShowTalkArrowNewBadge(context, true);
                                        }

                                        if (app.isOtherStateChange()) {
                                            App.setShowOtherTabNewBadge(context, true);
                                        }

                                        return app;
                                    }

                                    @Override
                                    protected void onPostExecute(App app) {
                                        super.onPostExecute(app);

                                        // The parsed instance replaces the cached one before the
                                        // listeners run, so find() and a listener both see the
                                        // same object.
                                        sInstance = app;

                                        // onPostExecute runs on the main thread. The list is
                                        // cleared only after every queued listener has been
                                        // answered.
                                        for (Pair<SuccessListener<App>, FailureListener> pair : sPairArrayList) {
                                            pair.first.onResponse(app);
                                        }

                                        sPairArrayList.clear();
                                        sLoadedTime = System.currentTimeMillis();
                                        sLoading = false;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        },
                        new FailureListener() {
                            @Override
                            public void onErrorResponse(final CouplesError error) {
                                for (Pair<SuccessListener<App>, FailureListener> pair : sPairArrayList) {
                                    pair.second.onErrorResponse(error);
                                }

                                sPairArrayList.clear();
                                // A failure also starts the freshness window. If an older instance
                                // is cached, it is served for the next 3000 ms without retrying.
                                // With no cached instance, the next call requests again.
                                sLoadedTime = System.currentTimeMillis();
                                sLoading = false;
                            }
                        }
                );
            }
        }
    }

    public static boolean hasNoteNewBadge() {
        App app = App.find();
        if (app == null) {
            return false;
        } else {
            return app.isNoteLastUpdated();
        }
    }

    public static boolean hasStampNewBadge() {
        App app = App.find();
        if (app == null) {
            return false;
        } else {
            return app.isPackageLastUpdated();
        }
    }

    public static boolean hasAnnouncementNewBadge() {
        App app = App.find();
        if (app == null) {
            return false;
        } else {
            return app.isNoticeLastUpdated();
        }
    }

    public static void setShowTalkArrowNewBadge(final Context context, boolean show) {
        SharedPreferencesHelper.save(context, PRE_NEW_BADGE_STAMP_SHOP, show);
    }

    /**
     * The talk arrow badge needs both the stored stamp flag on the cached row and the saved
     * preference. It returns false when no row exists.
     */
    public static boolean hasTalkArrowNewBadge(Context context) {
        return hasStampNewBadge()
                ? SharedPreferencesHelper.getBoolean(context, App.PRE_NEW_BADGE_STAMP_SHOP)
                : false;
    }

    public static void setShowOtherTabNewBadge(final Context context, boolean show) {
        SharedPreferencesHelper.save(context, PRE_NEW_BADGE_OTHER, show);
    }

    public static boolean hasOtherTabNewBadge(Context context) {
        // This reads through getBooleanInitTrue, unlike the other badge reads, which use
        // getBoolean.
        return SharedPreferencesHelper.getBooleanInitTrue(context, PRE_NEW_BADGE_OTHER);
    }

    public static boolean hasArticleNewBatch() {
        App app = App.find();
        if (app == null) {
            return false;
        } else {
            return app.isArticleLastUpdated();
        }
    }

    public static boolean isCalendarStateChange(Context context, Date newCalendarLastUpdatedAt) {
        Date calendarLocal = getLocalCalendarLastUpdatedAt(context);
        // The comparison is strict, so an equal timestamp is not treated as a change.
        return calendarLocal.before(newCalendarLastUpdatedAt);
    }

    public static Date getLocalCalendarLastUpdatedAt(Context context) {
        return new Date(SharedPreferencesHelper.getLong(context, PRE_NEW_BADGE_CALENDAR_LAST_UPDATED_AT));
    }

    public static void setLocalCalendarLastUpdatedAt(Context context, Date calendarLastUpdatedAt) {
        SharedPreferencesHelper.save(context, PRE_NEW_BADGE_CALENDAR_LAST_UPDATED_AT, calendarLastUpdatedAt.getTime());
    }

    public static boolean hasCalendarNewBadge(Context context) {
        return SharedPreferencesHelper.getBoolean(context, App.PRE_NEW_BADGE_CALENDAR);
    }

    public static boolean hasCalendarSettingNewBadge(Context context) {
        return SharedPreferencesHelper.getBoolean(context, App.PRE_NEW_BADGE_CALENDAR_SETTING);
    }

    public static void setShowCalendarNewBadge(final Context context, boolean show) {
        SharedPreferencesHelper.save(context, PRE_NEW_BADGE_CALENDAR, show);
    }

    public static void setShowCalendarSettingNewBadge(final Context context, boolean show) {
        SharedPreferencesHelper.save(context, PRE_NEW_BADGE_CALENDAR_SETTING, show);
    }

    public static boolean isNeedNewCalendarsList(Context context) {
        return SharedPreferencesHelper.getBoolean(context, App.NEED_NEW_CALENDARS_LIST);
    }

    public static void setNeedNewCalendarsList(Context context, boolean need) {
        SharedPreferencesHelper.save(context, NEED_NEW_CALENDARS_LIST, need);
    }

    public static boolean isUserCalendarStateChange(Context context, Date newCalendarLastUpdatedAt) {
        Date userCalendarLocal = getLocalUserCalendarLastUpdatedAt(context);
        // The comparison is strict, so equal times mean no change.
        return userCalendarLocal.before(newCalendarLastUpdatedAt);
    }

    public static Date getLocalUserCalendarLastUpdatedAt(Context context) {
        return new Date(SharedPreferencesHelper.getLong(context, LOCAL_USER_CALENDAR_LAST_UPDATED_AT));
    }

    public static void setLocalUserCalendarLastUpdatedAt(Context context, Date userCalendarLastUpdatedAt) {
        SharedPreferencesHelper.save(context, LOCAL_USER_CALENDAR_LAST_UPDATED_AT, userCalendarLastUpdatedAt.getTime());
    }

    public static boolean isNeedNewEventsList(Context context) {
        return SharedPreferencesHelper.getBoolean(context, App.NEED_NEW_EVENTS_LIST);
    }

    public static void setNeedNewEventsList(Context context, boolean need) {
        SharedPreferencesHelper.save(context, App.NEED_NEW_EVENTS_LIST, need);
    }
}
