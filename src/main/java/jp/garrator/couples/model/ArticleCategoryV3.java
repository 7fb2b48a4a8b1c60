/*
 * Persists an article category row and its server-sent settings, and routes article list, ranking
 * and event schedule requests for it. setResponse fills the columns only after Base decides the
 * record changed, and separately drops the cached first-page list response when the article
 * timestamp differs. The top article and frame layouts are kept as raw JSON text and parsed on
 * demand into Article and ArticleFrame objects. updateTopArticle and setListApiResponseCache
 * change the field at once but save the row on the AsyncTask thread pool, so the write finishes
 * after the call returns.
 */
package jp.garrator.couples.model;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.request.ArticleCategoryRequest;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ArticleCategoriesV3")
public class ArticleCategoryV3 extends Base {

	public static class ParamKeys {
		public static final String ARTICLE_CATEGORY_ID = "article_category_id";
		public static final String ARTICLE_CATEGORY_TITLE = "article_category_title";
		public static final String ORDER_INDEX = "order_index";
		public static final String TOP_ARTICLE = "top_article";
		public static final String ARTICLE_FRAME = "article_frames";
		public static final String UI_PATTERN_ID = "ui_pattern_id";
		public static final String ALLIANCE_COLOR = "alliance_color";
		public static final String ALLIANCE_IMAGE_URL = "alliance_image_url";
		public static final String ARTICLE_LAST_UPDATED_AT = "article_last_updated_at";
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean setResponse(JSONObject jsonObject) {
		// Base compares updated_at with the stored value; the category fields below are copied
		// only when it reports a change, so an unchanged timestamp leaves them as they are.
		final boolean isUpdate = super.setResponse(jsonObject);

		if(isUpdate) {
			// The server id goes into Base's identity column, which findCategoryById queries.
			identity = JsonUtil.getLong(jsonObject, ParamKeys.ARTICLE_CATEGORY_ID);
			articleCategoryTitle = JsonUtil.getString(jsonObject, ParamKeys.ARTICLE_CATEGORY_TITLE);
			orderIndex = JsonUtil.getInt(jsonObject, ParamKeys.ORDER_INDEX);
			topArticle = JsonUtil.getString(jsonObject, ParamKeys.TOP_ARTICLE);
			articleFrames = JsonUtil.getString(jsonObject, ParamKeys.ARTICLE_FRAME);
			uiPatternId = JsonUtil.getInt(jsonObject, ParamKeys.UI_PATTERN_ID);

			final String allianceStrColor
					= JsonUtil.getString(jsonObject, ParamKeys.ALLIANCE_COLOR);
			// An absent or empty color keeps the previous value, which starts at 0;
			// Color.parseColor accepts strings such as "#RRGGBB" and throws
			// IllegalArgumentException on text it cannot read.
			if (!TextUtils.isEmpty(allianceStrColor)) {
				allianceColor = Color.parseColor(allianceStrColor);
			}
			allianceImageUrl = JsonUtil.getString(jsonObject, ParamKeys.ALLIANCE_IMAGE_URL);
		}

		// The cached list response is dropped whenever the article timestamp changes
		final Date newArticleLastUpdatedAt =
				JsonUtil.getDate(jsonObject, ParamKeys.ARTICLE_LAST_UPDATED_AT);
		// This check runs even when isUpdate is false. A zero time is never stored, so
		// articleLastUpdatedAt then stays null and the cache is dropped again on every later
		// response.
		if(articleLastUpdatedAt == null ||
				articleLastUpdatedAt.compareTo(newArticleLastUpdatedAt) != 0) {

			listApiResponseCache = null;
			if (newArticleLastUpdatedAt.getTime() != 0) {
				articleLastUpdatedAt = newArticleLastUpdatedAt;
			}
		}

		return isUpdate;
	}

	@Column(name = "ArticleCategoryTitle")
	private String articleCategoryTitle;

	@Column(name = "OrderIndex")
	private int orderIndex;

	@Column(name = "TopArticle")
	private String topArticle;

	@Column(name = "ArticleFrame")
	private String articleFrames;

	@Column(name = "UiPatternId")
	private int uiPatternId;

	@Column(name = "AllianceColor")
	private int allianceColor;

	@Column(name = "AllianceImageUrl")
	private String allianceImageUrl;


	@Column(name = "ArticleAreaId")
	private long articleAreaId;

	@Column(name = "ListApiResponseCache")
	private String listApiResponseCache;

	@Column(name = "ArticleLastUpdatedAt")
	private Date articleLastUpdatedAt;

	/**
	 * Parsed form of topArticle, not a column, so it lives only as long as this object.
	 */
	private Article topArticleCache;

	public String getArticleCategoryTitle() {
		return articleCategoryTitle;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	/**
	 * Parses topArticle once and reuses the result until updateTopArticle clears it, and returns
	 * null while the text is empty. If parsing throws, the unfilled Article created just before
	 * stays cached and is returned.
	 */
	public Article getTopArticle() {
		Article topArticleCache = null;
		if(!TextUtils.isEmpty(topArticle)) {
			if(this.topArticleCache == null) {
				try {
					this.topArticleCache = new Article();
					this.topArticleCache.setResponse(new JSONObject(topArticle));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			topArticleCache = this.topArticleCache;
		}

		return topArticleCache;
	}

	/**
	 * An empty string is ignored. Clearing the cache makes the next getTopArticle parse the new
	 * text; the row id returned by save is not used.
	 */
	public void updateTopArticle(String strTopArticle) {
		if(!TextUtils.isEmpty(strTopArticle)) {
			this.topArticle = strTopArticle;
			this.topArticleCache = null;

			new AsyncTask<Void,Void,Long>(){
				@Override
				protected Long doInBackground(Void... params) {
					return ArticleCategoryV3.this.save();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static class ArticleFrame {
		/**
		 * paramName matches display_size in the frame JSON, id is a numeric code, and articleCnt
		 * is how many articles a frame of that size holds, e.g. MEDIUM holds 2 and RANKING 0.
		 */
		public enum SIZE {
			LARGE("large", 0, 1),
			MEDIUM("medium", 1, 2),
			SMALL("small", 2, 1),
			RANKING("ranking", 3, 0);

			private final String paramName;
			private final int id;
			private final int articleCnt;

			private SIZE(String paramName, int id, int articleCnt) {
				this.paramName = paramName;
				this.id = id;
				this.articleCnt = articleCnt;
			}

			public int getId() {
				return this.id;
			}

			public int getArticleCnt() {
				return articleCnt;
			}

			/**
			 * An unknown id falls back to SMALL rather than null; findParam does the same for an
			 * unknown or null name.
			 */
			public static SIZE findId(int id) {
				for(SIZE size : values()) {
					if(size.getId() == id) {
						return size;
					}
				}

				return SMALL;
			}

			public static SIZE findParam(String param) {
				for(SIZE size : values()) {
					if(size.paramName.equals(param)) {
						return size;
					}
				}

				return SMALL;
			}
		}

		public static class ParamKeys {
			public static final String DISPLAY_SIZE = "display_size";
			public static final String THUMBNAIL_IMAGE_WIDTH = "thumbnail_image_width";
			public static final String THUMBNAIL_IMAGE_HEIGHT = "thumbnail_image_height";
		}

		private SIZE displaySize;
		private int thumbnailImageWidth;
		private int thumbnailImageHeight;

		private List<Article> contentList = new ArrayList<Article>();

		public ArticleFrame(SIZE size) {
			displaySize = size;
		}

		public ArticleFrame(SIZE size, int imageWidth, int imageHeight) {
			displaySize = size;
			thumbnailImageWidth = imageWidth;
			thumbnailImageHeight = imageHeight;
		}

		/**
		 * Copies only the layout values; the new frame starts with an empty article list, which
		 * copyFrameInfo relies on.
		 */
		public ArticleFrame(ArticleFrame articleFrame) {
			displaySize = articleFrame.displaySize;
			thumbnailImageWidth = articleFrame.thumbnailImageWidth;
			thumbnailImageHeight = articleFrame.thumbnailImageHeight;
		}

		/**
		 * Throws JSONException when any of the three keys is missing or cannot be converted.
		 */
		public ArticleFrame(JSONObject jsonObject) throws JSONException {
			displaySize = SIZE.findParam(jsonObject.getString(ParamKeys.DISPLAY_SIZE));
			thumbnailImageWidth = jsonObject.getInt(ParamKeys.THUMBNAIL_IMAGE_WIDTH);
			thumbnailImageHeight = jsonObject.getInt(ParamKeys.THUMBNAIL_IMAGE_HEIGHT);
		}

		public SIZE getDisplaySize() {
			return displaySize;
		}

		/**
		 * Height over width as a float, e.g. 300 high by 400 wide gives 0.75.
		 */
		public float getImageRatio() {
			return (float) thumbnailImageHeight / thumbnailImageWidth;
		}

		public void addArticle(Article article) {
			if(article != null) {
				contentList.add(article);
			}
		}

		/**
		 * First article added, or null if none was.
		 */
		public Article getArticle() {
			return !contentList.isEmpty() ? contentList.get(0) : null;
		}

		public List<Article> getArticleList() {
			return contentList;
		}

		public ArticleFrame copyFrameInfo() {
			return new ArticleFrame(this);
		}
	}

	/**
	 * Builds a new list from the stored JSON on each call. On a parse error the frames read before
	 * the bad entry are returned, and an empty or absent string gives an empty list.
	 */
	public List<ArticleFrame> getArticleFrameList() {
		List<ArticleFrame> frameList = new ArrayList<ArticleFrame>();
		if(!TextUtils.isEmpty(articleFrames)) {
			try {
				JSONArray articleFramesJsonArray = new JSONArray(articleFrames);
				for(int i=0; i < articleFramesJsonArray.length(); i++) {
					final JSONObject jsonObject = articleFramesJsonArray.getJSONObject(i);
					frameList.add(new ArticleFrame(jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return frameList;
	}

	public int getUiPatternId() {
		return uiPatternId;
	}

	/**
	 * A color of 0 counts as unset, so a category is an alliance only when a nonzero color and an
	 * image URL were both received; "#00000000" parses to 0 and reads as no alliance.
	 */
	public boolean isCategoryAlliance() {
		return getAllianceColor() != 0
				&& !TextUtils.isEmpty(getAllianceImageUrl());
	}

	public int getAllianceColor() {
		return allianceColor;
	}

	public String getAllianceImageUrl() {
		return allianceImageUrl;
	}


	/**
	 * Only the area's identity is kept, and the area is looked up again when needed.
	 */
	public void setArticleArea(ArticleArea articleArea) {
		this.articleAreaId = articleArea.getIdentity();
	}

	/**
	 * Matches on identity in the given list and falls back to its first entry when none matches,
	 * so the list must hold at least one area.
	 */
	public ArticleArea getArticleArea(List<ArticleArea> areas) {
		for(ArticleArea area : areas) {
			if(this.articleAreaId == area.getIdentity()) {
				return area;
			}
		}

		return areas.get(0);
	}

	public ArticleArea getArticleArea() {
		return ArticleArea.findByIdentity(articleAreaId);
	}

	public long getArticleAreaId() {
		return this.articleAreaId;
	}

	/**
	 * The field changes at once for requestArticleList, while the row is written in the
	 * background.
	 */
	public void setListApiResponseCache(final String strJsonResponse) {
		this.listApiResponseCache = strJsonResponse;
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				ArticleCategoryV3.this.save();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void deleteListApiResponseCache() {
		setListApiResponseCache(null);
	}

	public static ArticleCategoryV3 findCategoryById(long id) {
		return new Select().from(ArticleCategoryV3.class)
				.where("Identity = ?", id)
				.executeSingle();
	}

	public static void requestArticleCategoryList(RequestResult<List<ArticleCategoryV3>> listener) {
		ArticleCategoryRequest.getArticleCategories(listener);
	}

	/**
	 * Non-deleted categories in ascending OrderIndex; getEnableCategoryCount applies the same
	 * filter.
	 */
	public static List<ArticleCategoryV3> findEnableCategory() {
		return new Select().from(ArticleCategoryV3.class)
				.where("IsDeleted = ?", 0)
				.orderBy("OrderIndex ASC")
				.execute();
	}

	public static int getEnableCategoryCount() {
		return new Select().from(ArticleCategoryV3.class)
				.where("IsDeleted = ?", 0)
				.count();
	}

	public void requestArticleList(final long targetAreaId
			, int page, final int limit, final RequestResult listener) {
		// Only page 1 is served from the stored response; later pages, and page 1 with no cache,
		// go to the server.
		if(page == 1 && !TextUtils.isEmpty(listApiResponseCache)) {
			requestArticleListFromCache(targetAreaId, limit, listener);
		} else {
			ArticleRequest.getArticles(this,  targetAreaId, page, limit, listener);
		}
	}

	private void requestArticleListFromCache(final long targetAreaId
			, final int limit, final RequestResult listener) {
		// JSON parsing runs off the main thread, and onPostExecute reports back on the main
		// thread.
		new AsyncTask<Void,Void,ArticleResponseDataList>(){

			@Override
			protected ArticleResponseDataList doInBackground(Void... params) {
				ArticleResponseDataList dataList = null;
				try {
					final JSONObject cacheJsonObject = new JSONObject(listApiResponseCache);
					dataList = new ArticleResponseDataList(cacheJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return dataList;
			}

			@Override
			protected void onPostExecute(ArticleResponseDataList dataList) {
				super.onPostExecute(dataList);
				if(dataList != null) {
					listener.connectedSuccess(dataList);
				} else {
					// Broken cache: drop it and fetch the first page again
					ArticleCategoryV3.this.deleteListApiResponseCache();
					// deleteListApiResponseCache has already set the field to null, so this call
					// goes to the server instead of reading the cache again.
					requestArticleList(targetAreaId, 1, limit, listener);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void requestRanking(int page, int limit, RequestResult listener) {
		// Passes the server identity, not the local row id from getId.
		requestRanking(getIdentity(), page, limit, listener);
	}

	public static void requestRanking(long articleCategoryId, int page, int limit, RequestResult listener) {
		ArticleRequest.getRanking(articleCategoryId, page, limit, listener);
	}

	public void requestEventSchedules(long scheduleTagId, long targetAreaId
			, int page, int limit, RequestResult listener) {
		ArticleRequest.getEventSchedules(this, scheduleTagId, targetAreaId, page, limit, listener);
	}

}
