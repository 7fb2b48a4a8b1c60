/*
 * Maps rows of the Moods table to objects and reads them back. findValidAll lists the moods that
 * are not soft-deleted in ascending OrderIndex, and findByIdentity looks one up by identity. A
 * separate "invisible" mood exists only in memory, marked by identity -1 and shown with its own
 * drawable.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.R;

@Table(name = "Moods")
public class Mood extends Base {
    public static final long INVISIBLE_MOOD_ID = -1;
    @Column(name = "ImageUrl")
    private String imageUrl;
    @Column(name = "OrderIndex")
    private int orderIndex;

    public Mood() {

    }

    /**
     * The mood is not saved. It is recognised only by its identity, so isInvisibleMood is true for
     * it.
     */
    public static Mood createInvisibleMood() {
        Mood mood = new Mood();
        mood.setIdentity(INVISIBLE_MOOD_ID);
        return mood;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public static List<Mood> findValidAll() {
        return new Select().from(Mood.class)
                .where("IsDeleted = ?", 0)
                .orderBy("OrderIndex ASC")
                .execute();
    }

    /**
     * A mood that is soft-deleted counts as missing, so null comes back as it does for an unknown
     * identity.
     */
    public static Mood findByIdentity(long identity) {
        return new Select().from(Mood.class)
                .where("Identity = ?", identity)
                .and("IsDeleted = ?", 0)
                .executeSingle();
    }

    public boolean isInvisibleMood() {
        return getIdentity() == INVISIBLE_MOOD_ID;
    }

    public int getInvisibleMoodIconResId() {
        return R.drawable.icon_emotion_undisplay;
    }

}
