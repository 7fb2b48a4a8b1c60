package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.stubserver.Store.Pair;
import jp.garrator.couples.stubserver.Store.Row;
import jp.garrator.couples.stubserver.Store.User;

/** Photo and album endpoints of the stand-in server, with the uploaded bytes kept and served back. */
final class PhotoApi {

    private final Api api;

    PhotoApi(Api api) {
        this.api = api;
        api.on("/photos/list", c -> Api.list(photos(c, Api.sync(c, c.pair.rows("photo")))));
        api.on("/photos/get", c -> Api.data(photos(c, List.of(api.row(c, "photo", "photo_id")))));
        api.on("/photos/create", this::create);
        api.on("/photos/update", c -> {
            Row r = api.row(c, "photo", "photo_id");
            if (c.has("taken_at")) {
                r.fields.addProperty("taken_at", c.secs("taken_at", 0));
            }
            Store.touch(r);
            return Api.data(photos(c, List.of(r)));
        });
        api.on("/photos/destroy", c -> {
            List<Row> gone = new ArrayList<>();
            for (long id : c.ids("photo_id")) {
                Row r = c.pair.find("photo", id);
                if (r != null) {
                    r.deleted = true;
                    Store.touch(r);
                    gone.add(r);
                    for (Row album : albumsOf(c.pair, r)) {
                        remove(album, r);
                    }
                }
            }
            return Api.data(photos(c, gone));
        });
        api.on("/photo_favorites/create", c -> {
            Row r = api.row(c, "photo", "photo_id");
            Api.favourite(r, 1);
            api.notifyPartner(c, " added a photo to favourites.", "photos?photo_id=" + r.id);
            return Api.list(photos(c, Api.sync(c, c.pair.rows("photo"))));
        });
        api.on("/photo_favorites/destroy", c -> {
            Row r = api.row(c, "photo", "photo_id");
            Api.favourite(r, 0);
            return Api.data(photos(c, List.of(r)));
        });
        api.on("/photo_favorites/list", c -> Api.list(photos(c, Api.sync(c,
                Api.filter(c.pair.rows("photo"), r -> r.l("is_favorite") == 1)))));
        api.on("/temporary_images/create", c -> {
            byte[] bytes = c.files.get("image_data");
            if (bytes == null || bytes.length == 0) {
                throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No image was sent.");
            }
            int[] size = Art.size(bytes);
            Row r = api.store.add(c.pair, "temporary_image", c.me, Api.obj("temporary_name", c.s("temporary_name", ""),
                    "image_url", api.store.saveUpload(bytes, "jpg", "image/jpeg"), "taken_at", c.secs("taken_at", Store.nowSec()),
                    "width", size[0], "height", size[1], "photo_id", 0));
            return Api.obj("temporary_name", r.s("temporary_name"));
        });
        api.comments("photo", r -> "photos?photo_id=" + r.id, c -> api.row(c, "photo", "photo_id"));

        api.on("/albums/list", c -> Api.list(albums(c, Api.sync(c, c.pair.rows("album")))));
        api.on("/albums/list_photos", c -> {
            Row album = api.row(c, "album", "album_id");
            return Api.data(photos(c, photosOf(c.pair, album)));
        });
        api.on("/albums/create", c -> {
            Row album = api.store.add(c.pair, "album", c.me, Api.obj("album_title", c.s("album_title", ""),
                    "album_date", c.secs("album_date", 0), "is_default", 0, "photo_ids", new JsonArray(), "cover_photo_id", 0));
            album.fields.addProperty("album_id", album.id);
            List<Row> added = addTo(c, album);
            if (!added.isEmpty() && (c.b("is_cover") || c.has("temporary_name"))) {
                album.fields.addProperty("cover_photo_id", added.get(0).id);
            }
            api.notifyPartner(c, " made the album " + album.s("album_title") + ".", "albums?album_id=" + album.id);
            return Api.list(albums(c, List.of(album)));
        });
        api.on("/albums/update", c -> {
            Row album = api.row(c, "album", "album_id");
            if (c.params.containsKey("album_title")) {
                album.fields.addProperty("album_title", c.s("album_title", ""));
            }
            if (c.params.containsKey("album_date")) {
                album.fields.addProperty("album_date", c.secs("album_date", 0));
            }
            if (c.has("cover_photo_id")) {
                album.fields.addProperty("cover_photo_id", c.l("cover_photo_id", 0));
            }
            Store.touch(album);
            api.notifyPartner(c, " updated the album " + album.s("album_title") + ".", "albums?album_id=" + album.id);
            return Api.data(albums(c, List.of(album)));
        });
        api.on("/albums/destroy", c -> {
            Row album = api.row(c, "album", "album_id");
            album.deleted = true;
            Store.touch(album);
            for (Row photo : photosOf(c.pair, album)) {
                Store.touch(photo);
            }
            return Api.data(albums(c, List.of(album)));
        });
        api.on("/albums/add_photos", c -> {
            Row album = api.row(c, "album", "album_id");
            List<Row> added = addTo(c, album);
            if (c.b("is_cover") && !added.isEmpty()) {
                album.fields.addProperty("cover_photo_id", added.get(0).id);
            }
            api.notifyPartner(c, " added photos to " + album.s("album_title") + ".", "albums?album_id=" + album.id);
            return Api.data(photos(c, added));
        });
        api.on("/albums/remove_photos", c -> {
            Row album = api.row(c, "album", "album_id");
            List<Row> removed = new ArrayList<>();
            for (long id : c.ids("photo_id")) {
                Row photo = c.pair.find("photo", id);
                if (photo != null) {
                    remove(album, photo);
                    removed.add(photo);
                }
            }
            return Api.data(photos(c, removed));
        });
        api.on("/albums/move_photos", c -> {
            Row from = api.row(c, "album", "from_album_id");
            Row to = api.row(c, "album", "to_album_id");
            List<Row> moved = new ArrayList<>();
            for (long id : c.ids("photo_id")) {
                Row photo = c.pair.find("photo", id);
                if (photo != null) {
                    remove(from, photo);
                    add(to, photo);
                    moved.add(photo);
                }
            }
            return Api.data(photos(c, moved));
        });
    }

    /** PHOTO, with comments_count, album_ids and is_cover worked out for it. */
    static JsonObject photo(Pair pair, Row r, User viewer) {
        JsonObject o = Api.base(r, viewer);
        o.addProperty("comments_count", Api.commentCount(pair, "photo", r));
        JsonArray albumIds = new JsonArray();
        boolean cover = false;
        for (Row album : albumsOf(pair, r)) {
            albumIds.add(album.id);
            Row c = cover(pair, album);
            cover |= c == r;
        }
        o.add("album_ids", albumIds);
        o.addProperty("is_cover", cover ? 1 : 0);
        return o;
    }

    private JsonArray photos(Call c, List<Row> rows) {
        return Api.array(rows, r -> photo(c.pair, r, c.me));
    }

    /** ALBUM: "update_at" as the app reads it, the cover (the chosen one, else the first photo) and the count. */
    private JsonArray albums(Call c, List<Row> rows) {
        return Api.array(rows, r -> {
            JsonObject o = Api.base(r, c.me);
            o.remove("photo_ids");
            o.remove("cover_photo_id");
            o.addProperty("update_at", r.updated);
            o.addProperty("photos_count", photosOf(c.pair, r).size());
            Row cover = cover(c.pair, r);
            if (cover != null) {
                o.add("cover_photo", photo(c.pair, cover, c.me));
            }
            return o;
        });
    }

    private static Row cover(Pair pair, Row album) {
        List<Row> photos = photosOf(pair, album);
        for (Row p : photos) {
            if (p.id == album.l("cover_photo_id")) {
                return p;
            }
        }
        return photos.isEmpty() ? null : photos.get(0);
    }

    static List<Row> photosOf(Pair pair, Row album) {
        List<Row> photos = new ArrayList<>();
        for (JsonElement id : album.fields.getAsJsonArray("photo_ids")) {
            Row p = pair.find("photo", id.getAsLong());
            if (p != null && !p.deleted) {
                photos.add(p);
            }
        }
        return photos;
    }

    private static List<Row> albumsOf(Pair pair, Row photo) {
        List<Row> albums = new ArrayList<>();
        for (Row a : pair.rows("album")) {
            if (!a.deleted && a.fields.getAsJsonArray("photo_ids").contains(new com.google.gson.JsonPrimitive(photo.id))) {
                albums.add(a);
            }
        }
        return albums;
    }

    private static void add(Row album, Row photo) {
        com.google.gson.JsonPrimitive id = new com.google.gson.JsonPrimitive(photo.id);
        if (!album.fields.getAsJsonArray("photo_ids").contains(id)) {
            album.fields.getAsJsonArray("photo_ids").add(id);
        }
        Store.touch(album);
        Store.touch(photo);
    }

    private static void remove(Row album, Row photo) {
        album.fields.getAsJsonArray("photo_ids").remove(new com.google.gson.JsonPrimitive(photo.id));
        Store.touch(album);
        Store.touch(photo);
    }

    /** Adds the photos named by photo_id (existing ones) or temporary_name (pre-uploaded ones), or a sent image. */
    private List<Row> addTo(Call c, Row album) {
        List<Row> added = new ArrayList<>();
        for (long id : c.ids("photo_id")) {
            Row p = c.pair.find("photo", id);
            if (p != null) {
                added.add(p);
            }
        }
        added.addAll(fromTemporary(c));
        if (c.files.get("image_data") != null && c.files.get("image_data").length > 0) {
            added.add(newPhoto(c, c.files.get("image_data")));
        }
        for (Row p : added) {
            add(album, p);
        }
        return added;
    }

    private JsonObject create(Call c) {
        List<Row> made = new ArrayList<>();
        byte[] image = c.files.get("image_data");
        if (image != null && image.length > 0) {
            made.add(newPhoto(c, image));
        } else if (c.has("temporary_name")) {
            made.addAll(fromTemporary(c));
        } else if (c.has("photo_id")) {
            // a photo the app already has from this server (a talk image or a photo): a new photo of it
            long id = c.l("photo_id", 0);
            Row source = c.pair.find("photo", id);
            String url = source != null ? source.s("image_url") : c.pair.find("chat", id) != null ? c.pair.find("chat", id).s("image_url") : null;
            if (url != null) {
                Row r = photoRow(c, url, Store.nowSec(), source == null ? 0 : source.l("width"), source == null ? 0 : source.l("height"));
                made.add(r);
            }
        }
        if (!made.isEmpty()) {
            api.notifyPartner(c, made.size() == 1 ? " added a photo." : " added " + made.size() + " photos.",
                    "photos?photo_id=" + made.get(0).id);
        }
        return Api.list(photos(c, made));
    }

    private Row newPhoto(Call c, byte[] bytes) {
        int[] size = Art.size(bytes);
        return photoRow(c, api.store.saveUpload(bytes, "jpg", "image/jpeg"), c.secs("taken_at", Store.nowSec()), size[0], size[1]);
    }

    private Row photoRow(Call c, String url, long takenAt, long width, long height) {
        Row r = api.store.add(c.pair, "photo", c.me, Api.obj("image_url", url, "taken_at", takenAt, "width", width,
                "height", height, "photo_type", c.s("photo_type"), "is_favorite", 0));
        r.fields.addProperty("photo_id", r.id);
        return r;
    }

    /** Photos of the sender's pre-uploaded images named in temporary_name; each image becomes one photo only. */
    private List<Row> fromTemporary(Call c) {
        List<Row> made = new ArrayList<>();
        for (String name : c.list("temporary_name")) {
            Row temp = null;
            for (Row t : c.pair.rows("temporary_image")) {
                if (t.owner == c.me && name.equals(t.s("temporary_name"))) {
                    temp = t;
                }
            }
            if (temp == null) {
                continue;
            }
            Row photo = temp.l("photo_id") == 0 ? null : c.pair.find("photo", temp.l("photo_id"));
            if (photo == null || photo.deleted) {
                photo = photoRow(c, temp.s("image_url"), temp.l("taken_at"), temp.l("width"), temp.l("height"));
                temp.fields.addProperty("photo_id", photo.id);
            }
            made.add(photo);
        }
        return made;
    }
}
