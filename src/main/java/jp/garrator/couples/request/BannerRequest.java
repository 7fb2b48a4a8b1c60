/*
 * Fetches the banner list and hands the raw JSON reply to the caller through the inherited
 * centralJsonObjectDispatcher, which may also show the offline toast or the error dialog.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class BannerRequest extends BaseRequest {

    public BannerRequest(Context context) {
        super(context);
    }

    private static BannerRequest outInstance;

    /**
     * Created lazily and shared, although the constructor is public, so other instances can also
     * exist.
     */
    public static BannerRequest getInstance(Context context) {
        if (outInstance == null) outInstance = new BannerRequest(context);
        return outInstance;
    }

    public void getBanners(RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Banners.getUrl(UrlHelper.Banners.Type.LIST);
        // The empty map means the body holds only what ParameterHelper adds.
        super.centralJsonObjectDispatcher(url, new HashMap<String, String>(), successListener, failureListener);
    }

}
