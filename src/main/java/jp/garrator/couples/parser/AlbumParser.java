/*
 * Turns album JSON from the server into stored Album records, reusing the record found for the
 * same album_id when there is one. The array form walks the elements and hands each to the object
 * form. The object form fills every field it can, saves, then parses the nested cover photo
 * through PhotoParser and links photo and album both ways before saving again. Each key is set in
 * its own try, so a missing or mistyped value leaves only that field as it was.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumParser extends BaseParser {
    private enum AlbumParamKeys {
        ALBUM_ID("album_id"),
        ALBUM_TITLE("album_title"),
        CREATED_AT("created_at"),
        UPDATE_AT("update_at"),
        COVER_PHOTO("cover_photo"),
        PHOTOS_COUNT("photos_count"),
        IS_DELETED("is_deleted"),
        ALBUM_DATE("album_date"),
        IS_DEFAULT("is_default");

        private String mKey;

        AlbumParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * A JSONException from any element ends the whole loop: albums parsed before the bad element
     * are returned and later ones are dropped. An empty array gives an empty list.
     */
    public static List<Album> parse(JSONArray response) {
        List<Album> albums = new ArrayList<>();
        int responseIndex = 0;

        try {
            while (responseIndex < response.length()) {
                Album album = parse(response.getJSONObject(responseIndex));

                albums.add(album);

                responseIndex++;
            }
        } catch (JSONException ignored) {

        }

        return albums;
    }

    public static Album parse(JSONObject object) {
        Album album = null;

        try {
            // A missing or non-numeric album_id skips the lookup, leaving album null so a new
            // Album is made below.
            long albumId = object.getLong(AlbumParamKeys.ALBUM_ID.getKey());
            album = Album.findByIdentity(albumId);
        } catch (JSONException ignored) {
        }

        if (album == null) {
            album = new Album();
        }

        // COVER_PHOTO has no case in setParam, so its pass does nothing here; the cover photo is
        // handled after the save.
        for (AlbumParamKeys key : AlbumParamKeys.values()) {
            try {
                setParam(album, object, key);
            } catch (JSONException ignored) {

            }
        }

        album.save();

        Photo photo = null;
        try {
            photo = PhotoParser.parse(object.getJSONObject(AlbumParamKeys.COVER_PHOTO.getKey()));
        } catch (JSONException ignored) {

        }

        // Without a usable cover_photo object, the album keeps whatever cover photo id it already
        // had.
        if (photo != null) {
            album.setCoverPhotoId(photo.getIdentity());
            album.save();

            photo.setAlbum(album);
            photo.save();
        }

        return album;
    }

    // Timestamps arrive in seconds and are converted to milliseconds.
    private static void setParam(Album album, JSONObject response, AlbumParamKeys key) throws JSONException {
        switch (key) {
            case ALBUM_ID:
                album.setIdentity(response.getLong(key.getKey()));
                break;

            case ALBUM_TITLE:
                album.setTitle(response.getString(key.getKey()));
                break;

            case CREATED_AT:
                // Example: 1400000000 seconds becomes 1400000000000 ms; the product is a long, so
                // it does not overflow as an int would.
                album.setCreatedAt(new Date(response.getLong(key.getKey()) * 1000));
                break;

            case PHOTOS_COUNT:
                album.setPhotosCount(response.getInt(key.getKey()));
                break;

            case IS_DELETED:
                // intToBoolean comes from BaseParser: only 1 is true, so 0, 2 or -1 all give
                // false.
                album.setIsDeleted(intToBoolean(response.getInt(key.getKey())));
                break;

            case UPDATE_AT:
                album.setUpdatedAt(new Date(response.getLong(key.getKey()) * 1000));
                break;

            case ALBUM_DATE:
                album.setAlbumDate(new Date(response.getLong(key.getKey()) * 1000));
                break;

            case IS_DEFAULT:
                album.setIsDefault(intToBoolean(response.getInt(key.getKey())));
                break;
        }
    }
}
