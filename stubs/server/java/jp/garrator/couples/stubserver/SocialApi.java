package jp.garrator.couples.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.garrator.couples.stubserver.Store.Row;
import jp.garrator.couples.stubserver.Store.User;

/** Notes and posts, questions and answers, the history stream, favourites and notices of the stand-in server. */
final class SocialApi {

    private static final long TODAY = 101;

    private final Api api;

    SocialApi(Api api) {
        this.api = api;
        notes();
        questions();
        api.on("/stream/list", c -> stream(c, false));
        api.on("/favorites/list", c -> stream(c, true));
        api.on("/notifications/list", c -> {
            long max = c.secs("max_updated_at", Long.MAX_VALUE);
            List<Row> mine = new ArrayList<>();
            for (Row r : c.pair.rows("notification")) {
                if (r.l("to") == c.me.id && r.updated <= max) {
                    mine.add(r);
                }
            }
            mine.sort(Comparator.comparingLong((Row r) -> r.updated).thenComparingLong(r -> r.id).reversed());
            JsonArray data = new JsonArray();
            for (Row r : Api.page(c, mine, 20)) {
                data.add(Api.obj("notification_id", r.id, "updated_at", r.updated, "image_url", r.s("image_url"),
                        "notification_body", r.s("notification_body"), "target", r.s("target")));
            }
            return Api.obj("data", data, "modal", api.content("modals").deepCopy());
        });
        api.on("/notifications/read", c -> {
            for (Row r : c.pair.rows("notification")) {
                if (r.l("to") == c.me.id) {
                    r.fields.addProperty("read", 1);
                }
            }
            return new JsonObject();
        });
        api.on("/home_notifications/list", c -> Api.list(api.content("home_notifications").deepCopy()));
        api.on("/banners/list", c -> Api.data(api.content("banners").deepCopy()));
    }

    private void notes() {
        api.on("/notes/list", c -> Api.data(notes(c, Api.sync(c, c.pair.rows("note")))));
        api.on("/notes/create", c -> {
            String body = c.s("post_body", "");
            Row note = api.store.add(c.pair, "note", c.me, Api.obj("note_title", body.split("\n", 2)[0]));
            note.fields.addProperty("note_id", note.id);
            post(c, note, body);
            api.notifyPartner(c, " wrote the note " + note.s("note_title") + ".", "notes?note_id=" + note.id);
            return Api.data(notes(c, List.of(note)));
        });
        api.on("/notes/destroy", c -> {
            Row note = api.row(c, "note", "note_id");
            note.deleted = true;
            Store.touch(note);
            for (Row p : postsOf(c, note)) {
                p.deleted = true;
                Store.touch(p);
            }
            return Api.data(notes(c, List.of(note)));
        });
        api.on("/posts/list", c -> {
            Row note = api.row(c, "note", "note_id");
            // a note's thread in the order it was written (the app orders by created_at, whole seconds)
            List<Row> posts = Api.sync(c, postsOf(c, note));
            posts.sort(Comparator.comparingLong((Row r) -> r.id));
            return Api.data(posts(c, posts));
        });
        api.on("/posts/create", c -> {
            Row note = api.row(c, "note", "note_id");
            Row post = post(c, note, c.s("post_body", ""));
            api.notifyPartner(c, " wrote in " + note.s("note_title") + ".", "notes?note_id=" + note.id);
            return Api.data(posts(c, List.of(post)));
        });
        api.on("/posts/update", c -> {
            Row post = api.row(c, "post", "post_id");
            post.fields.addProperty("post_body", c.s("post_body", ""));
            api.setLink(c, post);
            Store.touch(post);
            titleFromFirst(c, c.pair.find("note", post.l("note_id")));
            return Api.data(posts(c, List.of(post)));
        });
        api.on("/posts/destroy", c -> {
            Row post = api.row(c, "post", "post_id");
            post.deleted = true;
            Store.touch(post);
            Row note = c.pair.find("note", post.l("note_id"));
            titleFromFirst(c, note);
            return Api.data(posts(c, List.of(post)));
        });
    }

    private Row post(Call c, Row note, String body) {
        Row post = api.store.add(c.pair, "post", c.me, Api.obj("post_body", body, "note_id", note.id));
        post.fields.addProperty("post_id", post.id);
        api.setLink(c, post);
        Store.touch(note);
        return post;
    }

    /** A note is titled by the first line of its first post. */
    private void titleFromFirst(Call c, Row note) {
        List<Row> posts = Api.alive(postsOf(c, note), r -> true);
        if (!posts.isEmpty()) {
            note.fields.addProperty("note_title", posts.get(0).s("post_body").split("\n", 2)[0]);
        }
        Store.touch(note);
    }

    private static List<Row> postsOf(Call c, Row note) {
        return Api.filter(c.pair.rows("post"), r -> r.l("note_id") == note.id);
    }

    private JsonArray notes(Call c, List<Row> rows) {
        return Api.array(rows, r -> {
            JsonObject o = Api.base(r, c.me);
            o.addProperty("posts_count", Api.alive(postsOf(c, r), p -> true).size());
            return o;
        });
    }

    private static JsonArray posts(Call c, List<Row> rows) {
        return Api.array(rows, r -> {
            JsonObject o = Api.base(r, c.me);
            o.remove("note_id");
            return o;
        });
    }

    // ---- questions ----

    private void questions() {
        api.on("/questions/list", c -> {
            String type = c.s("type", "all");
            long tag = c.l("question_tag_id", 0);
            // since_updated_at narrows only the full syncs (type all/new), which the app reads back from its
            // database; the answered/unanswered views and the tag lists are shown as sent, a page at a time
            long since = tag == 0 && ("all".equals(type) || "new".equals(type)) ? c.secs("since_updated_at", 0) : 0;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : api.content("questions")) {
                JsonObject q = e.getAsJsonObject();
                Row state = state(c, q.get("question_id").getAsLong());
                boolean mine = answer(c, state, c.me) != null;
                User partner = c.pair.partnerOf(c.me);
                boolean theirs = partner != null && answer(c, state, partner) != null;
                boolean match;
                switch (type) {
                    case "answered": match = mine; break;
                    case "not_answered": match = !mine; break;
                    case "both_answered": match = mine && theirs; break;
                    case "only_partner_answered": match = theirs && !mine; break;
                    case "recently": match = mine || theirs; break;
                    default: match = true; break;
                }
                // TODAY (101) is one question a day, whenever it was last synced
                boolean today = tag == TODAY && java.time.LocalDate.now(Api.zone(c)).toEpochDay()
                        % api.content("questions").size() == q.get("order_index").getAsLong() - 1;
                boolean tagged = tag == 0 || q.getAsJsonArray("question_tag_ids").contains(new com.google.gson.JsonPrimitive(tag));
                if (match && (today || tagged && state.updated >= since)) {
                    found.add(question(c, q, state));
                }
            }
            Comparator<JsonObject> order = Comparator.comparingLong(o -> o.get("order_index").getAsLong());
            if ("recently".equals(type)) {
                order = Comparator.comparingLong((JsonObject o) -> o.get("updated_at").getAsLong()).reversed();
            } else if ("new".equals(type)) {
                order = order.reversed();
            }
            found.sort(order);
            JsonArray data = new JsonArray();
            for (JsonObject o : Api.page(c, found, 100000)) {
                if (!c.b("fetch_with_answers")) {
                    o.add("answers", new JsonArray());
                }
                data.add(o);
            }
            return Api.list(data);
        });
        api.on("/questions/get", c -> {
            JsonObject q = catalogue(c.need("question_id"));
            JsonArray data = new JsonArray();
            data.add(question(c, q, state(c, c.l("question_id", 0))));
            return Api.list(data);
        });
        api.on("/questions/get_status", c -> {
            int mine = 0;
            int both = 0;
            int partnerOnly = 0;
            User partner = c.pair.partnerOf(c.me);
            for (JsonElement e : api.content("questions")) {
                Row state = state(c, e.getAsJsonObject().get("question_id").getAsLong());
                boolean iAnswered = answer(c, state, c.me) != null;
                boolean partnerAnswered = partner != null && answer(c, state, partner) != null;
                mine += iAnswered ? 1 : 0;
                both += iAnswered && partnerAnswered ? 1 : 0;
                partnerOnly += partnerAnswered && !iAnswered ? 1 : 0;
            }
            return Api.obj("total_questions_count", api.content("questions").size(), "answered_questions_count", mine,
                    "only_partner_answered_questions_count", partnerOnly, "both_answered_questions_count", both);
        });
        api.on("/answers/update", c -> {
            JsonObject q = catalogue(c.need("question_id"));
            Row state = state(c, c.l("question_id", 0));
            Row a = answer(c, state, c.me);
            if (a == null) {
                a = api.store.add(c.pair, "answer", c.me, Api.obj("question_id", state.l("question_id")));
                a.fields.addProperty("answer_id", a.id);
            }
            a.fields.addProperty("answer_body", c.s("answer_body", ""));
            Store.touch(a);
            Store.touch(state);
            api.notifyPartner(c, " answered: " + q.get("question_title").getAsString(), "questions?question_id=" + state.l("question_id"));
            return Api.data(Api.array(List.of(a), r -> answerJson(r, c.me)));
        });
        api.on("/answers/list", c -> {
            Row state = state(c, c.need("question_id"));
            return Api.data(Api.array(Api.alive(c.pair.rows("answer"), r -> r.l("question_id") == state.l("question_id")),
                    r -> answerJson(r, c.me)));
        });
        api.on("/question_favorites/create", c -> {
            catalogue(c.need("question_id"));
            Api.favourite(state(c, c.l("question_id", 0)), 1);
            return new JsonObject();
        });
        api.on("/question_favorites/destroy", c -> {
            Api.favourite(state(c, c.need("question_id")), 0);
            return new JsonObject();
        });
        api.comments("question", r -> "questions?question_id=" + r.l("question_id"), c -> {
            catalogue(c.need("question_id"));
            return state(c, c.l("question_id", 0));
        });
    }

    private JsonObject catalogue(long id) {
        JsonObject q = api.contentById("questions", "question_id", id);
        if (q == null) {
            throw new Call.Fail(Api.ERROR_PARAMETER, "Error", "No question " + id);
        }
        return q;
    }

    /** The couple's state of a catalogue question (favourite, answers, comments hang on it); made on first use. */
    private Row state(Call c, long questionId) {
        for (Row r : c.pair.rows("question_state")) {
            if (r.l("question_id") == questionId) {
                return r;
            }
        }
        Row r = api.store.add(c.pair, "question_state", null, Api.obj("question_id", questionId, "is_favorite", 0));
        r.created = api.store.data.getAsJsonObject("content_times").get("question_catalogue_updated_at").getAsLong();
        r.updated = r.created;
        return r;
    }

    private static Row answer(Call c, Row state, User user) {
        for (Row r : c.pair.rows("answer")) {
            if (!r.deleted && r.owner == user && r.l("question_id") == state.l("question_id")) {
                return r;
            }
        }
        return null;
    }

    private static JsonObject answerJson(Row r, User viewer) {
        JsonObject o = Api.base(r, viewer);
        o.remove("question_id");
        return o;
    }

    /** QUESTION: the catalogue entry with the couple's answers, comments_count and favourite flag. */
    private JsonObject question(Call c, JsonObject q, Row state) {
        JsonObject o = Api.obj("question_id", q.get("question_id"), "question_title", q.get("question_title"),
                "order_index", q.get("order_index"), "comments_count", Api.commentCount(c.pair, "question", state),
                "is_favorite", state.l("is_favorite"), "created_at", state.created, "updated_at", state.updated,
                "is_deleted", 0);
        o.add("answers", Api.array(Api.alive(c.pair.rows("answer"), r -> r.l("question_id") == state.l("question_id")),
                r -> answerJson(r, c.me)));
        return o;
    }

    // ---- history stream and favourites ----

    /**
     * STREAM items of the couple (photos, events, talk images, answered questions), or the favourites among
     * photos, events, talk messages and questions (with those since un-favourited, so that the app drops them);
     * diff-synced by updated_at.
     */
    private JsonObject stream(Call c, boolean favourites) {
        List<Row> rows = new ArrayList<>();
        for (String table : new String[]{"photo", "event", "chat", "question_state"}) {
            for (Row r : c.pair.rows(table)) {
                boolean include;
                if (favourites) {
                    include = r.l("is_favorite") == 1 || r.fields.has("was_favorite");
                } else if (table.equals("chat")) {
                    include = "image".equals(r.s("type")) || "movie".equals(r.s("type"));
                } else if (table.equals("question_state")) {
                    include = !Api.alive(c.pair.rows("answer"), a -> a.l("question_id") == r.l("question_id")).isEmpty();
                } else {
                    include = table.equals("photo") || !r.fields.has("recurrence");
                }
                if (include) {
                    rows.add(r);
                }
            }
        }
        JsonArray data = new JsonArray();
        for (Row r : Api.sync(c, rows)) {
            JsonObject o;
            String target;
            if (c.pair.rows("photo").contains(r)) {
                o = PhotoApi.photo(c.pair, r, c.me);
                o.addProperty("type", "photo");
                target = "photos?photo_id=" + r.id;
            } else if (c.pair.rows("event").contains(r)) {
                o = Api.base(r, c.me);
                o.addProperty("comments_count", Api.commentCount(c.pair, "event", r));
                o.addProperty("type", "events");
                target = "events?event_id=" + r.id;
            } else if (c.pair.rows("chat").contains(r)) {
                o = TalkApi.talk(r, c.me);
                o.addProperty("type", "chat");
                target = "chats?display_at=" + r.l("display_ms") / 1000.0;
            } else {
                o = question(c, catalogue(r.l("question_id")), r);
                o.addProperty("type", "answers");
                target = "questions?question_id=" + r.l("question_id");
            }
            o.remove("was_favorite");
            o.addProperty("target", "jp.garrator.couples." + target);
            data.add(o);
        }
        return Api.list(data);
    }
}
