/*
 * Local table of individual stickers, with the relative path of each downloaded image, its package
 * id, the owning Pack row and a kind. saveStickers upserts rows from (id, path) pairs produced
 * elsewhere, and the finders serve package listings, identity lookup and a paged send history.
 * getSticker fetches one sticker's JSON, parses it on AsyncTask's thread pool through
 * StickerParser and reports the result on the main thread.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.StickerParser;
import jp.garrator.couples.request.StickerRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

@Table(name = Sticker.TABLE_NAME)
public class Sticker extends Base {

    public static final String TABLE_NAME = "Stickers";

    @Column(name = "ImageUrl")
    private String imageUrl;

    @Column(name = "StickerTypeId")
    private long stickerTypeId;

    /**
     * Cascading foreign key: deleting the referenced Pack row also deletes its stickers.
     */
    @Column(name = "Pack", onDelete = Column.ForeignKeyAction.CASCADE)
    private Pack pack;

    @Column(name = "Kind")
    private Kind kind;

    @Column(name = "LastSendAt")
    private Date lastSendAt;

    @Column(name = "ImagePath")
    private String imagePath;

    /**
     * Still mapped as a column so the table keeps its schema, but nothing shown here reads or
     * writes it.
     */
    @Column(name = "StickerType")
    @Deprecated
    private Type stickerType;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The package id is stored in the StickerTypeId column; the getter and setter names differ
     * from the field name.
     */
    public long getPackageId() {
        return stickerTypeId;
    }

    public void setPackageId(long stickerTypeId) {
        this.stickerTypeId = stickerTypeId;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public Date getLastSendAt() {
        return lastSendAt;
    }

    public void setLastSendAt(Date lastSendAt) {
        this.lastSendAt = lastSendAt;
    }

    public Pack getPack() {
        return pack;
    }

    public void setPack(Pack pack) {
        this.pack = pack;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * imagePath is relative to the app's internal files directory; e.g. "pack/1.png" resolves to
     * filesDir + "/pack/1.png".
     */
    public File getImageFile(Context context) {
        String filePath = context.getFilesDir().toString() + File.separator + imagePath;
        return new File(filePath);
    }

    /**
     * Skips soft-deleted rows and takes the newest one if several rows share an identity.
     */
    public static Sticker findByIdentity(long identity) {
        return new Select().from(Sticker.class).where("identity = ?", identity).and("IsDeleted = ?", 0).orderBy("CreatedAt DESC").executeSingle();
    }

    public static List<Sticker> findByPackageId(long packageId) {
        return new Select().from(Sticker.class).where("StickerTypeId = ?", packageId).and("IsDeleted = ?", 0).execute();
    }

    /**
     * Paging over sent stickers, most recently sent first with CreatedAt breaking ties; e.g. limit
     * 20, offset 40 gives the third page of 20.
     */
    public static List<Sticker> findHistoryLimitAndOffset(int limit, int offset) {
       return new Select().from(Sticker.class).where("Sent = ?", 1).orderBy("LastSendAt DESC, CreatedAt DESC").offset(offset).limit(limit).execute();
    }

    /**
     * Upsert per pair: first is the sticker id, second is the relative image path. Because
     * findByIdentity ignores deleted rows, a soft-deleted sticker is not reused and a new row is
     * created.
     */
    public static void saveStickers(List<Pair<Integer, String>> pairList, long packageId, Pack pack) {
        for(Pair<Integer, String> pair : pairList) {
            int stickerId = pair.first;
            String filePath = pair.second;
            Sticker sticker = Sticker.findByIdentity(stickerId);
            if (sticker == null) {
                sticker = new Sticker();
            }
            sticker.setIdentity(stickerId);
            sticker.setImagePath(filePath);
            sticker.setPackageId(packageId);
            sticker.setPack(pack);
            // Every row saved here is marked as a regular sticker, never a sticon.
            sticker.setKind(Kind.STICKERS);
            sticker.save();
        }
    }

    public static void getSticker(Context context, long stickerId, final RequestListener.SuccessListener<Sticker> successListener, final RequestListener.FailureListener failureListener) {
        StickerRequest.getInstance(context).getSticker(stickerId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing runs off the main thread; onPostExecute runs back on the main thread, so
                // the success listener may update UI.
                final AsyncTask<Void, Void, Sticker> task = new AsyncTask<Void, Void, Sticker>() {
                    @Override
                    protected Sticker doInBackground(Void... params) {
                        return StickerParser.parseSticker(response);
                    }

                    @Override
                    protected void onPostExecute(Sticker sticker) {
                        super.onPostExecute(sticker);
                        successListener.onResponse(sticker);
                    }
                };
                // The thread pool executor allows several sticker parses to run in parallel
                // instead of being queued one after another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    @Override
    public String toString() {
        return super.toString()
                + " stickerId : " + getIdentity()
                + " imageUri : " + getImageUrl()
                + " packageId : " + getPackageId()
                + " pack : " + getPack()
                + " imagePath " + getImagePath();
    }

    public enum Kind {
        STICKERS("stickers"),
        STICONS("sticons");

        private String typeString;

        private Kind(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }

        /**
         * Linear match on the wire string; returns null for unknown or null input, so callers must
         * handle a missing kind.
         */
        public static Kind getKind(String typeString) {
            for (Kind entry : Kind.values()) {
                if (entry.getTypeString().equals(typeString)) {
                    return entry;
                }
            }
            return null;
        }
    }

    @Deprecated
    public enum Type {
        LATEST, OTAPAN, BOO, CHAY, BOOCHAY
    }
}
