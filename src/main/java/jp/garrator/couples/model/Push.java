/*
 * Holds the user's notification and content settings as one row in the Pushes table: per-event
 * push flags, chat and reminder options, and the article and weather areas. find() loads that row,
 * or builds unsaved defaults when the table is empty. The update methods send either the passed
 * flags or this object's current fields to the server through SettingRequest. Two further switches
 * live in SharedPreferences instead of the table, and setting the article gender also forwards a
 * sex attribute to the OemFiveAd singleton.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;
import com.elvovia.oemad.OemFiveAd;

import java.util.Arrays;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.util.CouplesError;

@Table(name = "Pushes")
public class Push extends Base {
    public static final String TABLE_NAME = "Pushes";
    /**
     * SharedPreferences keys for the two settings kept outside the Pushes table; changing a key
     * makes values saved under the old one unreachable.
     */
    public static final String KEY_SHARED_TREND_POPUP = "jp.garrator.couples.KEY_SHARED_TREND_POPUP";
    public static final String KEY_SHARED_ALL_NOTIFICATION = "jp.garrator.couples.KEY_SHARED_ALL_NOTIFICATION";

    /**
     * find() defaults this flag to true when no row exists, while pushArticles, pushChat and the
     * other per-event flags stay false.
     */
    @Column(name = "PushNotice")
    private boolean pushNotice;

    @Column(name = "PushArticles")
    private boolean pushArticles;

    @Column(name = "PushChat")
    private boolean pushChat;

    @Column(name = "PushOthers")
    private boolean pushOthers;

    /**
     * Read and written through isHideChatMessage and setHideChatMessage; there is no accessor
     * under this field's own name.
     */
    @Column(name = "DisplayChatMessage")
    private boolean displayChatMessage;

    @Column(name = "ChatBackgroundImageUrl")
    private String chatBackgroundImageUrl;

    @Column(name = "PushSound")
    private String pushSound;

    /**
     * Defaults to 10 in find() when no row is stored.
     */
    @Column(name = "EventReminderMinutes")
    private int eventReminderMinutes;

    @Column(name = "PushEventReminder")
    private boolean pushEventReminder;

    @Column(name = "VibrateEnabled")
    private boolean vibrateEnabled;

    @Column(name = "LightsEnabled")
    private boolean lightsEnabled;

    @Column(name = "PushChatCreate")
    private boolean pushChatCreate;

    @Column(name = "PushChatBackgroundUpdate")
    private boolean pushChatBackgroundUpdate;

    @Column(name = "PushChatCommentCreate")
    private boolean pushChatCommentCreate;

    @Column(name = "PushEventCreate")
    private boolean pushEventCreate;

    @Column(name = "PushEventUpdate")
    private boolean pushEventUpdate;

    @Column(name = "PushEventCommentCreate")
    private boolean pushEventCommentCreate;

    @Column(name = "PushAlbumCreate")
    private boolean pushAlbumCreate;

    @Column(name = "PushAlbumUpdate")
    private boolean pushAlbumUpdate;

    @Column(name = "PushPhotoCreate")
    private boolean pushPhotoCreate;

    @Column(name = "PushPhotoCommentCreate")
    private boolean pushPhotoCommentCreate;

    @Column(name = "PushNoteCreate")
    private boolean pushNoteCreate;

    @Column(name = "PushPostCreate")
    private boolean pushPostCreate;

    @Column(name = "PushAnswerCreate")
    private boolean pushAnswerCreate;

    @Column(name = "PushQuestionCommentCreate")
    private boolean pushQuestionCommentCreate;

    @Column(name = "PushProfileUpdate")
    private boolean pushProfileUpdate;

    @Column(name = "PushFavoriteCreate")
    private boolean pushFavoriteCreate;

    @Column(name = "PushTopImageUpdate")
    private boolean pushTopImageUpdate;

    @Column(name = "InAppNotificationEnabled")
    private boolean inAppNotificationEnabled;

    @Column(name = "PopUpNotificationEnabled")
    private boolean popUpNotificationEnabled;

    /**
     * find() defaults this to false, as it does the hide-chat flag; the other four flags that
     * updateSettings sends default to true.
     */
    @Column(name = "WeatherEnabled")
    private boolean weatherEnabled;

    /**
     * A 1-based id where 0 means unset; hasArticleAreaId treats 0 as absent, and the list-position
     * helpers map it to -1.
     */
    @Column(name = "ArticleAreaId")
    private int articleAreaId;

    /**
     * A String, unlike articleAreaId. Presence is judged only by null, so an empty string counts
     * as set.
     */
    @Column(name = "WeatherAreaId")
    private String weatherAreaId;

    @Column(name = "ArticleArea")
    private String articleArea;

    /**
     * Written through setArticleGender, which also updates OemFiveAd; updateArticleGender does not
     * change this field.
     */
    @Column(name = "ArticleGender")
    private String articleGender;

    @Column(name = "WeatherArea")
    private String weatherArea;

    private boolean initialized = true;


    public boolean isPushChat() {
        return pushChat;
    }

    public void setPushChat(boolean pushChat) {
        this.pushChat = pushChat;
    }

    public boolean isPushNotice() {
        return pushNotice;
    }

    public void setPushNotice(boolean pushNotice) {
        this.pushNotice = pushNotice;
    }

    public boolean isPushArticles() {
        return pushArticles;
    }

    public void setPushArticles(boolean pushArticles) {
        this.pushArticles = pushArticles;
    }

    public boolean isPushOthers() {
        return pushOthers;
    }

    public void setPushOthers(boolean pushOthers) {
        this.pushOthers = pushOthers;
    }

    /**
     * Returns the DisplayChatMessage column value unchanged; updateSettings(Context) sends this
     * value as hide_chat_message.
     */
    public boolean isHideChatMessage() {
        return displayChatMessage;
    }

    public void setHideChatMessage(boolean hideChatMessage) {
        this.displayChatMessage = hideChatMessage;
    }

    public String getChatBackgroundImageUrl() {
        return chatBackgroundImageUrl;
    }

    public void setChatBackgroundImageUrl(String chatBackgroundImageUrl) {
        this.chatBackgroundImageUrl = chatBackgroundImageUrl;
    }

    public String getPushSound() {
        return pushSound;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }

    public int getEventReminderMinutes() {
        return eventReminderMinutes;
    }

    public void setEventReminderMinutes(int eventReminderMinutes) {
        this.eventReminderMinutes = eventReminderMinutes;
    }

    public boolean isPushEventReminder() {
        return pushEventReminder;
    }

    public void setPushEventReminder(boolean pushEventReminder) {
        this.pushEventReminder = pushEventReminder;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public boolean isLightsEnabled() {
        return lightsEnabled;
    }

    public void setLightsEnabled(boolean lightsEnabled) {
        this.lightsEnabled = lightsEnabled;
    }

    public boolean isPushChatCreate() {
        return pushChatCreate;
    }

    public void setPushChatCreate(boolean pushChatCreate) {
        this.pushChatCreate = pushChatCreate;
    }

    public boolean isPushChatBackgroundUpdate() {
        return pushChatBackgroundUpdate;
    }

    public void setPushChatBackgroundUpdate(boolean pushChatBackgroundUpdate) {
        this.pushChatBackgroundUpdate = pushChatBackgroundUpdate;
    }

    public boolean isPushChatCommentCreate() {
        return pushChatCommentCreate;
    }

    public void setPushChatCommentCreate(boolean pushChatCommentCreate) {
        this.pushChatCommentCreate = pushChatCommentCreate;
    }

    public boolean isPushEventCreate() {
        return pushEventCreate;
    }

    public void setPushEventCreate(boolean pushEventCreate) {
        this.pushEventCreate = pushEventCreate;
    }

    public boolean isPushEventUpdate() {
        return pushEventUpdate;
    }

    public void setPushEventUpdate(boolean pushEventUpdate) {
        this.pushEventUpdate = pushEventUpdate;
    }

    public boolean isPushEventCommentCreate() {
        return pushEventCommentCreate;
    }

    public void setPushEventCommentCreate(boolean pushEventCommentCreate) {
        this.pushEventCommentCreate = pushEventCommentCreate;
    }

    public boolean isPushAlbumCreate() {
        return pushAlbumCreate;
    }

    public void setPushAlbumCreate(boolean pushAlbumCreate) {
        this.pushAlbumCreate = pushAlbumCreate;
    }

    public boolean isPushAlbumUpdate() {
        return pushAlbumUpdate;
    }

    public void setPushAlbumUpdate(boolean pushAlbumUpdate) {
        this.pushAlbumUpdate = pushAlbumUpdate;
    }

    public boolean isPushPhotoCreate() {
        return pushPhotoCreate;
    }

    public void setPushPhotoCreate(boolean pushPhotoCreate) {
        this.pushPhotoCreate = pushPhotoCreate;
    }

    public boolean isPushPhotoCommentCreate() {
        return pushPhotoCommentCreate;
    }

    public void setPushPhotoCommentCreate(boolean pushPhotoCommentCreate) {
        this.pushPhotoCommentCreate = pushPhotoCommentCreate;
    }

    public boolean isPushNoteCreate() {
        return pushNoteCreate;
    }

    public void setPushNoteCreate(boolean pushNoteCreate) {
        this.pushNoteCreate = pushNoteCreate;
    }

    public boolean isPushPostCreate() {
        return pushPostCreate;
    }

    public void setPushPostCreate(boolean pushPostCreate) {
        this.pushPostCreate = pushPostCreate;
    }

    public boolean isPushAnswerCreate() {
        return pushAnswerCreate;
    }

    public void setPushAnswerCreate(boolean pushAnswerCreate) {
        this.pushAnswerCreate = pushAnswerCreate;
    }

    public boolean isPushQuestionCommentCreate() {
        return pushQuestionCommentCreate;
    }

    public void setPushQuestionCommentCreate(boolean pushQuestionCommentCreate) {
        this.pushQuestionCommentCreate = pushQuestionCommentCreate;
    }

    public boolean isPushProfileUpdate() {
        return pushProfileUpdate;
    }

    public void setPushProfileUpdate(boolean pushProfileUpdate) {
        this.pushProfileUpdate = pushProfileUpdate;
    }

    public boolean isPushFavoriteCreate() {
        return pushFavoriteCreate;
    }

    public void setPushFavoriteCreate(boolean pushFavoriteCreate) {
        this.pushFavoriteCreate = pushFavoriteCreate;
    }

    public boolean isPushTopImageUpdate() {
        return pushTopImageUpdate;
    }

    public void setPushTopImageUpdate(boolean pushTopImageUpdate) {
        this.pushTopImageUpdate = pushTopImageUpdate;
    }

    public boolean isInAppNotificationEnabled() {
        return inAppNotificationEnabled;
    }

    public void setInAppNotificationEnabled(boolean inAppNotificationEnabled) {
        this.inAppNotificationEnabled = inAppNotificationEnabled;
    }

    public boolean isPopUpNotificationEnabled() {
        return popUpNotificationEnabled;
    }

    public void setPopUpNotificationEnabled(boolean popUpNotificationEnabled) {
        this.popUpNotificationEnabled = popUpNotificationEnabled;
    }

    public boolean isWeatherEnabled() {
        return weatherEnabled;
    }

    public void setWeatherEnabled(boolean weatherEnabled) {
        this.weatherEnabled = weatherEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public int getArticleAreaId() {
        return articleAreaId;
    }

    public void setArticleAreaId(int articleAreaId) {
        this.articleAreaId = articleAreaId;
    }

    public String getWeatherAreaId() {
        return weatherAreaId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setWeatherAreaId(String weatherAreaId) {
        this.weatherAreaId = weatherAreaId;
    }

    public void setArticleArea(String articleArea) {
        this.articleArea = articleArea;
    }

    public String getArticleArea() {
        return this.articleArea;
    }

    /**
     * Stores the value first. Only for a non-empty value does it then pass a sex attribute to
     * OemFiveAd; null or empty is stored without that call.
     */
    public void setArticleGender(String gender) {
        this.articleGender = gender;

        if (!TextUtils.isEmpty(gender)) {
            // This is an exact, case-sensitive match: "M" gives male, while any other non-empty
            // value, such as "F" or "m", gives female.
            boolean isMale = gender.equals("M");
            String gen = isMale ? "male" : "female";

            // 5Adにユーザー情報を渡す
            OemFiveAd.getSingleton().setMediaUserAttributes(Arrays.asList(
                            new OemFiveAd.MediaUserAttribute("sex", gen)
            ));
        }

    }

    public String getArticleGender() {
        return this.articleGender;
    }

    public void setWeatherArea(String weatherArea) {
        this.weatherArea = weatherArea;
    }

    public String getWeatherArea() {
        return this.weatherArea;
    }

    // 流行ニュースのポップアップ設定をSharedPreferencesに保存
    public static void setTrendPopUpNotificationEnabled(Context context, boolean isEnable) {
        // Kept in SharedPreferences rather than the Pushes table, so find() and the server
        // requests in this class neither read nor send it.
        SharedPreferencesHelper.save(context, KEY_SHARED_TREND_POPUP, isEnable);
    }

    /**
     * Reads the key written by setTrendPopUpNotificationEnabled through the helper's
     * getBooleanInitTrue; the result for a key never written depends on that helper.
     */
    public static boolean isTrendPopUpNotificationEnabled(Context context) {
       return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_TREND_POPUP);
    }

    /**
     * Like the trend setting, this is stored under its own SharedPreferences key and is
     * independent of the per-event flags in this class.
     */
    public static void setAllNotificationEnable(Context context, boolean isAllNotify) {
        SharedPreferencesHelper.save(context, KEY_SHARED_ALL_NOTIFICATION, isAllNotify);
    }

    public static boolean isAllNotificationEnable(Context context) {
        return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_ALL_NOTIFICATION);
    }

    /**
     * Returns the table's row, or a new instance with defaults when the table is empty. find()
     * itself does not save that instance, so a second call builds the defaults again.
     */
    public static Push find() {
        // There is no where clause: the table is treated as holding one settings row, and if
        // several rows exist only one is returned.
        Push push = new Select().from(Push.class).executeSingle();
        if (push == null) {
            // 初期値設定
            push = new Push();
            // Only these eight fields get values. Every other boolean stays false, articleAreaId
            // stays 0 and the strings stay null, so hasArticleAreaId and hasWeatherAreaId both
            // report false.
            push.setPushNotice(true);
            push.setHideChatMessage(false);
            push.setEventReminderMinutes(10);
            push.setVibrateEnabled(true);
            push.setLightsEnabled(true);
            push.setInAppNotificationEnabled(true);
            push.setPopUpNotificationEnabled(true);
            push.setWeatherEnabled(false);
            // Assigned directly because no setter exists; callers use isInitialized() to tell
            // these defaults from a stored row.
            push.initialized = false;
        }
        return push;
    }

    /**
     * Sends the six display flags to the server. Both callbacks are empty, so the result is
     * neither applied to any Push nor reported, and nothing is written locally.
     */
    public static void updateSettings(Context context, boolean hide_chat_message, boolean vibrate, boolean lighting, boolean in_app_guidance, boolean pop_up_guidance, boolean weather_news) {
        final SettingRequest request = SettingRequest.getInstance(context);
        // All six arguments are booleans passed by position, so a swapped pair would still
        // compile; keep this order matching the parameters of SettingRequest.update.
        request.update(hide_chat_message, vibrate, lighting, in_app_guidance, pop_up_guidance, weather_news, new RequestListener.SuccessListener<Push>() {
            @Override
            public void onResponse(Push push) {
            }
        }, new RequestListener.FailureListener() {

            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /**
     * Sends this object's current field values, so call the setters first; the hide flag is read
     * through isHideChatMessage, which returns the DisplayChatMessage column.
     */
    public void updateSettings(Context context) {
        this.updateSettings(context, isHideChatMessage(), isVibrateEnabled(), isLightsEnabled(), isInAppNotificationEnabled(), isPopUpNotificationEnabled(), isWeatherEnabled());
    }

    /**
     * Sends 19 per-event push flags in one request with empty callbacks; like updateSettings, it
     * changes nothing locally.
     */
    public static void updateFunctionalSettings(Context context, boolean push_notice, boolean push_articles, boolean push_chat_create, boolean push_chat_background_update, boolean push_chat_comment_create, boolean push_event_create,
                                                boolean push_event_update, boolean push_event_comment_create, boolean push_album_create, boolean push_album_update, boolean push_photo_create, boolean push_photo_comment_create,
                                                boolean push_note_create, boolean push_post_create, boolean push_answer_create, boolean push_question_comment_create, boolean push_profile_update, boolean push_favorite_create,
                                                boolean push_top_image_update) {
        final SettingRequest request = SettingRequest.getInstance(context);
        // All 19 booleans go by position, and a misordered pair would compile without error. Any
        // new flag must therefore be inserted at the same position here and in
        // SettingRequest.updateFunctionalSetting.
        request.updateFunctionalSetting(push_notice, push_articles, push_chat_create, push_chat_background_update, push_chat_comment_create, push_event_create, push_event_update, push_event_comment_create,
                push_album_create, push_album_update, push_photo_create, push_photo_comment_create, push_note_create, push_post_create, push_answer_create, push_question_comment_create, push_profile_update,
                push_favorite_create, push_top_image_update, new RequestListener.SuccessListener<Push>() {
                    @Override
                    public void onResponse(Push push) {
                    }
                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    /**
     * Passes this whole object, so set the article area fields before calling; the outcome goes to
     * the caller's listeners.
     */
    public void updateArticleArea(Context context, RequestListener.SuccessListener<Push> success, RequestListener.FailureListener fail) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.updateArticleArea(this, success, fail);
    }

    /**
     * Static, and takes the gender string directly. It does not call setArticleGender, so neither
     * the stored field nor the OemFiveAd attribute changes here.
     */
    public static void updateArticleGender(Context context, String gender, RequestListener.SuccessListener<Push> success, RequestListener.FailureListener fail) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.updateArticleGender(gender, success, fail);
    }

    /**
     * Passes this object in the same way as updateArticleArea, so set the weather area fields
     * first.
     */
    public void updateWeatherArea(Context context, RequestListener.SuccessListener<Push> success, RequestListener.FailureListener fail) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.updateWeatherArea(this, success, fail);
    }

    /**
     * Uses the raw SuccessListener type, so the response type is whatever
     * SettingRequest.getSettingsList delivers, and the compiler does not check it.
     */
    public static void fetchPushSettings(Context context, RequestListener.SuccessListener success, RequestListener.FailureListener fail) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.getSettingsList(success, fail);
    }


    /**
     * Converts the 1-based id to a 0-based list index: id 3 gives position 2, and the unset id 0
     * gives -1, so check hasArticleAreaId first.
     */
    public int getArticleAreaListPosition() {
        return articleAreaId - 1;
    }

    public boolean hasArticleAreaId() {
        return articleAreaId > 0;
    }

    /**
     * The inverse of getArticleAreaListPosition: position 0 stores id 1, and position 4 stores id
     * 5.
     */
    public void setArticleAreaIdFromListPosition(int position) {
        setArticleAreaId(position + 1);
    }

    /**
     * Only null counts as absent, and the defaults built by find() leave this field null.
     */
    public boolean hasWeatherAreaId() {
        return weatherAreaId != null;
    }
}
