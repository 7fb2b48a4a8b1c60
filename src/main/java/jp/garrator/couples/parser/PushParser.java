/*
 * Copies one JSON object of notification and display settings onto the single stored Push record.
 * parsePush takes the record from Push.find, or a new Push when none is usable. It then walks
 * every PushParamKeys constant in declaration order and hands each one to setParam. setParam reads
 * that key with the getter matching its type and calls one Push setter. A key that is absent or
 * unreadable throws JSONException, which parsePush swallows so only that field is skipped, and the
 * record is saved once after all keys.
 */
package jp.garrator.couples.parser;

import jp.garrator.couples.model.Push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser extends BaseParser {

    /**
     * Maps each setting to its JSON key. parsePush iterates values(), so declaration order fixes
     * the order in which setters run. A constant also needs a matching case in setParam, or its
     * value is never read.
     */
    private enum PushParamKeys {
        PUSH_CHAT("push_chat"),
        PUSH_NOTICE("push_notice"),
        PUSH_ARTICLES("push_articles"),
        PUSH_OTHERS("push_other"),

        PUSH_SOUND("push_sound_ios"),
        PUSH_EVENT_REMINDER("push_event_reminder"),

        DISPLAY_CHAT_MESSAGE("hide_chat_message"),
        CHAT_BACKGROUND_IMAGE_URL("chat_background_image_url"),

        POPUP_IN_SCREEN_OFF("popup_in_screen_off"),
        SHOW_PUSH_IN_APP("show_push_in_app"),
        VIBRATE("vibrate_on_push"),
        SHOW_LIGHT("show_light_on_push"),

        SHOW_WEATHER("show_weather"),

        EVENT_REMINDER_MINUTES("event_reminder_minutes"),

        PUSH_CHAT_CREATE("push_chat_create"),
        PUSH_CHAT_BACKGROUND_UPDATE("push_chat_background_update"),
        PUSH_CHAT_COMMENT_CREATE("push_chat_comment_create"),

        PUSH_EVENT_CREATE("push_event_create"),
        PUSH_EVENT_UPDATE("push_event_update"),
        PUSH_EVENT_COMMENT_CREATE("push_event_comment_create"),

        PUSH_ALBUM_CREATE("push_album_create"),
        PUSH_ALBUM_UPDATE("push_album_update"),
        PUSH_PHOTO_CREATE("push_photo_create"),
        PUSH_PHOTO_COMMENT_CREATE("push_photo_comment_create"),

        PUSH_NOTE_CREATE("push_note_create"),
        PUSH_POST_CREATE("push_post_create"),

        PUSH_ANSWER_CREATE("push_answer_create"),
        PUSH_QUESTION_COMMENT_CREATE("push_question_comment_create"),

        PUSH_PROFILE_UPDATE("push_profile_update"),
        PUSH_FAVORITE_CREATE("push_favorite_create"),
        PUSH_TOP_IMAGE_UPDATE("push_top_image_update"),

        ARTICLE_AREA_ID("article_area_id"),
        ARTICLE_GENDER("article_gender"),

        WEATHER_AREA_ID("weather_area_id"),

        ARTICLE_AREA("article_area"),
        WEATHER_AREA("weather_area");

        private String mKey;

        PushParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Returns the saved Push. A null objPush makes the first getter throw NullPointerException,
     * which the JSONException handler does not catch. Example: input
     * {"push_chat":1,"vibrate_on_push":0} changes only those two fields. The other 34 keys throw
     * and keep whatever the reused record held, or the new instance's defaults, and the record is
     * still saved.
     */
    public static Push parsePush(JSONObject objPush) {
        Push push = Push.find();

        // A found record is reused only when isInitialized reports true. Otherwise a fresh Push is
        // filled, so fields missing from the JSON keep the new instance's values rather than
        // stored ones.
        if (push == null || !push.isInitialized()) {
            push = new Push();
        }

        // Each key gets its own try, so one missing or non-numeric value skips only that setter
        // and the loop goes on with the next constant.
        for (PushParamKeys key : PushParamKeys.values()) {
            try {
                setParam(push, objPush, key);
            } catch (JSONException e) {
                // do nothing
            }
        }

        // Saved once after every key has been tried, even when none of them could be read.
        push.save();

        return push;
    }

    /**
     * Reads the key named by the constant and passes the value to one Push setter. Any
     * JSONException from the getter propagates to parsePush before the setter runs, so a failed
     * read never changes the field.
     */
    private static void setParam(Push push, JSONObject obj, PushParamKeys key) throws JSONException {
        switch (key) {
            case PUSH_CHAT: {
                // Most flags arrive as integers and pass through the inherited intToBoolean before
                // reaching their boolean setter.
                push.setPushChat(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_NOTICE: {
                push.setPushNotice(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_ARTICLES: {
                push.setPushArticles(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_OTHERS: {
                push.setPushOthers(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_SOUND: {
                // The sound setting is kept as the raw string, with no conversion to a flag.
                push.setPushSound(obj.getString(key.getKey()));
                break;
            }
            case PUSH_EVENT_REMINDER: {
                push.setPushEventReminder(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case DISPLAY_CHAT_MESSAGE: {
                push.setHideChatMessage(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case CHAT_BACKGROUND_IMAGE_URL: {
                push.setChatBackgroundImageUrl(obj.getString(key.getKey()));
                break;
            }
            case EVENT_REMINDER_MINUTES: {
                // The reminder minutes are stored as the plain integer, with no boolean conversion
                // or range check here.
                push.setEventReminderMinutes(obj.getInt(key.getKey()));
                break;
            }
            case POPUP_IN_SCREEN_OFF: {
                push.setPopUpNotificationEnabled(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case SHOW_PUSH_IN_APP: {
                push.setInAppNotificationEnabled(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case VIBRATE: {
                push.setVibrateEnabled(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case SHOW_LIGHT: {
                push.setLightsEnabled(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case SHOW_WEATHER: {
                push.setWeatherEnabled(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_CHAT_CREATE: {
                push.setPushChatCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_CHAT_BACKGROUND_UPDATE: {
                push.setPushChatBackgroundUpdate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_CHAT_COMMENT_CREATE: {
                push.setPushChatCommentCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_EVENT_CREATE: {
                push.setPushEventCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_EVENT_UPDATE: {
                push.setPushEventUpdate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_EVENT_COMMENT_CREATE: {
                push.setPushEventCommentCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_ALBUM_CREATE: {
                push.setPushAlbumCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_ALBUM_UPDATE: {
                push.setPushAlbumUpdate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_PHOTO_CREATE: {
                push.setPushPhotoCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_PHOTO_COMMENT_CREATE: {
                push.setPushPhotoCommentCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_NOTE_CREATE: {
                push.setPushNoteCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_POST_CREATE: {
                push.setPushPostCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_ANSWER_CREATE: {
                push.setPushAnswerCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_QUESTION_COMMENT_CREATE: {
                push.setPushQuestionCommentCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_PROFILE_UPDATE: {
                push.setPushProfileUpdate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_FAVORITE_CREATE: {
                push.setPushFavoriteCreate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case PUSH_TOP_IMAGE_UPDATE: {
                push.setPushTopImageUpdate(intToBoolean(obj.getInt(key.getKey())));
                break;
            }
            case ARTICLE_AREA_ID: {
                // The article area id is read as an int, while the weather area id below is read
                // as a string, so the two ids reach Push as different types.
                push.setArticleAreaId(obj.getInt(key.getKey()));
                break;
            }
            case ARTICLE_AREA: {
                push.setArticleArea(obj.getString(key.getKey()));
                break;
            }
            case ARTICLE_GENDER: {
                push.setArticleGender(obj.getString(key.getKey()));
                break;
            }
            case WEATHER_AREA_ID: {
                push.setWeatherAreaId(obj.getString(key.getKey()));
                break;
            }
            case WEATHER_AREA: {
                push.setWeatherArea(obj.getString(key.getKey()));
                break;
            }
            // Every current constant has its own case, so this branch is reached only by a
            // constant added later without one, and it leaves the Push untouched.
            default: {
                break;
            }
        }
    }

}
