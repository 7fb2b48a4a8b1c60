/*
 * Fetches the chat background image list in one page and hands the raw JSON reply to the caller
 * through centralJsonObjectDispatcher, with the error dialog allowed.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class ChatBackgroundImageRequest extends BaseRequest {
    private static ChatBackgroundImageRequest ourInstance = null;

    public static ChatBackgroundImageRequest getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new ChatBackgroundImageRequest(context);
        return ourInstance;
    }

    private ChatBackgroundImageRequest(Context context) {
        super(context);
    }

    public void getBackgroundImages(RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.BACKGROUND_IMAGE);
        Map<String, String> params = new HashMap<>();
        // The window runs from 0 up to the current time, so every image updated until now is
        // requested, up to DEFAULT_LIMIT entries.
        params.put("limit", String.valueOf(DEFAULT_LIMIT));
        params.put("since_updated_at", String.valueOf(0));
        params.put("max_updated_at", String.valueOf(TimeHelper.getCurrentTime()));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
}
