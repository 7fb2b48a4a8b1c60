package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garrator.couples.stubserver.Store.Row;

/**
 * Endpoints whose content only the real service authors, served from the content file: masters, share texts,
 * fortune and weather, stamp packs and sticons, articles; and links, picks, favourites and the action logs.
 */
final class ContentApi {

    private static final Set<String> COMMON = Set.of("app_version", "os", "os_version", "timezone", "locale",
            "advertising_id", "session_id", "page", "limit");
    /** The sky of a weather type id's digits (11 clear, 23 cloudy then rain, ...). */
    private static final String[] SKY = {"", "Clear", "Cloudy", "Rain", "Snow"};
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");

    private final Api api;

    ContentApi(Api api) {
        this.api = api;
        api.on("/master/get_all", c -> Api.obj("mood", api.content("moods").deepCopy()));
        api.on("/master/get_share_text", c -> api.store.data.getAsJsonObject("share_text").deepCopy());
        api.on("/home/get", c -> {
            Store.User partner = c.pair.partnerOf(c.me);
            // The fortune is arithmetic on the date and the user id: rank is (epochDay*7919 +
            // userId*104729) mod 12, plus 1, so a user's rank holds for the whole day. For
            // example, epoch day 0 and user 1 give 104729 mod 12 = 5, so rank 6. With no partner,
            // the partner's fortune is computed for the user's own id plus 1.
            return Api.obj("fortune_me", fortune(c.me.id), "fortune_partner", fortune(partner == null ? c.me.id + 1 : partner.id));
        });
        api.on("/weather/get_forecast", this::weather);
        stamps();
        articles();
        links();
        for (String log : new String[]{"/article_actions/create", "/link_actions/create", "/user_actions/create",
                "/install_actions/create", "/general_actions/create"}) {
            // These action logs accept any parameters, record nothing and always answer with an
            // empty object.
            api.on(log, c -> new JsonObject());
        }
    }

    /** The day's fortune of a user: a rank of 1..12 from the date and the user, and the trend from yesterday. */
    private JsonObject fortune(long userId) {
        LocalDate today = LocalDate.now();
        int rank = rank(today, userId);
        int before = rank(today.minusDays(1), userId);
        JsonArray texts = api.content("fortunes");
        JsonObject text = texts.get((rank - 1) % texts.size()).getAsJsonObject();
        return Api.obj("rank", rank, "rank_trend", rank < before ? "up" : rank > before ? "down" : "stay",
                "item", text.get("item"), "comment", text.get("comment"), "title", text.get("title"));
    }

    private static int rank(LocalDate day, long userId) {
        return (int) Math.floorMod(day.toEpochDay() * 7919 + userId * 104729, 12L) + 1;
    }

    /**
     * A week's forecast for the user's weather area (else residence, else "current location"), worked out from the
     * date: a seasonal temperature curve and a weather pattern of the content file.
     */
    private JsonObject weather(Call c) {
        String area = c.me.settings.get("weather_area").getAsString();
        if (area.isEmpty()) {
            area = c.me.prof.has("residence") ? c.me.prof.get("residence").getAsString() : "";
        }
        if (area.isEmpty()) {
            // The latitude is only checked for presence. No coordinate value changes the forecast,
            // which comes from the day of year and the area name's hash alone.
            area = c.has("latitude") ? "Current location" : "Tokyo";
        }
        JsonArray types = api.content("weather_types");
        JsonArray data = new JsonArray();
        LocalDate day = LocalDate.now(Api.zone(c));
        for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
            int season = (int) Math.round(10 * Math.cos((day.getDayOfYear() - 200) * 2 * Math.PI / 365));
            int type = types.get(Math.floorMod(day.getDayOfYear() * 31 + area.hashCode(), types.size())).getAsInt();
            int rain = type / 10 == 3 || type % 10 == 3 ? 70 : type / 10 == 2 ? 30 : 10;
            String first = SKY[type / 10];
            String weather = type / 10 == type % 10 ? first : first + " then " + SKY[type % 10].toLowerCase();
            data.add(Api.obj("date", day.toString().replace('-', '/'), "weather", weather,
                    "temperature_max", String.valueOf(18 + season + day.getDayOfMonth() % 3),
                    "temperature_min", String.valueOf(10 + season - day.getDayOfMonth() % 2),
                    "rainfallchance", rain, "weather_type_id", type));
        }
        return Api.obj("weather_area_name", area, "data", data);
    }

    // ---- stamps and sticons ----

    private void stamps() {
        api.on("/packages/list", c -> {
            long tag = c.l("package_tag_id", 0);
            List<JsonObject> found = new ArrayList<>();
            JsonArray banners = new JsonArray();
            for (JsonElement e : api.content("packs")) {
                JsonObject p = e.getAsJsonObject();
                if (tag == 0 || p.getAsJsonArray("package_tag_ids").contains(new JsonPrimitive(tag))) {
                    found.add(pack(c, p));
                }
                banners.add(Api.obj("image_url", p.get("image_url"), "package_id", p.get("package_id")));
            }
            JsonArray data = new JsonArray();
            for (JsonObject o : Api.page(c, found, 100)) {
                data.add(o);
            }
            return Api.obj("data", data, "last_updated_at", times("package_last_updated_at"), "banners", banners);
        });
        api.on("/packages/get", c -> Api.data(pack(c, packOf(c.need("package_id")))));
        api.on("/user_packages/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : api.content("packs")) {
                JsonObject p = pack(c, e.getAsJsonObject());
                if (p.get("is_purchased").getAsInt() == 1) {
                    data.add(p);
                }
            }
            return Api.data(data);
        });
        api.on("/user_packages/create", c -> {
            JsonObject p = packOf(c.need("package_id"));
            // No purchase receipt is ever checked here. Any pack that is not default and has a
            // store product is refused, so only default or product-less packs can be taken.
            if (!free(p)) {
                throw new Call.Fail(Api.ERROR_RECEIPT, "Purchase", "This stamp pack has not been purchased.");
            }
            if ("plus_member".equals(p.get("incentive_to").getAsString()) && !c.me.plusMember) {
                throw new Call.Fail(Api.ERROR_PARAMETER, "Plus", "This stamp pack is for Plus members.");
            }
            if (!owned(c, p)) {
                api.store.add(c.pair, "user_package", c.me, Api.obj("package_id", p.get("package_id").getAsLong()));
            }
            return Api.data(pack(c, p));
        });
        api.on("/stickers/get", c -> sticker(c.need("sticker_id")));
        api.on("/stickers/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : packOf(c.need("package_id")).getAsJsonArray("stickers")) {
                data.add(sticker(e.getAsLong()));
            }
            return Api.data(data);
        });
        api.on("/sticon_packages/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : api.content("sticon_packages")) {
                JsonObject p = e.getAsJsonObject();
                data.add(Api.obj("package_id", p.get("package_id"), "tab_order", p.get("tab_order"),
                        "zip_url", api.store.url + "zip/sticons/" + p.get("package_id").getAsLong() + ".zip",
                        "created_at", times("package_last_updated_at"), "updated_at", times("package_last_updated_at"),
                        "is_from_me", 0, "is_deleted", 0));
            }
            return Api.list(data);
        });
        api.on("/sticons/get", c -> {
            long id = c.need("sticon_id");
            for (JsonElement e : api.content("sticon_packages")) {
                for (JsonElement s : e.getAsJsonObject().getAsJsonArray("sticons")) {
                    if (s.getAsJsonObject().get("sticon_id").getAsLong() == id) {
                        return Api.obj("sticon_id", id, "package_id", e.getAsJsonObject().get("package_id"),
                                "display_string", s.getAsJsonObject().get("display_string"),
                                "image_url", api.store.url + "gen/" + e.getAsJsonObject().get("color").getAsString() + "_64x64.png");
                    }
                }
            }
            throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No sticon " + id);
        });
    }

    private long times(String key) {
        return api.store.data.getAsJsonObject("content_times").get(key).getAsLong();
    }

    private JsonObject packOf(long id) {
        JsonObject p = api.contentById("packs", "package_id", id);
        if (p == null) {
            throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No stamp pack " + id);
        }
        return p;
    }

    /** A pack with no store product is free, or unlocked on the client by its incentive (share, video, ...). */
    private static boolean free(JsonObject p) {
        return p.get("is_default").getAsInt() == 1 || p.get("android_package_id").getAsString().isEmpty();
    }

    private boolean owned(Call c, JsonObject p) {
        return !Api.alive(c.pair.rows("user_package"),
                r -> r.owner == c.me && r.l("package_id") == p.get("package_id").getAsLong()).isEmpty();
    }

    /** PACK for the user: is_purchased for the default packs and those they took; the zip is built by the server. */
    private JsonObject pack(Call c, JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("stickers");
        o.remove("color");
        o.remove("package_tag_ids");
        o.addProperty("zip_url", api.store.url + "zip/stickers/" + String.format("%03d", p.get("package_id").getAsLong()) + ".zip");
        o.addProperty("is_purchased", p.get("is_default").getAsInt() == 1 || owned(c, p) ? 1 : 0);
        o.addProperty("is_deleted", 0);
        return o;
    }

    /** STICKER: a stamp of a pack, or the sticker behind a sticon. */
    private JsonObject sticker(long id) {
        for (JsonElement e : api.content("packs")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement s : p.getAsJsonArray("stickers")) {
                if (s.getAsLong() == id) {
                    return Api.obj("sticker_id", id, "package_id", p.get("package_id"), "type", "stickers",
                            "image_url", api.store.url + "gen/" + p.get("color").getAsString() + "_160x160.png");
                }
            }
        }
        for (JsonElement e : api.content("sticon_packages")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement s : p.getAsJsonArray("sticons")) {
                if (s.getAsJsonObject().get("sticker_id").getAsLong() == id) {
                    return Api.obj("sticker_id", id, "package_id", p.get("package_id"), "type", "sticons",
                            "image_url", api.store.url + "gen/" + p.get("color").getAsString() + "_64x64.png");
                }
            }
        }
        throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No sticker " + id);
    }

    // ---- articles ----

    private void articles() {
        api.on("/v3/article_categories/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : api.content("article_categories")) {
                JsonObject o = content(e.getAsJsonObject(), "article_last_updated_at");
                List<JsonObject> top = articles(c, a -> a.get("category").getAsLong() == o.get("article_category_id").getAsLong());
                if (!top.isEmpty()) {
                    o.add("top_article", top.get(0));
                }
                o.addProperty("article_last_updated_at", times("article_last_updated_at"));
                data.add(o);
            }
            return Api.list(data);
        });
        api.on("/v3/articles/list", c -> {
            long category = c.l("article_category_id", 0);
            long feature = c.l("feature_category_id", 0);
            List<JsonObject> found = articles(c, a -> feature != 0 ? a.has("feature_category_id")
                    && a.get("feature_category_id").getAsLong() == feature
                    : a.get("category").getAsLong() == category && inArea(c, a));
            JsonObject reply = articleList(c, found);
            if (!found.isEmpty()) {
                reply.add("top_article", found.get(0));
            }
            List<JsonObject> ranking = new ArrayList<>(found);
            // The ranking is a fixed order by article_id*7 mod 11, not by any use count. Ids 2 and
            // 3 give keys 3 and 10, so article 2 ranks above article 3.
            ranking.sort(Comparator.comparingLong(a -> a.get("article_id").getAsLong() * 7 % 11));
            JsonArray top = new JsonArray();
            ranking.stream().limit(3).forEach(top::add);
            reply.add("ranking", top);
            if (feature != 0) {
                JsonObject f = api.contentById("features", "feature_category_id", feature);
                if (f != null) {
                    reply.add("feature_header_info", Api.obj("title", f.get("title"), "header_image_url", f.get("header_image_url")));
                }
            }
            return reply;
        });
        api.on("/v2/articles/search", c -> {
            List<String> terms = new ArrayList<>();
            for (String key : c.params.keySet()) {
                if (!COMMON.contains(key) && c.has(key)) {
                    terms.add(c.s(key).toLowerCase());
                }
            }
            return articleList(c, articles(c, a -> {
                String text = (a.get("title").getAsString() + " " + a.get("description").getAsString() + " "
                        + a.get("tags").getAsString()).toLowerCase();
                return terms.stream().allMatch(text::contains);
            }));
        });
        api.on("/v3/articles/list_ranking", c -> {
            List<JsonObject> found = articles(c, a -> a.get("category").getAsLong() == c.l("article_category_id", 0));
            found.sort(Comparator.comparingLong(a -> a.get("article_id").getAsLong() * 7 % 11));
            return articleList(c, found);
        });
        api.on("/v3/articles/list_schedules", c -> articleList(c, articles(c, a ->
                a.get("category").getAsLong() == c.l("article_category_id", 0)
                        && a.get("schedule").getAsLong() == c.l("schedule_tag_id", 0) && inArea(c, a))));
        api.on("/article_areas/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : api.content("article_areas")) {
                data.add(content(e.getAsJsonObject(), "article_last_updated_at"));
            }
            return Api.list(data);
        });
        Api.Handler words = c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : api.content("popular_words")) {
                if (data.size() < c.i("limit", 100)) {
                    data.add(content(e.getAsJsonObject(), "article_last_updated_at"));
                }
            }
            return Api.list(data);
        };
        api.on("/article_popular_words/list", words);
        api.on("/articles/popular_words", words);
        api.on("/articles/list_popular_words", words);
    }

    /** An article of every area (0), or of the area asked for as target_area_id. */
    private static boolean inArea(Call c, JsonObject a) {
        long area = c.l("target_area_id", 0);
        return area == 0 || a.get("area").getAsLong() == 0 || a.get("area").getAsLong() == area;
    }

    /** A content item with the BASE fields, its times from the content file. */
    private JsonObject content(JsonObject o, String time) {
        JsonObject copy = o.deepCopy();
        copy.addProperty("created_at", times(time));
        copy.addProperty("updated_at", times(time));
        copy.addProperty("is_from_me", 0);
        copy.addProperty("is_deleted", 0);
        return copy;
    }

    /** ARTICLE objects that pass the test, in the content file's order; link_url is this server's article page. */
    private List<JsonObject> articles(Call c, java.util.function.Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : api.content("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (test.test(a)) {
                JsonObject o = content(a, "article_last_updated_at");
                o.addProperty("link_url", api.store.url + "article/" + a.get("article_id").getAsLong());
                found.add(o);
            }
        }
        return found;
    }

    private static JsonObject articleList(Call c, List<JsonObject> found) {
        JsonArray data = new JsonArray();
        for (JsonObject o : Api.page(c, found, 20)) {
            data.add(o);
        }
        return Api.list(data);
    }

    // ---- links, favourites and picks ----

    private void links() {
        api.on("/links/get", c -> {
            JsonArray data = new JsonArray();
            List<String> urls = new ArrayList<>();
            if (c.has("link_url")) {
                urls.add(c.s("link_url"));
            }
            Matcher m = URL.matcher(c.s("text", ""));
            while (m.find()) {
                urls.add(m.group());
            }
            for (String url : urls) {
                data.add(api.link(c, url));
            }
            return Api.data(data);
        });
        api.on("/link_favorites/create", c -> mark(c, "is_favorite", "favorite_updated_at", 1));
        api.on("/link_favorites/destroy", c -> mark(c, "is_favorite", "favorite_updated_at", 0));
        api.on("/link_picks/create", c -> mark(c, "is_picked", "picked_updated_at", 1));
        api.on("/link_picks/destroy", c -> mark(c, "is_picked", "picked_updated_at", 0));
        api.on("/link_favorites/list", c -> Api.list(Api.array(Api.sync(c, Api.filter(c.pair.rows("link"),
                r -> r.l("favorite_updated_at") > 0)), r -> Api.base(r, c.me))));
        api.on("/link_picks/list", c -> Api.list(Api.array(Api.sync(c, Api.filter(c.pair.rows("link"),
                r -> r.l("picked_updated_at") > 0)), r -> Api.base(r, c.me))));
    }

    /** Sets a flag of the links sent as link_url, or as link_url[0], link_url[1], ... */
    private JsonObject mark(Call c, String flag, String time, int on) {
        List<String> urls = new ArrayList<>();
        if (c.has("link_url")) {
            urls.add(c.s("link_url"));
        }
        for (int i = 0; c.params.containsKey("link_url[" + i + "]"); i++) {
            urls.add(c.params.get("link_url[" + i + "]"));
        }
        List<Row> changed = new ArrayList<>();
        for (String url : urls) {
            Row r = api.linkRow(c, url);
            r.fields.addProperty(flag, on);
            r.fields.addProperty(time, Store.nowSec());
            if (on == 1 && flag.equals("is_favorite")) {
                r.fields.addProperty("added_favorite_at", Store.nowSec());
            }
            Store.touch(r);
            changed.add(r);
        }
        return Api.data(Api.array(changed, r -> Api.base(r, c.me)));
    }
}
