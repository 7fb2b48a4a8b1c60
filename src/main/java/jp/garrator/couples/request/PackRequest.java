/*
 * Builds requests for stamp package endpoints. Each public method picks a URL from
 * UrlHelper.Stamp, fills a string parameter map and passes it, with the caller's listeners, to the
 * inherited centralJsonObjectDispatcher, so the caller receives the JSONObject response unparsed.
 * The list calls route paging values through the inherited appendParameters overloads before
 * dispatch. One lazily created instance is shared through getInstance, because the constructor is
 * private.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

public class PackRequest extends BaseRequest {

    private static PackRequest ourInstance = null;

    /**
     * The context from the first call builds the shared instance. Later calls return that same
     * object and ignore their argument.
     */
    public static PackRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new PackRequest(context);
        }
        return ourInstance;
    }

    private static final String SHARE_ON = "share_on";

    private static final String PACKAGE_TAG_ID = "package_tag_id";
    private static final String PACKAGE_ID = "package_id";

    private PackRequest(Context context) {
        super(context);
    }

    public void getPackage(long package_id, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Stamp.getUrl(UrlHelper.Stamp.Type.PACK_GET);
        Map<String, String> params = new HashMap<>();
        params.put(PACKAGE_ID, Long.toString(package_id));
        super.centralJsonObjectDispatcher(url,params,successListener,failureListener);
    }

    public void getPackages(int index, int limit, RequestListener.SuccessListener<JSONObject> success, RequestListener.FailureListener failure) {
        // Passes a tag id of 0, which the overload below reads as "no tag filter".
        getPackages(0,index, limit, success, failure);
    }

    public void getPackages(long package_tag_id, int index, int limit, RequestListener.SuccessListener<JSONObject> success, RequestListener.FailureListener failure) {

        String url = UrlHelper.Stamp.getUrl(UrlHelper.Stamp.Type.PACK_LIST);
        Map<String, String> params = new HashMap<>();
        // Zero means unfiltered. For example, getPackages(0, 20, 10, ...) sends no package_tag_id,
        // while a tag id of 7 adds package_tag_id=7 before index and limit are appended.
        if(package_tag_id != 0) {
            params.put(PACKAGE_TAG_ID, String.valueOf(package_tag_id));
        }

        super.centralJsonObjectDispatcher(url, appendParameters(params, index,limit), success, failure);
    }

    public void getUserPackages(RequestListener.SuccessListener<JSONObject> success,RequestListener.FailureListener failure) {

        String url = UrlHelper.Stamp.getUrl(UrlHelper.Stamp.Type.PACK_USER_LIST);
        Map<String, String> params = new HashMap<>();

        // Starts from an empty map, and the only explicit value sent is 500, passed through the
        // one-int appendParameters overload.
        super.centralJsonObjectDispatcher(url,
                appendParameters(params, 500)
                , success, failure);
    }


    public void notifyPackage(long package_id, String share_on, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Stamp.getUrl(UrlHelper.Stamp.Type.PACK_CREATE);
        Map<String, String> params = new HashMap<>();
        params.put(PACKAGE_ID, String.valueOf(package_id));

        // share_on is optional, so a null value leaves the key out of the map. The URL is also
        // handed to this appendParameters overload.
        if(share_on != null) {
            params.put(SHARE_ON, share_on);
        }

        super.centralJsonObjectDispatcher(url, appendParameters(url, params), successListener, failureListener);
    }
}
