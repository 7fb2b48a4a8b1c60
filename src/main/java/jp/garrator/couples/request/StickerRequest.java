/*
 * Fetches one sticker from the server by its ID. getInstance hands out a single shared
 * StickerRequest, and getSticker posts the ID to the sticker-get URL and passes the raw JSON reply
 * to the caller's listeners.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class StickerRequest extends BaseRequest {

    private static StickerRequest ourInstance = null;

    private static final String STICKER_ID = "sticker_id";

    /**
     * The constructor is private, so this is the only way to get an instance; after the first
     * call, the Context argument is ignored.
     */
    public static StickerRequest getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new StickerRequest(context);
        }
        return ourInstance;
    }


    private StickerRequest(final Context context) {
        super(context);
    }

    /**
     * スタンプを取得する
     *
     * @param stickerId
     * @param success
     * @param failure
     */
    public void getSticker(final long stickerId, final RequestListener.SuccessListener<JSONObject> success,
                           final RequestListener.FailureListener failure) {
        final String url = UrlHelper.Stamp.getUrl(UrlHelper.Stamp.Type.STICKER_GET);
        final Map<String, String> parameters = new HashMap<>();
        // The ID is sent as decimal text, so 42 becomes "42".
        parameters.put(STICKER_ID, Long.toString(stickerId));
        super.centralJsonObjectDispatcher(url, parameters, success, failure);
    }

}
