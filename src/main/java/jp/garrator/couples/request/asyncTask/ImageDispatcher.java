/*
 * Uploads a Bitmap to a URL by starting a PostImageAsyncTask, sending the image under a form field
 * name that defaults to IMAGE_DATA. Callers reach it only through the two static execute
 * overloads, because the constructor and getInstance are private. The keyless overload forwards a
 * null key, which the private execute then resolves to the default.
 */
package jp.garrator.couples.request.asyncTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.widget.ProgressBar;

import java.util.Map;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.BaseRequest;

import org.json.JSONObject;

public class ImageDispatcher extends BaseRequest {

    /**
     * Created on first use and kept, so every later upload runs with the context from the first
     * call.
     */
    private static ImageDispatcher ourInstance = null;

    public static final String IMAGE_DATA = "image_data";

    private static ImageDispatcher getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ImageDispatcher(context);
        }
        return ourInstance;
    }

    private ImageDispatcher(Context context) {
        super(context);
    }

    public static void execute(Context context, String url, Bitmap bitmap, Map<String, String> parameters,
                               RequestListener.SuccessListener<JSONObject> successListener,
                               RequestListener.FailureListener failureListener,
                               ProgressBar progress_bar) {
        getInstance(context).execute(url, bitmap, parameters, successListener, failureListener, progress_bar);
    }

    public static void execute(Context context, String url, String bitmapKey, Bitmap bitmap, Map<String, String> parameters,
                               RequestListener.SuccessListener<JSONObject> successListener,
                               RequestListener.FailureListener failureListener,
                               ProgressBar progress_bar) {
        getInstance(context).execute(url, bitmapKey, bitmap, parameters, successListener, failureListener, progress_bar);
    }

    private void execute(String url, Bitmap bitmap, Map<String, String> parameters,
                         RequestListener.SuccessListener<JSONObject> successListener,
                         RequestListener.FailureListener failureListener,
                         ProgressBar progress_bar) {
        this.execute(url, null, bitmap, parameters, successListener, failureListener, progress_bar);
    }

    private void execute(String url, String bitmapKey, Bitmap bitmap, Map<String, String> parameters,
                         RequestListener.SuccessListener<JSONObject> successListener,
                         RequestListener.FailureListener failureListener,
                         ProgressBar progress_bar) {
        // A null key becomes IMAGE_DATA: passing "avatar" sends the image as "avatar", and passing
        // null sends it as "image_data".
        String key = bitmapKey == null ? IMAGE_DATA : bitmapKey;
        Pair<String, Bitmap> imagePair = new Pair<>(key, bitmap);
        // appendParameters receives the URL and the parameter map before the task is built with
        // that same map.
        appendParameters(url, parameters);
        PostImageAsyncTask asyncTask = new PostImageAsyncTask(getContext(), imagePair, url, parameters, successListener, failureListener, progress_bar);
        // execute() starts the task on AsyncTask's default executor and hands it the listeners
        // unchanged.
        asyncTask.execute();
    }
}
