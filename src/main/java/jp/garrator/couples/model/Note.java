/*
 * Maps rows of the Notes table to notes and reads their posts through the ORM's one-to-many
 * lookup. The earliest post of a note is treated as the note itself: posts() leaves it out and
 * getCount subtracts it. Link fields are plain fields used to carry data, not columns. The static
 * queries read the local table. getNotes and create send requests through NoteRequest and turn the
 * "data" array of the reply into notes with NoteParser.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.NoteParser;
import jp.garrator.couples.request.NoteRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notes")
public class Note extends Base {
    /**
     * Passed to getMany as the foreign-key column name, so Post rows point at their note through a
     * column with this class's simple name.
     */
    private static final String CLASS_NAME = Note.class.getSimpleName();

    private static final String KEY_NOTE_ID = "note_id";
    private static final String KEY_NOTE_TITLE = "note_title";
    private static final String KEY_POSTS_COUNT = "posts_count";
    private static final String KEY_IS_FROM_ME = "is_from_me";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String LINK_URL = "link_url";


    @Column(name = "Title")
    private String title;
    private String linkUrl;
    private List<Link> linkList;
    private List<String> deleteLinkUrlList;

    public Note() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        // One less than Base's count, matching posts(), which drops the earliest post. A count of
        // 3 becomes 2.
        return super.getCount() - 1;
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

    public Post getFirstPost() {
        Post post = null;

        List<Post> posts = getMany(Post.class, CLASS_NAME);

        // Sorting ascending by creation time puts the oldest post at index 0. Deleted posts are
        // not filtered out here.
        if (posts.size() != 0) {
            Collections.sort(posts, new PostComparator());
            post = posts.get(0);
        }
        return post;
    }

    public List<Post> posts() {
        List<Post> posts = getMany(Post.class, CLASS_NAME);
        List<Post> newPosts = new ArrayList<>();
        Collections.sort(posts, new PostComparator());

        //一つ目のみ廃棄
        for (int i = 1; i < posts.size(); i++) {
            Post post = posts.get(i);
            newPosts.add(post);
        }
        return onlyNotDeleted(newPosts);
    }

    public boolean hasPosts() {
        return getCount() > 0 ? true : false;
    }

    public static Note findByIdentity(long identity) {
        // No IsDeleted filter is applied, so soft-deleted notes are returned too.
        // NoteLink.findLinkByNoteIdentity checks isDeleted for this reason.
        return new Select().from(Note.class).where("Identity = ?", identity).executeSingle();
    }

    public static List<Note> findAll() {
        return new Select().from(Note.class).where("IsDeleted = ?", 0).orderBy("UpdatedAt DESC").execute();
    }

    public static Link findAllLinks(Note note) {
        // The list is ordered newest first, so only the most recent link is returned. Null is
        // returned both when the note is missing and when it has no links.
        List<Link> findLinkList = NoteLink.findLinkByNoteIdentity(note.getIdentity());
        if (findLinkList != null && findLinkList.size() > 0) {
            return findLinkList.get(0);
        }
        return null;
    }

    public static long getLastUpdatedAt() {
        // Deleted notes are included, and an empty table gives 0. The value is in seconds, for use
        // as the sinceUpdatedAt argument of getNotes.
        Note note = new Select().from(Note.class).orderBy("UpdatedAt DESC").executeSingle();
        return note == null ? 0L : TimeHelper.getSecondFromMS(note.getUpdatedAt().getTime());
    }

    public static int getAllNoteCount() {
        // Counts every row, including soft-deleted notes.
        return new Select().from(Note.class).count();
    }

    private List<Post> onlyNotDeleted(List<Post> posts) {
        List<Post> newPosts = new ArrayList<>();
        for (Post post : posts) {
            if (!post.isDeleted()) {
                newPosts.add(post);
            }
        }
        return newPosts;
    }

    /**
     * ノートリクエスト API
     */
    public static void getNotes(final Context context,
                                long sinceUpdatedAt,
                                final RequestListener.SuccessListener<List<Note>> successListener,
                                final RequestListener.FailureListener failureListener) {
        NoteRequest noteRequest = NoteRequest.getInstance(context);

        noteRequest.getNotes(
                sinceUpdatedAt,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray noteArray = response.getJSONArray("data");
                            List<Note> notes = NoteParser.parse(noteArray);
                            successListener.onResponse(notes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        failureListener.onErrorResponse(couplesError);
                    }
                }
        );
    }

    public static void create(final Context context,
                              String postBody,
                              String link,
                              final RequestListener.SuccessListener<List<Note>> successListener,
                              final RequestListener.FailureListener failureListener) {
        NoteRequest noteRequest = NoteRequest.getInstance(context);

        noteRequest.create(
                postBody,
                link,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray noteArray = response.getJSONArray("data");
                            List<Note> notes = NoteParser.parse(noteArray);
                            // Same handling as getNotes: a parse error leaves the caller with no
                            // callback at all.
                            successListener.onResponse(notes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        failureListener.onErrorResponse(couplesError);
                    }
                }
        );
    }

    /**
     * ノート削除リクエスト API
     */
    public void destroy(final Context context,
                        final RequestListener.SuccessListener<JSONObject> successListener,
                        final RequestListener.FailureListener failureListener) {
        NoteRequest noteRequest = NoteRequest.getInstance(context);

        // The request is sent for this note, and the server response is passed on unchanged.
        noteRequest.destroy(
                this,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        successListener.onResponse(response);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        failureListener.onErrorResponse(couplesError);
                    }
                }
        );
    }

    private class PostComparator implements Comparator<Post> {
        @Override
        public int compare(Post lhs, Post rhs) {
            // Ascending by creation time. Every post is expected to have a createdAt, because
            // compareTo is called on it.
            return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
        }
    }
}
