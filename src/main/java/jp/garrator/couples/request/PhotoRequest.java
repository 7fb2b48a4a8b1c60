/*
 * Wraps the photo and photo-comment endpoints of UrlHelper.Photo. Simple calls fill a parameter
 * map and forward the JSONObject through centralJsonObjectDispatcher. Upload calls send a Bitmap
 * through ImageDispatcher, and several wrappers turn the response's data array into a List<Photo>
 * with PhotoParser before calling the caller's listener. Incremental listing shares state in
 * SharedPreferences under LIST_KEY: both getList variants read it as since_updated_at, and list
 * and the RequestResult getList write the server's response time back, so the next call starts
 * from that time. Deletions remove local copies through DeleteHelper only after the server answers
 * successfully.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.DeleteHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.response.AbstractResponseDataList;
import jp.garrator.couples.model.response.PhotoResponseDataList;
import jp.garrator.couples.parser.PhotoParser;
import jp.garrator.couples.request.asyncTask.ImageDispatcher;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRequest extends BaseRequest {

    private static PhotoRequest ourInstance = null;

    /**
     * Lazily builds the instance that the static getList and other callers share. The constructor
     * is public, so other instances can also be created directly.
     */
    public static PhotoRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new PhotoRequest(context);
        }
        return ourInstance;
    }

    /**
     * RESPONDED_AT and DATA name the response fields this class reads. The other keys it uses are
     * request parameter names.
     */
    public static final String RESPONDED_AT = "responded_at";
    public static final String TAKEN_AT = "taken_at";
    public static final String PHOTO_ID = "photo_id";
    public static final String TEMPORARY_NAME = "temporary_name";
    public static final String MAX_UPDATED_AT = "max_updated_at";
    public static final String SINCE_UPDATED_AT = "since_updated_at";
    public static final String TOTAL_COUNT = "total_count";
    public static final String INDEX = "index";
    public static final String IS_COVER = "is_cover";
    public static final String PHOTO_COMMENT_ID = "photo_comment_id";
    public static final String PHOTO_COMMENT_BODY = "photo_comment_body";
    private static final String LIMIT = "limit";
    public static final String DATA = "data";
    public static final String PHOTO_TYPE = "photo_type";

    /**
     * Preference key holding the last server response time for the photo list. It is read as
     * since_updated_at and rewritten after each successful fetch through list or the RequestResult
     * getList.
     */
    private static final String LIST_KEY = "photo_list_response_at";

    public PhotoRequest(Context context) {
        super(context);
    }

    public void get(long photo_id, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.GET);
        Map<String, String> params = new HashMap<>();
        params.put(PHOTO_ID, String.valueOf(photo_id));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * Asks for changes between the stored LIST_KEY time and now. list saves the new response time
     * on success, so repeated calls move the window forward.
     */
    public static void getList(final Context context, final RequestListener.SuccessListener<List<Photo>> successListener, final RequestListener.FailureListener failureListener) {
        final long lastUpdatedTime = SharedPreferencesHelper.getLong(context, LIST_KEY);
        PhotoRequest.getInstance(context).list(TimeHelper.getCurrentTime(), lastUpdatedTime, successListener, failureListener);
    }

    /**
     * Uses the same window as the other getList, but parses through a ParseWorker handed to
     * connect. parseResponseDataInBackground builds a PhotoResponseDataList, then finish stores
     * its response time and passes its data to the listener.
     */
    public static void getList(final Context context, final RequestResult listener) {

        final String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.LIST);

        long max_updated_at = TimeHelper.getCurrentTime();
        long since_updated_at = SharedPreferencesHelper.getLong(context,LIST_KEY);

        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoRequest.MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(PhotoRequest.SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        parameters.put(PhotoRequest.LIMIT, String.valueOf(DEFAULT_LIMIT));

        ParseWorker<AbstractResponseDataList> parseWorker = new ParseWorker<AbstractResponseDataList>() {
            @Override
            public AbstractResponseDataList parseResponseDataInBackground(JSONObject response) {
                return new PhotoResponseDataList(response);
            }

            @Override
            public void finish(AbstractResponseDataList response) {
                // The time is saved before the null check. Even with no listener, the next getList
                // uses this response as its lower bound.
                long response_at = response.getResponseAt();
                SharedPreferencesHelper.save(context, LIST_KEY, response_at);

                if(listener != null) {
                    listener.success(response.getData());
                }
            }

            @Override
            public void error(CouplesError error) {

                // Errors are only forwarded and LIST_KEY is left unchanged, so the next call asks
                // again from the same since time.
                if(listener != null) {
                    listener.failure(error);
                }
            }
        };

        connect(url, parameters, parseWorker);
    }

    public void createForTemporary(String temporary_names, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.CREATE);
        Map<String, String> parameters = new HashMap<>();
        // The whole temporary_names string is sent as one temporary_name value. String.valueOf
        // turns a null argument into the text "null" rather than throwing.
        parameters.put(TEMPORARY_NAME, String.valueOf(temporary_names));

        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    /**
     * All create overloads share the CREATE URL and differ only in their parameters. This one
     * sends the photo id alone, and the next adds total_count and index for a position within a
     * batch.
     */
    public void create(long photo_id,RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.CREATE);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(PHOTO_ID, String.valueOf(photo_id));

        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    public void create(long photo_id,int total_count, final int index, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.CREATE);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(PHOTO_ID, String.valueOf(photo_id));
        parameters.put(TOTAL_COUNT, String.valueOf(total_count));
        parameters.put(INDEX,String.valueOf(index));

        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    /**
     * Uploads the bitmap through ImageDispatcher with its batch position and update window. On
     * success, responded_at is looked up but not kept; the lookup still throws if the field is
     * absent. The data array is then parsed into photos. Any JSONException is printed, and neither
     * listener is called.
     */
    public void create(Bitmap image_data, int total_count, final int index, long max_updated_at, long since_updated_at, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.CREATE);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(TOTAL_COUNT, String.valueOf(total_count));
        parameters.put(INDEX, String.valueOf(index));
        parameters.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));

        ImageDispatcher.execute(getContext(), url, image_data, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    response.getLong(RESPONDED_AT);
                    JSONArray array = response.getJSONArray(DATA);
                    List<Photo> photos = PhotoParser.parse(array);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener, null);
    }

    /**
     * Same flow as the upload above, plus a photo_type parameter. createMemorialCard sets it to
     * memorial_image.
     */
    public void create(Bitmap image_data, int total_count, int index, long max_updated_at, long since_updated_at, String photo_type, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.CREATE);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(TOTAL_COUNT, String.valueOf(total_count));
        parameters.put(INDEX, String.valueOf(index));
        parameters.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        parameters.put(PHOTO_TYPE, photo_type);

        ImageDispatcher.execute(getContext(), url, image_data, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    response.getLong(RESPONDED_AT);
                    JSONArray array = response.getJSONArray(DATA);
                    List<Photo> photos = PhotoParser.parse(array);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener, null);
    }


    public void createQACard(Bitmap bitmap, RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        // Single-image upload: total_count 1, index 1, with since_updated_at 0 and max_updated_at
        // set to now.
        create(bitmap, 1, 1, TimeHelper.getCurrentTime(), 0l, successListener, failureListener);
    }

    public void createMemorialCard(Bitmap bitmap, RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        // Same single-image window as createQACard, with photo_type set to memorial_image.
        create(bitmap, 1, 1, TimeHelper.getCurrentTime(), 0l, "memorial_image", successListener, failureListener);
    }

    /**
     * Each path is decoded and uploaded as its own request, so the listeners fire once per image.
     * With three paths, the calls carry total_count 3 and index 1, 2 and 3; the index is
     * one-based.
     */
    public void createAll(String[] paths, long max_updated_at, long since_updated_at, RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        for (int i = 0; i < paths.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(paths[i]);
            create(bitmap, paths.length, i + 1, max_updated_at, since_updated_at, successListener, failureListener);
        }
    }

    public void destroy(final long photo_id, final RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.DESTROY);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(PHOTO_ID, String.valueOf(photo_id));

        // DeleteHelper removes the local photo only inside the success callback, and only then is
        // the caller told. On failure, the local copy stays.
        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DeleteHelper.deletePhoto(photo_id);
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    public void destroy(final List<Long> photo_ids, final RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.DESTROY);
        Map<String ,String> parameters = new HashMap<>();
        // All ids go into one photo_id value built by StringHelper.appendAllForLong. Every id in
        // the list is then deleted locally after the server succeeds.
        parameters.put(PHOTO_ID, StringHelper.appendAllForLong(photo_ids));

        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DeleteHelper.deletePhotos(photo_ids);
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    public void update(long photo_id, long taken_at, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.UPDATE);
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PHOTO_ID, String.valueOf(photo_id));
        parameters.put(TAKEN_AT, String.valueOf(taken_at));

        // Sends the new taken_at and returns the parsed data array as photos. If the response has
        // no data array, the exception is printed and no listener runs.
        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray(DATA);
                    List<Photo> photos = PhotoParser.parse(array);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);
    }

    public void list(long max_updated_at, long since_updated_at, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        // Fills in DEFAULT_LIMIT from the base class.
        list(max_updated_at,since_updated_at,DEFAULT_LIMIT,successListener,failureListener);
    }

    public void list(long max_updated_at, long since_updated_at, int limit, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {

        final String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.LIST);
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoRequest.MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(PhotoRequest.SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        parameters.put(PhotoRequest.LIMIT, String.valueOf(limit));

        // The response arrives and is parsed on a background thread. The code then switches back
        // to the UI thread to store responded_at under LIST_KEY and deliver the photos. The time
        // is written before the listener runs, so a listener that calls getList again already sees
        // the new lower bound.
        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray array = response.getJSONArray(DATA);
                            final List<Photo> photos = PhotoParser.parse(array);
                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // If responded_at is missing, the exception skips both the
                                        // save and the listener, even though the photos were
                                        // already parsed.
                                        long response_at = response.getLong(RESPONDED_AT);
                                        SharedPreferencesHelper.save(PhotoRequest.this.getContext(), LIST_KEY, response_at);
                                        successListener.onResponse(photos);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, failureListener);
    }

    public void favorite_create(long photo_id, int limit, long max_updated_at, long since_updated_at, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.FAVORITES_CREATE);
        Map<String ,String> parameters = new HashMap<>();
        // The limit goes through appendParameters before the id and window are added. The response
        // is unwrapped into photos in the same way as the upload calls.
        appendParameters(parameters, limit);
        parameters.put(PHOTO_ID, String.valueOf(photo_id));
        parameters.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        parameters.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));

        centralJsonObjectDispatcher(url, parameters, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    response.getLong(RESPONDED_AT);
                    JSONArray array = response.getJSONArray(DATA);
                    List<Photo> photos = PhotoParser.parse(array);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);
    }

    public void favorite_destroy(long photo_id, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.FAVORITES_DESTROY);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(PHOTO_ID, String.valueOf(photo_id));

        // The response is forwarded unchanged, and no local state is touched.
        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    public void getCommentList(long identity, long sinceUpdatedAt, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.COMMENTS_LIST);
        Map<String ,String> parameters = new HashMap<>();
        // Fetches comments for one photo since sinceUpdatedAt, capped at DEFAULT_LIMIT. Unlike
        // createComment, no max_updated_at is sent.
        parameters.put(PHOTO_ID, String.valueOf(identity));

        parameters.put(SINCE_UPDATED_AT,String.valueOf(sinceUpdatedAt));
        parameters.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        super.centralJsonObjectDispatcher(url,parameters,successListener, failureListener);
    }

    public void createComment(Photo photo, Comment comment, long maxUpdatedAt, long sinceUpdatedAt, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.COMMENTS_CREATE);
        Map<String ,String> parameters = new HashMap<>();
        parameters.put(PHOTO_COMMENT_BODY, comment.getBody());
        parameters.put(PHOTO_ID, String.valueOf(photo.getIdentity()));
        parameters.put(MAX_UPDATED_AT,String.valueOf(maxUpdatedAt));
        parameters.put(SINCE_UPDATED_AT,String.valueOf(sinceUpdatedAt));
        // Uses a fixed limit of 10, unlike the DEFAULT_LIMIT used by getCommentList.
        parameters.put(LIMIT, String.valueOf(10));

        super.centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }

    public void destroyComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.COMMENTS_DESTROY);
        Map<String, String> params = new HashMap<>();
        // A comment is identified by photo_comment_id alone, and no photo id is sent.
        // updateComment does the same and adds the new body.
        params.put(PHOTO_COMMENT_ID, String.valueOf(comment.getIdentity()));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void updateComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.COMMENTS_UPDATE);
        Map<String, String> params = new HashMap<>();
        params.put(PHOTO_COMMENT_ID, String.valueOf(comment.getIdentity()));
        params.put(PHOTO_COMMENT_BODY, comment.getBody());
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
}
