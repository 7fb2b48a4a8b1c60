/*
 * Local table of sticons, each with a display string, an image path, an owning SticonPackage, a
 * sticker id, an order index within its package and a last-send time. The static finders cover
 * identity lookup, the full non-deleted list, lookup by sticker id and a paged send history, while
 * getSticon fetches one sticon over the network, parses it on AsyncTask's thread pool with
 * SticonParser and reports back on the main thread.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.SticonParser;
import jp.garrator.couples.request.SticonRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

@Table(name = "Sticons")
public class Sticon extends Base {

    @Column(name = "DisplayString")
    private String displayString;

    @Column(name = "ImageUrl")
    private String imageUrl;

    @Column(name = "ImagePath")
    private String imagePath;

    /**
     * Stored as a foreign key to the SticonPackages table; SticonPackage.findSticons queries by
     * this column.
     */
    @Column(name = "SticonPackage")
    private SticonPackage sticonPackage;

    @Column(name = "StickerId")
    private long stickerId;

    /**
     * Position inside the package; findSticons sorts by it ascending.
     */
    @Column(name = "OrderIndex")
    private int orderIndex;

    @Column(name = "LastSendAt")
    private Date lastSendAt;

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public SticonPackage getSticonPackage() {
        return sticonPackage;
    }

    public void setSticonPackage(SticonPackage sticonPackage) {
        this.sticonPackage = sticonPackage;
    }

    public long getStickerId() {
        return stickerId;
    }

    public void setStickerId(long stickerId) {
        this.stickerId = stickerId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Date getLastSendAt() {
        return lastSendAt;
    }

    public void setLastSendAt(Date lastSendAt) {
        this.lastSendAt = lastSendAt;
    }

    /**
     * Unlike Sticker.getImageFile, the stored path is used as is, so imagePath must already be a
     * full path.
     */
    public File getImageFile() {
        return new File(imagePath);
    }

    /**
     * Does not filter IsDeleted, so a soft-deleted sticon can still be found by identity, unlike
     * findAll.
     */
    public static Sticon findByIdentity(long identity) {
        return new Select().from(Sticon.class).where("Identity = ?", identity).executeSingle();
    }

    /**
     * Ordered by server identity, not by OrderIndex, so this order spans packages rather than
     * following tab layout.
     */
    public static List<Sticon> findAll() {
        return new Select().from(Sticon.class).where("IsDeleted = ?", 0).orderBy("Identity ASC").execute();
    }

    /**
     * Same paging rule as the sticker history: sent rows only, newest LastSendAt first, CreatedAt
     * breaking ties.
     */
    public static List<Sticon> findHistoryLimitAndOffset(int limit, int offset) {
        return new Select().from(Sticon.class).where("Sent = ?", 1).orderBy("LastSendAt DESC, CreatedAt DESC").offset(offset).limit(limit).execute();
    }

    public static void getSticon(Context context, long sticonId, final RequestListener.SuccessListener<Sticon> successListener, final RequestListener.FailureListener failureListener) {
        SticonRequest.getInstance(context).getSticon(sticonId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing is done in the background and the listener is called from onPostExecute
                // on the main thread.
                final AsyncTask<Void, Void, Sticon> task = new AsyncTask<Void, Void, Sticon>() {
                    @Override
                    protected Sticon doInBackground(Void... params) {
                        return SticonParser.parseSticon(response);
                    }

                    @Override
                    protected void onPostExecute(Sticon sticon) {
                        super.onPostExecute(sticon);
                        successListener.onResponse(sticon);
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // Errors are passed straight through with no background step.
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Returns the first matching row or null; deleted rows are included.
     */
    public static Sticon findByStickerId(long sticerId) {
        return new Select().from(Sticon.class).where("stickerId = ?", sticerId).executeSingle();
    }
}
