/*
 * Converts post JSON for one Note into Post models and keeps the post-to-link mapping table in
 * step. The array form parses each object with the private single-object form, which finds or
 * creates the Post by post_id, copies keys through setParam, attaches the Note and saves it.
 * Afterwards the array form saves each post again inside one transaction and rebuilds its PostLink
 * rows from the post's link list. Link JSON is handed to LinkParser and may arrive as an array or
 * as a single object.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.model.PostLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostParser {

    /**
     * Keys are applied in declaration order; one that is missing or of the wrong type is skipped.
     */
    private enum PostParamKeys {

        /* Post */
        POST_ID("post_id"),
        POST_BODY("post_body"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted"),

        /* Link */
        LINK("link"),;

        private String mKey;

        PostParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static Post parse(Note note, JSONObject json) {
        Post instance = null;
        // 既にDBに情報がある場合はそのデータを取得する
        try {
            // A missing post_id skips the lookup and a new Post is created.
            long identity = json.getLong(PostParamKeys.POST_ID.getKey());
            instance = Post.findByIdentity(identity);
        } catch (JSONException e) {
            // 何のステータスも無いのでnullのまま
        }
        if (instance == null) {
            instance = new Post();
        }

        // Each key is set on its own, so one bad key does not stop the others.
        for (PostParamKeys key : PostParamKeys.values()) {
            try {
                setParam(instance, json, key);
            } catch (JSONException e) {
                // THROUGH
                // テーブルに同じカラムがあるのみ取得する
            }
        }

        // Noteに関連付け
        instance.setNote(note);

        // 保存後インスタンスを返却.
        instance.save();
        return instance;
    }

    /**
     * Postのリストの保存.
     */
    public static List<Post> parse(Note note, JSONArray json) {
        List<Post> instances = new ArrayList<Post>();
        // Elements that are not objects are skipped and the loop continues; every post kept has
        // already been saved once by parse.
        for (int ii = 0; ii < json.length(); ii++) {
            try {
                instances.add(parse(note, json.getJSONObject(ii)));
            } catch (JSONException e) {
                // THROUGH : 1投稿の保存判定失敗
            }
        }
        // まとめて保存.
        ActiveAndroid.beginTransaction();
        // All saves, deletes and inserts below share one transaction; if any throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
        try {
            for (Post post : instances) {
                post.save();
                // 一度マッピングを削除
                List<Link> deleteLinks = PostLink.findLinkByPostIdentity(post.getIdentity());
                // Every existing mapping for the post is removed first, so links missing from the
                // new response no longer map to it.
                if (deleteLinks != null) {
                    for (Link link : deleteLinks) {
                        PostLink.deleteByPostAndLinkIdentity(post.getIdentity(),
                                link.getIdentity());
                    }
                }
                // LinkとPostのマッピングテーブル
                List<Link> links = post.getLinkList();
                if (links != null && links.size() > 0) {
                    for (Link link : links) {
                        // After the deletes this lookup finds a row only when the same link
                        // appears twice in the list, which keeps one mapping for that pair.
                        PostLink postLink =
                                PostLink
                                        .findByPostAndLinkIdentity(post.getIdentity(),
                                                link.getIdentity());
                        if (postLink == null) {
                            postLink = new PostLink();
                        }
                        postLink.setPostIdentity(post.getIdentity());
                        postLink.setLinkIdentity(link.getIdentity());
                        postLink.save();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return instances;
    }

    /**
     * intをbooleanへ変換.
     * 
     * @param i 変換元のint
     * @return 変換結果
     */
    private static boolean intToBoolean(int i) {
        // Only 1 maps to true; 0, 2 or -1 give false.
        return i == 1;
    }

    /**
     * 解析済みのJSONObjectを元にインスタンスへのパラメータ設定を行う.
     * 
     * @param post インスタンス
     * @param json JSONObject
     * @param key セットするパラメータのキー
     * @throws JSONException
     */
    private static void setParam(Post post, JSONObject json, PostParamKeys key)
            throws JSONException {
        // Typed getters throw when a key is missing or not convertible; parse catches this,
        // leaving that field as it was.
        switch (key) {
            case POST_ID:
                post.setIdentity(json.getLong(key.getKey()));
                break;
            case POST_BODY:
                post.setBody(json.getString(key.getKey()));
                break;
            case CREATED_AT:
                post.setCreatedAt(Base.dateFromUnixTime(json.getLong(key.getKey())));
                break;
            case UPDATED_AT:
                post.setUpdatedAt(Base.dateFromUnixTime(json.getLong(key.getKey())));
                break;
            case IS_FROM_ME:
                post.setFromMe(intToBoolean(json.getInt(key.getKey())));
                break;
            case IS_DELETED:
                post.setIsDeleted(intToBoolean(json.getInt(key.getKey())));
            case LINK:
                // INFO linkがリンクの一つだけの場合arrayではなくなる
                JSONArray linkArrayJson = json.optJSONArray(key.getKey());
                if (linkArrayJson != null) {
                    List<Link> linkArrayList = LinkParser.parse(linkArrayJson);
                    post.setLinkList(linkArrayList);
                } else {
                    JSONObject linkObj = json.getJSONObject(key.getKey());
                    Link link = LinkParser.parse(linkObj);
                    if (link != null) {
                        // A lone link is saved here before being wrapped in a one-element list for
                        // the post.
                        link.save();
                        List<Link> linkArrayList = new ArrayList<Link>();
                        linkArrayList.add(link);
                        post.setLinkList(linkArrayList);
                    }
                }
                break;
            default:
                break;
        }
    }
}
