/*
 * Sends the user's settings to the server and reads them back. Each update method packs its
 * arguments into a map of form keys, with booleans written as "1" or "0". Most of these pass
 * through updateSettings, which posts to the settings-update URL and turns the JSON reply into a
 * Push. The chat background methods and getSettings hand the raw JSONObject to the caller instead.
 * getSettingsList reads the settings list, copies two chat flags into local storage through
 * TalkHelper, then parses a Push. Parsing runs on AsyncTask's thread pool, and the caller's
 * success listener is called from onPostExecute.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.parser.PushParser;
import jp.garrator.couples.request.asyncTask.ImageDispatcher;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call here goes through BaseRequest.centralJsonObjectDispatcher except the bitmap
 * upload, which goes through ImageDispatcher.
 */
public class SettingRequest extends BaseRequest {

    /**
     * The constants below are the parameter names the server reads; a key is sent only when a
     * method puts it into its parameter map.
     */
    private static final String POPUP_IN_SCREEN_OFF = "popup_in_screen_off";
    private static final String ARTICLE_AREA_ID = "article_area_id";
    private static final String ARTICLE_GENGER = "article_gender";
    private static final String WEATHER_AREA_ID = "weather_area_id";
    private static final String VIBRATE = "vibrate_on_push";
    /**
     * ImageDispatcher sends the bitmap under this field name in
     * updateChatBackgroundImageWithBitmap; when an existing image is chosen by ID, the key below
     * is sent instead.
     */
    private static final String CHAT_BACKGROUND_IMAGE_DATA = "chat_background_image_data";
    private static final String CHAT_BACKGROUND_IMAGE_ID = "chat_background_image_id";
    private static final String SHOW_LIGHT = "show_light_on_push";
    private static final String PUSH_SOUND = "push_sound_ios";
    private static final String HIDE_CHAT_MESSAGE = "hide_chat_message";
    private static final String SHOW_WEATHER = "show_weather";
    private static final String SHOW_PUSH_IN_APP = "show_push_in_app";
    private static final String PUSH_CHAT = "push_chat";
    private static final String PUSH_ARTICLES = "push_articles";
    private static final String PUSH_NOTICE = "push_notice";
    private static final String PUSH_OTHERS = "push_other";
    private static final String TELL_PARTNER_CHAT_READ = "tell_partner_chat_read";
    private static final String CHAT_SEND_BY_ENTER = "chat_send_by_enter";
    /**
     * Sent with either kind of background change, as "1" when updatePartner is true and "0" when
     * it is false.
     */
    private static final String UPDATE_CHAT_BACKGROUND_IMAGE_WITH_PARTNER = "update_chat_background_image_with_partner";

    // 通知設定
    private static final String PUSH_CHAT_CREATE = "push_chat_create";
    /**
     * Together with PUSH_CHAT_CREATE above, these keys are all filled at once by
     * updateFunctionalSetting, one key per boolean argument.
     */
    private static final String PUSH_CHAT_BACKGROUND_UPDATE = "push_chat_background_update";
    private static final String PUSH_CHAT_COMMENT_CREATE = "push_chat_comment_create";
    private static final String PUSH_EVENT_CREATE = "push_event_create";
    private static final String PUSH_EVENT_UPDATE = "push_event_update";
    private static final String PUSH_EVENT_COMMENT_CREATE = "push_event_comment_create";
    private static final String PUSH_ALBUM_CREATE = "push_album_create";
    private static final String PUSH_ALBUM_UPDATE = "push_album_update";
    private static final String PUSH_PHOTO_CREATE = "push_photo_create";
    private static final String PUSH_PHOTO_COMMENT_CREATE = "push_photo_comment_create";
    private static final String PUSH_NOTE_CREATE = "push_note_create";
    private static final String PUSH_POST_CREATE = "push_post_create";
    private static final String PUSH_ANSWER_CREATE = "push_answer_create";
    private static final String PUSH_QUESTION_COMMENT_CREATE = "push_question_comment_create";
    private static final String PUSH_PROFILE_UPDATE = "push_profile_update";
    private static final String PUSH_FAVORITE_CREATE = "push_favorite_create";
    private static final String PUSH_TOP_IMAGE_UPDATE = "push_top_image_update";

    private static SettingRequest outInstance = null;

    /**
     * Builds the shared instance on the first call; once it exists, the Context argument is
     * ignored and the first instance is returned.
     */
    public static SettingRequest getInstance(final Context context) {
        if (outInstance == null) {
            outInstance = new SettingRequest(context);
        }
        return outInstance;
    }

    /**
     * The constructor is public, so callers can also create separate instances without going
     * through getInstance.
     */
    public SettingRequest(final Context context) {
        super(context);
    }

    /**
     * 各種Push設定
     *
     * @param isHideChatMessage
     * @param isVibrateOn
     * @param isShowLight
     * @param isShowPushInApp
     * @param isPopUpInScreenOff
     * @param isShowWeather
     * @param success
     * @param failure
     */
    public void update(final boolean isHideChatMessage,
                       final boolean isVibrateOn, final boolean isShowLight,
                       final boolean isShowPushInApp, final boolean isPopUpInScreenOff, final boolean isShowWeather,
                       final RequestListener.SuccessListener<Push> success,
                       final RequestListener.FailureListener failure) {
        // All six display flags go out in one request each time, and this method has no way to
        // send only one of them.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(HIDE_CHAT_MESSAGE, convertBoolean(isHideChatMessage));
        parameters.put(POPUP_IN_SCREEN_OFF, convertBoolean(isPopUpInScreenOff));
        parameters.put(SHOW_PUSH_IN_APP, convertBoolean(isShowPushInApp));
        parameters.put(VIBRATE, convertBoolean(isVibrateOn));
        parameters.put(SHOW_LIGHT, convertBoolean(isShowLight));
        parameters.put(SHOW_WEATHER, convertBoolean(isShowWeather));
        // The reply is parsed into a Push before success sees it; errors reach failure unchanged.
        updateSettings(parameters, success, failure);
    }

    /**
     * 機能別のPush設定
     *
     * @param pushNotice
     * @param pushArticles
     * @param pushChatCreate
     * @param pushChatBackgroundUpdate
     * @param pushChatCommentCreate
     * @param pushEventCreate
     * @param pushEventUpdate
     * @param pushEventCommentCreate
     * @param pushAlbumCreate
     * @param pushAlbumUpdate
     * @param pushPhotoCreate
     * @param pushPhotoCommentCreate
     * @param pushNoteCreate
     * @param pushPostCreate
     * @param pushAnswerCreate
     * @param pushQuestionCommentCreate
     * @param pushProfileUpdate
     * @param pushFavoriteCreate
     * @param pushTopImageUpdate
     * @param success
     * @param failure
     */
    public void updateFunctionalSetting(final boolean pushNotice, final boolean pushArticles,
                                        final boolean pushChatCreate, final boolean pushChatBackgroundUpdate,
                                        final boolean pushChatCommentCreate, final boolean pushEventCreate,
                                        final boolean pushEventUpdate, final boolean pushEventCommentCreate,
                                        final boolean pushAlbumCreate, final boolean pushAlbumUpdate,
                                        final boolean pushPhotoCreate, final boolean pushPhotoCommentCreate,
                                        final boolean pushNoteCreate, final boolean pushPostCreate,
                                        final boolean pushAnswerCreate, final boolean pushQuestionCommentCreate,
                                        final boolean pushProfileUpdate, final boolean pushFavoriteCreate,
                                        final boolean pushTopImageUpdate, final RequestListener.SuccessListener<Push> success,
                                        final RequestListener.FailureListener failure) {
        // Nineteen switches, one key per argument, in the same order as the parameter list. They
        // are all plain booleans, so swapping two arguments at a call site still compiles but
        // flips the wrong switches.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PUSH_NOTICE, convertBoolean(pushNotice));
        parameters.put(PUSH_ARTICLES, convertBoolean(pushArticles));
        parameters.put(PUSH_CHAT_CREATE, convertBoolean(pushChatCreate));
        parameters.put(PUSH_CHAT_BACKGROUND_UPDATE, convertBoolean(pushChatBackgroundUpdate));
        parameters.put(PUSH_CHAT_COMMENT_CREATE, convertBoolean(pushChatCommentCreate));
        parameters.put(PUSH_EVENT_CREATE, convertBoolean(pushEventCreate));
        parameters.put(PUSH_EVENT_UPDATE, convertBoolean(pushEventUpdate));
        parameters.put(PUSH_EVENT_COMMENT_CREATE, convertBoolean(pushEventCommentCreate));
        parameters.put(PUSH_ALBUM_CREATE, convertBoolean(pushAlbumCreate));
        parameters.put(PUSH_ALBUM_UPDATE, convertBoolean(pushAlbumUpdate));
        parameters.put(PUSH_PHOTO_CREATE, convertBoolean(pushPhotoCreate));
        parameters.put(PUSH_PHOTO_COMMENT_CREATE, convertBoolean(pushPhotoCommentCreate));
        parameters.put(PUSH_NOTE_CREATE, convertBoolean(pushNoteCreate));
        parameters.put(PUSH_POST_CREATE, convertBoolean(pushPostCreate));
        parameters.put(PUSH_ANSWER_CREATE, convertBoolean(pushAnswerCreate));
        parameters.put(PUSH_QUESTION_COMMENT_CREATE, convertBoolean(pushQuestionCommentCreate));
        parameters.put(PUSH_PROFILE_UPDATE, convertBoolean(pushProfileUpdate));
        parameters.put(PUSH_FAVORITE_CREATE, convertBoolean(pushFavoriteCreate));
        parameters.put(PUSH_TOP_IMAGE_UPDATE, convertBoolean(pushTopImageUpdate));
        updateSettings(parameters, success, failure);
    }

    /**
     * チャット背景画像を変更(ID指定)
     *
     * @param chatBackgroundImage 変更する背景画像
     * @param updatePartner 相手も変更するか否か
     * @param success
     * @param failure
     */
    public void updateChatBackgroundImageWithId(final ChatBackgroundImage chatBackgroundImage,
                                                final boolean updatePartner, final RequestListener.SuccessListener<JSONObject> success, final RequestListener.FailureListener failure) {
        // Uses the same settings-update URL as updateSettings but passes success straight through,
        // so the caller gets the raw JSON reply rather than a parsed Push.
        final String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.SETTINGS_UPDATE);
        final Map<String, String> parameters = new HashMap<String, String>();
        // Only the image's identity is sent, as its String.valueOf text; the rest of the
        // ChatBackgroundImage is not read.
        parameters.put(CHAT_BACKGROUND_IMAGE_ID, String.valueOf(chatBackgroundImage.getIdentity()));
        parameters.put(UPDATE_CHAT_BACKGROUND_IMAGE_WITH_PARTNER, convertBoolean(updatePartner));
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

    /**
     * チャット背景画像を変更(Bitmap指定)
     *
     * @param bitmap          変更する背景画像
     * @param updatePartner 相手も変更するか否か
     * @param success
     * @param failure
     */
    public void updateChatBackgroundImageWithBitmap(final Bitmap bitmap,
                                                    final boolean updatePartner, final RequestListener.SuccessListener<JSONObject> success, final RequestListener.FailureListener failure) {
        // Same URL as the ID variant, but here the map holds only the partner flag, and the bitmap
        // is added by ImageDispatcher under CHAT_BACKGROUND_IMAGE_DATA; no image ID is sent on
        // this path.
        final String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.SETTINGS_UPDATE);
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(UPDATE_CHAT_BACKGROUND_IMAGE_WITH_PARTNER, convertBoolean(updatePartner));
        ImageDispatcher.execute(getContext(), url, CHAT_BACKGROUND_IMAGE_DATA, bitmap, parameters, success, failure, null);
    }

    /**
     * 設定データを取得
     *
     * @param success
     * @param failure
     */
    public void getSettings(final RequestListener.SuccessListener<JSONObject> success,
                            final RequestListener.FailureListener failure) {
        // Reads settings by calling the settings-update URL with an empty map, so no setting keys
        // are sent; the reply is passed to success unparsed.
        final String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.SETTINGS_UPDATE);
        final Map<String, String> parameters = new HashMap<>();
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

    /**
     * 設定リストを取得
     *
     * @param success
     * @param failure
     */
    public void getSettingsList(final RequestListener.SuccessListener<Push> success,
                                final RequestListener.FailureListener failure) {
        // Uses the list URL and passes null instead of a parameter map, unlike the other methods
        // here.
        final String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.SETTINGS_LIST);
        // Wraps the caller's success: the raw JSON is first mirrored into local chat preferences,
        // then parsed into a Push.
        super.centralJsonObjectDispatcher(url, null, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                // 既読処理設定等をlocalに保存
                new AsyncTask<Void, Void, Push>() {
                    @Override
                    protected Push doInBackground(Void... voids) {
                        // Both reads sit in one try block. If tell_partner_chat_read is missing or
                        // not an int, chat_send_by_enter is not stored either, but the Push is
                        // still parsed and delivered. Values pass through intToBoolean, so only 1
                        // turns a flag on, and 0 or any other number turns it off.
                        try {
                            TalkHelper.setTellPartnerChatRead(getContext(), intToBoolean(response.getInt("tell_partner_chat_read")));
                            TalkHelper.setIsChatSendByEnter(getContext(), intToBoolean(response.getInt("chat_send_by_enter")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Parsing runs even when the local writes failed, so every reply that
                        // reaches this callback ends in a success call.
                        return PushParser.parsePush(response);
                    }

                    @Override
                    protected void onPostExecute(Push push) {
                        super.onPostExecute(push);
                        // onPostExecute runs only after doInBackground returns, so by the time
                        // success fires, the TalkHelper values are already written.
                        success.onResponse(push);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, failure);
    }

    /**
     * 相手にTell既読が付くかの設定更新
     *
     * @param success
     * @param failure
     */
    public void updateTellPartnerChatRead(final RequestListener.SuccessListener<Push> success,
                                          final RequestListener.FailureListener failure) {
        HashMap<String, String> parameters = new HashMap<>();
        // Sends the value currently stored through TalkHelper, not an argument. The caller has to
        // write the new choice with TalkHelper before calling, or the server receives the old
        // value.
        parameters.put(TELL_PARTNER_CHAT_READ, convertBoolean(TalkHelper.getTellPartnerChatRead(getContext())));
        updateSettings(parameters, success, failure);
    }

    /**
     * Enterキー送信の設定更新
     *
     * @param success
     * @param failure
     */
    public void updateChatSendByEnter(final RequestListener.SuccessListener<Push> success,
                                      final RequestListener.FailureListener failure) {
        HashMap<String, String> parameters = new HashMap<>();
        // Follows the same pattern as updateTellPartnerChatRead: the Enter-to-send choice is read
        // from local storage and sent as "1" or "0".
        parameters.put(CHAT_SEND_BY_ENTER, convertBoolean(TalkHelper.getIsChatSendByEnter(getContext())));
        updateSettings(parameters, success, failure);
    }

    /**
     * 記事地域設定を更新する
     *
     * @param push
     * @param success
     * @param failure
     */
    public void updateArticleArea(final Push push, final RequestListener.SuccessListener<Push> success,
                                  final RequestListener.FailureListener failure) {
        final Map<String, String> parameters = new HashMap<>();
        // Only the article area ID is read from push; no other field of it is sent.
        parameters.put(ARTICLE_AREA_ID, String.valueOf(push.getArticleAreaId()));
        updateSettings(parameters, success, failure);
    }

    /**
     * 記事性別設定を更新する
     *
     * @param success
     * @param failure
     */
    public void updateArticleGender(final String gender, final RequestListener.SuccessListener<Push> success,
                                    final RequestListener.FailureListener failure) {
        final Map<String, String> parameters = new HashMap<>();
        // gender is put into the map exactly as given, with no conversion.
        parameters.put(ARTICLE_GENGER, gender);
        updateSettings(parameters, success, failure);
    }

    /**
     * 地域設定を更新する
     *
     * @param push
     * @param success
     * @param failure
     */
    public void updateWeatherArea(final Push push, final RequestListener.SuccessListener<Push> success,
                                  final RequestListener.FailureListener failure) {
        final Map<String, String> parameters = new HashMap<>();
        // getWeatherAreaId already yields a String, so it goes in as is, unlike the article area
        // ID, which passes through String.valueOf.
        parameters.put(WEATHER_AREA_ID, push.getWeatherAreaId());
        updateSettings(parameters, success, failure);
    }

    /**
     * 設定更新共通処理
     *
     * @param parameter
     * @param success
     * @param failure
     */
    private void updateSettings(final Map<String, String> parameter,
                                final RequestListener.SuccessListener<Push> success,
                                final RequestListener.FailureListener failure) {
        // This is the shared path for every update that answers with a Push; all of them target
        // the one settings-update URL and differ only in which keys the map holds.
        final String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.SETTINGS_UPDATE);
        super.centralJsonObjectDispatcher(url, parameter, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing uses AsyncTask's shared thread pool rather than its serial default, so
                // several replies can be parsed at once and their success calls are not ordered by
                // request.
                new AsyncTask<Void, Void, Push>() {
                    @Override
                    protected Push doInBackground(Void... voids) {
                        return PushParser.parsePush(response);
                    }

                    @Override
                    protected void onPostExecute(Push push) {
                        super.onPostExecute(push);
                        // onPostExecute is delivered on the main thread, so success may update
                        // views directly.
                        success.onResponse(push);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // Errors are passed on unchanged, with nothing added or filtered.
                failure.onErrorResponse(error);
            }
        });
    }

    /**
     * booleanをサーバーに渡すためのStringに変換
     *
     * @param value
     * @return
     */
    private String convertBoolean(final boolean value) {
        // Server form of a flag: true gives "1" and false gives "0".
        return (value) ? "1" : "0";
    }

    /**
     * int型をboolean型に変換
     *
     * @param value
     * @return
     */
    private boolean intToBoolean(int value) {
        // Converts reply values back to flags but only accepts 1 as true; 0, 2 or -1 all give
        // false.
        return value == 1;
    }
}
