/*
 * Models one timeline entry: a row in the Streams table that points at the question, event, talk
 * message or chat it shows, plus a date. Static queries read the stored rows, and most of them
 * drop rows flagged IsDeleted. getList and getFavoriteList fetch changes from the server since the
 * last saved responded_at time. They parse the response off the UI thread, store the new
 * responded_at in shared preferences, and then pass the parsed list to the caller. The type is
 * stored as a lowercase string, which getStreamType maps onto the Type enum.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.util.Pair;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.StreamParser;
import jp.garrator.couples.request.FavoriteRequest;
import jp.garrator.couples.request.HistoryRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Streams")
public class Stream extends Base {

    /**
     * Shared-preferences keys that hold the server's last responded_at, one per list, so the
     * stream list and the favorite list each track their own sync point.
     */
    public static final String STREAM_LIST_RESPONDED_AT = "STREAM_LIST_RESPONDED_AT";
    public static final String FAVORITE_LIST_RESPONDED_AT = "FAVORITE_LIST_RESPONDED_AT";
    /**
     * Key of the timestamp inside each server response, saved under one of the two preference keys
     * above.
     */
    private static final String RESPONDED_AT = "responded_at";

    public static final int QUESTIONS_SUMMARY_LIMIT = 3;

    /**
     * Stored in lowercase, matching the Type name lowercased as the queries below expect;
     * getStreamType uppercases it back.
     */
    @Column(name = "StreamType")
    private String streamType;
    @Column(name = "Target")
    private String target;
    @Column(name = "Question", onDelete = Column.ForeignKeyAction.CASCADE)
    private Question question;
    @Column(name = "Event", onDelete = Column.ForeignKeyAction.CASCADE)
    private Event event;
    @Column(name = "TalkMessage", onDelete = Column.ForeignKeyAction.CASCADE)
    private TalkMessage talkMessage;
    @Column(name = "Chat", onDelete = Column.ForeignKeyAction.CASCADE)
    private Chat chat;
    @Column(name = "Date")
    private Date date;
    private List<Photo> photos;
    private List<Question> questions;

    public Stream.Type getStreamType() {
        // Throws IllegalArgumentException if the stored string is not a Type name in any case, and
        // NullPointerException if it was never set.
        return Stream.Type.valueOf(streamType.toUpperCase());
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public TalkMessage getTalkMessage() {
        return talkMessage;
    }

    public void setTalkMessage(TalkMessage talkMessage) {
        this.talkMessage = talkMessage;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Picks the timestamp from the object that matches the type; for example a CHAT entry returns
     * its talk message's display time, not its creation time. PHOTO has no field here, so it looks
     * up the Photo that shares this stream's identity.
     */
    public Date getItemCreated() {
        Date result = null;
        switch (getStreamType()) {
            case EVENTS:
                result = this.getEvent().getCreatedAt();
                break;
            case ANSWERS:
                result = this.getQuestion().getCreatedAt();
                break;
            case CHAT:
                result = this.getTalkMessage().getDisplayAt();
                break;
            case PHOTO:
                result = Photo.findByIdentity(this.getIdentity()).getCreatedAt();
                break;
            case DATE:
                result = getDate();
                break;
        }

        return result;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Uses the default time zone, and Calendar.MONTH counts from 0, so a date in March yields
     * month 2.
     */
    public Pair<Integer, Integer> getYearMonthPair() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return new Pair(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    public enum Type {
        ANSWERS,
        EVENTS,
        PHOTO,
        CHAT,
        DATE
    }

    /**
     * Counts only rows not flagged as deleted.
     */
    public static int count() {
        return new Select()
                .from(Stream.class)
                .where("IsDeleted = ?", 0)
                .count();
    }

    /**
     * Applies no IsDeleted filter, so callers must check isDeleted themselves, as StreamLink does.
     */
    public static Stream findByIdentity(long identity) {
        return new Select()
                .from(Stream.class)
                .where("Identity = ?", identity)
                .executeSingle();
    }

    /**
     * The type must be the stored lowercase form, for example "events", or nothing matches.
     */
    public static Stream findByIdentity(long identity, String type) {
        return new Select()
                .from(Stream.class)
                .where("StreamType = ?", type)
                .where("Identity = ?", identity)
                .executeSingle();
    }

    /**
     * イベントIdからストリームを取得
     */
    public static Stream findByInstanceEvent(Event event) {
        // Matches on the event's local row id from getId, not on its identity, and also returns
        // rows flagged as deleted.
        return new Select()
                .from(Stream.class)
                .where("Event = ?", event.getId())
                .and("StreamType = ?", Stream.Type.EVENTS.name().toLowerCase())
                .executeSingle();
    }

    /**
     * イベントに紐づく削除されていないストリームリストを取得
     */
    public static List<Stream> findAllByEvent(Event event) {
        return new Select()
                .from(Stream.class)
                .where("Event = ?", event.getId())
                .and("StreamType = ?", Stream.Type.EVENTS.name().toLowerCase())
                .and("IsDeleted = ?", 0)
                .execute();
    }

    /**
     * Newest first by Date.
     */
    public static List<Stream> findAll() {
        return new Select()
                .from(Stream.class)
                .where("IsDeleted = 0")
                .orderBy("Date DESC")
                .execute();
    }

    /**
     * Pages through the same ordering as findAll; for example limit 20 with offset 40 returns the
     * 41st to 60th newest entries.
     */
    public static List<Stream> findAdditional(int limit, int currentOffset) {
        return new Select()
                .from(Stream.class)
                .where("IsDeleted = ?", 0)
                .orderBy("Date DESC")
                .limit(limit)
                .offset(currentOffset)
                .execute();
    }

    public static List<Stream> findPastStreams() {
        // Compared as epoch milliseconds, so only entries dated before the moment of the call are
        // returned.
        Date date = new Date();
        return new Select()
                .from(Stream.class)
                .where("Date < ?", date.getTime())
                .where("IsDeleted = 0")
                .orderBy("Date DESC")
                .execute();
    }

    /**
     * successListener is called without a null check, so it must be non-null; failureListener may
     * be null. The request covers the span from the saved responded_at up to now.
     */
    public static void getList(final Context context, final RequestListener.SuccessListener<List<Stream>> successListener, final RequestListener.FailureListener failureListener) {
        long respondedAt = SharedPreferencesHelper.getLong(context, STREAM_LIST_RESPONDED_AT);
        HistoryRequest.getInstance(context).getStreams(respondedAt, TimeHelper.getCurrentTime(), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Created outside both runnables so the background step that fills it and the step
                // that delivers it share one list.
                final List<Stream> streams = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray array = response.getJSONArray("data");

                            streams.addAll(StreamParser.parse(array));

                            // Saved only after parsing succeeds, so if the JSON is malformed the
                            // next call asks again from the old point.
                            long respondedAt = response.getLong(RESPONDED_AT);
                            SharedPreferencesHelper.save(context, Stream.STREAM_LIST_RESPONDED_AT, respondedAt);
                        } catch (JSONException e) {
                            // On a JSON error the success listener still runs, with whatever
                            // entries were parsed before the error, possibly none.
                            e.printStackTrace();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(streams);
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError couplesError) {
                if (failureListener != null) {
                    failureListener.onErrorResponse(couplesError);
                }
            }
        });
    }

    /**
     * Follows the same flow as getList, but uses FavoriteRequest and its own preference key, so
     * syncing favorites does not move the stream list's sync point.
     */
    public static void getFavoriteList(final Context context, final RequestListener.SuccessListener<List<Stream>> successListener, final RequestListener.FailureListener failureListener) {
        long lastUpdatedTime = SharedPreferencesHelper.getLong(context, FAVORITE_LIST_RESPONDED_AT);
        FavoriteRequest.getInstance(context).list(lastUpdatedTime, TimeHelper.getCurrentTime(), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                final List<Stream> streams = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray array = response.getJSONArray("data");

                            streams.addAll(StreamParser.parse(array));

                            long response_at = response.getLong(RESPONDED_AT);
                            SharedPreferencesHelper.save(context, Stream.FAVORITE_LIST_RESPONDED_AT, response_at);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(streams);
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError couplesError) {
                if (failureListener != null) {
                    failureListener.onErrorResponse(couplesError);
                }
            }
        });
    }

}
