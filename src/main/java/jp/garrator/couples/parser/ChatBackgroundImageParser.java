/*
 * Turns a JSON array of chat background images into ChatBackgroundImage records and saves them.
 * Each element is matched to a stored record by its image id, or a new record is made. Every known
 * key is then copied onto it in its own try, so a missing or mistyped key leaves that field as it
 * was. All records are saved together in one transaction, and only after the whole array has been
 * parsed.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.ChatBackgroundImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBackgroundImageParser {

    /**
     * Reads chat_background_image_id as a long to look up a stored record. If the key is absent or
     * not numeric, or no record matches, a new record is used instead. Each key is then applied on
     * its own, so one bad field does not stop the others from being set.
     */
    private static ChatBackgroundImage parse(JSONObject param) {
        ChatBackgroundImage chatBackgroundImage = null;
        try {
            long myImageId = param.getLong(ParamKeys.IMAGE_ID.getKey());
            chatBackgroundImage = ChatBackgroundImage.findByIdentity(myImageId);
        } catch (JSONException e) {
            // 握り潰す
        }

        if (chatBackgroundImage == null) {
            chatBackgroundImage = new ChatBackgroundImage();
        }
        for (ParamKeys key : ParamKeys.values()) {
            try {
                setParam(param, key, chatBackgroundImage);
            } catch (JSONException e) {
                // 握り潰す
            }
        }
        return chatBackgroundImage;
    }

    /**
     * Elements that are not JSON objects are skipped. Every lookup runs before any save, so
     * lookups see only rows stored by earlier calls, not rows from this array. If a save throws,
     * setTransactionSuccessful is never reached. endTransaction in the finally block then closes
     * the transaction without marking it successful, and the exception propagates to the caller.
     */
    public static List<ChatBackgroundImage> parse(JSONArray params) {
        List<ChatBackgroundImage> chatBackgroundImages = new ArrayList<ChatBackgroundImage>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                chatBackgroundImages.add(parse(param));
            } catch (JSONException e) {
                // 握り潰す
            }
        }
        ActiveAndroid.beginTransaction();
        try {
            for (ChatBackgroundImage chatBackgroundImage : chatBackgroundImages) {
                chatBackgroundImage.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return chatBackgroundImages;
    }

    /**
     * Only exactly 1 maps to true. For example, 0, 2 and -1 all give false.
     */
    private static boolean intToBoolean(int value) {
        return value == 1;
    }

    private static void setParam(JSONObject param, ParamKeys key, ChatBackgroundImage chatBackgroundImage) throws JSONException {
        switch (key) {
            case IMAGE_ID: {
                chatBackgroundImage.setIdentity(param.getInt(key.getKey()));
                break;
            }
            case IMAGE_URL: {
                chatBackgroundImage.setImageUrl(param.getString(key.getKey()));
                break;
            }
            case UPDATED_AT:
                // The integer read from updated_at is turned into a date by Base.dateFromUnixTime.
                chatBackgroundImage.setUpdatedAt(Base.dateFromUnixTime(param.getInt(key.getKey())));
                break;
            case IS_USED:
                chatBackgroundImage.setUsed(intToBoolean(param.getInt(key.getKey())));
                break;
            case IS_DELETED: {
                chatBackgroundImage.setIsDeleted(intToBoolean(param.getInt(key.getKey())));
                break;
            }
            case INCENTIVE_TO: {
                chatBackgroundImage.setIncentiveTo(param.getString(key.getKey()));
                break;
            }
            case ORDER_INDEX: {
                chatBackgroundImage.setOrderIndex(param.getInt(key.getKey()));
                break;
            }
            case IS_PAIR_IMAGE: {
                chatBackgroundImage.setIsPairImage(intToBoolean(param.getInt(key.getKey())));
                break;
            }
        }
    }

    /**
     * Maps each field to its JSON key. The single-object parse visits all of the values, in
     * declaration order.
     */
    private static enum ParamKeys {
        IMAGE_ID("chat_background_image_id"),
        IMAGE_URL("image_url"),
        UPDATED_AT("updated_at"),
        IS_USED("is_used"),
        IS_DELETED("is_deleted"),
        INCENTIVE_TO("incentive_to"),
        ORDER_INDEX("order_index"),
        IS_PAIR_IMAGE("is_pair_image");
        private String mKey;

        private ParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

}
