/*
 * Registers this handset with the server. register puts the device model and, when present, a push
 * or device token into a parameter map, then sends it with the caller's listeners through
 * BaseRequest's centralJsonObjectDispatcher. getInstance lazily creates and caches one instance.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

/**
 * Device:Rquest
 */
public class DeviceRequest extends BaseRequest {
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_TOKEN = "device_token";

    private static DeviceRequest ourInstance = null;

    /**
     * singleton
     */
    public static DeviceRequest getInstance(Context c) {
        // The first caller's Context builds the cached instance; the Context passed on later calls
        // is ignored.
        if (ourInstance == null) {
            ourInstance = new DeviceRequest(c);
        }
        return ourInstance;
    }

    /**
     * constructor
     */
    public DeviceRequest(Context c) {
        super(c);
    }

    public void register(String device_token, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.DEVICE_REGISTER);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(DEVICE_NAME, Build.MODEL);
        // A null or empty token leaves the key out, so the request then carries only device_name.
        if (!TextUtils.isEmpty(device_token)) {
            parameters.put(DEVICE_TOKEN, device_token);
        }

        centralJsonObjectDispatcher(url, parameters, successListener, failureListener);
    }
}
