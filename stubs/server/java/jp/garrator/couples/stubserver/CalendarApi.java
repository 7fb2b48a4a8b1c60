/*
 * Holidays and channel events in this stub come only from the content file. Channel event dates
 * and banner days are computed in the Asia/Tokyo zone, and the holiday zone is chosen per region.
 */
package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.stubserver.Store.Row;

/** Calendar endpoints of the stand-in server: events (with recurrence rules and instances), holidays, channels. */
final class CalendarApi {

    private static final String[] TEXT = {"event_title", "event_body", "location"};
    private static final String[] NUMBER = {"is_all_day", "is_memorial", "event_color_id", "event_reminder_to_me",
            "event_reminder_to_partner", "event_reminder_minutes", "is_one_based_count", "show_in_profile"};
    private static final String ALL_FUTURE = "all_future_events";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final Api api;

    CalendarApi(Api api) {
        this.api = api;
        api.on("/events/list", c -> Api.list(events(c, Api.sync(c, c.pair.rows("event")))));
        api.on("/events/get", c -> Api.data(events(c, List.of(c.has("recurring_event_id") ? instance(c) : api.row(c, "event", "event_id")))));
        api.on("/events/create", c -> {
            Row r = api.store.add(c.pair, "event", c.me, Api.obj("event_type", "default", "is_default", 0, "is_favorite", 0,
                    "calendar_id", 0, "recurring_event_id", 0));
            r.fields.addProperty("event_id", r.id);
            fill(c, r);
            api.notifyPartner(c, " added the plan " + r.s("event_title") + ".", "events?event_id=" + r.id);
            return Api.list(events(c, List.of(r)));
        });
        api.on("/events/update", c -> {
            Row r = api.row(c, "event", "event_id");
            List<Row> changed = new ArrayList<>();
            Row parent = r.l("recurring_event_id") == 0 ? null : c.pair.find("event", r.l("recurring_event_id"));
            if (ALL_FUTURE.equals(c.s("target")) && parent != null) {
                // this and the later occurrences become a series of their own, repeating as the old one did
                // unless the request changes the rule
                String rule = parent.s("recurrence");
                parent.fields.addProperty("recurrence", until(rule, r.l("start_at") - 1));
                Store.touch(parent);
                changed.add(parent);
                r.fields.addProperty("recurring_event_id", 0);
                r.fields.remove("original_start_at_text");
                if (rule != null) {
                    r.fields.addProperty("recurrence", rule);
                }
            }
            fill(c, r);
            changed.add(0, r);
            api.notifyPartner(c, " changed the plan " + r.s("event_title") + ".", "events?event_id=" + r.id);
            return Api.data(events(c, changed));
        });
        api.on("/events/destroy", c -> {
            Row r = api.row(c, "event", "event_id");
            List<Row> changed = new ArrayList<>();
            Row parent = r.l("recurring_event_id") == 0 ? null : c.pair.find("event", r.l("recurring_event_id"));
            if (ALL_FUTURE.equals(c.s("target")) && parent != null) {
                parent.fields.addProperty("recurrence", until(parent.s("recurrence"), r.l("start_at") - 1));
                Store.touch(parent);
                changed.add(parent);
            }
            r.deleted = true;
            Store.touch(r);
            changed.add(0, r);
            if (r.fields.has("recurrence")) {
                for (Row i : c.pair.rows("event")) {
                    if (i.l("recurring_event_id") == r.id && !i.deleted) {
                        i.deleted = true;
                        Store.touch(i);
                        changed.add(i);
                    }
                }
            }
            return Api.data(events(c, changed));
        });
        api.on("/event_favorites/create", c -> {
            Row r = api.row(c, "event", "event_id");
            Api.favourite(r, 1);
            return Api.data(events(c, List.of(r)));
        });
        api.on("/event_favorites/destroy", c -> {
            Row r = api.row(c, "event", "event_id");
            Api.favourite(r, 0);
            return Api.data(events(c, List.of(r)));
        });
        api.comments("event", r -> "events?event_id=" + r.id, c -> api.row(c, "event", "event_id"));
        api.on("/holidays/list", this::holidays);
        api.on("/memorial_themes/list", c -> Api.data(api.content("memorial_themes").deepCopy()));
        api.on("/calendars/list", c -> {
            JsonArray all = new JsonArray();
            JsonArray recommended = new JsonArray();
            for (JsonElement e : api.content("calendars")) {
                JsonObject channel = channel(c, e.getAsJsonObject());
                all.add(channel);
                if (e.getAsJsonObject().get("recommend").getAsBoolean()) {
                    recommended.add(channel);
                }
            }
            return Api.obj("calendar_banners", api.content("calendar_banners").deepCopy(), "data", all,
                    "recommend_calendars", recommended);
        });
        api.on("/calendars/get", c -> Api.data(channel(c, calendar(c.need("calendar_id")))));
        api.on("/user_calendars/list", c -> {
            JsonArray data = new JsonArray();
            for (Row r : Api.alive(c.pair.rows("user_calendar"), r -> true)) {
                data.add(channel(c, calendar(r.l("calendar_id"))));
            }
            return Api.data(data);
        });
        api.on("/user_calendars/create", c -> {
            JsonObject answer = subscribe(c);
            // a new subscription carries the channel's popup, where the content file gives it one
            JsonElement popup = calendar(c.need("calendar_id")).get("subscribed_popup");
            if (popup != null) {
                answer.add("subscribed_popup", popup.deepCopy());
            }
            return answer;
        });
        api.on("/user_calendars/update", this::subscribe);
        api.on("/user_calendars/destroy", c -> {
            for (long id : c.ids("calendar_id")) {
                for (Row r : Api.alive(c.pair.rows("user_calendar"), r -> r.l("calendar_id") == id)) {
                    r.deleted = true;
                    Store.touch(r);
                }
            }
            return new JsonObject();
        });
        api.on("/event_banners/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonObject o : Api.page(c, Api.items(api.content("event_banners")), 100)) {
                JsonObject banner = withTimes(o);
                // a banner is shown on a day counted from today, in Japan
                long days = banner.remove("display_in_days").getAsLong();
                // display_at is recomputed from today on every call. A banner with display_in_days
                // 0 therefore always starts at midnight of the current day in Japan, and never at
                // a fixed date.
                banner.addProperty("display_at", LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(days)
                        .atStartOfDay(ZoneId.of("Asia/Tokyo")).toEpochSecond());
                data.add(banner);
            }
            return Api.list(data);
        });
        // Banner actions accept any parameters and store nothing. The reply is always an empty
        // object.
        api.on("/event_banner_actions/create", c -> new JsonObject());
    }

    /** EVENT, with its comments_count. */
    private JsonArray events(Call c, List<Row> rows) {
        return Api.array(rows, r -> {
            JsonObject o = Api.base(r, c.me);
            o.addProperty("comments_count", Api.commentCount(c.pair, "event", r));
            return o;
        });
    }

    /** Takes the event fields the app sent (Event.toParameters) into the row. */
    private void fill(Call c, Row r) {
        for (String key : TEXT) {
            if (c.params.containsKey(key)) {
                r.fields.addProperty(key, c.s(key, ""));
            }
        }
        for (String key : NUMBER) {
            if (c.has(key)) {
                r.fields.addProperty(key, c.i(key, 0));
            }
        }
        if (c.has("base_type")) {
            r.fields.addProperty("event_type", c.s("base_type"));
        }
        boolean allDay = r.l("is_all_day") == 1;
        for (String key : new String[]{"start_at", "end_at"}) {
            if (c.has(key + "_text")) {
                r.fields.addProperty(key + "_text", c.s(key + "_text"));
                r.fields.addProperty(key, parseTime(c.s(key + "_text"), Api.zone(c)));
            }
        }
        if (!r.fields.has("end_at")) {
            r.fields.addProperty("end_at", r.l("start_at") + (allDay ? 86400 : 3600));
        }
        if (c.params.containsKey("recurrence")) {
            if (c.has("recurrence")) {
                r.fields.addProperty("recurrence", c.s("recurrence"));
            } else {
                r.fields.remove("recurrence");
            }
        }
        api.setLink(c, r);
        Store.touch(r);
    }

    /** An ISO date (midnight in the zone) or an ISO date-time with offset, in unix seconds. */
    static long parseTime(String text, ZoneId zone) {
        if (text.length() <= 10) {
            return LocalDate.parse(text).atStartOfDay(zone).toEpochSecond();
        }
        return OffsetDateTime.parse(text).toEpochSecond();
    }

    /** The rule with its end set to UNTIL the given time (and any COUNT dropped). */
    static String until(String rule, long endSec) {
        if (rule == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : rule.split(";")) {
            if (!part.startsWith("UNTIL=") && !part.startsWith("COUNT=")) {
                sb.append(sb.length() == 0 ? "" : ";").append(part);
            }
        }
        return sb + ";UNTIL=" + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(Instant.ofEpochSecond(endSec).atOffset(ZoneOffset.UTC));
    }

    /** events/get with recurring_event_id and original_start_at: the occurrence made into an event of its own. */
    private Row instance(Call c) {
        Row parent = api.row(c, "event", "recurring_event_id");
        String original = c.s("original_start_at", "");
        for (Row r : c.pair.rows("event")) {
            if (r.l("recurring_event_id") == parent.id && original.equals(r.s("original_start_at_text"))) {
                return r;
            }
        }
        boolean allDay = parent.l("is_all_day") == 1;
        ZoneId zone = Api.zone(c);
        long start = parseTime(original, zone);
        long end = start + parent.l("end_at") - parent.l("start_at");
        JsonObject f = parent.fields.deepCopy();
        f.remove("recurrence");
        Row r = api.store.add(c.pair, "event", parent.owner, f);
        f.addProperty("event_id", r.id);
        f.addProperty("recurring_event_id", parent.id);
        f.addProperty("original_start_at_text", original);
        f.addProperty("start_at", start);
        f.addProperty("end_at", end);
        f.addProperty("start_at_text", text(start, allDay, zone));
        f.addProperty("end_at_text", text(end, allDay, zone));
        return r;
    }

    private static String text(long sec, boolean allDay, ZoneId zone) {
        return allDay ? Instant.ofEpochSecond(sec).atZone(zone).toLocalDate().toString()
                : ISO.format(Instant.ofEpochSecond(sec).atZone(zone));
    }

    /** Fixed-date holidays of the content file, for each year in since_start_at..max_start_at. */
    private JsonObject holidays(Call c) {
        long since = c.secs("since_start_at", Store.nowSec() - 366L * 86400);
        long max = c.secs("max_start_at", Store.nowSec() + 366L * 86400);
        List<JsonObject> found = new ArrayList<>();
        int from = Instant.ofEpochSecond(since).atZone(ZoneOffset.UTC).getYear();
        int to = Instant.ofEpochSecond(max).atZone(ZoneOffset.UTC).getYear();
        // Only the content file's fixed month-day entries are produced, one per entry and year, so
        // a holiday whose date moves from year to year never appears. The zone is Asia/Taipei for
        // region tw and Asia/Tokyo for every other region.
        for (int year = from; year <= to; year++) {
            for (JsonElement e : api.content("holidays")) {
                JsonObject h = e.getAsJsonObject();
                String region = h.get("region").getAsString();
                ZoneId zone = ZoneId.of("tw".equals(region) ? "Asia/Taipei" : "Asia/Tokyo");
                long at = LocalDate.parse(year + "-" + h.get("date").getAsString()).atStartOfDay(zone).toEpochSecond();
                if (at >= since && at <= max) {
                    found.add(Api.obj("holiday_title", h.get("holiday_title").getAsString(), "start_at", at, "region", region));
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.get("start_at").getAsLong(), b.get("start_at").getAsLong()));
        JsonArray data = new JsonArray();
        for (JsonObject o : Api.page(c, found, 100)) {
            data.add(o);
        }
        return Api.data(data);
    }

    private JsonObject calendar(long id) {
        JsonObject cal = api.contentById("calendars", "calendar_id", id);
        if (cal == null) {
            throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No calendar " + id);
        }
        return cal;
    }

    /** CHANNEL: a calendar of the content file with its events, and the couple's subscription. */
    private JsonObject channel(Call c, JsonObject cal) {
        JsonObject o = cal.deepCopy();
        o.remove("recommend");
        o.remove("subscribed_popup");
        JsonArray events = new JsonArray();
        // Channel events are rebuilt from the content file on each call. Each becomes an all-day
        // plan on the next date of its MM-DD in Japan, so a day already passed this year moves to
        // next year. None of them is ever from the couple.
        for (JsonElement e : o.remove("events").getAsJsonArray()) {
            JsonObject ev = withTimes(e.getAsJsonObject());
            long start = nextOn(ev.get("date").getAsString()).atStartOfDay(ZoneId.of("Asia/Tokyo")).toEpochSecond();
            ev.remove("date");
            ev.addProperty("calendar_id", cal.get("calendar_id").getAsLong());
            ev.addProperty("is_all_day", 1);
            ev.addProperty("start_at", start);
            ev.addProperty("end_at", start + 86400);
            ev.addProperty("start_at_text", Instant.ofEpochSecond(start).atZone(ZoneId.of("Asia/Tokyo")).toLocalDate().toString());
            ev.addProperty("end_at_text", Instant.ofEpochSecond(start + 86400).atZone(ZoneId.of("Asia/Tokyo")).toLocalDate().toString());
            ev.addProperty("is_from_me", 0);
            events.add(ev);
        }
        o.add("latest_events", events);
        Row sub = null;
        for (Row r : Api.alive(c.pair.rows("user_calendar"), r -> r.l("calendar_id") == cal.get("calendar_id").getAsLong())) {
            sub = r;
        }
        o.addProperty("is_subscribed", sub == null ? 0 : 1);
        o.addProperty("is_deleted", 0);
        o.addProperty("event_reminder_to_me", sub == null ? 0 : sub.l("event_reminder_to_me"));
        o.addProperty("event_reminder_to_partner", sub == null ? 0 : sub.l("event_reminder_to_partner"));
        o.addProperty("event_reminder_minutes", sub == null ? 0 : sub.l("event_reminder_minutes"));
        return o;
    }

    /** A channel's plan day of the content file ("MM-DD"): its next date from today on, in Japan. */
    private static LocalDate nextOn(String monthDay) {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        LocalDate day = LocalDate.parse(today.getYear() + "-" + monthDay);
        return day.isBefore(today) ? day.plusYears(1) : day;
    }

    private JsonObject subscribe(Call c) {
        JsonObject cal = calendar(c.need("calendar_id"));
        Row sub = null;
        for (Row r : Api.alive(c.pair.rows("user_calendar"), r -> r.l("calendar_id") == cal.get("calendar_id").getAsLong())) {
            sub = r;
        }
        if (sub == null) {
            sub = api.store.add(c.pair, "user_calendar", c.me, Api.obj("calendar_id", cal.get("calendar_id").getAsLong()));
        }
        for (String key : new String[]{"event_reminder_to_me", "event_reminder_to_partner", "event_reminder_minutes"}) {
            sub.fields.addProperty(key, c.i(key, 0));
        }
        Store.touch(sub);
        return Api.data(channel(c, cal));
    }

    /** A content item with the BASE fields (content is never the couple's own). */
    JsonObject withTimes(JsonObject o) {
        JsonObject copy = o.deepCopy();
        // Every content item gets the same calendar_last_updated_at as both its created and
        // updated time. These times only change when the store's content_times do.
        long at = api.store.data.getAsJsonObject("content_times").get("calendar_last_updated_at").getAsLong();
        copy.addProperty("created_at", at);
        copy.addProperty("updated_at", at);
        copy.addProperty("is_from_me", 0);
        copy.addProperty("is_deleted", 0);
        return copy;
    }
}
