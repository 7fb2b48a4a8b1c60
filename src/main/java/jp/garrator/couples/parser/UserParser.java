/*
 * Maps profile JSON onto User and Myself records. parseFirstProfile and parseProfile read the me
 * and partner objects plus the couple-level associated_on and anniversary_one_based_count values.
 * They fill Myself through MyselfParser, resolve and save the partner, link the two by partner ID
 * and save Myself. parse, parsePartner and parseMyself differ in how they choose the target
 * record, but each passes every UserParamKeys value through setParam. There a failed key keeps its
 * previous value, except for two keys that fall back to defaults. parse and parsePartner set the
 * timestamps and save; parseMyself only fills fields.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {

    /** ユーザーパラメータキーの種類 */
    private enum UserParamKeys {
        /** ユーザーID */
        USER_ID("user_id"),

        /** ニックネーム */
        NICKNAME("nickname"),

        /** 性別 */
        GENDER("gender"),

        /** 誕生日 */
        BIRTHDAY("dob"),

        /** 星座 */
        CONSTELLATION("constellation"),

        /** 血液型 */
        BLOOD_TYPE("blood_type"),

        /** 出身地ID */
        HOMETOWN_ID("hometown_id"),

        /** 出身地名 */
        HOMETOWN("hometown"),

        /** 現住所ID */
        RESIDENCE_ID("residence_id"),

        /** 現住所地名 */
        RESIDENCE("residence"),

        /** 仕事 */
        OCCUPATION("occupation"),

        /** 休日 */
        HOLIDAY("holiday"),

        /** 趣味 */
        HOBBY("hobby"),

        /** マイブーム */
        MY_FAD("my_fad"),

        /** 好きな色 */
        LIKE_COLOR("like_color"),

        /** 指輪のサイズ */
        RING_SIZE("ring_size"),

        /** 服のサイズ */
        CLOTHING_SIZE("clothing_size"),

        /** プロフィール画像のURL */
        PROFILE_IMAGE_URL("profile_image_url"),

        /** プロフィール背景のURL */
        BACKGROUND_IMAGE_URL("background_image_url"),

        /** 電話番号 */
        TEL("tel"),

        /** ログイン可能かどうか */
        CAN_LOGIN("can_login"),

        /** メッセージ画面上部背景画像のURL */
        TOP_IMAGE_URL("top_image_url"),

        /** 靴のサイズ */
        SHOES_SIZE("shoes_size"),

        /** 記念日の表記方法(1or0) */
        ANNIVERSARY_ONE_BASED_COUNT("anniversary_one_based_count"),

        /** ユーザーのムードの種類 */
        MOOD_ID("mood_id"),

        /** イベント名ID */
        HOME_ANNIVERSARY_EVENT_ID("home_anniversary_event_id"),

        /** イベントした日にち */
        HOME_ANNIVERSARY_START_AT("home_anniversary_start_at"),

        /** イベントの数え方1or0 */
        HOME_ANNIVERSARY_ONE_BASED_COUNT("home_anniversary_one_based_count");

        /**
         * JSON field name setParam reads for this constant.
         */
        private String mKey;

        private UserParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /*
     * Partnerのresponse
     */
    private static final String PARTNER = "partner";

    /*
     * Myselfのresponse
     */
    private static final String ME = "me";

    /*
     * 付き合い始めた日にち
     */
    private static final String ASSOCIATED_ON = "associated_on";

    /*
     * 記念日表記、1か0
     */
    private static final String ANNIVERSARY_ONE_BASED_COUNT = "anniversary_one_based_count";

    /**
     * @param response
     *            解析対象のJsonResponse
     * @return Listには, 一つ目Myself、二つ目Partnerが入っている
     */
    public static List<User> parseFirstProfile(JSONObject response) throws JSONException {
        // All four top-level values are required. A missing me, partner, associated_on or
        // anniversary_one_based_count throws JSONException before anything is parsed or saved.
        List<User> userList = new ArrayList<>();
        JSONObject meJsonObject = response.getJSONObject(ME);
        JSONObject partnerJsonObject = response.getJSONObject(PARTNER);
        long unixTime = response.getLong(ASSOCIATED_ON);
        boolean isOneBased =
                intToBoolean(response.getInt(ANNIVERSARY_ONE_BASED_COUNT));

        // Myself保存する
        Myself myself = MyselfParser.parse(meJsonObject);
        // Partner保存する
        User partner = parse(partnerJsonObject);
        // 付き合い始めた日にちを設定する
        myself.setAssociatedDate(Base.dateFromUnixTime(unixTime));
        // Set after MyselfParser.parse, so the couple-level anniversary_one_based_count is the
        // value that gets saved on Myself.
        myself.setIsOneBase(isOneBased);
        // Here the partner was found by its own user_id in parse, so Myself simply adopts the
        // partner's identity.
        myself.setPartnerId(partner.getIdentity());

        // Myselfは変化する項目があるのでここで保存する
        Myself.save(myself);

        // リストに追加する
        userList.add(myself);
        // Order is fixed: index 0 is Myself and index 1 is the partner.
        userList.add(partner);

        return userList;
    }

    /**
     * @param response
     *            解析対象のJsonResponse
     * @return Listには, 一つ目Myself、二つ目Partnerが入っている
     */
    public static List<User> parseProfile(JSONObject response) throws JSONException {
        List<User> userList = new ArrayList<>();
        JSONObject meJsonObject = response.getJSONObject(ME);
        JSONObject partnerJsonObject = response.getJSONObject(PARTNER);
        long unixTime = response.getLong(ASSOCIATED_ON);
        boolean isOneBased =
                intToBoolean(response.getInt(ANNIVERSARY_ONE_BASED_COUNT));

        // Myself保存する
        Myself myself = MyselfParser.parse(meJsonObject);
        // 付き合い始めた日にちを設定する
        myself.setAssociatedDate(Base.dateFromUnixTime(unixTime));
        myself.setIsOneBase(isOneBased);

        // Partner保存する
        User partner = parsePartner(myself.getPartnerId(), partnerJsonObject);
        // Unlike parseFirstProfile, the partner record is chosen by the partner ID Myself already
        // holds, not by user_id. setParam then writes user_id into that record, so the ID copied
        // back here is the one from the response when present.
        myself.setPartnerId(partner.getIdentity());

        // Myselfは変化する項目があるのでここで保存する
        Myself.save(myself);

        // リストに追加する
        userList.add(myself);
        userList.add(partner);

        return userList;
    }

    /**
     * JSONObjectから解析を行い、結果を保存する
     *
     * @param partnerId
     *            既に保存されているパートナーIdが入っている
     * @param obj
     *            解析する対象のJSONObject
     * @return 保存に成功したUserオブジェクト
     */
    public static User parsePartner(long partnerId, JSONObject obj) {
        // A partnerId of 0 means no partner is known yet and skips the lookup; an ID with no
        // stored record also ends in a new User.
        User user = null;
        // 保存済みのパートナーIDから取得する
        if (partnerId != 0) {
            user = User.findByIdentity(partnerId);
        }
        // DBに保存されていない場合
        if (user == null) {
            // 新規作成を行う
            user = new User();
        }

        // 各情報を格納する
        for (UserParamKeys key : UserParamKeys.values()) {
            // Every key is tried on the chosen record, so absent keys keep the stored values of a
            // partner found in the database.
            try {
                setParam(user, obj, key);
            } catch (JSONException e) {
                // 何もしない
            }
        }

        // 新規作成時は作成日時を設定する
        if (user.getCreatedAt() == null) {
            user.setCreatedAt(new Date());
        }
        // とりあえず更新日時を現在時刻に設定する
        user.setUpdatedAt(new Date());

        // Saved on every call, even when no field changed.
        user.save();

        return user;
    }

    /**
     * Fills an existing Myself in place under the same per-key rules, without setting timestamps
     * or saving; persisting it is left to the caller.
     */
    public static void parseMyself(Myself myself, JSONObject obj) {
        for (UserParamKeys key : UserParamKeys.values()) {
            try {
                setParam(myself, obj, key);
            } catch (JSONException e) {
                // 何もしない
            }
        }
    }

    /**
     * JSONObjectから解析を行い、結果を保存する
     *
     * @param obj
     *            解析する対象のJSONObject
     * @return 保存に成功したUserオブジェクト
     */
    public static User parse(JSONObject obj) {
        User user = null;
        // When user_id is missing or not a number, both lookups are skipped and a new User is
        // built, and setParam then sets no identity either.
        try {
            // identityからUserを取得する
            long identity = obj.getLong(UserParamKeys.USER_ID.getKey());
            // A user_id with no stored user falls back to the record stored under identity -1.
            // setParam then overwrites that record's identity with the real user_id, so this user
            // takes it over.
            user = User.findByIdentity(identity);

            if (user == null) {
                // 見つからない場合はID -1 のユーザーを取得する
                user = User.findByIdentity(-1L);
            }

        } catch (JSONException e) {
            // 何もしない
        }

        // DBに保存されていない場合
        if (user == null) {
            // 新規作成を行う
            user = new User();
        }

        // 各情報を格納する
        for (UserParamKeys key : UserParamKeys.values()) {
            try {
                setParam(user, obj, key);
            } catch (JSONException e) {
                // 何もしない
            }
        }

        // 新規作成時は作成日時を設定する
        if (user.getCreatedAt() == null) {
            user.setCreatedAt(new Date());
        }
        // とりあえず更新日時を現在時刻に設定する
        user.setUpdatedAt(new Date());

        user.save();

        return user;
    }

    /**
     * 1をtrue、それ以外をfalseに変換する
     *
     * @param value
     *            変換される値
     * @return 変換結果
     */
    private static boolean intToBoolean(int value) {
        // Only 1 is true; 0, 2 and -1 all give false.
        return (value == 1);
    }

    /**
     * Userに対して各種情報を格納する
     *
     * @param user
     *            格納対象のUserオブジェクト
     * @param obj
     *            格納元のJSONObject
     * @param key
     *            格納対象のパラメータキー
     * @throws JSONException
     */
    private static void setParam(User user, JSONObject obj, UserParamKeys key)
            throws JSONException {
        // Most cases use throwing getters, so a missing key reaches the caller's catch and the
        // field keeps its old value. Constants with no case, such as CAN_LOGIN, change nothing.
        switch (key) {
            case USER_ID:
                user.setIdentity(obj.getLong(key.getKey()));
                break;
            case NICKNAME:
                user.setNickname(obj.getString(key.getKey()));
                break;
            case GENDER:
                user.setGender(obj.getString(key.getKey()));
                break;
            case BIRTHDAY:
                // dob is read with getLong, so a fractional timestamp is truncated before
                // conversion.
                user.setBirthday(Base.dateFromUnixTime(obj.getLong(key.getKey())));
                break;
            case CONSTELLATION:
                user.setConstellation(obj.getString(key.getKey()));
                break;
            case BLOOD_TYPE:
                user.setBloodTypeId(obj.getInt(key.getKey()));
                break;
            case HOMETOWN_ID:
                user.setHometownId(obj.getInt(key.getKey()));
                break;
            case HOMETOWN:
                user.setHometown(obj.getString(key.getKey()));
                break;
            case RESIDENCE_ID:
                user.setResidenceId(obj.getInt(key.getKey()));
                break;
            case RESIDENCE:
                user.setResidence(obj.getString(key.getKey()));
                break;
            case OCCUPATION:
                user.setOccupation(obj.getString(key.getKey()));
                break;
            case HOLIDAY:
                user.setHoliday(obj.getString(key.getKey()));
                break;
            case HOBBY:
                user.setHobby(obj.getString(key.getKey()));
                break;
            case MY_FAD:
                user.setMyFad(obj.getString(key.getKey()));
                break;
            case LIKE_COLOR:
                user.setLikeColor(obj.getString(key.getKey()));
                break;
            case RING_SIZE:
                user.setRingSize(obj.getString(key.getKey()));
                break;
            case CLOTHING_SIZE:
                user.setClothingSize(obj.getString(key.getKey()));
                break;
            case PROFILE_IMAGE_URL:
                user.setImageUrl(obj.getString(key.getKey()));
                break;
            case BACKGROUND_IMAGE_URL:
                user.setBackgroundImageUrl(obj.getString(key.getKey()));
                break;
            case TEL:
                user.setTelNumber(obj.getString(key.getKey()));
                break;
            case TOP_IMAGE_URL:
                user.setTopImageUrl(obj.getString(key.getKey()));
                break;
            case SHOES_SIZE:
                user.setShoesSize(obj.getString(key.getKey()));
                break;
            case ANNIVERSARY_ONE_BASED_COUNT:
                // boolean型へ変換
                boolean flag = intToBoolean(obj.getInt(key.getKey()));
                user.setIsOneBase(flag);
                break;
            case MOOD_ID:
                try {
                    // mood_id is always written: a missing or non-int value stores -1 instead of
                    // keeping the previous mood.
                    user.setMoodId(obj.getInt(key.getKey()));
                } catch (JSONException je) {
                    // 取得できない場合は-1を設定する
                    user.setMoodId(-1L);
                }
                break;
            case HOME_ANNIVERSARY_EVENT_ID:
                try {
                    // A missing home_anniversary_event_id stores 0, so an old event ID is cleared
                    // rather than kept. home_anniversary_start_at below has no such fallback and
                    // keeps its old date.
                    user.setHomeAnniversaryEventId(obj.getLong(key.getKey()));
                } catch (JSONException je) {
                    // 取得できない場合は0を設定する
                    user.setHomeAnniversaryEventId(0L);
                }
                break;
            case HOME_ANNIVERSARY_START_AT:
                user.setHomeAnniversaryStartAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
                break;
            case HOME_ANNIVERSARY_ONE_BASED_COUNT:
                user.setHomeAnniversaryOneBasedCount(intToBoolean(obj.getInt(key.getKey())));
                break;
        }
    }
}
