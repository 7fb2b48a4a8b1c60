/*
 * Turns the server's package JSON into Pack models, merging each entry into any Pack already
 * stored under the same package_id. parsePackList and parsePackData unwrap the "data" field and
 * hand each object to parsePack, which finds or creates the Pack, copies every key through
 * setParam, then adjusts the downloaded flag and tab index. Only the list path saves, writing all
 * packs in one ActiveAndroid transaction; the single-pack path returns the Pack unsaved.
 * parseLastUpdatedAt and parseBannerUrls read top-level fields directly. Missing or mistyped keys
 * are skipped, leaving the Pack's previous value in place.
 */
package jp.garrator.couples.parser;

import com.crashlytics.android.Crashlytics;
import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Pack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * パッケージ情報を取得するパーサー.
 */
public class PackParser extends BaseParser {

    /**
     * 最終更新日時.
     */
    private static final String LAST_UPDATED_AT = "last_updated_at";

    /**
     * バナー情報.
     */
    private static final String BANNERS = "banners";

    /**
     * DBに保存するフィールドキー.
     */
    private enum PackParamKeys {

        /**
         * Each constant pairs a server JSON key with a Pack field; parsePack visits them in
         * declaration order and setParam maps each one to its setter.
         */
        KEY_PACKAGE_ID("package_id"),
        KEY_PACKAGE_TITLE("package_title"),
        KEY_IMAGE_URL("image_url"),
        KEY_PACKAGE_DESCRIPTION("package_description"),
        KEY_AUTHOR("author"),
        KEY_ZIP_URL("zip_url"),
        KEY_ICON_IMAGE_URL("icon_image_url"),
        KEY_THUMBNAIL_IMAGE_URL("thumbnail_image_url"),
        KEY_THUMBNAIL_IMAGE_WIDTH("thumbnail_image_width"),
        KEY_THUMBNAIL_IMAGE_HEIGHT("thumbnail_image_height"),
        KEY_IS_PURCHASED("is_purchased"),
        /**
         * KEY_TAB_INDEX has no case in setParam, so it is applied only by parsePack, and only to
         * new default packs.
         */
        KEY_TAB_INDEX("tab_index"),
        KEY_IS_DELETED("is_deleted"),
        KEY_PRODUCT_ID("android_package_id"),// Specified android to get ProductId
        KEY_EXPIRED_AT("expired_at"),
        KEY_DISPLAY_PRICE("display_price"),
        KEY_USAGE_EXPIRED_AT("usage_expired_at"),
        KEY_DOWNLOAD_EXPIRED_AT("download_expired_at"),
        /**
         * KEY_CALENDAR fills no Pack field; setParam hands its object to EventChannelParser
         * instead.
         */
        KEY_CALENDAR("calendar"),
        KEY_INCENTIVE_TO("incentive_to"),
        KEY_IS_DEFAULT("is_default"),
        KEY_INCENTIVE_DESCRIPTION("incentive_description"),
        KEY_INCENTIVE_BUTTON_TEXT("incentive_button_text"),
        KEY_INCENTIVE_LINK_URL("incentive_link_url"),
        KEY_INCENTIVE_APP_ID("incentive_app_id"),
        KEY_INCENTIVE_APP_URL_SCHEME("incentive_app_url_scheme");

        private String mKey;

        PackParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Every member is static, so no instance is ever made.
     */
    private PackParser() {}

    /**
     * 最終更新日時を取得する.
     * 
     * @param json パッケージ情報
     * @return 最終更新日時
     */
    public static Integer parseLastUpdatedAt(JSONObject json) {
        // optInt yields 0 when the key is missing or not a number, so the boxed result is never
        // null.
        return json.optInt(LAST_UPDATED_AT);
    }

    /**
     * バナー情報を生成する.
     * 
     * @param json パッケージ情報
     * @return 画像URLとパッケージIDを交互に並べたリスト
     */
    public static List<String> parseBannerUrls(JSONObject json) {
        List<String> bannerArray = new ArrayList<String>();

        try {
            JSONArray nodeArray = json.getJSONArray(BANNERS);

            // Each banner adds two entries, image URL then package ID, so banner i sits at indexes
            // 2i and 2i+1; two banners give four strings.
            for (int count = 0; count < nodeArray.length(); count++) {
                bannerArray.add(nodeArray.getJSONObject(count).getString(PackParamKeys.KEY_IMAGE_URL.getKey()));
                bannerArray.add(nodeArray.getJSONObject(count).getString(PackParamKeys.KEY_PACKAGE_ID.getKey()));
            }

        } catch (JSONException e) {
            // 何もできない
        }

        // A missing banners array gives an empty list; a failure part way through returns what was
        // collected before it, which leaves an odd count when only a package ID is missing.
        return bannerArray;
    }


    /**
     * パッケージインスタンスを生成する.
     * 
     * @param json パッケージ情報
     * @return パッケージ
     */
    private static Pack parsePack(JSONObject json) {
        Pack pack = null;
        boolean isDownloadedBeforeParse = false;

        // 既にDBに情報がある場合はそのデータを取得する.
        // 取得されるデータに存在するキーを取得
        try {
            // A missing or non-numeric package_id skips the lookup and leads to a new Pack.
            long packageId = json.getLong(PackParamKeys.KEY_PACKAGE_ID.getKey());
            pack = Pack.findAllByIdentity(packageId);
        } catch (JSONException e) {
            // 何もフラグ立てないので何もしない
        }
        if (pack == null) {
            pack = new Pack();
        } else {
            // Read before setParam runs, because the check below compares the stored download
            // state with the freshly parsed purchase state.
            isDownloadedBeforeParse = pack.isDownloaded();
        }

        // Each key is set on its own; a key that is absent or of the wrong type throws, is
        // skipped, and the Pack keeps its stored value or default.
        for (PackParamKeys key : PackParamKeys.values()) {
            try {
                setParam(pack, json, key);
            } catch (JSONException e) {
                // NOP 何もしない
            }
        }

        // 購入状態からダウンロード済みフラグのセット
        if (pack.getId() == null) {
            // Packがnewなら
            pack.setDownloaded(pack.isPurchased());

        } else {
            // An existing pack that was downloaded but now comes back not purchased loses its
            // downloaded flag; stored downloaded=true with is_purchased 0 gives false. A purchased
            // or never-downloaded pack is left as it was.
            if (!pack.isPurchased() && isDownloadedBeforeParse == true) {
                // Pack更新、且つ返ってきたデータの購入フラグがtrueになってない
                pack.setDownloaded(false);
            }
        }

        // TabIndex
        if (pack.getId() == null && pack.isDefault()) {
            try {
                // Existing packs keep their stored tab index, so the server value is applied only
                // when a default pack is first created.
                pack.setTabIndex(json.getInt(PackParamKeys.KEY_TAB_INDEX.getKey()));
            } catch (JSONException e) {
            }
        }

        return pack;
    }

    /**
     * JSONObjectから単一のパッケージを取得する.
     * 
     * @param json パッケージ情報
     * @return パッケージ
     */
    public static Pack parsePackData(JSONObject json) {
        Pack pack = null;
        try {
            // Returns null when "data" is missing or not an object; the Pack is not saved here.
            pack = parsePack(json.getJSONObject("data"));
        } catch (JSONException e) {
            // 何もフラグ立てず何もしない
        } 

        return pack;
    }

    /**
     * JSONObjectからパッケージリストを取得する.
     * 
     * @param json パッケージ情報
     * @return パッケージリスト
     */
    public static List<Pack> parsePackList(JSONObject json) {
        List<Pack> packArray = null;
        try {
            // Returns null when "data" is missing or not an array, and an empty list when the
            // array is empty.
            packArray = parsePackList(json.getJSONArray("data"));
        } catch (JSONException e) {
            // 何もフラグ立てず何もしない
        }

        return packArray;
    }

    /**
     * JSONArrayからパッケージリストを取得する.
     * 
     * @param json パッケージ情報
     * @return パッケージリスト
     */
    private static List<Pack> parsePackList(JSONArray json) {
        List<Pack> packArray = new ArrayList<Pack>();
        try {
            // The first element that is not an object ends the loop; packs parsed before it are
            // still saved and returned.
            for (int count = 0; count < json.length(); count++) {
                Pack pack = parsePack(json.getJSONObject(count));
                packArray.add(pack);
            }

        } catch (JSONException e) {
            // 何もしない
        }
        // ダウンロード済みのパッケージが一つもない場合は記録する
        boolean isDownloaded = false;
        for (Pack pack : packArray) {
            if (pack.isDownloaded()) {
                isDownloaded = true;
                break;
            }
        }
        // When more than 100 packs arrive and none is downloaded, a non-fatal exception is logged;
        // it is thrown and caught only so Crashlytics receives an exception with a stack trace,
        // and parsing carries on unchanged.
        if (isDownloaded == false && packArray.size() > 100) {
            try {
                throw new Exception("v3.7.0.5:表示させるスタンプがない");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }


        // まとめてDBに保存.
        ActiveAndroid.beginTransaction();
        try {
            for (Pack pack : packArray) {
                pack.save();
            }
            // Reached only if every save returns; otherwise endTransaction in the finally block
            // rolls back the whole batch and the exception propagates to the caller.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return packArray;
    }

    /**
     * JSONObjectからキーを与えてパッケージのフィールドに値をセットする.
     * 
     * @param pack インスタンス
     * @param obj 値を持つJSONObject
     * @param key Dto変数のキーをEnumで保持しているもの
     * @throws JSONException
     */
    private static void setParam(Pack pack, JSONObject obj, PackParamKeys key) throws JSONException {
        // Each case reads one key with a typed getter, which throws JSONException when the key is
        // missing or not convertible, leaving that Pack field untouched.
        switch (key) {
            case KEY_PACKAGE_ID:
                pack.setIdentity(obj.getInt(key.getKey()));
                break;

            case KEY_PACKAGE_TITLE:
                pack.setTitle(obj.getString(key.getKey()));
                break;

            case KEY_IMAGE_URL:
                pack.setImageUrl(obj.getString(key.getKey()));
                break;

            case KEY_PACKAGE_DESCRIPTION:
                pack.setPackageDescription(obj.getString(key.getKey()));
                break;

            case KEY_AUTHOR:
                pack.setAuthor(obj.getString(key.getKey()));
                break;

            case KEY_ZIP_URL:
                pack.setZipUrl(obj.getString(key.getKey()));
                break;

            case KEY_ICON_IMAGE_URL:
                pack.setIconImageUrl(obj.getString(key.getKey()));
                break;

            case KEY_THUMBNAIL_IMAGE_URL:
                pack.setThumbnailImageUrl(obj.getString(key.getKey()));
                break;

            case KEY_THUMBNAIL_IMAGE_WIDTH:
                pack.setThumbnailImageWidth(obj.getInt(key.getKey()));
                break;

            case KEY_THUMBNAIL_IMAGE_HEIGHT:
                pack.setThumbnailImageHeight(obj.getInt(key.getKey()));
                break;

            case KEY_IS_PURCHASED:
                // Integer flags go through intToBoolean from the parent class.
                pack.setPurchased(intToBoolean(obj.getInt(key.getKey())));
                break;

            case KEY_IS_DELETED:
                pack.setIsDeleted(intToBoolean(obj.getInt(key.getKey())));
                break;

            case KEY_PRODUCT_ID:
                pack.setProductId(obj.getString(key.getKey()));
                break;

            case KEY_EXPIRED_AT:
                pack.setDownloadExpiredAt(Base.dateFromUnixTime(obj.getDouble(key.getKey())));
                break;

            case KEY_DISPLAY_PRICE:
                pack.setDisplayPrice(obj.getString(key.getKey()));
                break;

            case KEY_USAGE_EXPIRED_AT:
                // Timestamps are read as doubles and converted by Base.dateFromUnixTime.
                pack.setUsageExpiredAt(Base.dateFromUnixTime(obj.getDouble(key.getKey())));
                break;

            case KEY_DOWNLOAD_EXPIRED_AT:
                pack.setDownloadExpiredAt(Base.dateFromUnixTime(obj.getDouble(key.getKey())));
                break;

            case KEY_CALENDAR:
                JSONObject calendarJson = obj.getJSONObject(key.getKey());
                // The calendar parse result is not kept on the Pack.
                EventChannelParser.parse(calendarJson, EventChannelParser.DataType.PACKAGE);
                break;

            case KEY_INCENTIVE_TO:
                pack.setIncentiveTo(obj.getString(key.getKey()));
                break;

            case KEY_IS_DEFAULT:
                pack.setDefault(intToBoolean(obj.getInt(key.getKey())));
                break;

            case KEY_INCENTIVE_DESCRIPTION:
                pack.setIncentiveDescription(obj.getString(key.getKey()));
                break;

            case KEY_INCENTIVE_BUTTON_TEXT:
                pack.setIncentiveButtonText(obj.getString(key.getKey()));
                break;

            case KEY_INCENTIVE_LINK_URL:
                pack.setIncentiveLinkUrl(obj.getString(key.getKey()));
                break;

            case KEY_INCENTIVE_APP_ID:
                pack.setIncentiveAppId(obj.getString(key.getKey()));
                break;

            case KEY_INCENTIVE_APP_URL_SCHEME:
                pack.setIncentiveAppUrlScheme(obj.getString(key.getKey()));
                break;

            default:
                break;
        }
    }
}
