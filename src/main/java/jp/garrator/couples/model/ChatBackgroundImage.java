/*
 * Models the selectable chat background images kept in "ChatBackgroundImages" and wraps the server
 * calls that list and apply them. The static finders read local rows. findAll and the
 * IncentiveTo-based finders skip soft-deleted rows and sort by OrderIndex ascending, while the
 * identity lookup applies no deletion filter. getBackgroundImages fetches the list, parses it on a
 * background runnable, and then delivers it through a second runnable. The two update methods send
 * either a chosen image or a bitmap, and pass the URL the server reports back to the caller.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.parser.ChatBackgroundImageParser;
import jp.garrator.couples.request.ChatBackgroundImageRequest;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ChatBackgroundImages")
public class ChatBackgroundImage extends Base {
    @Column(name = "ImageUrl")
    private String imageUrl;
    /**
     * findDefaultImages and findShareImages select rows by the value stored in this column.
     */
    @Column(name = "IncentiveTo")
    private String incentiveTo;
    @Column(name = "IsUsed")
    private boolean isUsed;
    /**
     * Sort key for every list finder, ascending.
     */
    @Column(name = "OrderIndex")
    private int orderIndex;
    @Column(name = "IsPairImage")
    private boolean isPairImage;

    public boolean isUsed() {
        return isUsed;
    }
    public void setUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIncentiveTo() {
        return incentiveTo;
    }
    public void setIncentiveTo(String incentiveTo) {
        this.incentiveTo = incentiveTo;
    }
    public int getOrderIndex() {
        return orderIndex;
    }
    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isPairImage() {
        return isPairImage;
    }

    public void setIsPairImage(boolean isPairImage) {
        this.isPairImage = isPairImage;
    }
    /**
     * Matches on server identity only, so a soft-deleted row can be returned here.
     */
    public static ChatBackgroundImage findByIdentity(long identity) {
        return new Select().from(ChatBackgroundImage.class).where("Identity = ?", identity).executeSingle();
    }
    /**
     * Returns every non-deleted row whatever its IncentiveTo value, for example both default and
     * share images together.
     */
    public static List<ChatBackgroundImage> findAll() {
        return new Select().from(ChatBackgroundImage.class).where("IsDeleted = ?", 0).orderBy("OrderIndex ASC").execute();
    }
    public static List<ChatBackgroundImage> findDefaultImages() {
        return new Select().from(ChatBackgroundImage.class)
                .where("IncentiveTo = ? AND IsDeleted = ?", "", 0)
                .orderBy("OrderIndex ASC")
                .execute();
    }
    public static List<ChatBackgroundImage> findShareImages() {
        return new Select().from(ChatBackgroundImage.class)
                .where("IncentiveTo = ? AND IsDeleted = ?", "share", 0)
                .orderBy("OrderIndex ASC")
                .execute();
    }

    /**
     * Network failures go straight to failureListener. A JSON error during parsing is only
     * printed, so the caller then gets an empty list through successListener rather than a
     * failure.
     */
    public static void getBackgroundImages(Context context, final SuccessListener<List<ChatBackgroundImage>> successListener, final FailureListener failureListener) {
        ChatBackgroundImageRequest imageRequest = ChatBackgroundImageRequest.getInstance(context);
        imageRequest.getBackgroundImages(new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Created outside both runnables so they share it: the first fills it and the
                // second hands it to the caller.
                final List<ChatBackgroundImage> images = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing "data" key throws JSONException, so nothing is added.
                            JSONArray chatBackgroundImagesArray = response.getJSONArray("data");
                            images.addAll(ChatBackgroundImageParser.parse(chatBackgroundImagesArray));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(images);
                    }
                });
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Applies an existing image, passing useForCouple through unchanged. If the reply lacks
     * "chat_background_image_url", failureListener is called with a null error, so failure
     * handlers must accept null.
     */
    public static void updateBackgroundImageWithId(Context context, ChatBackgroundImage image, boolean useForCouple, final SuccessListener<String> successListener, final FailureListener failureListener) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.updateChatBackgroundImageWithId(image, useForCouple, new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String url = response.getString("chat_background_image_url");
                    successListener.onResponse(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failureListener.onErrorResponse(null);
                }
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Same response handling as updateBackgroundImageWithId, but it uploads a bitmap instead of
     * referring to a stored image.
     */
    public static void updateBackgroundImageWithBitmap(Context context, Bitmap image, boolean useForCouple, final SuccessListener<String> successListener, final FailureListener failureListener) {
        SettingRequest request = SettingRequest.getInstance(context);
        request.updateChatBackgroundImageWithBitmap(image, useForCouple, new SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String url = response.getString("chat_background_image_url");
                    successListener.onResponse(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failureListener.onErrorResponse(null);
                }
            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    @Override
    public String toString() {
        // Debug text that appends the URL, used flag and IncentiveTo value to the base
        // description.
        return super.toString() + " imageUrl : " + imageUrl + " isUsed : " + String.valueOf(isUsed) + " incentiveTo : " + incentiveTo;
    }

}
