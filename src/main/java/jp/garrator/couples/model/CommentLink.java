/*
 * Join rows in "CommentLinks" pair a comment identity with a link identity, and lookups and
 * deletion are keyed by that pair. findLinkByCommentIdentity joins Links to these rows to list a
 * comment's links, newest first.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "CommentLinks")
public class CommentLink extends Base {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = LogUtils.makeLogTag(CommentLink.class);
    public final static String DATA_KEY = "data";

    @Column(name = "CommentIdentity")
    private long commentIdentity;
    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public long getCommentIdentity() {
        return commentIdentity;
    }
    public void setCommentIdentity(long commentIdentity) {
        this.commentIdentity = commentIdentity;
    }
    public long getLinkIdentity() {
        return linkIdentity;
    }
    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * Matches only a non-deleted row for the exact comment and link pair.
     */
    public static CommentLink findByCommentAndLinkIdentity(long commentIdentity, long linkIdentity) {
        return new Select().from(CommentLink.class).where("IsDeleted = ? AND CommentIdentity = ? AND LinkIdentity = ?",  0 , commentIdentity, linkIdentity).executeSingle();
    }

    /**
     * Returns null, not an empty list, when the comment is absent or soft-deleted. Otherwise both
     * the links and the join rows must be non-deleted to appear.
     */
    public static List<Link> findLinkByCommentIdentity(long commentIdentity) {
        Comment comment = Comment.findByIdentity(commentIdentity);
        if (comment != null && !comment.isDeleted()) {
            return new Select().from(Link.class).innerJoin(CommentLink.class)
                    .on("Links.Identity = CommentLinks.LinkIdentity")
                    .where("Links.IsDeleted = ? AND CommentLinks.IsDeleted = ? AND CommentLinks.CommentIdentity = ?", 0, 0, commentIdentity).orderBy("Links.CreatedAt Desc").execute();
        }
        return null;
    }

    /**
     * Hard-deletes rows for the pair whatever their IsDeleted flag, unlike the finders above.
     */
    public static void deleteByCommentAndLinkIdentity(long commentIdentity, long linkIdentity) {
        new Delete().from(CommentLink.class).where("CommentIdentity = ? AND LinkIdentity = ?", commentIdentity, linkIdentity).execute();
    }
}
