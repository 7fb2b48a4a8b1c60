/*
 * Sends the event, holiday, favorite and comment calls, and keeps the cursor for incremental event
 * syncing. Most methods build a parameter map and pass it to BaseRequest's
 * centralJsonObjectDispatcher. createEvent is static and uses BaseRequest.connect with a
 * ParseWorker instead. getEvent reads the last saved responded_at from SharedPreferences as
 * since_updated_at and saves the new value from each successful reply, so successive calls ask
 * only for changes. favoriteCreate parses the returned event list in an AsyncTask before calling
 * back.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.response.EventResponseDataList;
import jp.garrator.couples.parser.EventParser;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventRquest
 */
public class EventRequest extends BaseRequest {

    // for SharedPreference
    public static final String EVENT_LIST_LAST_RESPONDED_AT = "EVENT_LIST_LAST_RESPONDED_AT";
    /**
     * Field of the event list reply holding the server's response time; it is saved as the next
     * since_updated_at.
     */
    public static final String RESPONDED_AT = "responded_at";

    private static EventRequest ourInstance = null;
    public static final String LINK_URL = "link_url";
    public static final String EVENT_COMMENT_ID = "event_comment_id";
    public static final String EVENT_COMMENT_BODY = "event_comment_body";
    public static final String LIMIT = "limit";

    public static final String MAX_UPDATED_AT = "max_updated_at";
    public static final String MAX_START_AT = "max_start_at";
    public static final String DATA = "data";
    public static final String EVENT_ID = "event_id";
    public static final String SINCE_START_AT = "since_start_at";
    public static final String SINCE_UPDATED_AT = "since_updated_at";
    private static final String RECURRING_EVENT_ID = "recurring_event_id";
    private static final String ORIGINAL_START_AT = "original_start_at";


    /**
     * The first caller's Context builds the cached instance; later arguments are ignored.
     */
    public static EventRequest getInstance(Context c) {
        if (ourInstance == null) {
            ourInstance = new EventRequest(c);
        }
        return ourInstance;
    }

    private EventRequest(Context c) {
        super(c);
    }

    /**
     * EventList
     */
    public void getEvent(final RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.LIST);

        Map<String, String> params = new HashMap<String, String>();

        // since_updated_at
        long since_updated_at = SharedPreferencesHelper.getLong(getContext(), EVENT_LIST_LAST_RESPONDED_AT);
        // The lower bound is the responded_at from the last successful list call. Before any value
        // has been saved, it is whatever SharedPreferencesHelper.getLong returns for a missing
        // key.
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));

        // max_updated_at
        long current = TimeHelper.getCurrentTime();
        // The upper bound is the device clock at request time, in the units
        // TimeHelper.getCurrentTime returns.
        params.put(MAX_UPDATED_AT, String.valueOf(current));

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The cursor is saved before the caller's callback runs, so it has already moved
                // on by then. If responded_at is missing, getLong throws: nothing is saved,
                // successListener is not called, the exception is only printed, and
                // failureListener is not told.
                try {
                    long last_responded_at = response.getLong(RESPONDED_AT);
                    SharedPreferencesHelper.save(getContext(), EVENT_LIST_LAST_RESPONDED_AT, last_responded_at);
                    successListener.onResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);
    }

    /**
     * The id is sent under event_id as a decimal string.
     */
    public void getOneEvent(final long eventId, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.GET);

        Map<String, String> params = new HashMap<String, String>();

        params.put(EVENT_ID, Long.toString(eventId));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * Uses the same GET URL as getOneEvent, but sends recurring_event_id and original_start_at
     * instead of event_id. originalStartAt is passed through unchanged.
     */
    public void createInstanceEvent(final long eventId, String originalStartAt, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.GET);

        Map<String, String> params = new HashMap<String, String>();

        params.put(RECURRING_EVENT_ID, Long.toString(eventId));
        params.put(ORIGINAL_START_AT, originalStartAt);

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * Static, so no instance is needed. The parameters come from event.toParameters(null, null),
     * with no target or rule. The reply is parsed into an EventResponseDataList, and its data list
     * goes to listener.success.
     */
    public static void createEvent(final Event event, final RequestResult<List<Event>> listener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.CREATE);
        BaseRequest.connect(
                url,
                event.toParameters(null, null),
                new ParseWorker<EventResponseDataList>() {
                    @Override
                    public EventResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
                        return new EventResponseDataList(jsonObject);
                    }

                    @Override
                    public void finish(EventResponseDataList list) {
                        listener.success(list.getData());
                    }

                    @Override
                    public void error(CouplesError error) {
                        listener.failure(error);
                    }
                }
        );
    }

    /**
     * target and rule are passed to event.toParameters. The wrapper listeners only forward, so
     * results and errors reach the caller unchanged.
     */
    public void updateEvent(Event event, String target, String rule, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.UPDATE);

        super.centralJsonObjectDispatcher(url, event.toParameters(target, rule), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * onlyThisDay is sent under the literal key target only when it is non-empty; a null or empty
     * value sends just event_id.
     */
    public void deleteEvent(Event event, String onlyThisDay, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.DESTROY);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(EVENT_ID, Long.toString(event.getIdentity()));
        if (!TextUtils.isEmpty(onlyThisDay)) {
            parameters.put("target", onlyThisDay);
        }

        super.centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    public void getHolidays(long since_start_at, long max_start_at, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Holidays.getUrl(UrlHelper.Holidays.Type.HOLIDAYS_LIST);
        Map<String, String> params = new HashMap<String, String>();

        params.put(SINCE_START_AT, String.valueOf(since_start_at));
        params.put(MAX_START_AT, String.valueOf(max_start_at));
        // The limit is fixed at 100, whatever the length of the start-time range.
        params.put(LIMIT, String.valueOf(100));

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }


    /**
     * appendParameters from BaseRequest adds the limit, and the other keys follow. Unlike the
     * other methods here, the reply is turned into a List of Event before the callback.
     */
    public void favoriteCreate(long eventId, int limit, long max_updated_at, long since_updated_at, final RequestListener.SuccessListener<List<Event>> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.FAVORITES_CREATE);

        Map<String, String> parameters = new HashMap<String, String>();
        appendParameters(parameters, limit);
        parameters.put(EVENT_ID, String.valueOf(eventId));
        parameters.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));

        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                // parse the event list off the main thread
                AsyncTask<Void, Void, List<Event>> task = new AsyncTask<Void, Void, List<Event>>() {
                    @Override
                    protected List<Event> doInBackground(Void... params) {

                        // Stays null if data is missing or malformed, so successListener can
                        // receive null.
                        List<Event> eventList = null;

                        try {
                            JSONArray data = response.getJSONArray(DATA);
                            eventList = EventParser.parse(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return eventList;
                    }

                    @Override
                    protected void onPostExecute(List<Event> events) {
                        super.onPostExecute(events);

                        successListener.onResponse(events);
                    }

                };
                // THREAD_POOL_EXECUTOR lets the parsing run alongside other AsyncTasks rather than
                // waiting in the default serial queue. onPostExecute then delivers the list on the
                // main thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }, failureListener);
    }

    /**
     * The reply JSON goes to the raw successListener unparsed.
     */
    public void favoriteDestroy(long eventId, final RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.FAVORITES_DESTROY);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(EVENT_ID, String.valueOf(eventId));

        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    public void getCommentList(long event_id, long since_updated_at, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.COMMENTS_LIST);

        Map<String, String> params = new HashMap<String, String>();

        params.put(EVENT_ID, String.valueOf(event_id));
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        // The page size is BaseRequest's DEFAULT_LIMIT, not a value from the caller.
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * Sends the new comment together with a sync window and a limit. The body and link URL are
     * taken from comment as they are, so a null link URL is stored as a null map value.
     */
    public void createComment(Event event, Comment comment, long max_updated_at, long since_updated_at, int limit, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.COMMENTS_CREATE);

        Map<String, String> params = new HashMap<String, String>();
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        params.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        params.put(LIMIT, String.valueOf(limit));

        params.put(EVENT_ID, String.valueOf(event.getIdentity()));
        params.put(EVENT_COMMENT_BODY, comment.getBody());
        params.put(LINK_URL, comment.getLinkUrl());

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    public void updateComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.COMMENTS_UPDATE);

        Map<String, String> params = new HashMap<String, String>();

        params.put(EVENT_COMMENT_ID, String.valueOf(comment.getIdentity()));
        // String.valueOf turns a null body into the text "null", unlike createComment, which puts
        // the body in directly.
        params.put(EVENT_COMMENT_BODY, String.valueOf(comment.getBody()));
        params.put(LINK_URL, comment.getLinkUrl());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void destroyComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Events.getUrl(UrlHelper.Events.Type.COMMENTS_DESTROY);

        Map<String, String> params = new HashMap<String, String>();

        params.put(EVENT_COMMENT_ID, String.valueOf(comment.getIdentity()));
        // The body is sent along with the comment id on delete as well.
        params.put(EVENT_COMMENT_BODY, String.valueOf(comment.getBody()));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
}
