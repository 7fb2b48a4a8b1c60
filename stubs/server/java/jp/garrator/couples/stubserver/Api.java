package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import jp.garrator.couples.stubserver.Call.Fail;
import jp.garrator.couples.stubserver.Store.Pair;
import jp.garrator.couples.stubserver.Store.Row;
import jp.garrator.couples.stubserver.Store.User;

/**
 * The API of the stand-in server: routing, sessions, the reply envelope, the diff-sync rule, and the account,
 * pairing, profile, settings and app-status endpoints. The other endpoints are in TalkApi, PhotoApi, CalendarApi,
 * SocialApi and ContentApi.
 */
final class Api {

    interface Handler {
        JsonObject handle(Call c);
    }

    static final int ERROR_SESSION = 1;
    static final int ERROR_LOGIN = 2;
    static final int ERROR_INVITE = 3;
    static final int ERROR_PARAMETER = 4;
    static final int ERROR_RECEIPT = 5;
    static final int ERROR_PAIR_RELEASED = 16;
    static final int ERROR_REMOTE_WIPED = 23;

    final Store store;
    private final Map<String, Handler> mRoutes = new HashMap<>();

    Api(Store store) {
        this.store = store;
        account();
        new TalkApi(this);
        new PhotoApi(this);
        new CalendarApi(this);
        new SocialApi(this);
        new ContentApi(this);
    }

    void on(String path, Handler handler) {
        mRoutes.put(path, handler);
    }

    /** One API call: the session is checked (but for create and login) and the reply is wrapped in the envelope. */
    JsonObject call(String path, Map<String, String> params, Map<String, byte[]> files) {
        Handler handler = mRoutes.get(path);
        try {
            if (handler == null) {
                throw new Fail(404, "Not Found", "Unknown API: " + path);
            }
            Call c = new Call(path, params, files);
            if (!path.equals("/v4/users/create") && !path.equals("/users/login")) {
                authenticate(c);
            }
            JsonObject reply = handler.handle(c);
            reply = reply == null ? new JsonObject() : reply;
            if (!reply.has("is_error")) {
                reply.addProperty("is_error", 0);
            }
            return reply;
        } catch (Fail f) {
            JsonObject e = new JsonObject();
            e.addProperty("is_error", 1);
            e.addProperty("error_code", f.code);
            e.addProperty("error_title", f.title);
            e.addProperty("error_message", f.getMessage());
            e.addProperty("error_message_for_debug", path + ": " + f.getMessage());
            e.addProperty("jump_url", f.jumpUrl);
            return e;
        }
    }

    private void authenticate(Call c) {
        c.sid = c.s("session_id");
        Store.Session session = c.sid == null ? null : store.sessions.get(c.sid);
        if (session == null) {
            throw new Fail(ERROR_SESSION, "Error", "Your session has expired. Please log in again.");
        }
        if (session.dropCode != 0) {
            int code = session.dropCode;
            throw new Fail(code, "Error", code == ERROR_PAIR_RELEASED
                    ? "Your pair has been released." : "The data on this device has been wiped.");
        }
        c.me = session.user;
        c.pair = session.user.pair;
    }

    // ---- shared helpers ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value ? 1 : 0);
        } else {
            o.addProperty(key, value.toString());
        }
    }

    static JsonObject data(JsonElement data) {
        return obj("data", data);
    }

    static JsonObject list(JsonArray data) {
        return obj("responded_at", Store.nowSec(), "data", data);
    }

    static JsonArray array(List<Row> rows, Function<Row, JsonObject> out) {
        JsonArray a = new JsonArray();
        for (Row r : rows) {
            a.add(out.apply(r));
        }
        return a;
    }

    /** The BASE fields of a row for the viewer (created_at, updated_at, is_from_me, is_deleted) over its own. */
    static JsonObject base(Row r, User viewer) {
        JsonObject o = r.fields.deepCopy();
        o.addProperty("created_at", r.created);
        o.addProperty("updated_at", r.updated);
        o.addProperty("is_from_me", r.owner == viewer ? 1 : 0);
        o.addProperty("is_deleted", r.deleted ? 1 : 0);
        o.remove("was_favorite");
        return o;
    }

    /**
     * The diff-sync rule of list endpoints: the rows with since_updated_at (or min_updated_at) &lt;= updated_at &lt;=
     * max_updated_at, deleted ones included, newest first, in pages of limit (page counts from 1). A max of about
     * now means "up to now", so rows whose updated_at was moved past the clock's second still come.
     */
    static List<Row> sync(Call c, List<Row> rows) {
        long since = c.secs("since_updated_at", c.secs("min_updated_at", 0));
        long max = c.secs("max_updated_at", Long.MAX_VALUE);
        if (max >= Store.nowSec() - 1) {
            max = Long.MAX_VALUE;
        }
        List<Row> found = new ArrayList<>();
        for (Row r : rows) {
            if (r.updated >= since && r.updated <= max) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingLong((Row r) -> r.updated).thenComparingLong(r -> r.id).reversed());
        return page(c, found, 100000);
    }

    static <T> List<T> page(Call c, List<T> items, int defaultLimit) {
        int limit = Math.max(1, c.i("limit", defaultLimit));
        int from = (Math.max(1, c.i("page", 1)) - 1) * limit;
        return new ArrayList<>(items.subList(Math.min(from, items.size()), Math.min(from + limit, items.size())));
    }

    static List<Row> alive(List<Row> rows, Predicate<Row> filter) {
        List<Row> found = new ArrayList<>();
        for (Row r : rows) {
            if (!r.deleted && filter.test(r)) {
                found.add(r);
            }
        }
        return found;
    }

    Row row(Call c, String table, String idKey) {
        Row r = c.pair.find(table, c.need(idKey));
        if (r == null) {
            throw new Fail(ERROR_PARAMETER, "Error", "Not found: " + idKey + "=" + c.s(idKey));
        }
        return r;
    }

    /** A notice for the partner of the one who acted (notifications/list). */
    void notifyPartner(Call c, String body, String target) {
        User partner = c.pair.partnerOf(c.me);
        if (partner == null) {
            return;
        }
        store.add(c.pair, "notification", c.me, obj("to", partner.id, "image_url", c.me.prof.get("profile_image_url").getAsString(),
                "notification_body", c.me.nickname() + body, "target", target, "read", 0));
        if (!target.startsWith("chats")) {
            push(c, c.me.nickname() + body, target);
        }
    }

    /**
     * A push to the partner's registered device (none before /devices/register): "message", the target "t", the
     * sender's icon and, for a chat, "stkr" (a stamp's sticker id) and "r" (text with sticon tags). A chat's text is
     * left out when the partner's setting hide_chat_message says so.
     */
    JsonObject push(Call c, String message, String target) {
        User partner = c.pair.partnerOf(c.me);
        if (partner == null || partner.deviceToken == null || partner.deviceToken.isEmpty()) {
            return new JsonObject();
        }
        boolean hide = target.startsWith("chats") && partner.setting("hide_chat_message", 0) == 1;
        JsonObject p = obj("to", partner.deviceToken, "message", hide ? c.me.nickname() + " sent a message." : message,
                "t", target, "thumbnail_image_url", c.me.prof.get("profile_image_url").getAsString());
        store.pushes.add(p);
        return p;
    }

    /** The data file's list of the name. */
    JsonArray content(String name) {
        return store.data.getAsJsonArray(name);
    }

    JsonObject contentById(String name, String idKey, long id) {
        for (JsonElement e : content(name)) {
            if (e.getAsJsonObject().get(idKey).getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The four comment endpoints of a kind (chat, photo, event, question): KIND_comment_id, KIND_comment_body and
     * link_url. The parent row is touched on each change, as its comments_count changes.
     */
    void comments(String kind, Function<Row, String> targetOf, Function<Call, Row> parentOf) {
        String table = kind + "_comment";
        String id = kind + "_comment_id";
        String body = kind + "_comment_body";
        Function<Call, JsonObject> list = c -> {
            Row parent = parentOf.apply(c);
            return list(array(sync(c, filter(c.pair.rows(table), r -> r.l("parent") == parent.id)), r -> comment(r, c.me)));
        };
        on("/" + kind + "_comments/list", c -> {
            try {
                return list.apply(c);
            } catch (Fail f) {
                // nothing is commented on yet (e.g. a repeat's occurrence the app has not made an event of)
                return list(new JsonArray());
            }
        });
        on("/" + kind + "_comments/create", c -> {
            Row parent = parentOf.apply(c);
            Row r = store.add(c.pair, table, c.me, obj(body, c.s(body, ""), "parent", parent.id));
            r.fields.addProperty(id, r.id);
            setLink(c, r);
            Store.touch(parent);
            notifyPartner(c, " commented: " + c.s(body, ""), targetOf.apply(parent));
            return list.apply(c);
        });
        on("/" + kind + "_comments/update", c -> {
            Row r = row(c, table, id);
            r.fields.addProperty(body, c.s(body, ""));
            setLink(c, r);
            Store.touch(r);
            return data(array(List.of(r), x -> comment(x, c.me)));
        });
        on("/" + kind + "_comments/destroy", c -> {
            Row r = row(c, table, id);
            r.deleted = true;
            Store.touch(r);
            for (String t : new String[]{"chat", "photo", "event", "question_state"}) {
                Row parent = c.pair.find(t, r.l("parent"));
                if (parent != null) {
                    Store.touch(parent);
                }
            }
            return data(array(List.of(r), x -> comment(x, c.me)));
        });
    }

    static List<Row> filter(List<Row> rows, Predicate<Row> test) {
        List<Row> found = new ArrayList<>();
        for (Row r : rows) {
            if (test.test(r)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Sets is_favorite; a row once a favourite keeps was_favorite, so favorites/list still hands it on. */
    static void favourite(Row r, int on) {
        if (on == 0 && r.l("is_favorite") == 1) {
            r.fields.addProperty("was_favorite", 1);
        }
        r.fields.addProperty("is_favorite", on);
        Store.touch(r);
    }

    static List<JsonObject> items(JsonArray array) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : array) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    static JsonObject comment(Row r, User viewer) {
        JsonObject o = base(r, viewer);
        o.remove("parent");
        return o;
    }

    /** The live comments of a parent row. */
    static int commentCount(Pair pair, String kind, Row parent) {
        return alive(pair.rows(kind + "_comment"), r -> r.l("parent") == parent.id).size();
    }

    /** Sets (or, with an empty link_url, clears) the link of a row. */
    void setLink(Call c, Row r) {
        if (c.has("link_url")) {
            JsonArray links = new JsonArray();
            links.add(link(c, c.s("link_url")));
            r.fields.add("link", links);
        } else if (c.params.containsKey("link_url")) {
            r.fields.remove("link");
        }
    }

    /**
     * LINK: the couple's row for a URL, made on first sight. The preview is taken from the article when the URL is
     * one of this server's article pages, and from the URL itself otherwise (the stand-in fetches no pages).
     */
    JsonObject link(Call c, String url) {
        return base(linkRow(c, url), c.me);
    }

    Row linkRow(Call c, String url) {
        for (Row r : c.pair.rows("link")) {
            if (url.equals(r.s("link_url"))) {
                return r;
            }
        }
        String host = url.replaceAll("^[a-z]+://", "").replaceAll("[/?#].*$", "");
        String title = host;
        String description = url;
        String thumbnail = store.url + "gen/" + String.format("%06x", url.hashCode() & 0xffffff) + ".png";
        String type = "";
        if (url.startsWith(store.url + "article/")) {
            JsonObject a = contentById("articles", "article_id", Long.parseLong(url.replaceAll("\\D+$", "").replaceAll("^.*/", "")));
            if (a != null) {
                title = a.get("title").getAsString();
                description = a.get("description").getAsString();
                thumbnail = a.get("thumbnail_image_url").getAsString();
                type = a.get("article_type").getAsString();
            }
        }
        Row r = store.add(c.pair, "link", c.me, obj("link_url", url, "title", title, "description", description,
                "site_name", host, "thumbnail_image_url", thumbnail, "article_type", type, "is_favorite", 0,
                "added_favorite_at", 0, "favorite_updated_at", 0, "is_wished", 0, "wished_text", "", "is_picked", 0,
                "picked_updated_at", 0, "is_ad", 0));
        r.fields.addProperty("link_id", r.id);
        return r;
    }

    String upload(Call c, String key, String ext, String type) {
        byte[] bytes = c.files.get(key);
        return bytes == null || bytes.length == 0 ? null : store.saveUpload(bytes, ext, type);
    }

    static ZoneId zone(Call c) {
        try {
            return ZoneId.of(c.s("timezone", "Asia/Tokyo"));
        } catch (RuntimeException e) {
            return ZoneId.of("Asia/Tokyo");
        }
    }

    // ---- account, pairing, profile, settings ----

    JsonObject user(User u) {
        JsonObject o = u.prof.deepCopy();
        o.addProperty("user_id", u.id);
        o.addProperty("anniversary_one_based_count", u.pair.oneBased);
        return o;
    }

    JsonObject myself(Call c) {
        JsonObject o = user(c.me);
        o.addProperty("session_id", c.sid);
        User partner = c.pair.partnerOf(c.me);
        // -1: no partner, as the app tests it (getPartnerId() == -1)
        o.addProperty("partner_user_id", partner != null ? partner.id : -1);
        return o;
    }

    JsonObject profile(Call c) {
        User partner = c.pair.partnerOf(c.me);
        return obj("me", myself(c), "partner", partner == null ? obj("user_id", -1) : user(partner),
                "associated_on", c.pair.associatedOn, "anniversary_one_based_count", c.pair.oneBased);
    }

    private static final String[] PROFILE_TEXT = {"nickname", "gender", "constellation", "hometown", "residence",
            "occupation", "holiday", "hobby", "my_fad", "like_color", "ring_size", "clothing_size", "shoes_size", "tel"};
    private static final String[] PROFILE_NUMBER = {"dob", "blood_type", "hometown_id", "residence_id", "mood_id",
            "home_anniversary_event_id", "home_anniversary_start_at", "home_anniversary_one_based_count"};

    private void account() {
        on("/v4/users/create", c -> {
            User u = store.newUser(c.s("nickname", ""));
            c.sid = store.newSession(u);
            c.me = u;
            c.pair = u.pair;
            return myself(c);
        });
        on("/users/login", c -> {
            for (User u : store.users.values()) {
                if (u.mail != null && u.mail.equalsIgnoreCase(c.s("mail", "")) && u.password.equals(c.s("password", ""))) {
                    c.sid = store.newSession(u);
                    c.me = u;
                    c.pair = u.pair;
                    return myself(c);
                }
            }
            throw new Fail(ERROR_LOGIN, "Login", "The mail address or the password is wrong.");
        });
        on("/users/get", this::myself);
        on("/users/update", c -> {
            updateProfile(c);
            return myself(c);
        });
        on("/users/destroy", c -> {
            release(c.pair, c.me);
            store.users.remove(c.me.id);
            store.sessions.values().removeIf(s -> s.user == c.me);
            return new JsonObject();
        });
        on("/invites/create", c -> {
            String code;
            do {
                code = Long.toString(100000 + (long) (Math.random() * 900000));
            } while (store.invites.containsKey(code));
            long expires = Store.nowSec() + 7 * 24 * 3600;
            store.invites.put(code, new Store.Invite(code, c.me, expires));
            String url = store.url + "invite?code=" + code + "&nickname=" + URLEncoder.encode(c.me.nickname(), StandardCharsets.UTF_8);
            String message = c.me.nickname() + " invites you to pair up. Open " + url + " (code " + code + ")";
            return obj("invite_url", url, "invite_message", message,
                    "invite_message_html", "<p>" + message.replace(url, "<a href=\"" + url + "\">" + url + "</a>") + "</p>",
                    "expired_at", expires);
        });
        on("/v4/couples/create", c -> {
            Store.Invite invite = store.invites.get(c.s("invite_code", ""));
            if (invite == null || invite.expiresAt < Store.nowSec() || !store.users.containsKey(invite.inviter.id)) {
                throw new Fail(ERROR_INVITE, "Invitation", "The invitation code is not valid.");
            }
            Pair target = invite.inviter.pair;
            if (invite.inviter == c.me) {
                throw new Fail(ERROR_INVITE, "Invitation", "You can't pair with yourself.");
            }
            if (target.users.size() > 1) {
                throw new Fail(ERROR_INVITE, "Invitation", "This invitation has already been used.");
            }
            store.invites.remove(invite.code);
            join(c.me, target);
            c.pair = target;
            notifyPartner(c, " joined you as your partner.", "profile");
            return myself(c);
        });
        on("/couples/destroy", c -> {
            release(c.pair, c.me);
            return new JsonObject();
        });
        on("/devices/register", c -> {
            c.me.deviceToken = c.s("device_token");
            return new JsonObject();
        });
        on("/profile/list", this::profile);
        on("/profile/update", c -> {
            updateProfile(c);
            return profile(c);
        });
        on("/settings/list", c -> c.me.settings.deepCopy());
        on("/settings/update", c -> {
            updateSettings(c);
            return c.me.settings.deepCopy();
        });
        on("/features/list", c -> {
            JsonObject f = c.me.features.deepCopy();
            f.addProperty("expired_trial_chat_date_search", f.get("chat_date_search_count").getAsInt() >= 3 ? 1 : 0);
            return data(f);
        });
        on("/features/update", c -> {
            for (String key : new String[]{"update_chat_background_image", "added_upload_images_count", "added_chat_background_images"}) {
                if (c.has(key)) {
                    c.me.features.addProperty(key, c.i(key, 0));
                }
            }
            if (c.me.features.get("added_upload_images_count").getAsInt() == 1) {
                c.me.features.addProperty("bulk_upload_images_count", 50);
            }
            if (c.b("increment_chat_date_search_count")) {
                c.me.features.addProperty("chat_date_search_count", c.me.features.get("chat_date_search_count").getAsInt() + 1);
            }
            return new JsonObject();
        });
        on("/apps/get_status", this::status);
        on("/iap/send_receipt", c -> {
            throw new Fail(ERROR_RECEIPT, "Purchase", "The receipt could not be verified.");
        });
        on("/iap/restore", c -> {
            throw new Fail(ERROR_RECEIPT, "Purchase", "The receipt could not be verified.");
        });
    }

    /** Moves the joining user and all that they had into the inviter's couple. */
    private void join(User user, Pair target) {
        Pair old = user.pair;
        for (Map.Entry<String, List<Row>> e : old.tables.entrySet()) {
            target.rows(e.getKey()).addAll(e.getValue());
            for (Row r : e.getValue()) {
                Store.touch(r);
            }
            target.merged |= !e.getValue().isEmpty();
        }
        old.users.remove(user);
        target.users.add(user);
        user.pair = target;
        if (target.associatedOn == 0) {
            target.associatedOn = LocalDate.now().atStartOfDay(ZoneId.of("Asia/Tokyo")).toEpochSecond();
        }
    }

    /** Ends a couple: the others' sessions get "pair released" (16) on every call; rows stay with the user. */
    void release(Pair pair, User leaving) {
        if (pair.users.size() < 2) {
            return;
        }
        for (User other : new ArrayList<>(pair.users)) {
            if (other == leaving) {
                continue;
            }
            for (Store.Session s : store.sessions.values()) {
                if (s.user == other) {
                    s.dropCode = ERROR_PAIR_RELEASED;
                }
            }
            pair.users.remove(other);
            Pair alone = new Pair(store.nextId());
            alone.users.add(other);
            other.pair = alone;
        }
        pair.associatedOn = 0;
    }

    /** Marks the user's other sessions as wiped (23), as the remote wipe page does. */
    void remoteWipe(User user, String keepSid) {
        for (Map.Entry<String, Store.Session> e : store.sessions.entrySet()) {
            if (e.getValue().user == user && !e.getKey().equals(keepSid)) {
                e.getValue().dropCode = ERROR_REMOTE_WIPED;
            }
        }
    }

    private void updateProfile(Call c) {
        User me = c.me;
        User partner = c.pair.partnerOf(me);
        for (String key : PROFILE_TEXT) {
            if (c.params.containsKey(key)) {
                me.prof.addProperty(key, c.s(key, ""));
            }
        }
        for (String key : PROFILE_NUMBER) {
            if (c.params.containsKey(key)) {
                if (c.has(key)) {
                    me.prof.addProperty(key, c.l(key, 0));
                } else {
                    me.prof.remove(key);
                }
            }
        }
        if (c.has("anniversary_one_based_count")) {
            c.pair.oneBased = c.i("anniversary_one_based_count", 0);
        }
        if (c.has("associated_on")) {
            c.pair.associatedOn = c.secs("associated_on", 0);
        }
        if (c.params.containsKey("partner_tel") && partner != null) {
            partner.prof.addProperty("tel", c.s("partner_tel", ""));
        }
        if (c.has("mail") && c.has("password")) {
            for (User u : store.users.values()) {
                if (u != me && c.s("mail").equalsIgnoreCase(u.mail)) {
                    throw new Fail(ERROR_PARAMETER, "Error", "This mail address is already in use.");
                }
            }
            me.mail = c.s("mail");
            me.password = c.s("password");
            me.prof.addProperty("can_login", "1");
        }
        String profileImage = upload(c, "profile_image_data", "jpg", "image/jpeg");
        if (profileImage != null) {
            me.prof.addProperty("profile_image_url", profileImage);
        }
        String background = upload(c, "background_image_data", "jpg", "image/jpeg");
        if (background != null) {
            me.prof.addProperty("background_image_url", background);
        }
        String top = upload(c, "top_image_data", "jpg", "image/jpeg");
        if (top == null && c.has("top_photo_id")) {
            top = row(c, "photo", "top_photo_id").s("image_url");
        }
        if (top != null) {
            me.prof.addProperty("top_image_url", top);
            if (partner != null && c.b("update_top_image_with_partner")) {
                partner.prof.addProperty("top_image_url", top);
            }
            notifyPartner(c, " changed the top image.", "profile");
        } else {
            notifyPartner(c, " updated the profile.", "profile");
        }
    }

    private void updateSettings(Call c) {
        JsonObject s = c.me.settings;
        for (Map.Entry<String, String> e : c.params.entrySet()) {
            JsonElement old = s.get(e.getKey());
            if (old != null && old.isJsonPrimitive() && !e.getKey().endsWith("_url")) {
                if (old.getAsJsonPrimitive().isNumber()) {
                    s.addProperty(e.getKey(), c.i(e.getKey(), 0));
                } else {
                    s.addProperty(e.getKey(), e.getValue());
                }
            }
        }
        if (c.has("article_area_id")) {
            JsonObject area = contentById("article_areas", "article_area_id", c.l("article_area_id", 0));
            s.addProperty("article_area", area == null ? "" : area.get("article_area_title").getAsString());
        }
        if (c.has("weather_area_id")) {
            String name = "";
            for (JsonElement e : content("weather_areas")) {
                if (e.getAsJsonObject().get("weather_area_id").getAsString().equals(c.s("weather_area_id"))) {
                    name = e.getAsJsonObject().get("weather_area").getAsString();
                }
            }
            s.addProperty("weather_area", name);
        }
        String image = upload(c, "chat_background_image_data", "jpg", "image/jpeg");
        if (image == null && c.has("chat_background_image_id")) {
            JsonObject bg = contentById("chat_background_images", "chat_background_image_id", c.l("chat_background_image_id", 0));
            image = bg == null ? null : bg.get("image_url").getAsString();
        }
        if (image != null) {
            s.addProperty("chat_background_image_url", image);
            User partner = c.pair.partnerOf(c.me);
            if (partner != null && c.b("update_chat_background_image_with_partner")) {
                partner.settings.addProperty("chat_background_image_url", image);
                notifyPartner(c, " changed the talk background.", "chats");
            }
        }
    }

    private JsonObject status(Call c) {
        User partner = c.pair.partnerOf(c.me);
        long now = Store.nowSec();
        int unreadChats = 0;
        for (Row r : alive(c.pair.rows("chat"), r -> r.owner != c.me)) {
            if (r.l("display_ms") > c.me.lastReadMs) {
                unreadChats++;
            }
        }
        int favourites = 0;
        for (String t : new String[]{"chat", "photo", "event"}) {
            favourites += alive(c.pair.rows(t), r -> r.l("is_favorite") == 1).size();
        }
        favourites += alive(c.pair.rows("question_state"), r -> r.l("is_favorite") == 1).size();
        JsonObject o = obj("is_in_review", 0, "chat_unread_count", unreadChats,
                "notification_unread_count", alive(c.pair.rows("notification"), r -> r.l("to") == c.me.id && r.l("read") == 0).size(),
                "photos_count", alive(c.pair.rows("photo"), r -> true).size(),
                "albums_count", alive(c.pair.rows("album"), r -> true).size(),
                "future_events_count", alive(c.pair.rows("event"), r -> r.l("start_at") >= now).size(),
                "favorites_count", favourites,
                "is_plus_member", c.me.plusMember ? 1 : 0, "partner_is_plus_member", partner != null && partner.plusMember ? 1 : 0,
                "has_partner", partner != null, "pair_merged", c.pair.merged,
                "modal", new JsonArray(), "popup", new JsonArray());
        long notes = 0;
        for (Row r : c.pair.rows("note")) {
            notes = Math.max(notes, r.updated);
        }
        o.addProperty("note_last_updated_at", notes);
        for (String key : new String[]{"package_last_updated_at", "notice_last_updated_at", "article_badge_released_at",
                "article_last_updated_at", "calendar_last_updated_at", "user_calendar_last_updated_at",
                "home_notification_last_updated_at"}) {
            o.addProperty(key, store.data.getAsJsonObject("content_times").get(key).getAsLong());
        }
        return o;
    }

    // ---- web pages ----

    /**
     * Plain pages for the app's WebViews (and the invite link a partner opens). The pair-release and remote-wipe
     * pages act when their form is sent back with confirm=1.
     */
    String page(String path, Map<String, String> params, Map<String, byte[]> files) {
        String name = path.replaceAll("^/+|/+$", "");
        if (name.equals("web/chat_import")) {
            return TalkApi.importChat(this, params, files);
        }
        Store.Session session = params.get("session_id") == null ? null : store.sessions.get(params.get("session_id"));
        String title = name.isEmpty() ? "Couples" : name;
        String text = "";
        JsonObject pages = store.data.getAsJsonObject("pages");
        String last = name.substring(name.lastIndexOf('/') + 1);
        if (pages.has(last)) {
            title = pages.getAsJsonObject(last).get("title").getAsString();
            text = pages.getAsJsonObject(last).get("text").getAsString();
        }
        if (name.startsWith("article/")) {
            JsonObject article = contentById("articles", "article_id", Long.parseLong(last.replaceAll("\\D", "0")));
            if (article != null) {
                title = article.get("title").getAsString();
                text = article.get("description").getAsString();
            }
        }
        if (name.equals("invite")) {
            title = "Invitation";
            text = params.getOrDefault("nickname", "") + " invites you. Open this link in the app, code "
                    + params.getOrDefault("code", "") + ".";
        }
        boolean destroy = last.equals("destroy");
        boolean wipe = last.equals("remote_wipe");
        if ((destroy || wipe) && session != null) {
            if ("1".equals(params.get("confirm"))) {
                if (destroy) {
                    release(session.user.pair, session.user);
                    text = "Your pair has been released.";
                } else {
                    remoteWipe(session.user, params.get("session_id"));
                    text = "The data on your other devices will be wiped.";
                }
            } else {
                text += "<form method=\"post\"><input type=\"hidden\" name=\"session_id\" value=\""
                        + params.get("session_id") + "\"><input type=\"hidden\" name=\"confirm\" value=\"1\">"
                        + "<button type=\"submit\">" + title + "</button></form>";
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /** The question share card (a PNG) of question_share_images/get. */
    byte[] shareImage(Map<String, String> params) {
        long id = 0;
        try {
            id = Long.parseLong(params.getOrDefault("question_id", "0"));
        } catch (NumberFormatException e) {
            // no such question
        }
        return Art.solid(0xff6f91 ^ (int) (id * 0x1f3d5b) & 0x3f3f3f, 600, 600);
    }
}
