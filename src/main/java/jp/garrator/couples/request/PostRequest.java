/*
 * Builds requests for the posts that belong to a note: list, create, update and delete. Each
 * method takes a UrlHelper.Post URL, fills a parameter map from the Note or Post models and passes
 * it, with the caller's listeners, to centralJsonObjectDispatcher, which returns the JSONObject
 * unparsed. Nothing is stored between calls, unlike the photo list. One shared instance comes from
 * getInstance, since the constructor is private.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Post;

import org.json.JSONObject;

/**
 * 日記のリクエストページ
 */
public class PostRequest extends BaseRequest {

    private static PostRequest outInstance = null;

    /**
     * The context from the first call builds the shared instance. Later calls return it and ignore
     * their argument.
     */
    public static PostRequest getInstance(Context context) {
        if (outInstance == null) {
            outInstance = new PostRequest(context);
        }

        return outInstance;
    }

    private static final String NOTE_ID = "note_id";
    private static final String POST_ID = "post_id";
    private static final String POST_BODY = "post_body";
    private static final String LINK_URL = "link_url";
    private static final String MAX_UPDATED_AT = "max_updated_at";
    private static final String SINCE_UPDATED_AT = "since_updated_at";
    private static final String LIMIT = "limit";

    private PostRequest(Context context) {
        super(context);
    }

    /**
     * 日記に紐づく記事一覧を取得
     *
     * @param note
     * @param successListener
     * @param failureListener
     */
    public void getPosts(Note note, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Post.getUrl(UrlHelper.Post.Type.LIST);

        Map<String, String> params = new HashMap<>();
        // Always asks for the range from 0 to the current time, capped at DEFAULT_LIMIT. No
        // earlier fetch time is reused, so each call requests the note's posts from the start.
        params.put(SINCE_UPDATED_AT, String.valueOf(0));
        params.put(MAX_UPDATED_AT, String.valueOf(TimeHelper.getCurrentTime()));
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        params.put(NOTE_ID, String.valueOf(note.getIdentity()));

        super.centralJsonObjectDispatcher(url,params,successListener,failureListener);
    }

    /**
     * 日記の記事を新規作成
     * @param post
     * @param note
     * @param link
     * @param successListener
     * @param failureListener
     */
    public void create(Post post,Note note,String link ,RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Post.getUrl(UrlHelper.Post.Type.CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(POST_BODY, post.getBody());
        params.put(NOTE_ID, String.valueOf(note.getIdentity()));
        // The link comes in as a separate argument here, while update reads it from
        // post.getLinkUrl().
        params.put(LINK_URL,link);

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * 記事を更新
     *
     * @param post
     * @param successListener
     * @param failureListener
     */
    public void update(Post post, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Post.getUrl(UrlHelper.Post.Type.UPDATE);

        Map<String, String> params = new HashMap<>();
        // The post is identified by id, and its body and link are both sent again with each
        // update.
        params.put(POST_ID, String.valueOf(post.getIdentity()));
        params.put(POST_BODY,post.getBody());
        params.put(LINK_URL, post.getLinkUrl());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * 記事を削除
     *
     * @param post
     * @param successListener
     * @param failureListener
     */
    public void destroy(Post post, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Post.getUrl(UrlHelper.Post.Type.DESTROY);

        Map<String, String> params = new HashMap<>();
        // Only the post id is sent. No local copy is removed here, unlike PhotoRequest.destroy.
        params.put(POST_ID, String.valueOf(post.getIdentity()));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

}
