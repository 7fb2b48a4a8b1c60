/*
 * Converts photo JSON into Photo models, updating the stored Photo with the same photo_id or
 * creating a new one. The array form runs each object through the single-object form, which copies
 * every key via setParam and saves the photo at once, one save per photo with no shared
 * transaction. Keys that are missing or of the wrong type are skipped, keeping prior values.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写真情報を取得するパーサー.
 */
public class PhotoParser {

    /**
     * DBに保存するフィールドキー.
     */
    private enum PhotoParamKeys {

        /**
         * Every key writes a different field, so the declaration order in which setParam applies
         * them does not change the result.
         */
        PHOTO_ID("photo_id"),
        IMAGE_URL("image_url"),
        TAKEN_AT("taken_at"),
        IS_FROM_ME("is_from_me"),
        WIDTH("width"),
        HEIGHT("height"),
        COMMENTS_COUNT("comments_count"),
        IS_FAVORITE("is_favorite"),
        IS_DELETED("is_deleted"),
        IS_COVER("is_cover"),
        PHOTO_TYPE("photo_type"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        ALBUM_IDS("album_ids");

        private String mKey;

        PhotoParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Returns each photo parsed before the first element that is not an object; those photos are
     * already saved.
     */
    public static List<Photo> parse(JSONArray json) {
        List<Photo> responseArray = new ArrayList<Photo>();
        try {
            for (int count = 0; count < json.length(); count++) {
                Photo photo = parse(json.getJSONObject(count));
                responseArray.add(photo);
            }
        } catch (JSONException e) {
            // 何もしない
        }

        return responseArray;
    }

    /**
     * 写真インスタンスを生成する.
     * 
     * @param json 写真情報
     * @return 写真
     */
    public static synchronized Photo parse(JSONObject json) {
        // The method is synchronized on the class, so concurrent calls run the lookup, update and
        // save one at a time.
        Photo photo = null;

        // 既にDBに情報がある場合はそのデータを取得する.
        try {
            // Without a readable photo_id the lookup is skipped and a new Photo is created.
            long id = json.getLong(PhotoParamKeys.PHOTO_ID.getKey());

            photo = Photo.findByIdentity(id);
        } catch (JSONException e) {
            // 何もフラグ立てないので何もしない
        }
        if (photo == null) {
            photo = new Photo();
        }

        for (PhotoParamKeys key : PhotoParamKeys.values()) {
            try {
                setParam(photo, json, key);
            } catch (JSONException e) {
                // NOP 何もしない
            }
        }

        // Saving here means every returned Photo is already persisted, including those from the
        // array form.
        photo.save();

        return photo;
    }

    /**
     * JSONObjectからキーを与えて写真のフィールドに値をセットする.
     * 
     * @param photo インスタンス
     * @param obj 値を持つJSONObject
     * @param key Dto変数のキーをEnumで保持しているもの
     * @throws JSONException
     */
    private static void setParam(Photo photo, JSONObject obj, PhotoParamKeys key)
            throws JSONException {
        // A key that is missing or cannot be converted throws, and parse skips it, leaving that
        // field unchanged.
        switch (key) {
            case PHOTO_ID:
                photo.setIdentity(obj.getLong(key.getKey()));
                break;

            case IMAGE_URL:
                photo.setImageUrl(obj.getString(key.getKey()));
                break;

            case TAKEN_AT:
                // taken_at is in seconds; multiplying the long by 1000 gives milliseconds, so
                // 1500000000 becomes 1500000000000.
                photo.setTakenAt(new Date(obj.getLong(key.getKey()) * 1000));
                break;

            case IS_FROM_ME:
                // Flags compare the string form with "1": numeric 1 or "1" give true, anything
                // else, such as 0, "0" or true, gives false.
                if (obj.getString(key.getKey()).equals("1")) {
                    photo.setFromMe(true);
                } else {
                    photo.setFromMe(false);
                }

                break;

            case WIDTH:
                photo.setWidth(obj.getInt(key.getKey()));
                break;

            case HEIGHT:
                photo.setHeight(obj.getInt(key.getKey()));
                break;

            case COMMENTS_COUNT:
                photo.setCount(obj.getInt(key.getKey()));
                break;

            case IS_FAVORITE:
                if (obj.getString(key.getKey()).equals("1")) {
                    photo.setFavorite(true);
                } else {
                    photo.setFavorite(false);
                }

                break;

            case IS_COVER:
                if (obj.getString(key.getKey()).equals("1")) {
                    photo.setCover(true);
                } else {
                    photo.setCover(false);
                }

                break;

            case PHOTO_TYPE:
                photo.setPhotoType(obj.getString(key.getKey()));
                break;

            case IS_DELETED:
                if (obj.getString(key.getKey()).equals("1")) {
                    photo.setIsDeleted(true);
                } else {
                    photo.setIsDeleted(false);
                }

                break;

            case CREATED_AT:
                photo.setCreatedAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
                break;

            case UPDATED_AT:
                photo.setUpdatedAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
                break;

            case ALBUM_IDS:
                // getJSONArray throws when the key is missing or not an array, so the album ids
                // are then left as they were.
                JSONArray albumIdsArray = obj.getJSONArray(key.getKey());

                if (albumIdsArray != null) {
                    long[] longArray = new long[albumIdsArray.length()];
                    for (int ii = 0; ii < albumIdsArray.length(); ii++) {
                        // A non-numeric id throws and the partly filled array is dropped; [3, 7]
                        // becomes {3, 7}.
                        longArray[ii] = albumIdsArray.getLong(ii);
                    }
                    photo.setAlbumIds(longArray);
                }

                break;

            default:
                break;
        }
    }
}
