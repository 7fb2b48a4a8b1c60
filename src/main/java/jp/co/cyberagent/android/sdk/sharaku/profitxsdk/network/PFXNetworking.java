/*
 * Holds the process-wide Volley RequestQueue and ImageLoader used by the SDK's network classes.
 * getRequestQueue lazily builds the queue once under a class lock, using a PFXHurlStack that adds
 * a cached user agent to requests, a disk cache in the app cache directory, and an ImageLoader
 * bound to that queue. onFinish stops and drops the queue, so the next getRequestQueue call
 * rebuilds both. errMessage extracts the server's error text from a failed Volley response.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBitmapCache;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXDeviceUtil;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * network library : Volley
 */
public class PFXNetworking {

    private ImageLoader mImageLoader;
    /**
     * Volatile so that the unlocked first read in getRequestQueue sees a fully published queue.
     */
    private volatile RequestQueue mRequestQueue;

    private String mUserAgent;
    private static final String DEFAULT_CACHE_DIR = "pfx-volley-cache";
    private static final int CACHE_MIN_SIZE = 4 * 1024 * 1024;  // 4 Mbytes

    /**
     * The holder class creates the singleton on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder{
        private static final PFXNetworking sInstance = new PFXNetworking();
    }

    public static PFXNetworking getInstance() {
        return InstanceHolder.sInstance;
    }

    public RequestQueue getRequestQueue(Context context) {
        RequestQueue requestQueue = mRequestQueue;
        if (requestQueue == null) {
            synchronized (PFXNetworking.class) {
                requestQueue = mRequestQueue;
                if( requestQueue == null ){
                    // The queue is built and started only inside the lock after a second null
                    // check, so concurrent first callers share one queue.
                    requestQueue = newRequestQueue(context, new PFXHurlStack(getUserAgent(context)));
                    mRequestQueue = requestQueue;
                    mImageLoader = new ImageLoader(mRequestQueue, new PFXBitmapCache());
                    requestQueue.start();
                }
            }
        }
        // Runs on every call, not only the first: a ClearCacheRequest over a DiskBasedCache on the
        // same directory empties the on-disk cache each time a queue is handed out.
        requestQueue.add(new ClearCacheRequest(new DiskBasedCache(getPfxVolleyCacheDir(context)), null));
        return requestQueue;
    }

    private RequestQueue newRequestQueue(Context context, HttpStack stack) {
        if (stack == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                String userAgent = "pfx-volley/0";
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore.
                }
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }
        Network network = new BasicNetwork(stack);

        File cacheDir = getPfxVolleyCacheDir(context);
        // The cache size comes from PFXDeviceUtil, with CACHE_MIN_SIZE passed in, and is cast to
        // int for DiskBasedCache. The queue returned here is not yet started; getRequestQueue
        // starts it.
        long diskCacheSize = PFXDeviceUtil.diskCacheSizeBytes(cacheDir, CACHE_MIN_SIZE);
        Cache diskCache = new DiskBasedCache(cacheDir,(int)diskCacheSize);

        return new RequestQueue(diskCache, network);
    }

    public ImageLoader getImageLoader(Context context) {
        // With no queue, getRequestQueue creates both the queue and the loader; otherwise a
        // missing loader is rebuilt on the existing queue.
        if (mRequestQueue == null) {
            getRequestQueue(context);
        } else if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, new PFXBitmapCache());
        }
        return mImageLoader;
    }

    public File getPfxVolleyCacheDir(Context context) {
        return new File(context.getCacheDir().getPath() + File.separator + DEFAULT_CACHE_DIR);
    }

    private String getUserAgent(Context context) {
        if (mUserAgent == null) {
            synchronized (PFXNetworking.class) {
                if (mUserAgent==null) {
                    // A WebView may only be created on the main thread, so other threads fall back
                    // to the http.agent system property; the first value found is cached for the
                    // process.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        mUserAgent = new WebView(context).getSettings().getUserAgentString();
                    } else {
                        mUserAgent = System.getProperty("http.agent");
                    }
                }
            }
        }
        return mUserAgent;
    }

    public String errMessage(VolleyError err) {
        String errMessage = "no error message";
        // Returns "no error message" when there is no response body, and an empty string when the
        // body is not JSON or lacks error.message. Otherwise it returns the message; for example,
        // {"error":{"message":"bad"}} gives bad.
        if( err != null && err.networkResponse != null && err.networkResponse.data != null ) {
            JSONObject json = null;
            try {
                json = new JSONObject(new String(err.networkResponse.data));
            } catch (JSONException ignored) { }

            if (json != null) {
                JSONObject jsonErr = json.optJSONObject("error");
                errMessage = jsonErr != null ? jsonErr.optString("message", "") : "";
            } else {
                errMessage = "";
            }
        }
        return errMessage;
    }

    /**
     * The current queue is stopped and its reference cleared; the next getRequestQueue builds and
     * starts a new queue.
     */
    public void onFinish() {
        synchronized (PFXNetworking.class) {
            RequestQueue requestQueue = mRequestQueue;
            mRequestQueue = null;
            if (requestQueue != null) {
                requestQueue.stop();
            }
        }
    }
}
