/*
 * Persisted album row in the Albums table, with queries for a single album, for user-created
 * albums and for the album's photos. Photo lookups go through getManyUtilTakenAtDESC, which
 * matches photos on this album's row id and skips those flagged deleted, and getCoverPhoto and
 * setUnSelectPhotos both work on that queried list. The title getter falls back to an empty string
 * and the date getter to getCreatedAt() when no album date is set.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "Albums")
public class Album extends Base implements Cloneable {
    /**
     * Key for the album identity
     */
    public static final String ID_KEY = "album_identity";

    @Column(name = "Title")
    private String title;

    @Column(name = "CoverPhotoId")
    private long coverPhotoId;

    @Column(name = "IsDefault")
    private boolean isDefault = false;

    @Column(name = "AtIndex")
    private String atIndex;

    @Column(name = "PhotosCount")
    private int photosCount;

    @Column(name = "AlbumDate")
    private Date albumDate;

    /**
     * Get photos of album
     *
     * @return array of photos, ordered by takenAt newest first
     */
    public List<Photo> photos() {
        return getManyUtilTakenAtDESC(Photo.class, "Album");
    }

    /**
     * Carries no Column annotation, so it is not saved to the table and stays null on an album
     * read back from it.
     */
    private String coverImageUrl;

    public Album() {
        super();
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCoverPhotoId() {
        return coverPhotoId;
    }

    public void setCoverPhotoId(long coverPhotoId) {
        this.coverPhotoId = coverPhotoId;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public int getPhotosCount() {
        return this.photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public Date getAlbumDate() {
        return this.albumDate == null ? this.getCreatedAt() : this.albumDate;
    }

    public void setAlbumDate(Date albumDate) {
        this.albumDate = albumDate;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Scans photos() for the one whose identity equals coverPhotoId; returns null when the album
     * has no such non-deleted photo, for example when coverPhotoId is still 0 and no photo has
     * identity 0.
     */
    public Photo getCoverPhoto() {
        Photo photo = null;
        List<Photo> photos = this.photos();

        for (Photo p : photos) {
            if (p.getIdentity() == this.getCoverPhotoId()) {
                photo = p;
                break;
            }
        }

        return photo;
    }

    /**
     * Descending CreatedAt means that if several live rows share an identity, the newest one is
     * returned; null when none match.
     */
    public static Album findByIdentity(long albumId) {
        return new Select().from(Album.class)
                .where("Identity = ? and IsDeleted = ?", albumId, 0)
                .orderBy("CreatedAt DESC")
                .executeSingle();
    }

    public static List<Album> findUserCreatedAlbums() {
        return new Select().from(Album.class).where("IsDefault = ?", 0)
                .and("IsDeleted = ?", 0).orderBy("AlbumDate DESC")
                .execute();
    }

    /**
     * The foreign key column is qualified with the table name from Cache and matched against
     * getId(); ties on TakenAt fall back to Identity descending so the order is stable.
     */
    protected <T extends Model> List<T> getManyUtilTakenAtDESC(
            Class<T> type, String foreignKey) {
        return new Select()
                .from(type)
                .where(Cache.getTableName(type) + "." + foreignKey
                                + "=? and IsDeleted = ?", getId(), 0)
                .orderBy("TakenAt DESC, Identity DESC").execute();
    }

    /**
     * Shallow copy through Object.clone; returns null if cloning throws.
     */
    @Override
    public Album clone() {
        Album obj = null;
        try {
            obj = (Album) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return obj;
    }

    /**
     * Only changes the in-memory selection of the photos this query returns; nothing here saves
     * them.
     */
    public synchronized void setUnSelectPhotos() {
        List<Photo> temp = this.photos();
        int n = temp.size();
        for (int i = 0; i < n; i++) {
            temp.get(i).setSelected(false);
        }
    }
}
