/*
 * Builds the request parameters for the article endpoints and sends them to the server. Every
 * fetch method is static and goes through BaseRequest.connect. Its ParseWorker builds a response
 * list object off the main thread, and the caller's RequestResult then gets either that object or
 * only its data list; server and network errors go to RequestResult.failure. Only createActions
 * needs an instance, taken from getInstance, because it posts through the inherited
 * centralJsonObjectDispatcher and ignores the reply. The list, ranking, schedule and action
 * requests share the same key constants, so they send matching field names.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.response.ArticleAreaResponseDataList;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.model.response.PopularWordResponseDataList;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class ArticleRequest extends BaseRequest {
	/**
	 * Created lazily and shared by every getInstance caller; it keeps the first Context it is
	 * given, which BaseRequest turns into the application context.
	 */
	private static ArticleRequest mInstance;
	public static final int LIMIT_CNT = 50;
	private static final String PAGE = "page";
	private static final String LIMIT = "limit";
	/**
	 * Public request keys. createActions reuses the category and feature keys to tag where an
	 * action came from.
	 */
	public static final String ARTICLE_CATEGORY_ID = "article_category_id";
	public static final String TARGET_AREA_ID = "target_area_id";
	public static final String FEATURE_CATEGORY_ID = "feature_category_id";
	public static final String QUERY = "query";
	public static final String SCHEDULE_TAG_ID = "schedule_tag_id";
	public static final String ARTICLE_AREA_ID = "article_area_id";
	private static final String ACTION_TYPE = "action_type";
	private static final String ARTICLE_IDS_IN_VIEW = "article_ids_in_view";
	private static final String ARTICLE_ID = "article_id";
	private static final String DURATION_PERCENT = "duration_percent";

	public static ArticleRequest getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ArticleRequest(context);
		}
		return mInstance;
	}

	private ArticleRequest(Context context) {
		super(context);
	}

	/**
	 * Lists the articles in one category, one page at a time. A targetAreaId of 0 means no area
	 * filter, so the target_area_id key is left out instead of being sent as 0. For example,
	 * category identity 3, area 0, page 2 and limit 50 send article_category_id=3, page=2 and
	 * limit=50.
	 */
	public static void getArticles(ArticleCategoryV3 articleCategory, long targetAreaId, int page, int limit, final RequestResult<ArticleResponseDataList> listener) {
		Map<String, String> params = new HashMap<>();
		params.put(ARTICLE_CATEGORY_ID, String.valueOf(articleCategory.getIdentity()));
		if (targetAreaId != 0) {
			params.put(TARGET_AREA_ID, String.valueOf(targetAreaId));
		}
		params.put(PAGE, String.valueOf(page));
		params.put(LIMIT, String.valueOf(limit));
		getArticles(params, listener);
	}

	/**
	 * Uses the same list endpoint as getArticles, but filters by feature category instead of by
	 * article category and area.
	 */
	public static void getFeatureArticles(long featureId, int page, int limit, final RequestResult<ArticleResponseDataList> listener) {
		Map<String, String> params = new HashMap<>();
		params.put(FEATURE_CATEGORY_ID, String.valueOf(featureId));
		params.put(PAGE, String.valueOf(page));
		params.put(LIMIT, String.valueOf(limit));
		getArticles(params, listener);
	}

	/**
	 * Shared sender for both article list queries. The caller gets the whole
	 * ArticleResponseDataList, not just its data, and finish gets null when the server body was
	 * null.
	 */
	private static void getArticles(Map<String, String> params, final RequestResult<ArticleResponseDataList> listener) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLES_LIST);

		BaseRequest.connect(url, params, new ParseWorker<ArticleResponseDataList>() {
			@Override
			public ArticleResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new ArticleResponseDataList(jsonObject);
			}

			@Override
			public void finish(ArticleResponseDataList response) {
				listener.success(response);
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Reports one user action on articles as a fire-and-forget call. Both listeners below are
	 * empty, so the caller learns nothing of the outcome. The dispatcher can still show its
	 * offline toast or error dialog, and it still drops Myself on the pair-released or
	 * remote-wiped codes.
	 */
	public void createActions(ArticleActionType articleActionType, LinkRequest.ActionFrom actionFrom, long fromId, String articleIds, int durationPercent) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLE_ACTIONS_CREATE);
		Map<String, String> params = new HashMap<>();
		params.put(ACTION_TYPE, articleActionType.getActionType());

		switch (articleActionType) {
			// In-view impressions put the ids under article_ids_in_view and never get an origin
			// category.
			case IMPRESSION_IN_VIEW:
				params.put(ARTICLE_IDS_IN_VIEW, articleIds);
				break;
			default:
				params.put(ARTICLE_ID, articleIds);
				// The origin is tagged only when actionFrom is set and fromId is not -1. Only the
				// two list cases below add a key, so any other ActionFrom value sends no origin
				// id.
				if (actionFrom != null && fromId != -1) {
					switch (actionFrom) {
						case ARTICLE_CATEGORY_LIST:
							params.put(ARTICLE_CATEGORY_ID, String.valueOf(fromId));
							break;
						case ARTICLE_FEATURE_CATEGORY_LIST:
							params.put(FEATURE_CATEGORY_ID, String.valueOf(fromId));
							break;

					}
				}
				break;
		}

		// Only the three movie actions send duration_percent; for other types durationPercent is
		// ignored. For example, PLAY_MOVIE from ARTICLE_CATEGORY_LIST with fromId 7, ids "42" and
		// 80 sends action_type=play_movie, article_id=42, article_category_id=7 and
		// duration_percent=80.
		if (ArticleActionType.PLAY_MOVIE == articleActionType || ArticleActionType.PLAY_MOVIE_VIA == articleActionType || ArticleActionType.PLAY_MOVIE_LIST == articleActionType) {
			params.put(DURATION_PERCENT, String.valueOf(durationPercent));
		}
		RequestListener.SuccessListener successListener = new RequestListener.SuccessListener() {
			@Override
			public void onResponse(Object response) {
			}
		};
		RequestListener.FailureListener failureListener = new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(CouplesError error) {
			}
		};
		// The four-argument dispatcher allows the error dialog, so a server error here can still
		// open it.
		super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
	}

	/**
	 * Searches by one caller-chosen field and uses columnName itself as the request key.
	 */
	public static void searchArticles(int page, int limit, String columnName, String value, final RequestResult<ArticleResponseDataList> listener) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLES_SEARCH);
		Map<String, String> params = new HashMap<>();
		params.put(PAGE, String.valueOf(page));
		params.put(LIMIT, String.valueOf(limit));
		// This is put after page and limit, so a columnName of "page" or "limit" replaces that
		// paging value with value.
		params.put(columnName, value);
		BaseRequest.connect(url, params, new ParseWorker<ArticleResponseDataList>() {
			@Override
			public ArticleResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new ArticleResponseDataList(jsonObject);
			}

			@Override
			public void finish(ArticleResponseDataList response) {
				listener.success(response);
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Fetches every article area without adding request parameters of its own and passes on only
	 * the unwrapped list. A null response becomes a null list, not a failure.
	 */
	public static void getArticleAreas(final RequestResult<List<ArticleArea>> listener) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLE_AREAS_LIST);
		BaseRequest.connect(url, null, new ParseWorker<ArticleAreaResponseDataList>() {
			@Override
			public ArticleAreaResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new ArticleAreaResponseDataList(jsonObject);
			}

			@Override
			public void finish(ArticleAreaResponseDataList response) {
				listener.success(response == null ? null : response.getData());
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Unlike the ranking and schedule calls, this passes on the whole PopularWordResponseDataList,
	 * not its data.
	 */
	public static void getPopularWords(int limit, final RequestResult<PopularWordResponseDataList> listener) {
		Map<String, String> params = new HashMap<>();
		params.put(LIMIT, String.valueOf(limit));
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLE_POPULAR_WORDS_LIST);
		BaseRequest.connect(url, params, new ParseWorker<PopularWordResponseDataList>() {
			@Override
			public PopularWordResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new PopularWordResponseDataList(jsonObject);
			}

			@Override
			public void finish(PopularWordResponseDataList response) {
				listener.success(response);
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Ranking for one category id, taken as a raw long instead of an ArticleCategoryV3. The caller
	 * gets the article list, or null when the response was null.
	 */
	public static void getRanking(long articleCategoryId, int page, int limit, final RequestResult<List<Article>> listener) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLES_LIST_RANKING);
		Map<String, String> params = new HashMap<>();
		params.put(ARTICLE_CATEGORY_ID, String.valueOf(articleCategoryId));
		params.put(PAGE, String.valueOf(page));
		params.put(LIMIT, String.valueOf(limit));

		BaseRequest.connect(url, params, new ParseWorker<ArticleResponseDataList>() {
			@Override
			public ArticleResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new ArticleResponseDataList(jsonObject);
			}

			@Override
			public void finish(ArticleResponseDataList response) {
				listener.success(response == null ? null : response.getData());
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Event schedule list for one category and schedule tag. schedule_tag_id is always sent, even
	 * when it is 0, while target_area_id follows the getArticles rule and is left out when 0.
	 */
	public static void getEventSchedules(ArticleCategoryV3 articleCategory, long scheduleTagId, long targetAreaId, int page, int limit, final RequestResult<List<Article>> listener) {
		String url = UrlHelper.Articles.getUrl(UrlHelper.Articles.Type.ARTICLES_LIST_SCHEDULES);
		Map<String, String> params = new HashMap<>();
		params.put(ARTICLE_CATEGORY_ID, String.valueOf(articleCategory.getIdentity()));
		params.put(SCHEDULE_TAG_ID, String.valueOf(scheduleTagId));
		if (targetAreaId != 0) {
			params.put(TARGET_AREA_ID, String.valueOf(targetAreaId));
		}
		params.put(PAGE, String.valueOf(page));
		params.put(LIMIT, String.valueOf(limit));

		BaseRequest.connect(url, params, new ParseWorker<ArticleResponseDataList>() {
			@Override
			public ArticleResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
				return new ArticleResponseDataList(jsonObject);
			}

			@Override
			public void finish(ArticleResponseDataList response) {
				listener.success(response == null ? null : response.getData());
			}

			@Override
			public void error(CouplesError error) {
				listener.failure(error);
			}
		});
	}

	/**
	 * Action kinds for createActions; each one carries the exact action_type string sent to the
	 * server.
	 */
	public enum ArticleActionType {
		IMPRESSION("impression"),
		IMPRESSION_ON_SEARCH("impression_on_search"),
		PLAY_MOVIE_LIST("play_movie_list"),
		PLAY_MOVIE("play_movie"),
		PLAY_MOVIE_VIA("play_movie_via"),
		IMPRESSION_IN_VIEW("impression_in_view");

		private String mType;

		ArticleActionType(String type) {
			mType = type;
		}

		public String getActionType() {
			return mType;
		}
	}
}
