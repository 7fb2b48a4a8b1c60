package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garrator.couples.stubserver.Call.Fail;
import jp.garrator.couples.stubserver.Store.Pair;
import jp.garrator.couples.stubserver.Store.Row;
import jp.garrator.couples.stubserver.Store.User;

/** Talk endpoints of the stand-in server: messages, favourites, comments, backgrounds, movies and chat import. */
final class TalkApi {

    private final Api api;

    TalkApi(Api api) {
        this.api = api;
        api.on("/chats/list", c -> talkList(c, r -> true));
        api.on("/chat_images/list", c -> talkList(c, r -> "image".equals(r.s("type")) || "movie".equals(r.s("type"))));
        api.on("/chats/get", c -> talks(c, List.of(chat(c, c.ms("display_at", 0)))));
        api.on("/chats/get_unread_count", c -> Api.obj("unread_count", unread(c)));
        api.on("/chats/create", this::create);
        api.on("/chats/destroy", c -> {
            List<Row> changed = new ArrayList<>();
            for (String at : c.list("display_at")) {
                Row r = chat(c, Math.round(Double.parseDouble(at) * 1000));
                r.fields.addProperty("is_deleted_at_chat", 1);
                Store.touch(r);
                changed.add(r);
            }
            return talks(c, changed);
        });
        api.on("/chat_favorites/create", c -> favourite(c, 1));
        api.on("/chat_favorites/destroy", c -> favourite(c, 0));
        api.on("/chat_background_images/list", c -> {
            JsonArray data = new JsonArray();
            String used = c.me.settings.get("chat_background_image_url").getAsString();
            for (com.google.gson.JsonElement e : api.content("chat_background_images")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("is_used", o.get("image_url").getAsString().equals(used) ? 1 : 0);
                o.addProperty("is_deleted", 0);
                data.add(o);
            }
            return Api.list(data);
        });
        api.on("/temporary_movies/create", c -> {
            Row movie = api.store.add(c.pair, "temporary_movie", c.me, Api.obj("bucket_name", "couples-movies"));
            long id = movie.id;
            String path = "movies/" + c.pair.id + "/" + id + ".mp4";
            movie.fields.addProperty("temporary_movie_id", String.valueOf(id));
            movie.fields.addProperty("movie_path", path);
            return Api.obj("temporary_movie_id", String.valueOf(id), "bucket_name", "couples-movies",
                    "access_key_id", "STANDIN" + id, "secret_access_key", Long.toHexString(id * 0x9e3779b97f4a7c15L),
                    "session_token", "standin-" + id, "expired_at", Store.nowSec() + 3600,
                    "movie_path", path, "thumbnail_image_path", path.replace(".mp4", ".jpg"));
        });
        api.on("/chat_import/get_status", c -> Api.obj("is_completed", c.pair.importTotal == c.pair.importProcessed ? "1" : "0",
                "total_count", c.pair.importTotal, "processed_count", c.pair.importProcessed,
                "last_completed_at", c.pair.importCompletedAt));
        api.comments("chat", r -> "chats?display_at=" + r.l("display_ms") / 1000.0, c -> chat(c, c.ms("display_at", 0)));
    }

    /** TALK: the message's fields for the viewer, display_at in seconds. */
    static JsonObject talk(Row r, User viewer) {
        JsonObject o = Api.base(r, viewer);
        long ms = o.remove("display_ms").getAsLong();
        o.addProperty("display_at", ms / 1000.0);
        o.addProperty("is_unread", r.owner != viewer && ms > viewer.lastReadMs ? 1 : 0);
        return o;
    }

    private JsonObject talks(Call c, List<Row> rows) {
        JsonArray data = new JsonArray();
        for (Row r : rows) {
            data.add(talk(r, c.me));
        }
        User partner = c.pair.partnerOf(c.me);
        // a partner who turned off "let my partner know I have read" shows no read time
        boolean told = partner != null && partner.setting("tell_partner_chat_read", 1) != 0;
        return Api.obj("data", data, "responded_at", System.currentTimeMillis() / 1000.0,
                "partner_last_read_at", told ? partner.lastReadMs / 1000.0 : 0);
    }

    /** Messages with min_display_at &lt;= display_at &lt;= max_display_at, newest first, at most limit. */
    private JsonObject talkList(Call c, java.util.function.Predicate<Row> kind) {
        if (c.b("update_last_read_at")) {
            c.me.lastReadMs = System.currentTimeMillis();
        }
        long min = c.ms("min_display_at", Long.MIN_VALUE);
        long max = c.ms("max_display_at", Long.MAX_VALUE);
        List<Row> found = new ArrayList<>();
        for (Row r : c.pair.rows("chat")) {
            long at = r.l("display_ms");
            if (at >= min && at <= max && kind.test(r)) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingLong((Row r) -> r.l("display_ms")).reversed());
        return talks(c, found.subList(0, Math.min(found.size(), c.i("limit", 20))));
    }

    private static Row chat(Call c, long displayMs) {
        for (Row r : c.pair.rows("chat")) {
            if (r.l("display_ms") == displayMs) {
                return r;
            }
        }
        throw new Fail(Api.ERROR_PARAMETER, "Error", "No message at " + displayMs / 1000.0);
    }

    private static int unread(Call c) {
        int n = 0;
        for (Row r : c.pair.rows("chat")) {
            if (r.owner != c.me && r.l("display_ms") > c.me.lastReadMs && r.l("is_deleted_at_chat") == 0) {
                n++;
            }
        }
        return n;
    }

    private JsonObject favourite(Call c, int on) {
        Row r = chat(c, c.ms("created_at", 0));
        Api.favourite(r, on);
        return new JsonObject();
    }

    /**
     * Adds a message at the next free millisecond; display_at is the key the app knows a message by. A chat_id
     * already in f (the sender's own id of the message) is kept, else the row's id is its chat_id.
     */
    static Row addMessage(Store store, Pair pair, User owner, long displayMs, JsonObject f) {
        java.util.Set<Long> taken = new java.util.HashSet<>();
        for (Row r : pair.rows("chat")) {
            taken.add(r.l("display_ms"));
        }
        while (taken.contains(displayMs)) {
            displayMs++;
        }
        Row row = store.add(pair, "chat", owner, f);
        if (!f.has("chat_id")) {
            f.addProperty("chat_id", row.id);
        }
        f.addProperty("display_ms", displayMs);
        f.addProperty("is_favorite", 0);
        f.addProperty("is_deleted_at_chat", 0);
        return row;
    }

    private JsonObject create(Call c) {
        // the app's own id of the message (its local message's id): a message sent again with it is not added twice
        long localId = c.l("chat_id", 0);
        Row existing = null;
        for (Row r : c.pair.rows("chat")) {
            if (localId != 0 && r.owner == c.me && r.l("chat_id") == localId) {
                existing = r;
            }
        }
        if (existing == null) {
            JsonObject f = localId == 0 ? new JsonObject() : Api.obj("chat_id", localId);
            String what;
            if (c.has("temporary_movie_id")) {
                Row movie = null;
                for (Row r : c.pair.rows("temporary_movie")) {
                    if (r.s("temporary_movie_id").equals(c.s("temporary_movie_id"))) {
                        movie = r;
                    }
                }
                if (movie == null) {
                    throw new Fail(Api.ERROR_PARAMETER, "Error", "No such movie upload.");
                }
                f.addProperty("type", "movie");
                f.addProperty("movie_url", api.store.url + movie.s("bucket_name") + "/" + movie.s("movie_path"));
                f.addProperty("thumbnail_image_url", api.store.url + "gen/333333_320x240.png");
                Store.Blob bytes = api.store.fileOfUrl(f.get("movie_url").getAsString());
                f.addProperty("duration", bytes == null ? 0 : mp4Seconds(bytes.bytes));
                what = " sent a movie.";
            } else if (c.files.containsKey("audio_data")) {
                byte[] audio = c.files.get("audio_data");
                f.addProperty("type", "audio");
                f.addProperty("audio_url", api.store.saveUpload(audio, "m4a", "audio/mp4"));
                f.addProperty("duration", mp4Seconds(audio));
                what = " sent a voice message.";
            } else if (c.files.containsKey("image_data")) {
                f.addProperty("type", "image");
                f.addProperty("image_url", api.store.saveUpload(c.files.get("image_data"), "jpg", "image/jpeg"));
                what = " sent a photo.";
            } else if (c.has("sticker_id")) {
                f.addProperty("type", "sticker");
                f.addProperty("sticker_id", c.s("sticker_id"));
                what = " sent a stamp.";
            } else if (c.has("latitude") && c.has("longitude")) {
                f.addProperty("type", "location");
                f.addProperty("latitude", c.d("latitude", 0));
                f.addProperty("longitude", c.d("longitude", 0));
                f.addProperty("address", c.s("address", ""));
                what = " sent a location.";
            } else if (c.has("thinking_of_you_size")) {
                f.addProperty("type", "thinking_of_you");
                f.add("thinking_of_you", Api.obj("size", c.i("thinking_of_you_size", 1)));
                what = " is thinking of you.";
            } else if (c.has("message_text")) {
                f.addProperty("type", c.has("link_url") ? "link" : "message");
                f.addProperty("message_text", c.s("message_text"));
                if (c.has("link_url")) {
                    JsonArray links = new JsonArray();
                    links.add(api.link(c, c.s("link_url")));
                    f.add("link", links);
                }
                what = ": " + c.s("message_text");
            } else {
                f.addProperty("type", "none");
                what = " sent a message.";
            }
            Row row = addMessage(api.store, c.pair, c.me, System.currentTimeMillis(), f);
            api.notifyPartner(c, what, "chats?display_at=" + row.l("display_ms") / 1000.0);
            JsonObject push = api.push(c, c.me.nickname() + what, "chats");
            if (push.has("to") && f.has("sticker_id")) {
                push.addProperty("stkr", f.get("sticker_id").getAsString());
            } else if (push.has("to") && f.has("message_text") && f.get("message_text").getAsString().contains("{{sticon(")) {
                push.addProperty("r", push.get("message").getAsString());
            }
        }
        long since = c.l("since_created_at", 0);
        List<Row> found = new ArrayList<>();
        for (Row r : c.pair.rows("chat")) {
            if (r.l("display_ms") >= since) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingLong((Row r) -> r.l("display_ms")).reversed());
        return talks(c, found.subList(0, Math.min(found.size(), c.i("limit", 20))));
    }

    /** The length in seconds of an MP4/M4A file, from its movie header box; 0 when there is none. */
    static int mp4Seconds(byte[] b) {
        int i = Multipart.indexOf(b, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (i < 0 || i + 32 > b.length) {
            return 0;
        }
        boolean wide = b[i + 4] == 1;
        int at = i + 8 + (wide ? 16 : 8);
        long scale = read(b, at, 4);
        long duration = read(b, at + 4, wide ? 8 : 4);
        return scale == 0 ? 0 : (int) Math.round((double) duration / scale);
    }

    private static long read(byte[] b, int at, int n) {
        long v = 0;
        for (int k = 0; k < n && at + k < b.length; k++) {
            v = (v << 8) | (b[at + k] & 0xff);
        }
        return v;
    }

    private static final Pattern DAY = Pattern.compile("^(\\d{4})[/.-](\\d{1,2})[/.-](\\d{1,2}).*");
    private static final Pattern LINE = Pattern.compile("^(\\d{1,2}:\\d{2})\\t([^\\t]*)\\t(.*)$");

    /**
     * The chat import form (web/chat_import): an exported talk text, with date lines ("2016/05/01(Sun)") and
     * message lines ("12:34&lt;TAB&gt;name&lt;TAB&gt;text"), becomes messages of the sender's couple. The partner's
     * lines are the partner's messages, all others the sender's. The reply is the page the app shows.
     */
    static String importChat(Api api, Map<String, String> params, Map<String, byte[]> files) {
        Store.Session session = params.get("session_id") == null ? null : api.store.sessions.get(params.get("session_id"));
        byte[] text = files.get("chat_data");
        if (session == null || text == null) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>Import failed</h1>"
                    + "<p>No talk history was sent.</p></body></html>";
        }
        User me = session.user;
        Pair pair = me.pair;
        User partner = pair.partnerOf(me);
        ZoneId zone;
        try {
            zone = ZoneId.of(params.getOrDefault("timezone", "Asia/Tokyo"));
        } catch (RuntimeException e) {
            zone = ZoneId.of("Asia/Tokyo");
        }
        LocalDate day = LocalDate.now(zone);
        List<String[]> lines = new ArrayList<>();
        for (String line : new String(text, StandardCharsets.UTF_8).split("\r?\n")) {
            Matcher d = DAY.matcher(line);
            Matcher m = LINE.matcher(line);
            if (m.matches()) {
                lines.add(new String[]{day.toString(), m.group(1), m.group(2), m.group(3)});
            } else if (d.matches()) {
                day = LocalDate.of(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
            }
        }
        pair.importTotal = lines.size();
        pair.importProcessed = 0;
        for (String[] l : lines) {
            long at = LocalDate.parse(l[0]).atTime(LocalTime.parse(l[1].length() == 4 ? "0" + l[1] : l[1],
                    DateTimeFormatter.ofPattern("HH:mm"))).atZone(zone).toInstant().toEpochMilli();
            User owner = partner != null && l[2].equals(partner.nickname()) ? partner : me;
            addMessage(api.store, pair, owner, at, Api.obj("type", "message", "message_text", l[3]));
            pair.importProcessed++;
        }
        pair.importCompletedAt = System.currentTimeMillis() / 1000.0;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>Import</h1><p>"
                + lines.size() + " messages were imported.</p></body></html>";
    }
}
