/*
 * Fetches master data from the server through a lazily created singleton. Both calls send an empty
 * parameter map through centralJsonObjectDispatcher and turn the JSON reply into a model before
 * calling the caller's success listener. The failure listener is handed to the dispatcher as it
 * is.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ResponseMasterAll;
import jp.garrator.couples.model.ShareText;

import org.json.JSONObject;

public class MasterRequest extends BaseRequest {

    private static MasterRequest ourInstance = null;

    /**
     * Builds the instance on the first call only; later calls ignore their Context argument.
     */
    public static MasterRequest getInstance(Context context) {
        if (ourInstance == null){
            ourInstance = new MasterRequest(context);
        }
        return ourInstance;
    }

    private MasterRequest(Context context) {
        super(context);
    }

    /**
     * シェアテキストマスタを取得する
     *
     * @param successListener
     * @param failureListener
     */
    public void getShareText(final RequestListener.SuccessListener<ShareText> successListener, final RequestListener.FailureListener failureListener){

        String url = UrlHelper.Master.getUrl(UrlHelper.Master.Type.GET_SHARE_TEXT);

        Map<String, String> params = new HashMap<>();
        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing with ShareText.parse happens inside the callback, on whatever thread the
                // dispatcher calls it from.
                ShareText shareText = ShareText.parse(response);
                successListener.onResponse(shareText);
            }
        }, failureListener);
    }

    /**
     * すべてのマスタを取得する
     *
     * @param successListener
     * @param failureListener
     */
    public void getAll(final RequestListener.SuccessListener<ResponseMasterAll> successListener,
                       final RequestListener.FailureListener failureListener){

        String url = UrlHelper.Master.getUrl(UrlHelper.Master.Type.GET_ALL);
        Map<String, String> params = new HashMap<>();

        centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // ResponseMasterAll is built on the AsyncTask thread pool, and onPostExecute hands
                // the result on the main thread.
                new AsyncTask<Void, Void, ResponseMasterAll>() {
                    @Override
                    protected ResponseMasterAll doInBackground(Void... aVoid) {
                        return new ResponseMasterAll(response);
                    }

                    @Override
                    protected void onPostExecute(ResponseMasterAll result) {
                        super.onPostExecute(result);
                        // Unlike getShareText, this method allows a null success listener; the
                        // parsed result is then dropped.
                        if (successListener != null) {
                            successListener.onResponse(result);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, failureListener);
    }
}
