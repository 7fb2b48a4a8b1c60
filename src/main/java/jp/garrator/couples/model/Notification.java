/*
 * Maps rows of the Notifications table, filled from server responses through
 * setNotificationResponse. The queries return the full list, unread items after a read time, and
 * pages of 20 ending at a given time, all newest first. The time at which the user last read all
 * notifications is kept in shared preferences. It defaults to the current user's creation time the
 * first time it is read.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.data.network.entity.NotificationResponse;
import jp.garrator.couples.helper.SharedPreferencesHelper;

@Table(name = "Notifications")
public class Notification extends Base {
    public static final String PREFERENCE_LAST_RESPONDED_AT = "jp.garrator.couples.MODAL_UPDATED_AT";
    //最後のお知らせ履歴が全て読まれた時間を保存する
    public static final String PREFERENCE_LAST_NOTIFICATION_ALL_READ_AT = "jp.garrator.couples.NOTIFICATION_ALL_READ_AT";

    @Column(name = "Target")
    protected String target;
    @Column(name = "Body")
    protected String body;
    @Column(name = "ImageUrl")
    protected String imageUrl;

    public void setNotificationResponse(NotificationResponse response) {
        // The server's notification id becomes the row identity, so equals and findByIdentity work
        // on server ids.
        this.identity = response.notificationId;
        this.target = response.target;
        this.updatedAt = Base.dateFromUnixTime(response.updatedAt);
        this.body = response.notificationBody;
        this.imageUrl = response.imageUrl;
    }

    /**
     * TestUnit用にテストデータをセットする
     *
     * @param id セットする identity
     */
    public void setTestData(long id) {
        // Every field is derived from id, so a larger id is also newer. An id of 5 gives target
        // "target5", body "body5", imageUrl "url5" and updatedAt 5 ms after the epoch.
        identity = id;
        target = "target" + identity;
        updatedAt = new Date(id);
        body = "body" + identity;
        imageUrl = "url" + identity;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean hasImageUrl() {
        return (imageUrl != null && !imageUrl.equals(""));
    }

    public boolean equals(Object obj) {
        // Only the identity is compared. Two notifications with the same identity but different
        // bodies are equal.
        if (obj instanceof Notification) {
            Notification other = (Notification) obj;
            if (this.getIdentity() == other.getIdentity()) {
                return true;
            }
        }
        return false;
    }

    public static Notification findByIdentity(long identity) {
        return new Select().from(Notification.class)
                .where("Identity = ?", identity)
                .executeSingle();
    }

    public static List<Notification> findAll() {
        return new Select().from(Notification.class)
                .where("IsDeleted == ?", 0)
                .orderBy("UpdatedAt DESC")
                .execute();
    }

    /**
     * まだ読まれていない通知一覧の返却
     *
     * @param lastNotificationAllReadAt 最後にお知らせ履歴を全て読んだ日時
     * @return その日時より後の未読のお知らせ
     */
    public static List<Notification> findUnread(long lastNotificationAllReadAt) {
        // Only notifications updated strictly after the given time count. One with an equal
        // timestamp is treated as already read.
        return new Select().from(Notification.class)
                .where("IsDeleted == ?", 0)
                .and("Read = ?", 0)
                .and("UpdatedAt > ?", lastNotificationAllReadAt)
                .orderBy("UpdatedAt DESC")
                .execute();
    }

    /**
     * lastUpdateAt 以前の通知を新しい順に最大20件取得する
     */
    public static List<Notification> findByTimeLimit20(Date lastUpdateAt) {
        // The bound is inclusive, so passing the time of the last item of a page returns that item
        // again at the top of the next page. A null date throws.
        return new Select().from(Notification.class)
                .where("IsDeleted == ?", 0)
                .and("UpdatedAt <= ?", lastUpdateAt.getTime())
                .orderBy("UpdatedAt DESC")
                .limit(20)
                .execute();

    }

    public static Date getLastUpdatedAt() {
        // Deleted rows are included. An empty table gives the epoch, new Date(0).
        Notification notification = new Select().from(Notification.class).orderBy("UpdatedAt DESC").executeSingle();
        return notification == null ? new Date(0) : notification.getUpdatedAt();
    }

    public static long getLastNotificationAllReadAt(Context context) {
        Long lastNotificationAllReadAt = SharedPreferencesHelper.getLong(context, PREFERENCE_LAST_NOTIFICATION_ALL_READ_AT);
        // A stored value of 0 or less counts as unset. A stored Myself is then required, and its
        // creation time is both saved and returned, so later calls read the saved value.
        if (lastNotificationAllReadAt <= 0) {
            Myself me = Myself.find();
            lastNotificationAllReadAt = me.getCreatedAt().getTime();
            saveLastNotificationAllReadAt(context, lastNotificationAllReadAt);
        }
        return lastNotificationAllReadAt;
    }

    /**
     * お知らせ履歴を全て読んだ日時を保存する
     *
     * @param updatedAt お知らせ履歴を全て読んだ日時
     */
    public static void saveLastNotificationAllReadAt(Context context, Long updatedAt) {
        SharedPreferencesHelper.save(
                context, PREFERENCE_LAST_NOTIFICATION_ALL_READ_AT, updatedAt
        );
    }

}
