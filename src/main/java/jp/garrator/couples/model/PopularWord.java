/*
 * Holds popular words parsed from JSON and serves the list either from a once-a-day cache in
 * SharedPreferences or from ArticleRequest. getPopularWords picks the source. A successful fetch
 * saves the raw response JSON and the save time, and a failed fetch falls back to the cache.
 * getPopularWordsFromCache parses on a background thread; if the cached text cannot be parsed, it
 * deletes the cache and then either fetches again or reports the original error.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;

import java.util.Date;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.PopularWordResponseDataList;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PopularWord {

    public static class ParamKeys {
        public static final String ARTICLE_POPULAR_WORD_ID = "article_popular_word_id";
        public static final String TITLE = "title";
        public static final String IS_DELETED = "is_deleted";
        public static final String UPDATED_AT = "updated_at";
    }

    /** preferenceキャッシュ */
    public static final String PREFERENCE_POPULAR_WORDS_CACHE = "preferencePopularWordsCache";
    public static final String PREFERENCE_POPULAR_WORDS_UPDATED_AT = "preferencePopularWordsUpdatedAt";

    /**
     * Number of words asked for in each fetch.
     */
    private static final int LIMIT = 5;

    private long articlePopularWordId;
    private String title;
    private boolean isDeleted;
    private Date updatedAt;

    public long getArticlePopularWordId() {
        return articlePopularWordId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setResponse(JSONObject obj) {
        articlePopularWordId = JsonUtil.getLong(obj, ParamKeys.ARTICLE_POPULAR_WORD_ID);
        title = JsonUtil.getString(obj, ParamKeys.TITLE);
        isDeleted = JsonUtil.getBoolean(obj, ParamKeys.IS_DELETED);
        updatedAt = Base.dateFromUnixTime(JsonUtil.getLong(obj, ParamKeys.UPDATED_AT));
    }

    public static void getPopularWords(final Context context, final RequestResult listener) {
        boolean hasCache = SharedPreferencesHelper.isKeyExist(context, PREFERENCE_POPULAR_WORDS_CACHE);
        long lastUpdatedAtTimeMillis = SharedPreferencesHelper.getLong(context, PREFERENCE_POPULAR_WORDS_UPDATED_AT);
        // isToday compares the stored save time with the current local day, so a cache saved
        // before midnight is fetched again after it.
        boolean isReadToday = DateUtils.isToday(lastUpdatedAtTimeMillis);
        // Both the cache text and a same-day save time are required; removing only the cache key
        // therefore forces a fetch even when the save time is from today.
        if (hasCache && isReadToday) {
            getPopularWordsFromCache(context, listener, null);
        } else {
            ArticleRequest.getPopularWords(LIMIT, new RequestResult<PopularWordResponseDataList>(new Fragment()) {
                @Override
                public void connectedSuccess(PopularWordResponseDataList response) {
                    // The cache is saved before success is delivered.
                    createPopularWordsCache(context, response);
                    listener.success(response);
                }

                @Override
                public void connectedFailure(CouplesError error) {
                    // Passing the error makes the cache path report it when no readable cache
                    // exists, instead of fetching again.
                    getPopularWordsFromCache(context, listener, error);
                }

                @Override
                public void updateViewOnSuccess(PopularWordResponseDataList response) {
                }

                @Override
                public void updateViewOnFailure(int statusCode, String errorMessage) {
                }
            });
        }
    }

    public static void getPopularWordsFromCache(final Context context, final RequestResult listener, final CouplesError error) {
        new AsyncTask<Void, Void, PopularWordResponseDataList>() {
            @Override
            protected PopularWordResponseDataList doInBackground(Void... params) {
                String cacheResponse = SharedPreferencesHelper.getString(context, PREFERENCE_POPULAR_WORDS_CACHE);
                PopularWordResponseDataList result = null;
                try {
                    // A JSONException leaves result null, which onPostExecute treats as an
                    // unreadable cache.
                    JSONObject jsonObject = new JSONObject(cacheResponse);
                    result = new PopularWordResponseDataList(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(PopularWordResponseDataList cache) {
                super.onPostExecute(cache);
                if (cache != null) {
                    listener.success(cache);
                } else {
                    // キャッシュが読み込めない場合
                    deletePopularWordsCache(context);
                    // When a fetch fails and the cache read then fails, that error is reported.
                    // With no error, the broken cache has already been deleted, so the repeated
                    // getPopularWords sees hasCache false and goes to the network; at most one
                    // extra attempt follows.
                    if (error == null) {
                        getPopularWords(context, listener);
                    } else {
                        listener.failure(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
      キャッシュデータ作成・更新・削除
     */

    private static void createPopularWordsCache(Context context, PopularWordResponseDataList response) {
        SharedPreferencesHelper.save(context, PREFERENCE_POPULAR_WORDS_CACHE, response.getJsonObjectData().toString());
        // The save time is stored separately so getPopularWords can check freshness without
        // parsing the cache.
        SharedPreferencesHelper.save(context, PREFERENCE_POPULAR_WORDS_UPDATED_AT, System.currentTimeMillis());
    }

    public static void deletePopularWordsCache(Context context) {
        // Only the cached text is removed; the save time stays but stops mattering because
        // hasCache becomes false.
        SharedPreferencesHelper.remove(context, PREFERENCE_POPULAR_WORDS_CACHE);
    }

}
