/*
 * Stores modal notices as database rows and provides the queries that pick which ones to show.
 * Each notice has an image URL with its width and height, popup and ad flags, and a title. Server
 * data enters through setModalResponse. Lookups go by identity, by URL plus update time, or by
 * today's window of modals not yet shown. The time the anniversary modal was last shown is kept
 * outside the table, in shared preferences under one fixed key.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.data.network.entity.ModalResponse;
import jp.garrator.couples.helper.SharedPreferencesHelper;

/**
 * お知らせモデル
 *
 */
@Table(name = "Modals")
public class Modal extends Base {

    public static final String TABLE_NAME = "Modals";

    /**
     * This shared-preferences key is read and written only by the two anniversary helpers at the
     * end of the class.
     */
    public static final String KEY_SHARED_ANNIVERSARY_MODAL_LAST_DISPLAY_AT = "KEY_SHARED_ANNIVERSARY_MODAL_LAST_DISPLAY_AT";

    /**
     * モーダル画像のURL
     */
    @Column(name = "Url")
    private String url;

    /**
     * モーダル画像の幅
     */
    @Column(name = "Width")
    private int width;

    /**
     * モーダル画像の高さ
     */
    @Column(name = "Height")
    private int height;

    /**
     * ポップアップ表示可否
     */
    @Column(name = "IsPopup")
    private boolean isPopup;

    @Column(name = "IsAd")
    private boolean isAd;

    @Column(name = "Title")
    private String title;

    /**
     * Copies only the URL, update time, width and height from the response; isPopup, isAd and
     * title keep their current values.
     */
    public void setModalResponse(ModalResponse response) {
        url = response.url;
        updatedAt = dateFromUnixTime(response.updatedAt);
        width = response.width;
        height = response.height;
    }

    /**
     * モーダル画像のURLの取得
     *
     * @return String モーダル画像のURL
     */
    public String getUrl() {
        return url;
    }

    /**
     * モーダル画像のURLの設定
     *
     * @param url モーダル画像のURL
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * モーダル画像の幅の取得
     *
     * @return the int モーダル画像の幅
     */
    public int getWidth() {
        return width;
    }

    /**
     * モーダル画像の幅の設定
     *
     * @param width モーダル画像の幅
     */
    public void setWidth(final int width) {
        this.width = width;
    }

    /**
     * モーダル画像の高さの取得
     *
     * @return the int モーダル画像の高さ
     */
    public int getHeight() {
        return height;
    }

    /**
     * モーダル画像の高さの設定
     *
     * @param height モーダル画像の高さ
     */
    public void setHeight(final int height) {
        this.height = height;
    }

    /**
     * ポップアップ表示可否の取得
     *
     * @return boolean ポップアップ表示可否
     */
    public boolean isPopup() {
        return this.isPopup;
    }

    /**
     * ポップアップ表示可否の設定
     *
     * @param IsPopup ポップアップ表示可否
     */
    public void setIsPopup(final boolean IsPopup) {
        this.isPopup = IsPopup;
    }

    /**
     * identityより、モーダル情報を取得
     *
     * @param modalId モーダルId
     * @return モーダルモデル
     */
    public static Modal findByIdentity(long modalId) {
        return new Select().from(Modal.class).where("Identity = ?", modalId)
                .executeSingle();
    }

    /**
     * アドマーク有無の保存
     *
     * @param IsAd アドマーク有無
     */
    public void setIsAd(boolean IsAd) {
        isAd = IsAd;
    }

    /**
     * アドマーク有無の取得
     *
     * @return Is アドマーク有無
     */
    public boolean IsAd() {
        return isAd;
    }

    /**
     * タイトルの保存
     *
     * @param aTitle タイトル
     */
    public void setTitle(String aTitle) {
        title = aTitle;
    }

    /**
     * タイトルの取得
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * 指定されたURLと更新時間に合うモーダル情報をDBにて検索し、モーダルオブジェクトを返却する。
     * 対となるモーダルが存在しない場合はnullを返却する。
     *
     * @param url       モーダルのURL
     * @param updatedAt モーダルの更新時間
     * @return 対となるモーダルオブジェクト。ない場合はnullを返却する
     */
    public static Modal findByUrlAndUpdatedAt(String url, Date updatedAt) {
        // UpdatedAt is compared as epoch milliseconds, so the given date must match the stored
        // value to the millisecond; a null updatedAt throws.
        return new Select().from(Modal.class).where("Url = ?", url).and("UpdatedAt = ?", updatedAt.getTime()).executeSingle();
    }

    /**
     * 本日中に未表示のモーダル情報を取得する。
     * モーダル更新日時が指定された時間以降かつ本日中のものを表示対象とする。
     * ポップアップの表示要否で取得対象モーダルを変え、参照の項目は除く
     *
     * @param isPopupModal モーダル操作の表示方式により、必要なモーダルだけを取得する為のフラグ  true:対象モーダルはポップアップモーダル/ false:対象モーダルはポップアップモーダルを除くモーダル
     * @param updatedAt    取得対象とする更新時間の下限
     * @return 対象モーダルリスト
     */
    public static List<Modal> findNotDisplayedModalsInToday(boolean isPopupModal, long updatedAt) {
        // Builds today's end bound in local time. Only hours, minutes and seconds are set, so
        // milliseconds carry over from now: 10:15:30.250 becomes 23:59:59.250.
        Date nowDate = new Date();
        Date targetDate = new Date(nowDate.getTime());
        targetDate.setHours(23);
        targetDate.setMinutes(59);
        targetDate.setSeconds(59);

        // Flags are compared as stored 0/1 integers. Rows with a nonzero Reference or IsDeleted
        // are skipped.
        int isPopup = (isPopupModal) ? 1 : 0;
        int reference = 0;
        // Returns rows from updatedAt up to the end bound, both ends inclusive, oldest first.
        return new Select().from(Modal.class).where("UpdatedAt >= ?", updatedAt).and("UpdatedAt <= ?", targetDate.getTime())
                .and("IsPopup = ?", isPopup).and("Reference = ?", reference).and("IsDeleted = ?", 0).orderBy("UpdatedAt ASC")
                .execute();
    }

    /**
     * Reads the value written by saveAnniversaryModalLastDisplayAt; what comes back when nothing
     * was saved depends on SharedPreferencesHelper.
     */
    public static long getAnniversaryModalLastDisplayAt(Context context) {
        return SharedPreferencesHelper.getLong(context, KEY_SHARED_ANNIVERSARY_MODAL_LAST_DISPLAY_AT);
    }

    public static void saveAnniversaryModalLastDisplayAt(Context context, long lastDisplayAt) {
        // Overwrites the single stored timestamp, which is one value shared by all modals rather
        // than one per modal.
        SharedPreferencesHelper.save(context, KEY_SHARED_ANNIVERSARY_MODAL_LAST_DISPLAY_AT, lastDisplayAt);
    }
}
