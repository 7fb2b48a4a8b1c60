/*
 * Maps a photo between server JSON, the local Photos table and the photo HTTP endpoints.
 * setResponse copies a JSON object into the column fields once the base class accepts it as an
 * update. The static finders read the table and drop rows whose IsDeleted is set; the one
 * exception is the lookup of the newest comment in getCommentList. The network methods pass work
 * to the PhotoRequest singleton and turn each reply's data array into model lists through
 * CommentParser or PhotoParser before calling the success listener. The selection flag and album
 * ids have no @Column, so they live only in memory.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.response.PhotoCommentResponseDataList;
import jp.garrator.couples.parser.CommentParser;
import jp.garrator.couples.parser.PhotoParser;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.JsonUtil;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album and Stream are foreign keys with cascading delete, so deleting the referenced album or
 * stream row deletes these photo rows too.
 */
@Table(name = "Photos")
public class Photo extends Base {

    /**
     * JSON keys read by setResponse; PHOTO_ID is also the query parameter name used in
     * getCommentPagingRequest.
     */
    public static class ParamKeys {
        public static final String PHOTO_ID = "photo_id";
        public static final String IMAGE_URL = "image_url";
        public static final String TAKEN_AT = "taken_at";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public final static String COMMENTS_COUNT = "comments_count";
        public static final String IS_FAVORITE = "is_favorite";
        public static final String IS_COVER = "is_cover";
        public static final String PHOTO_TYPE = "photo_type";
        public static final String ALBUM_IDS = "album_ids";
    }

    public static final String ID_KEY = "photo_identity";

    public static final String MULTI_ID_KEY = "photo_ids";

    @Column(name = "ImageUrl")
    private String imageUrl;

    @Column(name = "Width")
    private int width;

    @Column(name = "Height")
    private int height;

    @Column(name = "TakenAt")
    private Date takenAt;

    @Column(name = "SectionIdentifier")
    private String sectionIdentifier;

    @Column(name = "Favorite")
    private boolean favorite;

    @Column(name = "Cover")
    private boolean cover;

    @Column(name = "PhotoType")
    private String photoType;

    @Column(name = "ImagePath")
    private String imagePath;

    @Column(name = "Album", onDelete = Column.ForeignKeyAction.CASCADE)
    private Album album;

    @Column(name = "Stream", onDelete = Column.ForeignKeyAction.CASCADE)
    private Stream stream;

    @Column(name = "LastCommentLoadedAt")
    private Date lastCommentLoadedAt;

    @Column(name = "TransientImageUrl")
    private String transientImageUrl;

    private long[] albumIds;

    /**
     * Kept only on this instance and not stored, so each newly built Photo starts unselected.
     */
    private boolean isSelected = false;

    /**
     * Fields are overwritten only when the base call returns true, and that same flag is returned
     * so callers can tell whether this object changed.
     */
    @Override
    public boolean setResponse(JSONObject obj) {
        boolean isUpdate = super.setResponse(obj);
        if (isUpdate) {
            identity = JsonUtil.getLong(obj, ParamKeys.PHOTO_ID);
            imageUrl = JsonUtil.getString(obj, ParamKeys.IMAGE_URL);
            // taken_at arrives in seconds and Date takes milliseconds, so 1500000000 becomes
            // 1500000000000L after the multiply by 1000L.
            takenAt = new Date(JsonUtil.getLong(obj, ParamKeys.TAKEN_AT) * 1000L);
            width = JsonUtil.getInt(obj, ParamKeys.WIDTH);
            height = JsonUtil.getInt(obj, ParamKeys.HEIGHT);
            // The comment count is stored in the inherited count field, which hasComment tests.
            count = JsonUtil.getInt(obj, ParamKeys.COMMENTS_COUNT);
            favorite = JsonUtil.getBoolean(obj, ParamKeys.IS_FAVORITE);
            cover = JsonUtil.getBoolean(obj, ParamKeys.IS_COVER);
            photoType = JsonUtil.getString(obj, ParamKeys.PHOTO_TYPE);
            JSONArray albumIdArray = JsonUtil.getJSONArray(obj, ParamKeys.ALBUM_IDS);
            if (albumIdArray != null) {
                try {
                    // The array is sized before any value is read, so if getLong throws part way
                    // through, the remaining slots stay 0 and the partly filled array is kept.
                    albumIds = new long[albumIdArray.length()];
                    for (int i = 0; i < albumIdArray.length(); i++) {
                        albumIds[i] = albumIdArray.getLong(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isUpdate;
    }

    /**
     * リソースのサンプルURLから写真一覧を作る
     */
    public static List<Photo> getSamplePhotos(Context context) {
        // Builds one unsaved sample Photo per entry of the string-array resource, keeping resource
        // order; nothing is written to the table here.
        String[] sampleUrls = context.getResources().getStringArray(R.array.sample_photo_urls);
        List<Photo> samplePhotos = new ArrayList<>();
        for (String url : sampleUrls) {
            samplePhotos.add(getSamplePhotoFromUrl(url));
        }
        return samplePhotos;
    }

    /**
     * 撮影日時(現在時刻)とurlだけセットした写真を返す
     */
    private static Photo getSamplePhotoFromUrl(String url) {
        Photo photo = new Photo();
        // The taken time is the moment of the call, so samples built in one loop carry almost the
        // same time.
        photo.setTakenAt(Calendar.getInstance().getTime());
        photo.setImageUrl(url);
        return photo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public List<Comment> comments() {
        return findAllComments(this);
    }

    public boolean isCover() {
        return cover;
    }

    @Deprecated
    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getWidth() {
        return width;
    }

    @Deprecated
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    @Deprecated
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * A null URL comes back as an empty string, so callers never get null from this getter.
     */
    public String getImageUrl() {
        return imageUrl == null ? "" : imageUrl;
    }

    @Deprecated
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getTakenAt() {
        return takenAt;
    }

    /**
     * A photo with no taken time reports 0 instead of throwing.
     */
    public long getUnixTakenAt() {
        return getTakenAt() != null ? dateToUnixTime(getTakenAt()) : 0;
    }

    @Deprecated
    public void setTakenAt(Date takenAt) {
        this.takenAt = takenAt;
    }

    public String getSectionIdentifier() {
        return sectionIdentifier;
    }

    public void setSectionIdentifier(String sectionIdentifier) {
        this.sectionIdentifier = sectionIdentifier;
    }

    public String getTransientImageUrl() {
        return transientImageUrl;
    }

    public void setTransientImageUrl(String transientImageUrl) {
        this.transientImageUrl = transientImageUrl;
    }

    public String getPhotoType() {
        return photoType;
    }

    @Deprecated
    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }


    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }


    public long[] getAlbumIds() {
        return albumIds;
    }

    @Deprecated
    public void setAlbumIds(long[] albumIds) {
        this.albumIds = albumIds;
    }

    /**
     * 写真のコメントがあるかどうかチェックする
     *
     * @return コメントがあればtrue
     */
    public boolean hasComment() {
        return count > 0;
    }

    /**
     * Counts favorites among rows that are not soft-deleted; the booleans are matched in SQL as 0
     * and 1.
     */
    public static int countFavorite() {
        return new Select().from(Photo.class).where("IsDeleted = ?  AND Favorite = ?", 0, 1).count();
    }

    public static Photo findByIdentity(long identity) {
        // If several live rows share one identity, the descending TakenAt order makes
        // executeSingle return the most recently taken one.
        return new Select()
                .from(Photo.class)
                .where("Identity = ? and IsDeleted = ?", identity, 0)
                .orderBy("TakenAt DESC")
                .executeSingle();
    }

    /**
     * 写真一覧を取得
     */
    public static List<Photo> findPhotos() {
        // Live photos only, newest taken first.
        return new Select()
                .from(Photo.class)
                .where("IsDeleted = ?", 0)
                .orderBy("TakenAt DESC")
                .execute();
    }

    /**
     * DBから写真をランダムで1枚取得する
     */
    public static Photo findRandomPhoto() {
        // The RANDOM() order is drawn again on each call, so two calls can return the same photo.
        return new Select()
                .from(Photo.class)
                .where("IsDeleted = ?", 0)
                .orderBy("RANDOM()")
                .executeSingle();
    }

    /**
     * コメント一覧を取得
     */
    public static List<Comment> findAllComments(Photo photo) {
        // Matches on the local row id, not the server identity, so the photo must already be
        // saved; comments come back oldest first.
        return new Select().from(Comment.class).where("Photo = ? AND IsDeleted = ?", photo.getId(), 0).orderBy("CreatedAt ASC").execute();
    }

    /**
     * サーバーからコメント一覧を取得
     */
    public void getCommentList(Context context, final RequestListener.SuccessListener<List<Comment>> successListener, final RequestListener.FailureListener failureListener) {
        // The most recently updated comment for this photo, deleted ones included, sets the since
        // value sent to the server; with no local comments it stays 0.
        Comment latestComment = new Select().from(Comment.class).where("Photo = ?", getId()).orderBy("UpdatedAt DESC").executeSingle();
        long latestSinceUpdatedAt = 0;
        if (latestComment != null) {
            latestSinceUpdatedAt = Base.dateToUnixTime(latestComment.getUpdatedAt());
        }
        PhotoRequest.getInstance(context).getCommentList(getIdentity(), latestSinceUpdatedAt, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing runs on the thread pool and onPostExecute delivers the list on the main
                // thread, so successListener can update views.
                new AsyncTask<Void, Void, List<Comment>>() {
                    @Override
                    protected List<Comment> doInBackground(Void... params) {
                        List<Comment> comments;
                        try {
                            JSONArray array = response.getJSONArray("data");
                            comments = CommentParser.parsePhotoComments(array, Photo.this);
                        } catch (JSONException e) {
                            // A reply without a data array gives an empty list, not a call to
                            // failureListener.
                            comments = new ArrayList<>();
                        }
                        return comments;
                    }

                    @Override
                    protected void onPostExecute(List<Comment> comments) {
                        super.onPostExecute(comments);
                        successListener.onResponse(comments);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, failureListener);
    }

    /**
     * サーバーに写真へコメントを登録
     */
    public void createComment(Context context, final Comment comment, final RequestListener.SuccessListener<List<Comment>> successListener, final RequestListener.FailureListener failureListener) {
        // The comment's creation time is passed as milliseconds from getTime.
        PhotoRequest.getInstance(context).createComment(this, comment, comment.getCreatedAt().getTime(), 0, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike getCommentList, this parses on the thread that delivers the response; a
                // missing data array still ends in success with an empty list.
                try {
                    JSONArray array = response.getJSONArray("data");
                    List<Comment> comments = CommentParser.parsePhotoComments(array, Photo.this);
                    successListener.onResponse(comments);
                } catch (JSONException e) {
                    e.printStackTrace();
                    successListener.onResponse(new ArrayList<Comment>());
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * サーバーに写真を登録
     */
    public static void createSingle(final Context context, final Bitmap image_data, final int since, final int max, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        // Forwards straight to PhotoRequest.create, so the listener gets whatever list that call
        // produces; nothing is parsed here.
        final PhotoRequest pr = PhotoRequest.getInstance(context);
        pr.create(image_data, 1, 1 , since, max, successListener, failureListener);
    }

    /**
     * サーバーから写真取得
     */
    public static void fetchPhotoFromServer(long photoId, Context context, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        PhotoRequest.getInstance(context).get(photoId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The full response is written to the log at error level before parsing.
                    LogUtils.LOGE_MESSAGE(response.toString());
                    JSONArray data = response.getJSONArray("data");
                    // PhotoParser turns the data array into Photo objects; a JSONException still
                    // ends in success, with an empty list.
                    List<Photo> photos = PhotoParser.parse(data);
                    successListener.onResponse(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                    successListener.onResponse(new ArrayList<Photo>());
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * 指定した日に撮影された写真一覧を重複なしで撮影日時の昇順に返す
     */
    public static List<Photo> findTakenAt(Date date) {
        // The bounds use the device's default time zone. They run from 00:00:00.000 to 23:59:59.999
        // of the day containing date.
        Date start = new Date(date.getTime());
        // After the time fields are cleared, getTime() % 1000 is the leftover millisecond part,
        // for example 678 for a time ending in 12.678, so subtracting it lands on a whole second.
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        start.setTime(start.getTime() - start.getTime() % 1000L);

        Date end = new Date(date.getTime());
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);
        // The same truncation is applied here, and then 999 ms are added so that the query's <=
        // still takes in the last millisecond of the day.
        end.setTime(end.getTime() - end.getTime() % 1000L + 999L);

        {
            List<Photo> result = new ArrayList<>();
            // The bounds are passed as millisecond Longs, and IsDeleted = 0 drops soft-deleted
            // rows.
            List<Photo> tempList = new Select().from(Photo.class).where("TakenAt >= ? AND TakenAt <= ? AND IsDeleted = ?", new Long(start.getTime()), new Long(end.getTime()), 0).orderBy("TakenAt DESC").execute();
            result.addAll(tempList);

            // Duplicates are dropped by equals, and the first occurrence is kept.
            List<Photo> photos = new ArrayList<>();
            for (Photo photo : result) {
                if (!photos.contains(photo)) {
                    photos.add(photo);
                }
            }
            // Sorts into ascending TakenAt, replacing the query's descending order; every row fell
            // inside the range, so getTakenAt is non-null here, and the stable sort keeps equal
            // times in their current order.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo e1, Photo e2) {
                    long l1 = e1.getTakenAt().getTime();
                    long l2 = e2.getTakenAt().getTime();
                    return l1 > l2 ? 1 : l1 == l2 ? 0 : -1;
                }
            });
            return photos;
        }

    }

    /**
     * Loads every live photo and clears its in-memory flag; because isSelected is not a column,
     * nothing is saved and only the returned instances change. The lock is on the Photo class.
     */
    public static synchronized void setUnSelectPhotos() {
        List<Photo> temp = Photo.findPhotos();
        int n = temp.size();
        for (int i = 0; i < n; ++i) {
            temp.get(i).setSelected(false);
        }
    }

    /**
     * Both dates must be non-null because getTime is called on each; their millisecond values and
     * the limit go to PhotoRequest.list.
     */
    public static void getList(Context context, Date maxUpdatedAt, Date sinceUpdatedAt, int limit, final RequestListener.SuccessListener<List<Photo>> successListener, RequestListener.FailureListener failureListener) {
        PhotoRequest.getInstance(context).list(maxUpdatedAt.getTime(), sinceUpdatedAt.getTime(), limit, successListener, failureListener);
    }

    public Date getLastCommentLoadedAt() {
        // An unset value reads as epoch 0, so a photo whose comments were never loaded compares
        // older than any real load time.
        return lastCommentLoadedAt != null ? lastCommentLoadedAt : new Date(0L);
    }

    public void setLastCommentLoadedAt(Date lastCommentLoadedAt) {
        this.lastCommentLoadedAt = lastCommentLoadedAt;
    }

    /**
     * Each call builds a new listener bound to this photo; the request parameter is the server
     * identity, not the local row id.
     */
    public RequestHelper.PagingRequestListener getCommentPagingRequest() {
        return new RequestHelper.PagingRequestListener<PhotoCommentResponseDataList>() {
            @Override
            public PagingRequest getPagingRequest() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(ParamKeys.PHOTO_ID, String.valueOf(Photo.this.identity));
                return PagingRequest.get(UrlHelper.Photo.getUrl(UrlHelper.Photo.Type.COMMENTS_LIST), parameters);
            }

            @Override
            public PhotoCommentResponseDataList parseInBackground(JSONObject jsonObject) {
                // Each page is parsed into a comment list owned by this photo.
                return new PhotoCommentResponseDataList(Photo.this, jsonObject);
            }
        };
    }
}
