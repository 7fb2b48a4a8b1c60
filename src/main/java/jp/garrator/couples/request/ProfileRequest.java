/*
 * Sends profile reads and updates to the server and turns some of the replies into User objects.
 * Each method builds a string map of form fields keyed by the constants below. Plain fields go
 * through the inherited centralJsonObjectDispatcher, and bitmaps go through ImageDispatcher. Reads
 * and plain updates return the raw JSONObject to the caller. The image, top-image and
 * first-profile updates parse the "me" and "partner" objects and return them as a two-element
 * list. One shared instance comes from getInstance.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.parser.MyselfParser;
import jp.garrator.couples.parser.UserParser;
import jp.garrator.couples.request.asyncTask.ImageDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィールをサーバーにリクエストするクラス
 */
public class ProfileRequest extends BaseRequest{

    /**
     * Form-field keys for the profile requests; ASSOCIATED_ON, ME and PARTNER are also read back
     * from the JSON responses.
     */
    public static final String NICKNAME = "nickname";
    public static final String MAIL = "mail";
    public static final String PASSWORD = "password";
    public static final String PARTNER_TEL = "partner_tel";
    public static final String TEL = "tel";
    public static final String PROFILE_IMAGE_URL = "profile_image_url";
    /**
     * Field name under which updateProfileImage hands the profile bitmap to ImageDispatcher.
     */
    public static final String PROFILE_IMAGE_DATE = "profile_image_data";
    /**
     * Field name under which updateBackgroundImage hands the background bitmap to ImageDispatcher.
     */
    public static final String BACKGROUND_IMAGE_DATE = "background_image_data";
    public static final String USER_ID = "user_id";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "dob";
    /**
     * Private keys cannot be referenced outside this class; each one is used by one or two of the
     * update methods below.
     */
    private static final String CONSTELLATION = "constellation";
    public static final String BLOOD_TYPE = "blood_type";
    public static final String HOMETOWN = "hometown";
    public static final String HOMETOWN_ID = "hometown_id";
    public static final String RESIDENCE = "residence";
    public static final String RESIDENCE_ID = "residence_id";
    private static final String OCCUPATION = "occupation";
    public static final String HOLIDAY = "holiday";
    public static final String HOBBY = "hobby";
    public static final String MY_FAD = "my_fad";
    public static final String LIKE_COLOR = "like_color";
    public static final String RING_SIZE = "ring_size";
    private static final String SHOES_SIZE = "shoes_size";
    public static final String CLOTHING_SIZE = "clothing_size";
    public static final String ASSOCIATED_ON = "associated_on";
    private static final String ANNIVERSARY_ONE_BASED_COUNT =
            "anniversary_one_based_count";
    private static final String TOP_PHOTO_ID = "top_photo_id";
    private static final String PROMOTION_CODE = "promotion_code";
    private static final String TOP_IMAGE_DATA = "top_image_data";
    /**
     * Sent by both top-image updates to say whether the partner's top image changes as well.
     */
    private static final String UPDATE_WITH_PAERTNER = "update_top_image_with_partner";
    /**
     * Top-level response keys holding the signed-in user's object and the partner's object.
     */
    public static final String ME = "me";
    public static final String PARTNER = "partner";
    public static final String MOOD_ID = "mood_id";
    /**
     * Keys used only by updateHomeAnniversary.
     */
    public static final String HOME_ANNIVERSARY_EVENT_ID = "home_anniversary_event_id";
    public static final String HOME_ANNIVERSARY_START_AT = "home_anniversary_start_at";
    public static final String HOME_ANNIVERSARY_ONE_BASED_COUNT
            = "home_anniversary_one_based_count";

    /** どこのアクティビティからも参照できる唯一のインスタンス */
    private static ProfileRequest ourInstance = null;

    /**
     * Lazy singleton: the context is used only on the first call, and later calls return the same
     * instance whatever context they pass.
     */
    public static ProfileRequest getInstance(Context context) {
        if( ourInstance == null ) {
            // set a context
            ourInstance = new ProfileRequest(context);
        }
        return ourInstance;
    }

    /**
     * privateコンストラクタ
     */
    private ProfileRequest(Context context) {
        // The context goes to BaseRequest; the image uploads later pass getContext() on to
        // ImageDispatcher.
        super(context);
    }

    /**
     * プロフィールリストを取得するリクエスト
     *
     * @param success
     * @param failure
     */
    public void getProfile(final RequestListener.SuccessListener<JSONObject> success,
            final RequestListener.FailureListener failure) {
        // Sends an empty parameter map, and the JSONObject reaches the caller unparsed.
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_LIST);
        Map<String, String> parameters = new HashMap<String, String>();

        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

    /**
     * プロフィール更新のリクエスト
     */
    public void updateFirstProfile(String nickname,
            long associatedDate, String promoCode,
            final RequestListener.SuccessListener<List<User>> success,
            RequestListener.FailureListener failure) {
        // Every update method here posts to this same PROFILE_UPDATE URL, so which profile fields
        // change depends only on which keys are in the map.
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(NICKNAME, nickname);
        // The long is sent as its decimal string as given, e.g. 1400000000 becomes "1400000000";
        // no Date conversion happens here, unlike in update.
        parameters.put(ASSOCIATED_ON, String.valueOf(associatedDate));
        // The promotion code is sent only by this first-profile call.
        parameters.put( PROMOTION_CODE, promoCode );

        super.centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getJSONObject throws JSONException when "me" or "partner" is absent, and
                    // that is caught below, so success is reached only when both objects parse.
                    JSONObject meObj = response.getJSONObject(ME);
                    Myself myself = MyselfParser.parse(meObj);
                    // When the reply carries associated_on, it is read as Unix time, set on myself
                    // and saved at once through the static Myself.save, before the partner is
                    // parsed.
                    if(response.has(ASSOCIATED_ON)) {
                        long associatedOn = response.getLong(ASSOCIATED_ON);
                        myself.setAssociatedDate(Base.dateFromUnixTime(associatedOn));
                        Myself.save(myself);
                    }
                    JSONObject partnerObj = response.getJSONObject(PARTNER);
                    // The partner is parsed with the partner id that myself carried in its own
                    // JSON; that id is replaced a few lines below.
                    User partner = UserParser.parsePartner(
                            myself.getPartnerId(), partnerObj);

                    // Fixed order: index 0 is the signed-in user and index 1 the partner; the
                    // other User-list methods in this class keep the same order.
                    List<User> users = new ArrayList<User>();
                    users.add(myself);
                    users.add(partner);

                    // The stored partner id is then taken from the parsed partner itself and saved
                    // again, so the local Myself points at the partner the server returned.
                    myself.setPartnerId( partner.getIdentity() );
                    myself.save();

                    success.onResponse(users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failure);
    }

    /**
     * トップイメージを変更するリクエスト
     * @param bitmap
     * @param withPartner　パートナーのトップイメージも変更する場合はtrue
     * @param successListener
     * @param failureListener
     */
    public void updateTopImageWithData(
            Bitmap bitmap,
            boolean withPartner,
            final RequestListener.SuccessListener<List<User>> successListener,
            final RequestListener.FailureListener failureListener) {

        // Same update URL, but the body carries a bitmap rather than only text fields.
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);

        Map<String, String> params = new HashMap<String, String>();
        // The flag travels as the string form of ParameterHelper.booleanToInt(withPartner).
        params.put(UPDATE_WITH_PAERTNER,
                String.valueOf(ParameterHelper.booleanToInt(withPartner)));

        // ImageDispatcher sends the bitmap under top_image_data together with the flag, and its
        // JSON reply comes back to the listener below.
        ImageDispatcher.execute(getContext(),  url, TOP_IMAGE_DATA, bitmap,
                params, new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meObj = response.getJSONObject(ME);
                            // Unlike updateFirstProfile, the parsed users are handed on without
                            // being saved here.
                            Myself myself = MyselfParser.parse(meObj);
                            JSONObject partnerObj = response.getJSONObject(PARTNER);
                            User partner = UserParser.parsePartner(
                                    myself.getPartnerId(), partnerObj);

                            List<User> users = new ArrayList<User>();
                            users.add(myself);
                            users.add(partner);

                            successListener.onResponse(users);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, failureListener, null);
    }

    /**
     * トップイメージとして既存の画像を設定するリクエスト
     * @param photoId
     * @param withPartner    パートナーにも設定
     * @param successListener
     * @param failureListener
     */
    public void updateTopImageWithPhotoId(
            long photoId,
            boolean withPartner,
            final RequestListener.SuccessListener<List<User>> successListener,
            final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);
        Map<String, String> parameters = new HashMap<String, String>();
        // Instead of uploading a bitmap, an existing photo is chosen by its id, so the normal JSON
        // dispatcher is enough.
        parameters.put(TOP_PHOTO_ID, String.valueOf(photoId));
        parameters.put(UPDATE_WITH_PAERTNER,
                String.valueOf(ParameterHelper.booleanToInt(withPartner)));

        super.centralJsonObjectDispatcher(url, parameters,
                new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meObj = response.getJSONObject(ME);
                            Myself myself = MyselfParser.parse(meObj);
                            JSONObject partnerObj = response.getJSONObject(
                                    PARTNER);
                            User partner = UserParser.parsePartner(
                                    myself.getPartnerId(), partnerObj);

                            List<User> users = new ArrayList<User>();
                            users.add(myself);
                            users.add(partner);
                            successListener.onResponse(users);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, failureListener);
    }

    /**
     * プロフィール画像アップロードのリクエスト
     * @param profile_image_data
     * @param successListener
     * @param failureListener
     */
    public void updateProfileImage(Bitmap profile_image_data,
                                      final RequestListener.SuccessListener<List<User>> successListener,
                                      final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);
        // The map stays empty, so the only field sent is the bitmap under profile_image_data.
        Map<String, String> parameters = new HashMap<String, String>();
        ImageDispatcher.execute(getContext(),  url, PROFILE_IMAGE_DATE, profile_image_data, parameters,
                new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meObj = response.getJSONObject(ME);
                            Myself myself = MyselfParser.parse(meObj);
                            JSONObject partnerObj = response.getJSONObject(PARTNER);
                            User partner = UserParser.parsePartner(
                                    myself.getPartnerId(), partnerObj);

                            List<User> users = new ArrayList<User>();
                            users.add(myself);
                            users.add(partner);

                            // Callers get the same [myself, partner] list as from the top-image
                            // updates.
                            successListener.onResponse(users);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, failureListener, null);
    }

    /**
     * 背景画像を変更
     * @param background_image_data
     * @param successListener
     * @param failureListener
     */
    public void updateBackgroundImage(Bitmap background_image_data,
                                      final RequestListener.SuccessListener<List<User>> successListener,
                                      final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);
        // As in updateProfileImage, no extra fields are sent; only the bitmap goes, under
        // background_image_data.
        Map<String, String> parameters = new HashMap<String, String>();
        ImageDispatcher.execute(getContext(),  url, BACKGROUND_IMAGE_DATE, background_image_data, parameters,
                new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meObj = response.getJSONObject(ME);
                            Myself myself = MyselfParser.parse(meObj);
                            JSONObject partnerObj = response.getJSONObject(PARTNER);
                            User partner = UserParser.parsePartner(
                                    myself.getPartnerId(), partnerObj);

                            List<User> users = new ArrayList<User>();
                            users.add(myself);
                            users.add(partner);

                            successListener.onResponse(users);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, failureListener, null);
    }

    /**
     * ユーザーのプロフィールを変更するリクエスト
     */
    public void update(
            User user,
            Date associatedDate,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        // Sends the whole editable profile in one request; each getter's value is put as returned.
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);

        Map<String, String> params = new HashMap<String, String>();
        params.put(NICKNAME, user.getNickname());
        // HashMap accepts null values, so a null getter result is put as a null entry rather than
        // being left out.
        params.put(GENDER, user.getGender());

        // Birthday is optional: with no date, the dob key is left out entirely instead of being
        // sent empty.
        if( user.getBirthday() != null ) {
            params.put( BIRTHDAY, String.valueOf( Base.dateToUnixTime(user.getBirthday()) ) );
        }
        params.put( CONSTELLATION, user.getConstellation() );
        // Blood type goes as its numeric id in decimal form, not as text.
        params.put( BLOOD_TYPE, String.valueOf( user.getBloodTypeId() ) );
        params.put( HOMETOWN, user.getHometown() );
        params.put( RESIDENCE, user.getResidence() );
        params.put( OCCUPATION, user.getOccupation() );
        params.put( HOLIDAY, user.getHoliday() );
        params.put( HOBBY, user.getHobby() );
        params.put( MY_FAD, user.getMyFad() );
        params.put( LIKE_COLOR, user.getLikeColor() );
        params.put( RING_SIZE, user.getRingSize() );
        params.put( SHOES_SIZE, user.getShoesSize() );
        params.put( CLOTHING_SIZE, user.getClothingSize() );
        // The associated date comes separately from the user and, like the birthday, is converted
        // with Base.dateToUnixTime and omitted when null.
        if( associatedDate != null ) {
            params.put( ASSOCIATED_ON,
                    String.valueOf( Base.dateToUnixTime(associatedDate)) );
        }
        params.put( TEL, user.getTelNumber() );
        // The user's one-based flag is sent under anniversary_one_based_count through
        // booleanToInt.
        params.put( ANNIVERSARY_ONE_BASED_COUNT,
                String.valueOf( ParameterHelper.booleanToInt( user.isOneBase() ) ));
        String moodStr = "";
        // A mood id of -1 is sent as an empty string, and any other id, e.g. 3, as "3"; the
        // initial empty string is overwritten in both branches.
        if(user.getMoodId() == -1) {
            moodStr = "";
        } else {
            moodStr = String.valueOf(user.getMoodId());
        }
        params.put(MOOD_ID, moodStr);

        super.centralJsonObjectDispatcher( url, params, successListener,
                failureListener);
    }

    /**
     * パートナーの電話番号を変更するリクエスト
     */
    public void updatePartnerTel(
            User partner,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);

        Map<String, String> params = new HashMap<String, String>();
        // Only the partner's telephone number is sent; nothing else on the partner object is read.
        params.put(PARTNER_TEL, partner.getTelNumber());

        super.centralJsonObjectDispatcher( url, params, successListener,
                failureListener);
    }

    /**
     * ログイン用アドレス、パスワードを変更するリクエスト
     */
    public void updateLoginInfo(
            String mail,
            String password,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);

        Map<String, String> params = new HashMap<String, String>();
        // Both keys are put in every call, so mail and password always travel together in one
        // request.
        params.put(MAIL, mail);
        params.put(PASSWORD, password);

        super.centralJsonObjectDispatcher( url, params, successListener,
                failureListener);
    }

    /**
     * 記念日を変更するリクエスト
     * @param eventId
     * @param startAt
     * @param one_based_count
     * @param successListener
     * @param failureListener
     */
    public void updateHomeAnniversary(
            long eventId,
            Date startAt,
            boolean one_based_count,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.PROFILE_UPDATE);
        Map<String, String> params = new HashMap<String, String>();

        // An event id of 0 is sent as an empty string, and any other id, e.g. 12, as "12".
        if( eventId != 0 ) {
            params.put( HOME_ANNIVERSARY_EVENT_ID, String.valueOf(eventId));
        } else {
            params.put( HOME_ANNIVERSARY_EVENT_ID, "" );
        }

        // A null start date is sent as "0"; otherwise the date becomes Unix time through
        // Base.dateToUnixTime.
        long start = 0;
        if( startAt != null ) {
            start = Base.dateToUnixTime( startAt );
        }

        params.put( HOME_ANNIVERSARY_START_AT,
                String.valueOf( start ) );
        // The counting flag goes through booleanToInt like the other boolean fields in this class.
        params.put( HOME_ANNIVERSARY_ONE_BASED_COUNT,
                String.valueOf( ParameterHelper.booleanToInt( one_based_count ) ) );

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);

    }
}
