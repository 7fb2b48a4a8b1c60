/*
 * Routes a file upload to one of two background upload tasks, chosen by the form field name used
 * for the file. Both static execute overloads go through a lazily created shared instance, and the
 * one without a key passes null. The private chain then resolves the key, pairs it with the file
 * and starts the chosen task on AsyncTask's default executor.
 */
package jp.garrator.couples.request.asyncTask;

import android.content.Context;
import android.util.Pair;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Map;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.BaseRequest;

public class FileDispatcher extends BaseRequest {

    private static FileDispatcher ourInstance = null;
    /**
     * Default field name for the file, and also the value that selects the chat upload task,
     * whether it arrives by default or is passed explicitly.
     */
    public static final String FILE_DATA = "chat_data";

    public static FileDispatcher getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FileDispatcher(context);
        }
        return ourInstance;
    }

    public FileDispatcher(Context context) {
        super(context);
    }

    public static void execute(Context context, String url,
            File file, Map<String, String> params,
            RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener,
            ProgressBar progressBar) {
        getInstance(context).execute(url, file, params, successListener, failureListener, progressBar);
    }

    public static void execute(Context context, String url, String fileKey,
            File file, Map<String, String> params,
            RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener, ProgressBar progressBar) {
        getInstance(context).execute(url, fileKey, file, params, successListener, failureListener, progressBar);
    }

    private void execute(String url, File file, Map<String, String> params,
            RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener, ProgressBar progressBar) {
        this.execute(url, null, file, params, successListener, failureListener, progressBar);
    }

    private void execute(String url, String fileKey, File file, Map<String, String> params,
            RequestListener.SuccessListener successListener,
            RequestListener.FailureListener failureListener, ProgressBar progressBar) {

        // A null key falls back to FILE_DATA, while passing "avatar" keeps "avatar" and later
        // selects PostFileAsyncTask.
        String key = fileKey == null ? FILE_DATA : fileKey;
        Pair<String, File> filePair = new Pair<>(key, file);
        // The params map goes to appendParameters before either task captures that same map.
        appendParameters(url, params);
        // The chat task delivers the reply as a String and the other task as a JSONObject, so the
        // raw-typed success listener must accept whichever type matches the key.
        if (key.equals(FILE_DATA)) {

            PostChatFileAsyncTask asyncTask = new PostChatFileAsyncTask(getContext(), filePair, url, params, successListener, failureListener, progressBar);
            asyncTask.execute();
        } else {

            PostFileAsyncTask asyncTask = new PostFileAsyncTask(getContext(), filePair, url, params, successListener, failureListener, progressBar);
            asyncTask.execute();
        }
    }
}
