/*
 * Reads and updates a set of per-user feature flags on the server and mirrors the fetched values
 * into shared preferences. The four update methods each post a single flag to the same update URL.
 * getFeatures fetches the list and parses its "data" object on a background thread. It saves each
 * value under the same key name the server uses, and only then hands the unchanged response to the
 * caller on the main thread. One instance is shared through getInstance, and the public key
 * constants let other code read the saved preferences.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.ui.talk.TalkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureRequest extends BaseRequest {

    /**
     * Created by the first getInstance call, so that call's context is the one every later caller
     * gets.
     */
    private static FeatureRequest outInstance = null;

    /**
     * Each key constant serves both as the JSON field name in requests and responses and as the
     * preference key the value is saved under.
     */
    public static final String EXPIRED_TRIAL_CHAT_DATE_SEARCH = "expired_trial_chat_date_search";

    public static final String UPDATE_CHAT_BACKGROUND_IMAGE = "update_chat_background_image";
    private static final String ADDED_UPLOAD_IMAGES_COUNT = "added_upload_images_count";
    private static final String ADDED_CHAT_BACKGROUND_IMAGES = "added_chat_background_images";
    private static final String INCREMENT_CHAT_DATE_SEARCH_COUNT = "increment_chat_date_search_count";
    private static final String BULK_UPLOAD_IMAGES_COUNT = "bulk_upload_images_count";
    public static final String IS_SHOW_PHOTO_BOOK = "is_show_photobook";
    private static final String HOMETOWN_FREE_INPUT = "hometown_free_input";
    public static final String PHOTO_BOOK_WHITE_LIST = "photobook_white_list";

    /**
     * Top-level field of the list response that holds the object with all the flags.
     */
    private static final String DATA_KEY = "data";

    private FeatureRequest(Context context) {
        super(context);
    }

    public static FeatureRequest getInstance(Context context) {
        if (outInstance == null) {
            outInstance = new FeatureRequest(context);
        }
        return outInstance;
    }

    /**
     * Sends the flag, converted by ParameterHelper.booleanToInt, as its decimal string under the
     * background-image key. The next three update methods follow the same pattern with a different
     * key, and each response goes straight to the caller's listeners.
     */
    public void updateBackgroundImage(boolean backgroundImage, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Features.getUrl(UrlHelper.Features.Type.UPDATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put(UPDATE_CHAT_BACKGROUND_IMAGE, String.valueOf(ParameterHelper.booleanToInt(backgroundImage)));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void updateAddedUploadImagesCount(boolean AddedUploadImagesCount, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Features.getUrl(UrlHelper.Features.Type.UPDATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put(ADDED_UPLOAD_IMAGES_COUNT, String.valueOf(ParameterHelper.booleanToInt(AddedUploadImagesCount)));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    public void updateAddedChatBackgroundImage(boolean addedChatBackgroundImage, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Features.getUrl(UrlHelper.Features.Type.UPDATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put(ADDED_CHAT_BACKGROUND_IMAGES, String.valueOf(ParameterHelper.booleanToInt(addedChatBackgroundImage)));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    public void updateTalkDateSearchCount(boolean incrementTalkDateSearchCount, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Features.getUrl(UrlHelper.Features.Type.UPDATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put(INCREMENT_CHAT_DATE_SEARCH_COUNT, String.valueOf(ParameterHelper.booleanToInt(incrementTalkDateSearchCount)));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * The success listener is called unconditionally after the background save, so it must not be
     * null. On a network failure the failure listener is passed straight to the dispatcher and
     * nothing is saved.
     */
    public void getFeatures(final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {

        String url = UrlHelper.Features.getUrl(UrlHelper.Features.Type.LIST);
        Map<String, String> params = new HashMap<String, String>();

        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                // Parsing and the preference writes run off the main thread; THREAD_POOL_EXECUTOR
                // lets this task run alongside other AsyncTasks instead of waiting in the default
                // serial queue.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {


                            // A missing or non-object "data" field throws here, which skips every
                            // save below; the caller still receives the response afterwards.
                            JSONObject data = response.getJSONObject(DATA_KEY);

                            // optInt yields 0 for an absent or non-numeric field, so a missing
                            // flag is saved as false.
                            boolean isUpdateBackgroundImages = intToBoolean(data.optInt(UPDATE_CHAT_BACKGROUND_IMAGE));
                            boolean isAddUploadImages = intToBoolean(data.optInt(ADDED_UPLOAD_IMAGES_COUNT));
                            // Kept as a plain int rather than a flag: the server's count is saved
                            // as-is, or 0 when absent.
                            int isBulkUploadImages = data.optInt(BULK_UPLOAD_IMAGES_COUNT);
                            boolean isAddChatBackgroundImages = intToBoolean(data.optInt(ADDED_CHAT_BACKGROUND_IMAGES));
                            boolean isHometownFreeInput = intToBoolean(data.optInt(HOMETOWN_FREE_INPUT));
                            boolean isShowPhotoBook = intToBoolean(data.optInt(IS_SHOW_PHOTO_BOOK));
                            boolean isExpiredTrialTalkDateSearch = intToBoolean(data.optInt(EXPIRED_TRIAL_CHAT_DATE_SEARCH));
                            JSONArray whiteList = data.optJSONArray(PHOTO_BOOK_WHITE_LIST);
                            // Saved as JSON text; a missing array becomes "[]" so a reader always
                            // finds a parsable list.
                            String photoBookWhiteList = whiteList != null ? whiteList.toString() : new JSONArray().toString();

                            Context context = getContext();

                            SharedPreferencesHelper.save(context, UPDATE_CHAT_BACKGROUND_IMAGE, isUpdateBackgroundImages);
                            SharedPreferencesHelper.save(context, ADDED_UPLOAD_IMAGES_COUNT, isAddUploadImages);
                            SharedPreferencesHelper.save(context, BULK_UPLOAD_IMAGES_COUNT, isBulkUploadImages);
                            SharedPreferencesHelper.save(context, ADDED_CHAT_BACKGROUND_IMAGES, isAddChatBackgroundImages);
                            SharedPreferencesHelper.save(context, HOMETOWN_FREE_INPUT, isHometownFreeInput);
                            SharedPreferencesHelper.save(context, IS_SHOW_PHOTO_BOOK, isShowPhotoBook);
                            SharedPreferencesHelper.save(context, EXPIRED_TRIAL_CHAT_DATE_SEARCH, isExpiredTrialTalkDateSearch);
                            SharedPreferencesHelper.save(context, PHOTO_BOOK_WHITE_LIST, photoBookWhiteList);

                            // Only a true value touches this extra key; on false, whatever was
                            // saved before stays, since this method never writes false to it.
                            if (isAddUploadImages)
                                SharedPreferencesHelper.save(context, "shared_limit_key", true);
                            if (isAddChatBackgroundImages)
                                TalkHelper.setBackgroundShared(context, true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // Runs on the main thread after doInBackground, even when parsing failed,
                        // and passes along the original response object.
                        successListener.onResponse(response);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, failureListener);

    }

    /**
     * Only exactly 1 counts as true; for example 2 or -1 map to false.
     */
    private boolean intToBoolean(int i) {
        return i == 1;
    }

    /**
     * Exposes the private hometown key so callers can read the saved value without the constant
     * itself being public.
     */
    public static String getHometownFreeInputKey() {
        return HOMETOWN_FREE_INPUT;
    }
}
