/*
 * Turns talk-message JSON from the server into TalkMessage records and stores them. parse reuses a
 * stored message found by chat_id, or else by display_at, and otherwise starts a new one. It then
 * passes every TalkMessageParamKeys value through setParam, so keys absent from the JSON leave the
 * stored values as they were. parseTalkMessage saves one result. parseTalkMessages saves a batch
 * from the data array and then, in one database transaction, attaches each message to a
 * TalkMessageGroup for its date and rewrites its TalkMessageLink rows. Two helpers read top-level
 * timestamps and fall back to 0.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageGroup;
import jp.garrator.couples.model.TalkMessageLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージ関連のJSON解析を行う <br />
 *
 */
public class TalkMessageParser extends BaseParser {

    /**
     * パラメータキーの種類 <br />
     *
     */
    public enum TalkMessageParamKeys {
        /** メッセージが自分から送信されたものかどうか */
        KEY_IS_FROM_ME("is_from_me"),

        /** メッセージが未読かどうか */
        KEY_IS_UNREAD("is_unread"),

        /** メッセージID */
        KEY_CHAT_ID("chat_id"),

        /** タイムスタンプ(Double) */
        KEY_DISPLAY_AT("display_at"),

        /** メッセージ(文字) */
        KEY_MESSAGE_TEXT("message_text"),

        /** メッセージ(スタンプ) */
        KEY_STICKER_ID("sticker_id"),

        /** メッセージ(画像) */
        KEY_IMAGE_URL("image_url"),

        /** メッセージ(音声) */
        KEY_AUDIO_URL("audio_url"),

        /** メッセージ(動画) */
        KEY_MOVIE_URL("movie_url"),

        /** メッセージ(サムネイル画像) */
        KEY_THUMBNAIL_IMAGE_URL("thumbnail_image_url"),

        /** メッセージ(位置情報:住所) */
        KEY_ADDRESS("address"),

        /** メッセージ(位置情報:緯度) */
        KEY_LATITUDE("latitude"),

        /** メッセージ(位置情報:経度) */
        KEY_LONGITUDE("longitude"),

        /** メッセージ(音声の再生時間) */
        KEY_DURATION("duration"),

        /** お気に入り登録されているかどうか */
        KEY_FAVORITE("is_favorite"),

        /** お気に入りから登録されたメッセージかどうか */
        KEY_IS_UPDATED_BY_FAVORITES("is_updated_by_favorites"),

        /** 画像画面から登録されたメッセージかどうか */
        KEY_IS_UPDATED_BY_IMAGES("is_updated_by_images"),

        /** トーク画面から登録されたメッセージかどうか */
        KEY_IS_UPDATED_BY_TALK("is_updated_by_talk"),

        /** ストリーム画面から登録されたメッセージかどうか */
        KEY_IS_UPDATED_BY_STREAMS("is_updated_by_streams"),

        /** リンク情報が含まれるメッセージかどうか */
        KEY_IS_LINK("link"),

        /** メッセージが削除されているかどうか */
        KEY_IS_DELETED_AT_CHAT("is_deleted_at_chat"),

        /** メッセージタイプ */
        KEY_TYPE("type"),

        /** いつも君を想うタイプのメッセージを取得 */
        KEY_THINKING_OF_YOU("thinking_of_you"),

        /** to partner's size of heart */
        KEY_SIZE("size");

        /**
         * JSON field name this constant stands for; parse and setParam pass it to the JSONObject
         * getters.
         */
        private String mKey;

        private TalkMessageParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * JSONObjectから解析を行う
     *
     * @param tmJsonObject
     *            JSON解析対象のJSONObject
     * @param flag
     *            どの画面から取得されたメッセージ情報かを表すフラグ
     * @return TalkMessageオブジェクト
     * @throws JSONException
     */
    private static synchronized TalkMessage parse(JSONObject tmJsonObject,
            TalkMessage.MessageUpdatedByFlags flag) throws JSONException {
        TalkMessage talkMessage = null;

        // IDからTalkMessageを取得する
        long identity = tmJsonObject.optLong(TalkMessageParamKeys.KEY_CHAT_ID.getKey());
        // optLong yields 0 when chat_id is missing or not a number, so 0 is treated as having no
        // ID and the identity lookup is skipped.
        if (identity != 0)
            talkMessage = TalkMessage.findByIdentity(identity);

        // IDで見つからない場合
        if (talkMessage == null) {

            // displayAtからTalkMessageを取得する
            Date displayAt = Base.dateFromUnixTime(tmJsonObject
                    .getDouble(TalkMessageParamKeys.KEY_DISPLAY_AT.getKey()));
            // display_at is read with a throwing getter. When the ID lookup fails and display_at
            // is also missing, the JSONException leaves parse before any message is built. For
            // example, no chat_id and no display_at throws here, while a chat_id of 42 that is
            // found in the database never reaches this line.
            talkMessage = TalkMessage.findByDisplayAt(displayAt);
        }

        // 取得できない場合
        if (talkMessage == null) {
            // 新規作成を行う
            talkMessage = new TalkMessage();
        }

        // 各情報を格納する
        for (TalkMessageParamKeys key : TalkMessageParamKeys.values()) {
            // Each key is applied on its own and its JSONException is swallowed, so a missing or
            // mistyped field only skips that field. Declaration order matters. Text is written by
            // message_text, sticker_id and address, and contentUrl by the image, audio and movie
            // URLs, so the last present key wins. With both message_text and address present, the
            // text ends up as the address.
            try {
                setParam(talkMessage, tmJsonObject, key, flag);
            } catch (JSONException e) {
                // 何もしない
            }
        }

        // どの画面から取得された情報か調べる
        switch (flag) {
            // Only the flag for the current screen is set. Flags set to true by earlier parses of
            // the same stored message are not reset here.
            case TALK:
                talkMessage.setUpdatedByTalk(true);
                break;
            case FAVORITES:
                talkMessage.setUpdatedByFavorites(true);
                break;
            case IMAGES:
                talkMessage.setUpdatedByImages(true);
                break;
            case STREAM:
                talkMessage.setUpdatedByStreams(true);
                break;
            default:
                break;
        }

        // 状態を送信済みにする
        talkMessage.setState(TalkMessage.State.SENT);

        // Never null, because a new TalkMessage is created when both lookups miss.
        return talkMessage;
    }

    /**
     * TalkMessageに対して各種情報を格納する
     *
     * @param talkMessage
     *            格納対象のTalkMessageオブジェクト
     * @param obj
     *            格納元のJSONObject
     * @param key
     *            格納対象のパラメータキー
     * @param flag
     *            MessageUpdatedByFlags
     *            どの画面から取得されたメッセージ情報かを表すフラグ
     * @throws JSONException
     */
    private static void setParam(TalkMessage talkMessage, JSONObject obj, TalkMessageParamKeys key,
            TalkMessage.MessageUpdatedByFlags flag) throws JSONException {
        // Each case reads its field with a throwing getter, so a missing key raises JSONException
        // to the loop in parse and the field keeps its previous value. Constants with no case
        // here, such as the is_updated_by keys and KEY_SIZE, change nothing. KEY_SIZE is read only
        // inside the thinking_of_you object.
        switch (key) {
            case KEY_IS_FROM_ME:
                talkMessage.setFromMe(intToBoolean(obj.getInt(key.getKey())));
                break;
            case KEY_IS_UNREAD:
                talkMessage.setUnRead(intToBoolean(obj.getInt(key.getKey())));
                break;
            case KEY_DISPLAY_AT:
                // Uses the same Base.dateFromUnixTime conversion as the display_at lookup in
                // parse, so the stored date matches the one searched for.
                Date date = Base.dateFromUnixTime(obj.getDouble(key.getKey()));
                talkMessage.setDisplayAt(date);
                break;
            case KEY_MESSAGE_TEXT:
                talkMessage.setText(obj.getString(key.getKey()));
                break;
            case KEY_IMAGE_URL:
                talkMessage.setContentUrl(obj.getString(key.getKey()));
                break;
            case KEY_AUDIO_URL:
                talkMessage.setContentUrl(obj.getString(key.getKey()));
                break;
            case KEY_ADDRESS:
                talkMessage.setText(obj.getString(key.getKey()));
                break;
            case KEY_MOVIE_URL:
                talkMessage.setContentUrl(obj.getString(key.getKey()));
                break;
            case KEY_THUMBNAIL_IMAGE_URL:
                talkMessage.setContentThumbnailUrl(obj.getString(key.getKey()));
                break;
            case KEY_LATITUDE:
                talkMessage.setLatitude(obj.getDouble(key.getKey()));
                break;
            case KEY_LONGITUDE:
                talkMessage.setLongitude(obj.getDouble(key.getKey()));
                break;
            case KEY_DURATION:
                talkMessage.setDuration(obj.getInt(key.getKey()));
                break;
            case KEY_CHAT_ID:
                // Overwrites the identity with chat_id, so a message that was matched by
                // display_at alone takes the server ID here.
                talkMessage.setIdentity(obj.getLong(key.getKey()));
                break;
            case KEY_FAVORITE:
                talkMessage.setFavorite(intToBoolean(obj.getInt(key.getKey())));
                break;
            case KEY_STICKER_ID:
                talkMessage.setText(obj.getString(key.getKey()));
                break;
            case KEY_IS_LINK:
                // link may be an array, a single object or absent. optJSONArray returns null for
                // anything that is not an array, which sends a single object to the branch below.
                JSONArray linkArray = obj.optJSONArray(key.getKey());
                if (linkArray != null) {
                    List<Link> linkList = LinkParser.parse(linkArray);
                    talkMessage.setLinkList(linkList);
                } else {
                    if (obj.has(key.getKey())) {
                        // A link value that is neither an array nor an object makes getJSONObject
                        // throw, and the message keeps its existing link list.
                        JSONObject linkObject = obj.getJSONObject(key.getKey());
                        Link link = LinkParser.parse(linkObject);
                        if (link != null) {
                            // The single-object branch saves the parsed Link itself and wraps it
                            // in a one-element list. When LinkParser returns null, the existing
                            // list is kept.
                            link.save();
                            List<Link> linkList = new ArrayList<>();
                            linkList.add(link);
                            talkMessage.setLinkList(linkList);
                        }
                    } else {
                        // With no link key at all the list is cleared, so parseTalkMessages later
                        // writes no new TalkMessageLink rows for this message.
                        talkMessage.setLinkList(null);
                    }
                }
                break;
            case KEY_IS_DELETED_AT_CHAT:
                talkMessage.setIsDeletedAtChat(intToBoolean(obj.getInt(key.getKey())));
                break;
            case KEY_TYPE:
                // お気に入りから取得したメッセージではkindを更新しない
                if (flag != TalkMessage.MessageUpdatedByFlags.FAVORITES) {
                    talkMessage.setKind(TalkMessage.Kind.getKind(obj.getString(key.getKey())));
                }
                break;
            case KEY_THINKING_OF_YOU:
                // Requires a nested thinking_of_you object holding an int size; if either is
                // missing, the JSONException leaves the heart size untouched. For example,
                // {"thinking_of_you":{"size":2}} passes 2 to HeartSize.valueOf.
                JSONObject thinkingOfYouObject =
                        obj.getJSONObject(TalkMessageParamKeys.KEY_THINKING_OF_YOU.getKey());
                talkMessage.setHeartSize(TalkMessage.HeartSize.valueOf(thinkingOfYouObject
                        .getInt(TalkMessageParamKeys.KEY_SIZE.getKey())));
                break;
        }
    }

    /**
     * JSONObjectから解析を行い、結果を保存する
     *
     * @param jsonObject
     *            解析対象のJSONObject
     * @param flag
     *            どの画面からリクエストされたものか
     * @return 保存に成功したTalkMessageオブジェクト
     * @throws JSONException
     */
    public static TalkMessage parseTalkMessage(JSONObject jsonObject,
            TalkMessage.MessageUpdatedByFlags flag) throws JSONException {
        // parse holds the class lock only while building the message, so this save runs after the
        // lock is released. Unlike parseTalkMessages, no group or TalkMessageLink rows are
        // touched.
        TalkMessage talkMessage = parse(jsonObject, flag);
        talkMessage.save();
        return talkMessage;
    }

    /**
     * JSONObjectから解析を行い、結果を保存する
     *
     * @param jsonObject
     *            解析対象のJSONObject
     * @param flag
     *            どの画面からリクエストされたものか
     * @return 保存に成功したTalkMessageオブジェクトのリスト
     * @throws JSONException
     */
    public static synchronized List<TalkMessage> parseTalkMessages(JSONObject jsonObject,
            TalkMessage.MessageUpdatedByFlags flag) throws JSONException {
        List<TalkMessage> talkMessageList;
        try {
            // The messages must sit in a data array. A missing data key or a non-object element
            // throws and stops the loop, but messages saved before that point stay saved.
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            talkMessageList = new ArrayList<>(jsonArray.length());
            for (int i = 0, s = jsonArray.length(); i < s; i++) {
                // Each message is saved as soon as it is parsed, outside the transaction below.
                TalkMessage talkMessage = TalkMessageParser.parse(jsonArray.getJSONObject(i), flag);
                if (talkMessage != null) {
                    talkMessage.save();
                    talkMessageList.add(talkMessage);
                }
            }

        } catch (JSONException je) {
            throw je;
        }

        /*
         * データベースにある、取得したメッセージリストの日付に該当するグループと紐付ける
         */
        ActiveAndroid.beginTransaction();
        // setTransactionSuccessful is reached only if every message completes. The finally block
        // always ends the transaction, so after an exception it is ended without the success mark.
        try {
            for (TalkMessage talkMessage : talkMessageList) {
                // Groups are matched by the message's displayAt through findByDate; when none
                // exists, a new group for that date is created and saved first.
                TalkMessageGroup talkMessageGroup =
                        TalkMessageGroup.findByDate(talkMessage.getDisplayAt());
                // なければ作成する
                if (talkMessageGroup == null) {
                    talkMessageGroup = new TalkMessageGroup();
                    talkMessageGroup.setDate(talkMessage.getDisplayAt());
                    talkMessageGroup.save();
                }

                // トークメッセージが存在するグループの日付がisDeletedされる場合は戻す
                if (TalkMessage.hasTalkMessagesAt(talkMessage.getDisplayAt())) {
                    if (talkMessageGroup.isDeleted()) {
                        talkMessageGroup.setIsDeleted(false);
                        talkMessageGroup.save();
                    }
                } else {
                    // isDeletedにする
                    if (!talkMessageGroup.isDeleted()) {
                        talkMessageGroup.setIsDeleted(true);
                        talkMessageGroup.save();
                    }
                }

                // The message is saved a second time so the group reference is stored.
                talkMessage.setTalkMessageGroup(talkMessageGroup);
                talkMessage.save();

                // リンクを保存する
                // まずは古いリンクを削除する
                List<Link> deleteLinks =
                        TalkMessageLink.findLinkByTalkMessageDisplayAt(talkMessage.getDisplayAt());
                // Old link rows are found by the message's displayAt rather than by its ID, and
                // each one is deleted by displayAt and link identity before the current list is
                // written.
                if (deleteLinks != null) {
                    for (Link link : deleteLinks) {
                        TalkMessageLink.deleteByTalkMessageAndLinkIdentity(
                                talkMessage.getDisplayAt(), link.getIdentity());
                    }
                }

                // 新しいリンクを保存する
                List<Link> linkList = talkMessage.getLinkList();
                // An empty or null link list leaves the message with no link rows after the
                // deletion above.
                if (linkList != null && linkList.size() > 0) {
                    for (Link link : linkList) {
                        // `talk_message_link`モデルを作成する
                        TalkMessageLink talkMessageLink =
                                TalkMessageLink.findByTalkMessageAndLinkIdentity(
                                        talkMessage.getDisplayAt(), link.getIdentity());
                        // Because an existing row is reused, a link listed twice in the same
                        // message ends up as one row, not two.
                        if (talkMessageLink == null) {
                            talkMessageLink = new TalkMessageLink();
                        }
                        talkMessageLink.setTalkMessageDisplayAt(talkMessage.getDisplayAt());
                        talkMessageLink.setLinkIdentity(link.getIdentity());
                        talkMessageLink.save();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Messages come back in the order of the data array.
        return talkMessageList;
    }

    /**
     * Parse the 'responded_at' UNIXTIME.
     *
     * @param jsonObject
     *            Target JSON object.
     * @return The 'responded_at' UNIXTIME.
     */
    public static double getRespondedAt(JSONObject jsonObject) {
        // 0 is also the result for a missing or non-numeric responded_at, so callers cannot tell
        // it apart from a real 0 timestamp.
        double respondedAt = 0;
        try {
            respondedAt = jsonObject.getDouble("responded_at");
        } catch (JSONException e) {
            // 何もしない
        }
        return respondedAt;
    }

    /**
     * Parse the 'partner_last_read_at' UNIXTIME.
     *
     * @param jsonObject
     *            Target JSON object.
     * @return The 'partner_last_read_at' UNIXTIME.
     */
    public static double getPartnerLastReadAt(JSONObject jsonObject) {
        // Falls back to 0 in the same way when partner_last_read_at is missing or not a number.
        double partnerLastReadAt = 0;
        try {
            partnerLastReadAt = jsonObject.getDouble("partner_last_read_at");
        } catch (JSONException e) {
            // 何もしない
        }
        return partnerLastReadAt;
    }

}
