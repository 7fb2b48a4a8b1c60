/*
 * Builds and sends the album API calls, each by filling a String map of parameters, picking a URL
 * from UrlHelper.Album, and handing both to centralJsonObjectDispatcher, or to ImageDispatcher
 * when a Bitmap goes along. The calls create, update, delete and list albums, and add, remove,
 * move and list photos. Many success paths wrap the caller's listener: they take the "data" array
 * out of the JSON reply, turn it into Album or Photo models with AlbumParser or PhotoParser, and
 * pass the list on. The failure listener is passed through as given in every call. The static
 * entry points get the shared instance from getInstance and fill in the time window from the clock
 * and SharedPreferences.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.DeleteHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.parser.AlbumParser;
import jp.garrator.couples.parser.PhotoParser;
import jp.garrator.couples.request.asyncTask.ImageDispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumRequest extends BaseRequest {

    /**
     * These keys name request parameters and fields of the JSON replies; DATA holds the payload
     * array and RESPONDED_AT the numeric stamp that the create and add_photos replies are checked
     * for.
     */
    public static final String MAX_UPDATED_AT = "max_updated_at";
    public static final String SINCE_UPDATED_AT = "since_updated_at";
    public static final String ALBUM_TITLE = "album_title";
    public static final String ALBUM_DATE = "album_date";
    public static final String PHOTO_ID = "photo_id";
    public static final String INDEX = "index";
    public static final String IS_COVER = "is_cover";
    public static final String TOTAL_COUNT = "total_count";
    public static final String ALBUM_ID = "album_id";
    public static final String TEMPORARY_NAME = "temporary_name";
    public static final String COVER_PHOTO_ID = "cover_photo_id";
    public static final String DATA = "data";
    public static final String RESPONDED_AT = "responded_at";
    private static final String PHOTO_LIST_KEY = "album_photo_list_response_at";
    private static final String TO_ALBUM_ID = "to_album_id";
    private static final String FROM_ALBUM_ID = "from_album_id";
    /**
     * SharedPreferences key whose long value getList and getListHotfix send as since_updated_at;
     * nothing in this class writes it.
     */
    public static final String LIST_KEY = "album_list_response_at";

    /**
     * Shared instance, created lazily by getInstance; every static helper below goes through it
     * rather than building its own.
     */
    private static AlbumRequest ourInstance = null;

    /**
     * The instance is created on the first call only, so the instance keeps the Context given on
     * that call and ignores Contexts passed later; the constructor is public, so other instances
     * can still exist alongside it.
     */
    public static AlbumRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AlbumRequest(context);
        }
        return ourInstance;
    }

    public AlbumRequest(Context context) {
        super(context);
    }

    /**
     * アルバム一覧の取得
     *
     * @param context
     * @param successListener
     * @param failureListener
     */
    public static void getList(Context context,
                               final RequestListener.SuccessListener<List<Album>> successListener,
                               final RequestListener.FailureListener failureListener) {

        // The stored mark becomes since_updated_at, so only albums changed after it are asked for;
        // now is whole seconds, e.g. 1700000123 ms divided by 1000 truncates to 1700000.
        final long lastUpdatedTime = SharedPreferencesHelper.getLong(context, LIST_KEY);
        final long now = System.currentTimeMillis() / 1000;
        // Always page 0 with DEFAULT_LIMIT; list parses the reply into Album models before
        // successListener is called.
        AlbumRequest.getInstance(context).list(now, lastUpdatedTime, DEFAULT_LIMIT, 0,
                successListener,
                failureListener
        );

    }

    /**
     * Sends the same request with the same time window and limit as getList, but the caller gets
     * the raw JSON reply instead of parsed albums, so any parsing is left to the listener.
     */
    public static void getListHotfix(Context context,
                                     final RequestListener.SuccessListener<JSONObject> listener,
                                     final RequestListener.FailureListener failureListener) {

        long lastUpdatedTime = SharedPreferencesHelper.getLong(context, LIST_KEY);
        long now = System.currentTimeMillis() / 1000;

        AlbumRequest.getInstance(context).listHotfix(now, lastUpdatedTime, DEFAULT_LIMIT, 0,
                listener,
                failureListener
        );

    }


    /**
     * アルバム写真一覧の取得
     *
     * @param context
     * @param successListener
     * @param failureListener
     */
    public static void getPhotoList(Context context,
                                    final long album_id,
                                    final RequestListener.SuccessListener<JSONObject> successListener,
                                    final RequestListener.FailureListener failureListener) {

        long now = System.currentTimeMillis() / 1000;
        // max_updated_at is the current time and since_updated_at is 0, so the request covers the
        // album's photos updated up to now, capped at DEFAULT_LIMIT; the reply reaches the caller
        // unparsed.
        AlbumRequest.getInstance(context).list_photos(album_id, now, 0, DEFAULT_LIMIT,
                successListener,
                failureListener
        );

    }

    /**
     * Sends the same request as getPhotoList, but the reply's "data" array is parsed into Photo
     * models before the caller's listener runs.
     */
    public static void getPhotos(Context context,
                                 final long album_id,
                                 final RequestListener.SuccessListener<List<Photo>> successListener,
                                 final RequestListener.FailureListener failureListener) {

        long now = System.currentTimeMillis() / 1000;
        AlbumRequest.getInstance(context).list_photos(album_id, now, 0, DEFAULT_LIMIT,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonPhotoList = response.getJSONArray("data");
                            List<Photo> photos = PhotoParser.parse(jsonPhotoList);

                            successListener.onResponse(photos);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                failureListener
        );

    }

    // 1-1.アルバム新規作成 仮画像名を指定する場合
    public void create(String album_title,
                       String temporary_name,
                       String album_date,
                       final RequestListener.SuccessListener<List<Album>> successListener,
                       RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.CREATE);
        Map<String, String> params = new HashMap<>();

        params.put(ALBUM_TITLE, album_title);
        params.put(TEMPORARY_NAME, temporary_name);
        params.put(ALBUM_DATE, album_date);

        // getLong throws when responded_at is missing or not numeric, so its value is read only as
        // a check: a reply without it never reaches successListener, just like one without a data
        // array.
        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    response.getLong(RESPONDED_AT);
                    JSONArray data = response.getJSONArray(DATA);
                    List<Album> albums = AlbumParser.parse(data);

                    successListener.onResponse(albums);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);

    }

    // 1-1.アルバム新規作成 デコレーション、カバーがない場合
    public void create(String album_title,
                       RequestListener.SuccessListener<List<Album>> successListener,
                       RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.CREATE);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_TITLE, album_title);

        final RequestListener.SuccessListener<List<Album>> listener = successListener;

        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    response.getLong(RESPONDED_AT);
                    JSONArray data = response.getJSONArray(DATA);
                    List<Album> albums = AlbumParser.parse(data);

                    listener.onResponse(albums);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);

    }

    // 1-1.アルバム新規作成 デコレーションがない場合
    public void create(String album_title,
                       Bitmap image_data,
                       boolean isCover,
                       RequestListener.SuccessListener<List<Album>> successListener,
                       RequestListener.FailureListener failureListener) {

        // A photo id of 0 keeps PHOTO_ID out of the request, and album_date is passed as null; the
        // Bitmap is uploaded by the private create.
        create(album_title, 0, image_data, isCover, null, successListener, failureListener);

    }

    // 1-1.アルバム新規作成 デコレーションがない場合。仮画像が既にある場合
    public void create(String album_title, long photo_id, boolean isCover, String album_date,
                       RequestListener.SuccessListener<List<Album>> successListener,
                       RequestListener.FailureListener failureListener) {

        // No Bitmap goes along here; the existing upload is named by photo_id, which is only sent
        // when greater than 0.
        create(album_title, photo_id, null, isCover, album_date, successListener, failureListener);

    }

    // 1-1.アルバム新規作成
    private void create(String album_title, long photo_id,
                        Bitmap image_data,
                        boolean isCover,
                        String album_date,
                        RequestListener.SuccessListener<List<Album>> successListener,
                        RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.CREATE);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_TITLE, album_title);

        // 任意
        if (photo_id > 0) {
            params.put(PHOTO_ID, String.valueOf(photo_id));
        }
        // The flag travels as a string, so isCover true gives "1" and false gives "0".
        if (isCover) {
            params.put(IS_COVER, "1");
        } else {
            params.put(IS_COVER, "0");
        }
        params.put(ALBUM_DATE, album_date);

        final RequestListener.SuccessListener<List<Album>> listener = successListener;

        // The request goes through ImageDispatcher so that image_data travels with the params; as
        // in the other create calls, responded_at is checked and the data array is parsed into
        // albums.
        ImageDispatcher.execute(getContext(), url, image_data, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    response.getLong(AlbumRequest.RESPONDED_AT);
                    JSONArray data = response.getJSONArray(AlbumRequest.DATA);
                    List<Album> albums = AlbumParser.parse(data);
                    listener.onResponse(albums);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener, null);

    }

    // 1-2.アルバム新規作成 仮アップロード
    public void add_photosForTemporary(final long album_id, String temporary_names,
                                       final RequestListener.SuccessListener<List<Photo>> successListener,
                                       final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.ADD_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(TEMPORARY_NAME, String.valueOf(temporary_names));
        params.put(ALBUM_ID, String.valueOf(album_id));

        // The temporary name is sent with the album id; the photos in the reply are then tied to
        // that album and saved.
        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing and saving run on AsyncTask.THREAD_POOL_EXECUTOR, away from the
                // callback's thread; onPostExecute then hands the list to successListener on the
                // main thread.
                new AsyncTask<Void, Void, List<Photo>>() {
                    @Override
                    protected List<Photo> doInBackground(Void... params) {

                        List<Photo> photos;
                        try {
                            JSONArray data = response.getJSONArray(AlbumRequest.DATA);
                            photos = PhotoParser.parse(data);
                            // アルバムにセット
                            Album album = Album.findByIdentity(album_id);
                            for (Photo p : photos) {
                                p.setAlbum(album);
                                p.save();
                            }
                        } catch (JSONException e) {
                            // A malformed reply yields an empty list instead of an error, so
                            // successListener is still called with no photos and failureListener
                            // is not.
                            photos = new ArrayList<>();
                        }
                        return photos;
                    }

                    @Override
                    protected void onPostExecute(List<Photo> photos) {

                        super.onPostExecute(photos);

                        successListener.onResponse(photos);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, failureListener);
    }

    // 2.アルバム作成(アップロード写真なし)
    public void create(long album_id,
                       long photo_id,
                       int total_count,
                       int index,
                       int is_cover,
                       RequestListener.SuccessListener<JSONObject> successListener,
                       RequestListener.FailureListener failureListener) {

        // This call attaches an already uploaded photo to an existing album; is_cover is sent as
        // the int given, and total_count and index as decimal strings, e.g. 5 and 2 become "5" and
        // "2". The reply is passed on unparsed.
        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.CREATE);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));
        params.put(IS_COVER, String.valueOf(is_cover));
        params.put(PHOTO_ID, String.valueOf(photo_id));
        params.put(TOTAL_COUNT, String.valueOf(total_count));
        params.put(INDEX, String.valueOf(index));

        centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void destroy(final long album_id,
                        final RequestListener.SuccessListener successListener,
                        RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.DESTROY);
        Map<String, String> params = new HashMap<>();

        appendParameters(url, params);

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));

        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // DeleteHelper.deleteAlbum runs only after the server reports success and before
                // the caller's listener, so the listener sees the state after that deletion.
                DeleteHelper.deleteAlbum(album_id);
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    // 4.アルバム更新
    public void update(long album_id,
                       String album_title,
                       long cover_photo_id,
                       long album_date,
                       final RequestListener.SuccessListener<List<Album>> successListener,
                       RequestListener.FailureListener failureListener) {

        // Besides ALBUM_ID, cover_photo_id and album_date are always sent as decimal strings, so 0
        // goes out as "0" rather than being left out; the data array in the reply is parsed into
        // the updated albums.
        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.UPDATE);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));

        // 任意
        params.put(ALBUM_TITLE, album_title);
        params.put(COVER_PHOTO_ID, String.valueOf(cover_photo_id));
        params.put(ALBUM_DATE, String.valueOf(album_date));

        centralJsonObjectDispatcher(
                url,
                params,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray data = response.getJSONArray(AlbumRequest.DATA);
                            List<Album> albums = AlbumParser.parse(data);
                            successListener.onResponse(albums);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                failureListener
        );
    }


    // 5.アルバム一覧
    public void list(long max_updated_at, long since_updated_at,
                     int limit,
                     int page,
                     final RequestListener.SuccessListener<List<Album>> successListener,
                     final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.LIST);
        Map<String, String> params = new HashMap<>();

        // オプション付与
        appendParameters(params, limit);

        // 差分取得用の時間を append
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));


        // The reply is parsed inside ThreadHelper.runInBackground, and the finished list is handed
        // to successListener through ThreadHelper.runOnUi; a parse error is only printed and no
        // listener is called.
        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                final JSONObject jsonResponse = response;
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray data = jsonResponse.getJSONArray(DATA);
                            final List<Album> albums = AlbumParser.parse(data);

                            ThreadHelper.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    successListener.onResponse(albums);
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

    // 5.アルバム一覧
    public void listHotfix(long max_updated_at, long since_updated_at,
                           int limit,
                           int page,
                           final RequestListener.SuccessListener<JSONObject> successListener,
                           final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.LIST);
        Map<String, String> params = new HashMap<>();

        // オプション付与
        appendParameters(params, limit);

        // 差分取得用の時間を append
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));
        // The parameters are the same as in list, but the reply goes straight to successListener,
        // with no parsing step.
        centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    // 6. アルバム写真追加
    public void add_photos(
            long album_id,
            long photo_id,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.ADD_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));
        params.put(PHOTO_ID, String.valueOf(photo_id));

        // Links an existing photo to the album without an upload; the raw reply goes to the
        // caller.
        centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    // 6. アルバム写真追加
    public void add_photos(
            long album_id,
            long photo_id,
            Bitmap image_data,
            boolean isCover,
            int total_count,
            int index,
            final RequestListener.SuccessListener<List<Photo>> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.ADD_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));
        params.put(PHOTO_ID, String.valueOf(photo_id));
        if (isCover) {
            params.put(IS_COVER, "1");
        } else {
            params.put(IS_COVER, "0");
        }
        params.put(TOTAL_COUNT, String.valueOf(total_count));
        params.put(INDEX, String.valueOf(index));

        // Here PHOTO_ID is always sent, even when it is 0, unlike create, which leaves it out
        // unless positive; responded_at is read after parsing, so a reply lacking it throws before
        // successListener is called.
        ImageDispatcher.execute(getContext(), url, image_data, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray(AlbumRequest.DATA);
                    List<Photo> photos = PhotoParser.parse(data);
                    response.getLong(AlbumRequest.RESPONDED_AT);

                    successListener.onResponse(photos);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener, null);
    }

    // 7-1.アルバム写真削除
    public void remove_photos(
            final long album_id,
            final List<Long> photo_ids,
            final RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.REMOVE_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));
        // All ids travel in the one PHOTO_ID value, joined by StringHelper.appendAllForLong.
        params.put(PHOTO_ID, StringHelper.appendAllForLong(photo_ids));

        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // DeleteHelper.deletePhotos gets the same id list, only after the server reports
                // success and before the caller's listener.
                DeleteHelper.deletePhotos(photo_ids);
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    // 7-1.アルバム写真削除
    public void remove_photos(
            final long album_id,
            final long photo_id,
            final RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.REMOVE_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));
        params.put(PHOTO_ID, String.valueOf(photo_id));

        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike the list variant, this passes both ids to DeleteHelper.deleteAlbumPhoto,
                // so the helper knows which album the photo leaves.
                DeleteHelper.deleteAlbumPhoto(album_id, photo_id);
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    // 8.アルバム写真一覧
    public void list_photos(
            long album_id,
            long max_updated_at,
            long since_updated_at,
            int limit,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.LIST_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // The common options go in first, then ALBUM_ID and the updated-at window; from
        // getPhotoList this gives, e.g., max_updated_at "1700000" and since_updated_at "0".
        appendParameters(params, limit);

        // 必須
        params.put(ALBUM_ID, String.valueOf(album_id));

        // 任意
        params.put(MAX_UPDATED_AT, String.valueOf(max_updated_at));
        params.put(SINCE_UPDATED_AT, String.valueOf(since_updated_at));

        centralJsonObjectDispatcher(url, params, successListener, failureListener);

    }

    /**
     * メソッド名：move_photos
     *
     * @param photo_ids
     * @param from_album_id
     * @param to_album_id
     * @param successListener
     * @param failureListener
     */
    public void move_photos(
            List<Long> photo_ids,
            long from_album_id, long to_album_id,
            final RequestListener.SuccessListener<List<Photo>> successListener,
            RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Album.getUrl(UrlHelper.Album.Type.MOVE_PHOTOS);
        Map<String, String> params = new HashMap<>();

        // 必須
        params.put(PHOTO_ID, StringHelper.appendAllForLong(photo_ids));
        // The ids are joined into PHOTO_ID as in remove_photos, and both album ids are sent.
        params.put(FROM_ALBUM_ID, String.valueOf(from_album_id));
        params.put(TO_ALBUM_ID, String.valueOf(to_album_id));

        // The reply's data array is parsed into the moved photos for the caller; a parse error is
        // only printed.
        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray(AlbumRequest.DATA);
                    List<Photo> photos = PhotoParser.parse(data);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, failureListener);
    }
}
