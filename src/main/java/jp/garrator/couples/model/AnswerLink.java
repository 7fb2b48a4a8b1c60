/*
 * Persisted join row tying an answer identity to a link identity, with queries that respect the
 * IsDeleted flag and a delete that removes rows outright. findLinkByAnswerIdentity first confirms
 * the answer exists and is not deleted, then joins Links to AnswerLinks on identity.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "AnswerLinks")
public class AnswerLink extends Base {
    private static final String LOG_TAG = LogUtils.makeLogTag(AnswerLink.class);

    public static final String DATA_KEY = "data";

    @Column(name = "AnswerIdentity")
    private long answerIdentity;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public AnswerLink() {
        super();
    }

    public long getAnswerIdentity() {
        return this.answerIdentity;
    }

    public void setAnswerIdentity(long answerIdentity) {
        this.answerIdentity = answerIdentity;
    }

    public long getLinkIdentity() {
        return this.linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * Deleted rows are excluded, so a pair that was only flagged deleted is reported as absent.
     */
    public static AnswerLink findByAnswerAndLinkIdentity(long answerIdentity, long linkIdentity) {
        return new Select().from(AnswerLink.class)
                .where("IsDeleted = ? AND AnswerIdentity = ? AND LinkIdentity = ?",
                        0, answerIdentity, linkIdentity).executeSingle();
    }

    /**
     * Returns null, not an empty list, when the answer is missing, has identity 0 or is deleted;
     * otherwise live links in newest-first order.
     */
    public static List<Link> findLinkByAnswerIdentity(long answerIdentity) {
        List<Link> links = null;

        Answer answer = Answer.findByIdentity(answerIdentity);
        if (answer != null && !answer.isDeleted()) {
            links = new Select().from(Link.class)
                    .innerJoin(AnswerLink.class).on("Links.Identity = AnswerLinks.LinkIdentity")
                    .where("Links.IsDeleted = ? AND AnswerLinks.IsDeleted = ? AND AnswerLinks.AnswerIdentity = ?",
                            0, 0, answerIdentity)
                    .orderBy("Links.CreatedAt Desc").execute();
        }

        return links;
    }

    /**
     * Removes matching rows from the table whatever their IsDeleted value, rather than flagging
     * them.
     */
    public static void deleteByAnswerAndLinkIdentity(long answerIdentity, long linkIdentity) {
        new Delete().from(AnswerLink.class)
                .where("AnswerIdentity = ? AND LinkIdentity = ?", answerIdentity, linkIdentity)
                .execute();
    }
}
