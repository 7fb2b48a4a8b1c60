/*
 * Deletes photos and albums while keeping the records that point at them. Comments are detached
 * from a photo before it is deleted, and photos are detached from an album before the album is
 * deleted. An id that finds no record is ignored.
 */
package jp.garrator.couples.helper;

import java.util.List;

import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Photo;

public class DeleteHelper {

    /**
     * 写真の削除
     *
     * @param photo_id    long 写真ID
     */
    public static void deletePhoto(long photo_id) {

        Photo photo = Photo.findByIdentity(photo_id);
        if (photo == null) {
            return;
        }

        // Each comment's photo link is cleared and saved, so the comment outlives the deleted
        // photo.
        for (Comment comment : photo.comments()) {
            comment.setPhoto(null);
            comment.save();
        }

        photo.delete();

    }

    /**
     * 写真をまとめて削除
     *
     * @param photo_ids List<Long> 写真ID
     */
    public static void deletePhotos(List<Long> photo_ids) {

        for (long photo_id: photo_ids) {
            deletePhoto(photo_id);
        }

    }

    /**
     * アルバムの写真を削除（アルバムから削除）
     *
     * @param album_id  long アルバムID
     * @param photo_id  long 写真ID
     */
    public static void deleteAlbumPhoto(long album_id, long photo_id) {

        Album album = Album.findByIdentity(album_id);
        if (album == null) {
            return;
        }

        // 削除（アルバムから削除）
        for (Photo photo : album.photos()) {
            // Only the photo whose identity matches is unlinked; the photo record itself is kept.
            if (photo.getIdentity() == photo_id) {
                photo.setAlbum(null);
                photo.save();
            }
        }

    }

    /**
     * アルバムを削除
     *
     * @param album_id    long アルバムID
     */
    public static void deleteAlbum(long album_id) {

        Album album = Album.findByIdentity(album_id);
        if (album == null) {
            return;
        }

        // Photoのアルバム情報を削除
        for (Photo photo : album.photos()) {
            // Each photo is saved with no album before album.delete() runs, so the photos survive
            // without it.
            photo.setAlbum(null);
            photo.save();
        }

        album.delete();

    }

}
