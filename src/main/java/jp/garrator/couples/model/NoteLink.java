/*
 * Maps rows of the NoteLinks table, which pair a note identity with a link identity and carry a
 * soft-delete flag. The two finders skip soft-deleted rows, and the link finder joins Links to
 * list a note's links newest first. deleteByNoteAndLinkIdentity removes rows physically.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.util.LogUtils;

@Table(name = "NoteLinks")
public class NoteLink extends Base {
    private static final String LOG_TAG = LogUtils.makeLogTag(NoteLink.class);

    public static final String DATA_KEY = "data";

    @Column(name = "NoteIdentity")
    private long noteIdentity;

    @Column(name = "LinkIdentity")
    private long linkIdentity;

    public NoteLink() {

    }

    public long getNoteIdentity() {
        return noteIdentity;
    }

    public void setNoteIdentity(long noteIdentity) {
        this.noteIdentity = noteIdentity;
    }

    public long getLinkIdentity() {
        return linkIdentity;
    }

    public void setLinkIdentity(long linkIdentity) {
        this.linkIdentity = linkIdentity;
    }

    public static NoteLink findByNoteAndLinkIdentity(long noteIdentity, long linkIdentity) {
        // If the same pair was stored twice, executeSingle returns just one of the rows.
        return new Select().from(NoteLink.class)
                .where("IsDeleted = ? AND NoteIdentity = ? AND LinkIdentity = ?", 0, noteIdentity, linkIdentity)
                .executeSingle();
    }

    public static List<Link> findLinkByNoteIdentity(long noteIdentity) {
        Note note = Note.findByIdentity(noteIdentity);
        // Returns null, not an empty list, when the note is missing or soft-deleted. An existing
        // note with no links gives an empty list.
        if (note == null || note.isDeleted()) {
            return null;
        }
        return new Select().from(Link.class)
                .innerJoin(NoteLink.class).on("Links.Identity = NoteLinks.LinkIdentity")
                .where("Links.IsDeleted = ? AND NoteLinks.IsDeleted = ? AND NoteLinks.NoteIdentity = ?", 0, 0, noteIdentity)
                .orderBy("Links.CreatedAt Desc")
                .execute();
    }

    public static void deleteByNoteAndLinkIdentity(long noteIdentity, long linkIdentity) {
        // Deletes every row for the pair, duplicates and soft-deleted rows included, instead of
        // setting IsDeleted.
        new Delete().from(NoteLink.class)
                .where("NoteIdentity = ? AND LinkIdentity = ?", noteIdentity, linkIdentity)
                .execute();
    }
}
