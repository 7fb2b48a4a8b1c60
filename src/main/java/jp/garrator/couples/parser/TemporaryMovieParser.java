/*
 * Builds a TemporaryMovie from the server's credentials JSON for a movie upload. parse creates a
 * fresh object and hands each TemporaryParamKeys constant to setParam, which copies one field. A
 * missing or mistyped field throws inside setParam, is swallowed by parse, and leaves that
 * property at its default. Nothing is looked up or saved.
 */
package jp.garrator.couples.parser;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.TemporaryMovie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画アップロードの際のJSON解析を行う <br />
 *
 */
public class TemporaryMovieParser {

    /**
     * パラメータキーの種類 <br/>
     * 
     */
    private enum TemporaryParamKeys {
        /** アップロードに使用される一時動画のID */
        TEMPORARY_MOVIE_ID("temporary_movie_id"),

        /** アップロードに使用されるバケット名 */
        BUCKET_NAME("bucket_name"),

        /** アクセスキーID */
        ACCESS_KEY_ID("access_key_id"),

        /** シークレットアクセスキー */
        SECRET_ACCESS_KEY("secret_access_key"),

        /** セッショントークン */
        SESSION_TOKEN("session_token"),

        /** アップロードに使用されるキー情報の有効期限(timestamp) */
        EXPIRED_AT("expired_at"),

        /** アップロードされた動画のキー */
        MOVIE_PATH("movie_path"),

        /** アップロードされた動画のサムネイル画像のキー */
        THUMBNAIL_PATH("thumbnail_image_path");

        /**
         * JSON field name read for this constant.
         */
        private String mKey;

        private TemporaryParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * JSONObjectから解析を行う
     * 
     * @param jsonObject
     *            解析対象のJSONObject
     * @return 解析したTemporaryMovieオブジェクト
     */
    public static TemporaryMovie parse(JSONObject jsonObject) {
        TemporaryMovie temporaryMovie = new TemporaryMovie();

        // 各情報を格納する
        for (TemporaryParamKeys key : TemporaryParamKeys.values()) {
            // Failures are handled per key, so a response containing only bucket_name still yields
            // an object, with every other property left at its default.
            try {
                setParam(temporaryMovie, jsonObject, key);
            } catch (JSONException e) {
                // 何もしない
            }
        }

        // Never null, even when every key was missing.
        return temporaryMovie;
    }

    /**
     * TemporaryMovieに対して各種情報を格納する
     * 
     * @param temporaryMovie
     *            格納対象のTemporaryMovieオブジェクト
     * @param obj
     *            格納元のJSONObject
     * @param key
     *            格納対象のパラメータキー
     * @throws JSONException
     */
    private static void setParam(TemporaryMovie temporaryMovie, JSONObject obj,
            TemporaryParamKeys key) throws JSONException {
        // Each case uses a throwing getter, so a missing key raises JSONException to parse and
        // only that field is skipped.
        switch (key) {
            case TEMPORARY_MOVIE_ID:
                temporaryMovie.setTemporaryMovieId(obj.getString(key.getKey()));
                break;
            case BUCKET_NAME:
                temporaryMovie.setBucketName(obj.getString(key.getKey()));
                break;
            case ACCESS_KEY_ID:
                temporaryMovie.setAccessKeyId(obj.getString(key.getKey()));
                break;
            case SECRET_ACCESS_KEY:
                temporaryMovie.setSecretAccessKey(obj.getString(key.getKey()));
                break;
            case SESSION_TOKEN:
                temporaryMovie.setSessionToken(obj.getString(key.getKey()));
                break;
            case EXPIRED_AT:
                // expired_at is read with getLong, so a fractional timestamp is truncated to a
                // whole number before Base.dateFromUnixTime converts it.
                temporaryMovie.setExpiredAt(Base
                        .dateFromUnixTime(obj.getLong(key.getKey())));
                break;
            case MOVIE_PATH:
                temporaryMovie.setMoviePath(obj.getString(key.getKey()));
                break;
            case THUMBNAIL_PATH:
                temporaryMovie.setThumbnailPath(obj.getString(key.getKey()));
                break;

        }
    }
}
