/*
 * Lists, creates and deletes notes through a lazily created singleton, each call sending form
 * parameters through centralJsonObjectDispatcher. The list and create calls both send a time
 * window whose upper bound is the current time from TimeHelper. Their success wrappers pass the
 * JSON reply on unchanged.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Note;

import org.json.JSONObject;

public class NoteRequest extends BaseRequest{
    /**
     * Form parameter names; each call sends only the ones it needs.
     */
    private static final String MAX_UPDATED_AT = "max_updated_at";
    private static final String MIN_UPDATED_AT = "min_updated_at";
    private static final String LIMIT = "limit";
    private static final String NOTE_ID = "note_id";
    private static final String POST_BODY = "post_body";
    private static final String LINK_URL = "link_url";
    private static final String RESPONDED_AT = "responded_at";

    private static NoteRequest outInstance = null;
    /**
     * Creates the instance on the first call; later calls return it and ignore their Context
     * argument.
     */
    public static NoteRequest getInstance(Context context) {
        if (outInstance == null) {
            outInstance = new NoteRequest(context);
        }
        return outInstance;
    }

    private NoteRequest(Context context) {
        super(context);
    }

    /**
     * ノートを取得する
     *
     * @param sinceUpdatedAt
     * @param successListener
     * @param failureListener
     */
    public  void getNotes(long sinceUpdatedAt, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener){
        String url = UrlHelper.Note.getUrl(UrlHelper.Note.Type.LIST);

        Map<String, String> params = new HashMap<>();
        // The window runs from the caller's sinceUpdatedAt to the current time, and limit is set
        // to DEFAULT_LIMIT from BaseRequest.
        params.put(MIN_UPDATED_AT, String.valueOf(sinceUpdatedAt));
        params.put(MAX_UPDATED_AT, String.valueOf(TimeHelper.getCurrentTime()));
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    /**
     * ノートを作成する
     *
     * @param postBody
     * @param link
     * @param successListener
     * @param failureListener
     */
    public void create( String postBody, String link, final RequestListener.SuccessListener<JSONObject> successListener,final RequestListener.FailureListener failureListener){
        String url = UrlHelper.Note.getUrl(UrlHelper.Note.Type.CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(POST_BODY, postBody);
        params.put(LINK_URL, link);

        // Along with the new note's body and link, the request carries a window from
        // Note.getLastUpdatedAt() to the current time.
        params.put(MIN_UPDATED_AT, String.valueOf(Note.getLastUpdatedAt()));
        params.put(MAX_UPDATED_AT, String.valueOf(TimeHelper.getCurrentTime()));

        super .centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, failureListener);

    }

    /**
     * Deletes a note by its identity, sent as note_id; both listeners go to the dispatcher
     * directly.
     */
    public void destroy(Note note, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener){
        String url = UrlHelper.Note.getUrl(UrlHelper.Note.Type.DESTROY);

        Map<String, String> params = new HashMap<>();
        params.put(NOTE_ID, String.valueOf(note.getIdentity()));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

}
