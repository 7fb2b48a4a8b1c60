/*
 * Stores a post under a note in the Posts table, carries link data that is not stored in columns,
 * and wraps PostRequest calls. getPosts and create parse the reply's data array with PostParser
 * against the given note. update and destroy pass the outcome on without parsing. findByIdentity
 * reads the local table directly.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.PostParser;
import jp.garrator.couples.request.PostRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Note foreign key cascades, so deleting the referenced note row deletes its posts.
 */
@Table(name = "Posts")
public class Post extends Base {

    public static final String LINK_URL = "link_url";

    @Column(name = "Body")
    private String body;

    @Column(name = "Note", onDelete = Column.ForeignKeyAction.CASCADE)
    private Note note;

    private String linkUrl;

    private List<Link> linkList;

    // 削除したlink_urlのリスト
    private List<String> deleteLinkUrlList;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public List<Link> getLinkList() {
        return linkList;
    }

    public void setLinkList(List<Link> linkList) {
        this.linkList = linkList;
    }


    public void setDeleteLinkUrlList(List<String> deleteLinkUrlList) {
        this.deleteLinkUrlList = deleteLinkUrlList;
    }

    public List<String> getDeleteLinkUrlList() {
        return deleteLinkUrlList;
    }

    /**
     * Unlike the Photo lookups, this adds no IsDeleted condition.
     */
    public static Post findByIdentity(long identity) {
        return new Select().from(Post.class).where("Identity = ?", identity).executeSingle();
    }

    public static Link findAllLinks(Post post) {
        // Looks links up by the server identity and returns only the first one; a null or empty
        // result gives null.
        List<Link> postLink = PostLink.findLinkByPostIdentity(post.getIdentity());
        return postLink != null && postLink.size() > 0 ? postLink.get(0) : null;
    }

    public static void getPosts(final Note note, Context context, final RequestListener.SuccessListener<List<Post>> successListener, RequestListener.FailureListener failureListener) {
        PostRequest request = PostRequest.getInstance(context);
        // The reply is parsed on the thread that delivers it; if the data array is missing, the
        // exception is printed and neither listener is called.
        request.getPosts(note, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray data = response.getJSONArray("data");
                    List<Post> posts = PostParser.parse(note, data);
                    successListener.onResponse(posts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // The error message is logged before being passed on.
                LogUtils.LOGE_MESSAGE(error.getMessage());
                failureListener.onErrorResponse(error);
            }
        });
    }

    public void create(final Note note, String link, Context context, final RequestListener.SuccessListener<List<Post>> successListener, final RequestListener.FailureListener failureListener) {
        PostRequest request = PostRequest.getInstance(context);
        // This post is sent together with the note and the link string; the reply is parsed as in
        // getPosts, so success receives the posts PostParser builds from the data array.
        request.create(this, note, link, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray data = response.getJSONArray("data");
                    List<Post> posts = PostParser.parse(note, data);
                    successListener.onResponse(posts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    public void update(Context context, final RequestListener.SuccessListener<List<Post>> successListener, final RequestListener.FailureListener failureListener) {
        PostRequest request = PostRequest.getInstance(context);
        request.update(this, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Success always receives null and the response body is ignored, so callers get no
                // updated post from this call.
                successListener.onResponse(null);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

                failureListener.onErrorResponse(error);
            }
        });

    }

    public void destroy(Context context, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        PostRequest request = PostRequest.getInstance(context);
        request.destroy(this, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw JSON reply is passed on unparsed; the listener is left raw-typed so it
                // can accept it.
                successListener.onResponse(response);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }
}
