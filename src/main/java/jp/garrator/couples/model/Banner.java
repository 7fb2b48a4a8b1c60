/*
 * Models a banner and loads the banner list. getAllBanners hands a success callback to
 * BannerRequest; inside it BannerParser turns the response's "data" array into Banner objects, and
 * the listeners are then called with the raw text and the list. The remaining members are plain
 * accessors.
 */
package jp.garrator.couples.model;

import android.content.Context;

import java.util.List;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.BannerParser;
import jp.garrator.couples.request.BannerRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner of the "Other" tab: an image and where a tap leads (target). Kept in memory only.
 */
public class Banner {

    private String imageUrl;
    private String target;
    private String title;
    private int imageWidth;
    private int imageHeight;

    public Banner() {
    }

    /**
     * Fetches the banners (/banners/list). jsonListener gets the response as text, then
     * successListener the banners of its "data" array, in order. A response without that array
     * goes to failureListener.
     */
    public static void getAllBanners(Context context,
                                     final RequestListener.SuccessListener<String> jsonListener,
                                     final RequestListener.SuccessListener<List<Banner>> successListener,
                                     final RequestListener.FailureListener failureListener) {
        // failureListener is passed straight to the request, so request errors reach it directly
        // without touching jsonListener or successListener.
        BannerRequest.getInstance(context).getBanners(
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Banner> banners;
                        try {
                            // Parsing happens before either success listener is called, so a
                            // missing or non-array "data" field leaves both uncalled.
                            banners = BannerParser.parse(response.getJSONArray("data"));
                        } catch (JSONException e) {
                            // The JSONException is wrapped in CouplesError because that is the
                            // type failureListener takes.
                            failureListener.onErrorResponse(new CouplesError(e));
                            return;
                        }
                        // The whole response, not only its "data" array, is passed as text.
                        jsonListener.onResponse(response.toString());
                        successListener.onResponse(banners);
                    }
                }, failureListener);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
