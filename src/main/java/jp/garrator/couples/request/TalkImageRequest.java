/*
 * Requests chat images from the server within a time window. All three methods post to the same
 * images URL and differ only in which bounds they send: a lower bound, an upper bound, or both.
 * Each Date is turned into text by Base.dateToFloatUnixTime followed by String.valueOf, and the
 * raw JSON reply goes straight to the caller's listener.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;

import org.json.JSONObject;

public class TalkImageRequest extends BaseRequest {

    private static TalkImageRequest instance = null;
    private static final String MIN_DISPLAY_AT = "min_display_at";
    private static final String MAX_DISPLAY_AT = "max_display_at";

    /**
     * Single shared instance; the constructor is private, and after the first call the Context
     * argument is ignored.
     */
    public static TalkImageRequest getInstance(final Context context) {
        if (instance == null) {
            instance = new TalkImageRequest(context);
        }
        return instance;
    }

    private TalkImageRequest(final Context context) {
        super(context);
    }

    /**
     * 最新のトークイメージを取得する
     *
     * @param minDisplayAt 最小取得日
     * @param success
     * @param failure
     */
    public void getLatestTalkImages(final Date minDisplayAt,
                                    final RequestListener.SuccessListener<JSONObject> success, final RequestListener.FailureListener failure) {
        final String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.IMAGES);
        final Map<String, String> parameters = new HashMap<String, String>();
        // Only the lower bound is sent; no upper bound goes with this request.
        parameters.put(MIN_DISPLAY_AT, String.valueOf(Base.dateToFloatUnixTime(minDisplayAt)));
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

    /**
     * 指定期間のトークイメージを取得する
     *
     * @param minDisplayAt 最小取得日
     * @param maxDisplayAt 最大取得日、nullなら指定しない
     * @param success
     * @param failure
     */
    public void getBetweenTalkImages(final Date minDisplayAt, final Date maxDisplayAt,
                                     final RequestListener.SuccessListener<JSONObject> success, final RequestListener.FailureListener failure) {
        final String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.IMAGES);
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(MIN_DISPLAY_AT, String.valueOf(Base.dateToFloatUnixTime(minDisplayAt)));
        // When maxDisplayAt is null, the request carries only the lower bound, which are the same
        // parameters getLatestTalkImages sends.
        if (maxDisplayAt != null) {
            parameters.put(MAX_DISPLAY_AT, String.valueOf(Base.dateToFloatUnixTime(maxDisplayAt)));
        }
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

    /**
     * トークイメージを取得する
     *
     * @param maxDisplayAt 最大取得日
     * @param success
     * @param failure
     */
    public void getAdditionalTalkImages(final Date maxDisplayAt,
                                        final RequestListener.SuccessListener<JSONObject> success, final RequestListener.FailureListener failure) {
        final String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.IMAGES);
        final Map<String, String> parameters = new HashMap<String, String>();
        // Only the upper bound is sent; getBetweenTalkImages with both dates covers a window
        // bounded on both sides instead.
        parameters.put(MAX_DISPLAY_AT, String.valueOf(Base.dateToFloatUnixTime(maxDisplayAt)));
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

}
