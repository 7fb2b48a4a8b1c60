/*
 * Joins talk messages to links, with the message identified by its display time in epoch
 * milliseconds rather than by an id. The finders skip rows flagged IsDeleted; the delete method
 * removes rows outright.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.util.LogUtils;

/**
 * トークメッセージとリンクを結ぶ中間テーブル
 */
@Table(name = "TalkMessageLinks")
public class TalkMessageLink extends Base {

    public static final String DATA_KEY = "data";

    private static final String LOG_TAG = LogUtils.makeLogTag(TalkMessageLink.class);

    /**
     * Acts as the talk message's key here, so two messages with the same display time would share
     * links.
     */
    @Column(name = "TalkMessageDisplayAt")
    private Date talkMessageDisplayAt;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public Date getTalkMessageDisplayAt() {
        return talkMessageDisplayAt;
    }

    public void setTalkMessageDisplayAt(Date talkMessageDisplayAt) {
        this.talkMessageDisplayAt = talkMessageDisplayAt;
    }

    public long getLinkIdentity() {
        return linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * The Date is passed as getTime, epoch milliseconds, the form the column is compared in; a
     * null date throws NullPointerException.
     */
    public static TalkMessageLink findByTalkMessageAndLinkIdentity(Date talkMessageDisplayAt, long linkIdentity) {
        return new Select()
                .from(TalkMessageLink.class)
                .where("IsDeleted = ? AND TalkMessageDisplayAt = ? AND LinkIdentity = ?",
                        0, talkMessageDisplayAt.getTime(), linkIdentity)
                .executeSingle();
    }

    /**
     * トークのdisplay_atからlinkを取得
     */
    public static List<Link> findLinkByTalkMessageDisplayAt(Date talkMessageDisplayAt) {
        // Returns null instead of an empty list when no message has this display time or it is
        // flagged deleted.
        TalkMessage talkMessage = TalkMessage.findByDisplayAt(talkMessageDisplayAt);

        if (talkMessage == null || talkMessage.isDeleted()) {
            return null;
        }

        // Both sides of the join must be unflagged; links come newest first by their CreatedAt.
        return new Select()
                .from(Link.class)
                .innerJoin(TalkMessageLink.class).on("Links.Identity = TalkMessageLinks.LinkIdentity")
                .where("Links.IsDeleted = ? AND TalkMessageLinks.IsDeleted = ? AND TalkMessageLinks.TalkMessageDisplayAt = ?",
                        0, 0, talkMessageDisplayAt.getTime())
                .orderBy("Links.CreatedAt Desc")
                .execute();
    }

    /**
     * Deletes the rows themselves rather than setting IsDeleted.
     */
    public static void deleteByTalkMessageAndLinkIdentity(Date talkMessageDisplayAt, long linkIdentity) {
        new Delete()
                .from(TalkMessageLink.class)
                .where("TalkMessageDisplayAt = ? AND LinkIdentity = ?", talkMessageDisplayAt.getTime(), linkIdentity)
                .execute();
    }

}
