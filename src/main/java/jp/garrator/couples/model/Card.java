/*
 * Persists one card's layout in the "Cards" table: a position rectangle, a transform matrix, a
 * decoration theme, the photo it shows, and thumbnail and universal paths. Accessors only store
 * and return these fields, except getUniversalPath, which falls back to the attached photo's image
 * URL. A static helper reports a share action to the server and ignores both its success and
 * failure callbacks.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;

import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

@Table(name = "Cards")
public class Card extends Base {
    @Column(name = "Position")
    private RectF position;
    /**
     * Cascade means deleting the referenced theme row also deletes this card row; the Photo column
     * below behaves the same way.
     */
    @Column(name = "DecorationTheme", onDelete = Column.ForeignKeyAction.CASCADE)
    private DecorationTheme decorationTheme;
    @Column(name = "Matrix")
    private Matrix matrix;
    @Column(name = "Photo", onDelete = Column.ForeignKeyAction.CASCADE)
    private Photo photo;
    @Column(name = "Thumbnail")
    private String thumbnailPath;
    @Column(name = "UniversalPath")
    private String universalPath;


    public void setDecorationTheme(DecorationTheme decorationTheme) {
        this.decorationTheme = decorationTheme;
    }

    public DecorationTheme getDecorationTheme() {
        return decorationTheme;
    }

    public void setPosition(RectF position) {
        this.position = position;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public RectF getPosition() {
        return this.position;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    /**
     * Sends the "share_memorial_image" action with shareOn as its value. Both callbacks are empty,
     * so the caller gets no result and a failed request goes unnoticed.
     */
    public static void createActionShare(Context context, final String shareOn) {
        UserActionsRequest request = UserActionsRequest.getInstance(context);
        request.createAction("share_memorial_image", shareOn, new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(CouplesError e) {
                //do nothing
            }
        });

    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * When no path is set and a photo is attached, copies the photo's image URL into the field and
     * returns it. After that the field is non-null, so later changes to the photo are not seen. If
     * the photo's URL is itself null, the lookup runs again on the next call.
     */
    public String getUniversalPath() {
        if (universalPath == null && photo != null) {
            universalPath = photo.getImageUrl();
            return universalPath;
        }
        return universalPath;
    }

    public void setUniversalPath(String universalPath) {
        this.universalPath = universalPath;
    }
}
