/*
 * Sends server calls as JSON POSTs through the shared Volley queue and turns each reply into a
 * success or failure callback. The instance method centralJsonObjectDispatcher passes raw JSON to
 * listeners and may show an offline toast or an error dialog. The static connect instead parses
 * the reply on a background thread, saves it, and then calls the ParseWorker's finish on the main
 * thread. Both paths first run the parameters through ParameterHelper, and both drop Myself when
 * the server answers with the pair-released or remote-wiped code. A static timestamp under a lock
 * limits the offline toast to one every five seconds across all instances.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garrator.activeandroid.Cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.garrator.couples.R;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.helper.ConnectionHelper;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.response.AbstractServerResponse;
import jp.garrator.couples.parser.ErrorParser;
import jp.garrator.couples.request.policy.ExRetryPolicy;
import jp.garrator.couples.ui.ErrorDialogActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.VolleyManager;

import org.json.JSONObject;

public class BaseRequest {
    /**
     * Very large limit for requests that fetch a list in a single page.
     */
    public static final int DEFAULT_LIMIT = 100000;
    private static final String LOG_TAG = LogUtils.makeLogTag(BaseRequest.class);
    /**
     * Minimum gap in milliseconds between two offline toasts, checked by isShowToast.
     */
    private static final long SHOW_TOAST_DELAY = 5000;

    /**
     * Server error code that makes both request paths call Myself.drop with this code.
     */
    public static final int COUPLES_ERROR_CODE_PAIR_RELEASED = 16;

    public static final int COUPLES_ERROR_CODE_REMOTE_WIPED = 23;

    /**
     * Epoch milliseconds of the last offline toast. It is static, so every subclass instance
     * shares it, and it is read and written only under sToastLock.
     */
    private static long mOldTime;
    private static final Object sToastLock = new Object();
    private Context mContext;
    private RequestQueue mRequestQueue;

    public BaseRequest(Context context) {
        // Stores the application context instead of the one passed in, so the long-lived singleton
        // subclasses do not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * @return The Volley request queue, taken from VolleyManager on first use
     */
    private RequestQueue getRequestQueue() {
        // Taken from VolleyManager on first use and cached per instance after that.
        if (mRequestQueue == null) {
            mRequestQueue = VolleyManager.getInstance().getRequestQueue();
        }
        return mRequestQueue;
    }

    public void centralJsonObjectDispatcher(final String url,
                                            Map<String, String> parameters,
                                            final RequestListener.SuccessListener<JSONObject> successListener,
                                            final RequestListener.FailureListener failureListener) {
        centralJsonObjectDispatcher(url, parameters, true, successListener, failureListener);
    }

    public void centralJsonObjectDispatcher(final String url,
                                            Map<String, String> parameters,
                                            final boolean allowToast,
                                            final RequestListener.SuccessListener<JSONObject> successListener,
                                            final RequestListener.FailureListener failureListener) {

        // Being offline only triggers a warning; the request is still queued and Volley reports
        // the failure later. isShowToast comes last in the condition, so the five-second window is
        // used up only when a toast will really show.
        if (!ConnectionHelper.isConnectingToInternet(getContext())
                && Utils.isMainThread(mContext)
                && isShowToast()) {
            ToastHelper.shortMessage(getContext(), mContext.getString(R.string.message_no_internet_connection), Gravity.BOTTOM, 0, 40);
        }

        // The body is built from ParameterHelper's result, not from the caller's map.
        parameters = appendParameters(url, parameters);
        JSONObject jsonObject = new JSONObject(parameters);

        // Requests to the unread-count URL are not logged.
        if (!url.contains("get_unread_count")) {
            LogUtils.LOGE(LOG_TAG, "Request: URL => " + url + ", Parameters => " + jsonObject.toString());
        }

        // Construct the request we are going to make
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that reached here can still be an application error; ErrorParser
                        // tells the two apart, and only non-errors reach successListener.
                        jp.garrator.couples.model.Error error = ErrorParser.parse(response);
                        if (error.isErrorOnCouples()) {
                            // In the case of error from Couples server.
                            LogUtils.LOGI(LOG_TAG, "Something wrong on the server. => " + url);
                            LogUtils.LOGE(LOG_TAG, "" + error.getErrorCode());
                            LogUtils.LOGE(LOG_TAG, "" + error.getErrorTitle());

                            // allowToast controls only this dialog, so a caller passing false
                            // still gets the failure callback and may still see the offline toast.
                            if (allowToast) {
                                getContext().startActivity(ErrorDialogActivity.createIntent(getContext(), error));
                            }

                            // Myself.drop runs before failureListener is called.
                            if (error.getErrorCode() == COUPLES_ERROR_CODE_PAIR_RELEASED) {
                                Myself.drop(getContext(), COUPLES_ERROR_CODE_PAIR_RELEASED);
                            } else if (error.getErrorCode() == COUPLES_ERROR_CODE_REMOTE_WIPED) {
                                Myself.drop(getContext(), COUPLES_ERROR_CODE_REMOTE_WIPED);
                            }
                            failureListener.onErrorResponse(error.getCouplesError());
                        } else {
                            // In the case of successful connection
                            LogUtils.LOGD(LOG_TAG, "Successful connection. => " + url);

                            LogUtils.LOGD(LOG_TAG, response.toString());

                            successListener.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(LOG_TAG, "Error. => " + error.getMessage());
                        // Volley failures are wrapped in a CouplesError with Volley's message and
                        // cause; a null failureListener is skipped here.
                        if (failureListener != null)
                            failureListener.onErrorResponse(new CouplesError(error.getMessage(), error.getCause()));
                    }
                });

        jsObjRequest.setRetryPolicy(new ExRetryPolicy(jsObjRequest));
        // Add the request we just defined to our request queue.
        getRequestQueue().add(jsObjRequest);
    }

    /**
     * Same as the four-argument form, at NORMAL priority.
     */
    public static void connect(String url,
                               Map<String, String> params,
                               final ParseWorker parseWorker) {
        connect(url, params, parseWorker, Request.Priority.NORMAL);
    }

    public static void connect(String url,
                               Map<String, String> params,
                               final ParseWorker parseWorker,
                               Request.Priority priority) {

        // As in the dispatcher, the body is built from ParameterHelper's result.
        params = ParameterHelper.appendParameters(url, params);
        JSONObject jsonObject = new JSONObject(params);

        // Random number from 0 to 99999 that ties together the log lines of one request; it is not
        // unique across requests.
        final String rid = String.valueOf(new Random().nextInt(100000));
        if (!url.contains(UrlHelper.Chats.get_unread_count)) {
            LogUtils.LOGD(LOG_TAG, "Request#" + rid + ": URL => " + url + "  Parameters => " + jsonObject.toString());
        }

        VolleyJsonObjectRequest request = new VolleyJsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        final jp.garrator.couples.model.Error error = ErrorParser.parse(response);

                        if (!error.isErrorOnCouples()) {
                            // 正常レスポンス
                            // パースワーカーが無かった場合はエラー
                            if (parseWorker != null) {
                                // A null body still counts as success: finish gets null and the
                                // caller decides what that means.
                                if (response != null) {
                                    LogUtils.LOGD(LOG_TAG, "Request#" + rid + ": URL => " + url + "  Response => " + response.toString());

                                    // Parse and save off the main thread
                                    new AsyncTask<JSONObject, Void, AbstractServerResponse>() {

                                        @Override
                                        protected AbstractServerResponse doInBackground(JSONObject... params) {
                                            // Runs on the thread pool; the synchronized helper
                                            // lets only one parse-and-save run at a time.
                                            return onParseSaveInBackground(parseWorker, params[0]);
                                        }

                                        protected void onPostExecute(AbstractServerResponse result) {
                                            super.onPostExecute(result);
                                            // onPostExecute runs on the main thread, so finish can
                                            // touch the UI.
                                            parseWorker.finish(result);
                                        }

                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);

                                } else {
                                    LogUtils.LOGD(LOG_TAG, "Request#" + rid + ": URL => " + url + "  Response => NULL");
                                    parseWorker.finish(null);
                                }
                            } else {
                                // With no ParseWorker the reply is only logged, and no caller is
                                // told.
                                LogUtils.LOGE(LOG_TAG, "!!呼び出しエラー：リスナー登録してください!!");
                                LogUtils.LOGE(LOG_TAG, "Request#" + rid + ": URL => " + url);
                            }
                        } else {
                            // サーバーエラー
                            LogUtils.LOGE(LOG_TAG, "!!サーバーエラー!!");
                            LogUtils.LOGE(LOG_TAG, "Request#" + rid + ": URL => " + url + "  Response => " + response.toString());

                            // Same Myself.drop handling as the dispatcher, using
                            // Couples.getContext() because this static method has no instance
                            // context.
                            if (error.getErrorCode() == COUPLES_ERROR_CODE_PAIR_RELEASED) {
                                Myself.drop(Couples.getContext(), COUPLES_ERROR_CODE_PAIR_RELEASED);
                            } else if (error.getErrorCode() == COUPLES_ERROR_CODE_REMOTE_WIPED) {
                                Myself.drop(Couples.getContext(), COUPLES_ERROR_CODE_REMOTE_WIPED);
                            }

                            if (parseWorker != null) {
                                parseWorker.error(error.getCouplesError());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 通信エラー
                        LogUtils.LOGE(LOG_TAG, "!!通信エラー!!");
                        LogUtils.LOGE(LOG_TAG, "Request#" + rid + ": URL => " + url + "  Error. => " + error.getMessage());
                        if (parseWorker != null) {
                            parseWorker.error(new CouplesError(error.getMessage(), error.getCause()));
                        }
                    }
                });
        // Responses are never served from Volley's cache, so each call reaches the server.
        request.setShouldCache(false);
        request.setPriority(priority);
        request.setRetryPolicy(new ExRetryPolicy(request));

        // Access the RequestQueue through singleton class.
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Parses and saves one response at a time.
     */
    private static synchronized AbstractServerResponse onParseSaveInBackground(final ParseWorker parseWorker, JSONObject response) {
        // Being static synchronized, this locks on BaseRequest.class, so parsing and saving happen
        // one at a time even though the AsyncTasks run in parallel.
        final AbstractServerResponse serverResponse = parseWorker.parseResponseDataInBackground(response);

        // The parsed object saves itself before finish receives it.
        serverResponse.save();
        return serverResponse;
    }

    /**
     * Puts limit into the given map, or into a new one when it is null. An existing limit is
     * overwritten, and the caller's map is changed in place.
     */
    protected Map<String, String> appendParameters(Map<String, String> params, int limit) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("limit", Integer.toString(limit));

        return params;
    }

    /**
     * Like the overload above, but also sets page; for example, page 2 and limit 50 put page=2 and
     * limit=50.
     */
    protected Map<String, String> appendParameters(Map<String, String> params, int page, int limit) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("page", Integer.toString(page));
        params.put("limit", Integer.toString(limit));

        return params;
    }

    protected Map<String, String> appendParameters(String url, Map<String, String> params) {
        return ParameterHelper.appendParameters(url, params);
    }

    protected Context getContext() {
        // Falls back to the context held by Cache when mContext is null.
        return mContext != null ? mContext : Cache.getContext();
    }

    /**
     * Throttles the offline toast: returns true, and records the time, only when at least
     * SHOW_TOAST_DELAY has passed since the last true. With the last toast at 10000, a call at
     * 12000 returns false and leaves the time as it is. A call at 15000 returns true, because 5000
     * is not greater than 5000.
     */
    private static boolean isShowToast() {
        long time = System.currentTimeMillis();

        synchronized (sToastLock) {
            if (SHOW_TOAST_DELAY > time - mOldTime) {
                return false;
            } else {
                mOldTime = time;
            }
            return true;
        }
    }
}
