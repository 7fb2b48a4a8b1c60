/*
 * Joins streams to links by their server identities in the StreamLinks table. The finders ignore
 * rows flagged IsDeleted, while the delete method removes matching rows outright whatever their
 * flag.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "StreamLinks")
public class StreamLink extends Base {

    public static final String DATA_KEY = "data";

    private static final String LOG_TAG = LogUtils.makeLogTag(StreamLink.class);

    @Column(name = "StreamIdentity")
    private long streamIdentity;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public long getStreamIdentity() {
        return streamIdentity;
    }

    public void setStreamIdentity(long streamIdentity) {
        this.streamIdentity = streamIdentity;
    }

    public long getLinkIdentity() {
        return linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    /**
     * Returns null if no row matches all three conditions.
     */
    public static StreamLink findByStreamAndLinkIdentity(long streamIdentity, long linkIdentity) {
        return new Select()
                .from(StreamLink.class)
                .where("IsDeleted = ? AND StreamIdentity = ? AND LinkIdentity = ?",
                        0, streamIdentity, linkIdentity)
                .executeSingle();
    }

    /**
     * streamIdentityからstreamLinkを経由してlinkを取得
     */
    public static List<Link> findLinkByStreamIdentity(long streamIdentity) {
        // Returns null instead of an empty list when the stream is missing or flagged deleted, so
        // callers can tell that case apart from a stream with no links.
        Stream stream = Stream.findByIdentity(streamIdentity);

        if (stream == null || stream.isDeleted()) {
            return null;
        }

        // Both sides of the join must be unflagged; links come newest first by their CreatedAt.
        return new Select()
                .from(Link.class)
                .innerJoin(StreamLink.class).on("Links.Identity = StreamLinks.LinkIdentity")
                .where("Links.IsDeleted = ? AND StreamLinks.IsDeleted = ? AND StreamLinks.StreamIdentity = ?",
                        0, 0, streamIdentity)
                .orderBy("Links.CreatedAt Desc")
                .execute();
    }

    /**
     * Removes the rows from the table rather than setting IsDeleted.
     */
    public static void deleteByStreamAndLinkIdentity(long streamIdentity, long linkIdentity) {
        new Delete()
                .from(StreamLink.class)
                .where("StreamIdentity = ? AND LinkIdentity = ?", streamIdentity, linkIdentity)
                .execute();
    }

}
