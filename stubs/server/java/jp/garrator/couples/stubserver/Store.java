package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The in-memory state of the stand-in server: users, sessions, invite codes, couples with their rows, and stored
 * files. Callers hold the store's lock.
 */
final class Store {

    final String url;
    final JsonObject data;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Invite> invites = new HashMap<>();
    /** The pushes the real service would hand to GCM: "to" (a device token) and the data extras of the message. */
    final List<JsonObject> pushes = new ArrayList<>();
    private final Map<String, Blob> mFiles = new HashMap<>();
    private long mSeq = 1000;

    Store(String url, JsonObject data) {
        this.url = url;
        this.data = data;
    }

    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type == null ? "application/octet-stream" : type;
        }
    }

    /** A session; a non-zero dropCode is the error every call gets (16 pair released, 23 remote wipe). */
    static final class Session {
        final User user;
        int dropCode;

        Session(User user) {
            this.user = user;
        }
    }

    static final class Invite {
        final String code;
        final User inviter;
        final long expiresAt;

        Invite(String code, User inviter, long expiresAt) {
            this.code = code;
            this.inviter = inviter;
            this.expiresAt = expiresAt;
        }
    }

    static final class User {
        final long id;
        String mail;
        String password;
        /** The USER fields the profile endpoints hand out, keyed as the app reads them. */
        final JsonObject prof = new JsonObject();
        /** Push and other settings (PushParser keys, tell_partner_chat_read, chat_send_by_enter, ...). */
        final JsonObject settings = new JsonObject();
        /** features/list flags and counters. */
        final JsonObject features = new JsonObject();
        Pair pair;
        /** A Plus member: set only from outside (the real service does it on a verified receipt, which can't be had). */
        boolean plusMember;
        long lastReadMs;
        String deviceToken;

        User(long id) {
            this.id = id;
        }

        /** A numeric setting as the app last sent it, or dflt where it sent none. */
        int setting(String key, int dflt) {
            return settings.has(key) ? settings.get(key).getAsInt() : dflt;
        }

        String nickname() {
            return prof.has("nickname") ? prof.get("nickname").getAsString() : "";
        }
    }

    /** A couple (or one user before pairing): the rows both partners share. */
    static final class Pair {
        final long id;
        final List<User> users = new ArrayList<>();
        long associatedOn;
        int oneBased;
        boolean merged;
        final Map<String, List<Row>> tables = new HashMap<>();
        /** Chat import: total, processed, completed flag and when it last completed (seconds). */
        int importTotal;
        int importProcessed;
        double importCompletedAt;

        Pair(long id) {
            this.id = id;
        }

        List<Row> rows(String table) {
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        User partnerOf(User user) {
            for (User u : users) {
                if (u != user) {
                    return u;
                }
            }
            return null;
        }

        Row find(String table, long id) {
            for (Row r : rows(table)) {
                if (r.id == id) {
                    return r;
                }
            }
            return null;
        }
    }

    /** One stored item: its id, owner, times (unix seconds), deleted flag and API fields. */
    static final class Row {
        final long id;
        User owner;
        long created;
        long updated;
        boolean deleted;
        final JsonObject fields;

        Row(long id, User owner, long now, JsonObject fields) {
            this.id = id;
            this.owner = owner;
            this.created = now;
            this.updated = now;
            this.fields = fields;
        }

        String s(String key) {
            JsonElement e = fields.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long l(String key) {
            JsonElement e = fields.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        }
    }

    long nextId() {
        return ++mSeq;
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    /** Marks a row changed. updated_at always moves on, as the app skips a row whose updated_at it already has. */
    static void touch(Row row) {
        row.updated = Math.max(nowSec(), row.updated + 1);
    }

    Row add(Pair pair, String table, User owner, JsonObject fields) {
        Row row = new Row(nextId(), owner, nowSec(), fields);
        pair.rows(table).add(row);
        return row;
    }

    User newUser(String nickname) {
        User user = new User(nextId());
        user.prof.addProperty("nickname", nickname == null ? "" : nickname);
        user.prof.addProperty("gender", "");
        user.prof.addProperty("can_login", "0");
        user.prof.addProperty("profile_image_url", "");
        user.prof.addProperty("background_image_url", "");
        user.prof.addProperty("top_image_url", "");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("default_settings").entrySet()) {
            user.settings.add(e.getKey(), e.getValue().deepCopy());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("default_features").entrySet()) {
            user.features.add(e.getKey(), e.getValue().deepCopy());
        }
        Pair pair = new Pair(nextId());
        pair.users.add(user);
        user.pair = pair;
        users.put(user.id, user);
        return user;
    }

    String newSession(User user) {
        String sid = Long.toHexString(nextId()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
        sessions.put(sid, new Session(user));
        return sid;
    }

    /** Stores bytes at a path of this server and returns its URL. */
    String putFile(String path, byte[] bytes, String type) {
        mFiles.put(path, new Blob(bytes, type));
        return url + path;
    }

    String saveUpload(byte[] bytes, String ext, String type) {
        return putFile("files/" + nextId() + "." + ext, bytes, type);
    }

    Blob getFile(String path) {
        return mFiles.get(path);
    }

    /** The stored bytes behind one of this server's URLs, or null. */
    Blob fileOfUrl(String fileUrl) {
        return fileUrl != null && fileUrl.startsWith(url) ? mFiles.get(fileUrl.substring(url.length())) : null;
    }

    /**
     * "stickers/ID.zip": a stamp pack's images, one "STICKER_ID.png" each; "sticons/ID.zip": a sticon package with
     * package.json (sticker_ids, keywords, order), its tab images and one "STICON_ID.png" each.
     */
    byte[] zip(String name) throws IOException {
        String[] parts = name.replace(".zip", "").split("/");
        if (parts.length != 2) {
            return null;
        }
        long id = Long.parseLong(parts[1]);
        JsonObject pack = null;
        String list = "stickers".equals(parts[0]) ? "packs" : "sticon_packages";
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("package_id").getAsLong() == id) {
                pack = e.getAsJsonObject();
            }
        }
        if (pack == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int colour = Integer.parseInt(pack.get("color").getAsString(), 16);
            if ("stickers".equals(parts[0])) {
                for (JsonElement s : pack.getAsJsonArray("stickers")) {
                    entry(zip, s.getAsLong() + ".png", Art.solid(colour, 160, 160));
                }
            } else {
                JsonObject ids = new JsonObject();
                JsonObject keywords = new JsonObject();
                JsonArray order = new JsonArray();
                for (JsonElement e : pack.getAsJsonArray("sticons")) {
                    JsonObject s = e.getAsJsonObject();
                    String key = s.get("sticon_id").getAsString();
                    ids.addProperty(key, s.get("sticker_id").getAsLong());
                    keywords.addProperty(key, s.get("display_string").getAsString());
                    order.add(key);
                    entry(zip, key + ".png", Art.solid(colour, 64, 64));
                }
                JsonObject json = new JsonObject();
                json.add("sticker_ids", ids);
                json.add("keywords", keywords);
                json.add("order", order);
                entry(zip, "package.json", json.toString().getBytes(StandardCharsets.UTF_8));
                entry(zip, "tab_image_normal.png", Art.solid(0xbbbbbb, 48, 48));
                entry(zip, "tab_image_selected.png", Art.solid(colour, 48, 48));
            }
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
