/*
 * Maps posts to links through rows in the PostLinks table, each row holding one post identity and
 * one link identity. The lookups skip rows flagged as deleted, while the delete removes rows
 * outright.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "PostLinks")
public class PostLink extends Base {

    public static final String DATA_KEY = "data";

    private static final String LOG_TAG = LogUtils.makeLogTag(PostLink.class);

    @Column(name = "PostIdentity")
    private long postIdentity;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public long getPostIdentity() {
        return postIdentity;
    }

    public void setPostIdentity(long postIdentity) {
        this.postIdentity = postIdentity;
    }

    public long getLinkIdentity() {
        return linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * Both ids must match and IsDeleted must be 0; if several rows qualify, only one is returned.
     */
    public static PostLink findByPostAndLinkIdentity(long postIdentity, long linkIdentity) {
        return new Select()
                .from(PostLink.class)
                .where("IsDeleted = ? AND PostIdentity = ? AND LinkIdentity = ?", 0,
                        postIdentity, linkIdentity).executeSingle();
    }

    /**
     * Returns null rather than an empty list when the post is missing or flagged deleted.
     * Otherwise it joins Links to PostLinks, keeps only pairs where neither side is deleted, and
     * orders the links newest first.
     */
    public static List<Link> findLinkByPostIdentity(long postIdentity) {
        Post post = Post.findByIdentity(postIdentity);
        if (post != null && !post.isDeleted()) {
            return new Select().from(Link.class)
                    .innerJoin(PostLink.class)
                    .on("Links.Identity = PostLinks.LinkIdentity")
                    .where("Links.IsDeleted = ? AND PostLinks.IsDeleted = ? AND PostLinks.PostIdentity = ?", 0, 0, postIdentity)
                    .orderBy("Links.CreatedAt Desc")
                    .execute();
        }
        return null;
    }

    /**
     * Runs a SQL delete with no IsDeleted condition, so matching rows are removed whether or not
     * they were already flagged deleted.
     */
    public static void deleteByPostAndLinkIdentity(long postIdentity, long linkIdentity) {
        new Delete().from(PostLink.class)
                .where("PostIdentity = ? AND LinkIdentity = ?", postIdentity, linkIdentity).execute();
    }


}
