/*
 * Holds one feed article parsed from a JSON response, carries it between Android components as a
 * Parcelable, and turns a tap on it into an Intent. setResponse fills every field and a companion
 * Link from the same JSON object. writeToParcel and the Parcel constructor must write and read the
 * same fields in the same order, and only the Link's identity travels, so the Link is looked up
 * again on the reading side. The ad checks derive their answer from adNetworkName, movieUrl and a
 * play-failure flag set at run time. The static and instance request methods hand their work to
 * the ArticleRequest, ActionRequest and LinkRequest helpers.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.trend.TrendDetailActivity;
import jp.garrator.couples.ui.trend.TrendFeatureActivity;
import jp.garrator.couples.util.JsonUtil;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.trend.AbstractVideoArticleView;

import org.json.JSONObject;

/**
 * 記事情報クラス
 */
public class Article implements Parcelable {

	/**
	 * 記事の種別
	 */
	public enum ARTICLE_TYPE {
		/** PR */
		PR("pr");

		/**
		 * Wire value compared against articleType by isPr.
		 */
		public final String name;

		private ARTICLE_TYPE(String name) {
			this.name = name;
		}
	}

	/**
	 * 動画広告種別
	 */
	public enum AdNetwork {
		/**
		 * Each constant's name is the string matched against adNetworkName from the server.
		 */
		FIVE("five"),
		DAC("dac"),
		PROFIT_X("ca_profit_x");

		public final String name;

		private AdNetwork(String name) {
			this.name = name;
		}
	}

	private Link link;
	private long articleId;
	private String linkUrl;
	private String title;
	private String description;
	private String siteName;
	private String thumbnailImageUrl;
	private String articleType;
	private String movieUrl;
	private Date startAt;
	private Date endAt;
	private boolean isCover;
	private boolean isDownload;
	private long featureCategoryId; //記事の追加情報フィーチャーカテゴリID 0の場合はフィーチャーカテゴリID未設定
	private String adNetworkName;
	private String jumpUrl;
	/**
	 * Public, and neither parsed by setResponse nor written to the parcel, so it is filled from
	 * outside this class and is lost across a parcel round trip.
	 */
	public PFXAd profitAdData; // ProfitXのデータ

	public Article() {
		super();
	}

	/**
	 * override constructor
	 * @param in Parcel
	 */
	private Article(Parcel in) {
		super();
		// Reads fields in exactly the order writeToParcel writes them; adding or reordering a
		// field on one side only shifts every later read and corrupts the rest of the object.
		articleId = in.readLong();
		linkUrl = in.readString();
		title = in.readString();
		description = in.readString();
		siteName = in.readString();
		thumbnailImageUrl = in.readString();
		articleType = in.readString();
		movieUrl = in.readString();
		// Dates always come back non-null, because writeToParcel writes the current time for a
		// null date, so a null startAt becomes the write time after a round trip.
		startAt = new Date(in.readLong());
		endAt = new Date(in.readLong());
		featureCategoryId = in.readLong();
		// Booleans travel as ints, 1 for true and 0 for false.
		isCover = in.readInt() == 1;
		isDownload = in.readInt() == 1;
		jumpUrl = in.readString();
		// adNetworkError, isHoliday, profitAdData and the view reference are not in the parcel, so
		// a recreated Article starts with them at their defaults.
		adNetworkName = in.readString();

		// The full Link is not parceled; it is fetched again through Link.findByIdentity using the
		// identity written last.
		long linkId = in.readLong();
		link = Link.findByIdentity(linkId);
	}

	public long getArticleId() {
		return articleId;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public Link getLink() {
		return link;
	}

	/**
	 * Prの場合はtrue
	 * @return Prの有無
	 */
	public boolean isPr() {
		// TextUtils.isEmpty guards against null before equals; for example articleType "pr" gives
		// true, while "PR" gives false because the match is case-sensitive.
		return !TextUtils.isEmpty(articleType) && articleType.equals(ARTICLE_TYPE.PR.name);
	}

	public String getMovieUrl() {
		return movieUrl;
	}

	public Date getStartAt() {
		return startAt;
	}

	public Date getEndAt() {
		return endAt;
	}

	/**
	 * 広告動画判定
	 * @return 広告動画の場合はtrue
	 */
	public boolean isArticleAd() {
		// Any non-empty movieUrl counts, whatever adNetworkName says.
		return !TextUtils.isEmpty(getMovieUrl());
	}

	/**
	 * MovieAD(Five)判定
	 * @return isFive
	 */
	public boolean isAdMovieFive() {
		// After adNetworkError() has been called this returns false even when adNetworkName is
		// "five", so the article is no longer handled as a Five movie ad.
		return !TextUtils.isEmpty(adNetworkName) && adNetworkName.equals(AdNetwork.FIVE.name) && !adNetworkError;
	}

	/**
	 * MovieAD(DAC)判定
	 * @return isDac
	 */
	public boolean isAdMovieDac() {
		return !TextUtils.isEmpty(adNetworkName) && adNetworkName.equals(AdNetwork.DAC.name) && !adNetworkError;
	}

	/**
	 * AdNetwork判定
	 * @return isAdNetwork
	 */
	public boolean isAdNetwork() {
		// Covers only Five and DAC; ProfitX is checked separately by isAdProfitX.
		return isAdMovieFive() || isAdMovieDac();
	}

	/**
	 * adMovieの再生失敗
	 */
	private boolean adNetworkError;

	/**
	 * adMovieの再生失敗時の処理
	 */
	public void adNetworkError() {
		// One-way flag: nothing in this class clears it, and it is not parceled.
		adNetworkError = true;
	}

	/**
	 * ProfitX判定
	 * @return isProfitX
	 */
	public boolean isAdProfitX() {
		// Unlike the Five and DAC checks, this one ignores adNetworkError.
		return !TextUtils.isEmpty(adNetworkName) && adNetworkName.equals(AdNetwork.PROFIT_X.name);
	}

	/**
	 * 表紙記事判定
	 * @return 表紙記事の場合はtrue
	 */
	public boolean isCover() {
		return isCover;
	}

	public boolean isDownload() {
		return isDownload;
	}

	/**
	 * フィーチャーカテゴリIDを取得
	 * @return featureCategoryId
	 */
	public long getFeatureCategoryId() {
		return featureCategoryId;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}

	/**
	 * 記事のパース処理
	 * @param obj JSONObject
	 * @return true false
	 */
	public boolean setResponse(JSONObject obj) {
		// Every field is overwritten from obj; what a missing key turns into (zero, null or false)
		// is decided by JsonUtil.
		articleId = JsonUtil.getLong(obj, ParamKeys.ARTICLE_ID);
		linkUrl = JsonUtil.getString(obj, ParamKeys.LINK_URL);
		title = JsonUtil.getString(obj, ParamKeys.TITLE);
		description = JsonUtil.getString(obj, ParamKeys.DESCRIPTION);
		siteName = JsonUtil.getString(obj, ParamKeys.SITE_NAME);
		thumbnailImageUrl = JsonUtil.getString(obj, ParamKeys.THUMBNAIL_IMAGE_URL);
		articleType = JsonUtil.getString(obj, ParamKeys.ARTICLE_TYPE);
		movieUrl = JsonUtil.getString(obj, ParamKeys.MOVIE_URL);
		startAt = JsonUtil.getDate(obj, ParamKeys.START_AT);
		endAt = JsonUtil.getDate(obj, ParamKeys.END_AT);
		// A value of 0 means no feature category, and createArticleIntent uses it to choose the
		// target screen.
		featureCategoryId = JsonUtil.getLong(obj, ParamKeys.FEATURE_CATEGORY_ID);
		isCover = JsonUtil.getBoolean(obj, ParamKeys.IS_COVER);
		isDownload = JsonUtil.getBoolean(obj, ParamKeys.IS_DOWNLOAD);
		adNetworkName = JsonUtil.getString(obj, ParamKeys.AD_NETWORK_NAME);
		jumpUrl = JsonUtil.getString(obj, ParamKeys.JUMP_URL);

		// A fresh Link is built from the same JSON object, replacing any earlier one;
		// writeToParcel later reads its identity.
		link = new Link();
		link.setResponse(obj);

		// Always true, so callers never see a parse failure from this method.
		return true;
	}

	/**
	 * 外部ID群
	 */
	public static class ParamKeys {
		/**
		 * JSON key names read by Article.setResponse.
		 */
		public static final String ARTICLE_ID = "article_id";
		public static final String LINK_URL = "link_url";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String SITE_NAME = "site_name";
		public static final String THUMBNAIL_IMAGE_URL = "thumbnail_image_url";
		public static final String ARTICLE_TYPE = "article_type";
		public static final String MOVIE_URL = "movie_url";
		public static final String START_AT = "start_at";
		public static final String END_AT = "end_at";
		public static final String IS_COVER = "is_cover";
		public static final String IS_DOWNLOAD = "is_download";
		public static final String AD_NETWORK_NAME = "ad_network_name";
		public static final String FEATURE_CATEGORY_ID = "feature_category_id";
		public static final String JUMP_URL = "jump_url";
	}

	/**
	 * Not part of the JSON or the parcel; changed only through setHoliday.
	 */
	private boolean isHoliday = false;

	public boolean isHoliday() {
		return isHoliday;
	}

	public void setHoliday(boolean isHoliday) {
		this.isHoliday = isHoliday;
	}

	/**
	 * AbstractVideoArticleView 参照
	 */
	private WeakReference<AbstractVideoArticleView> mArticleViewReference;

	public void setArticleViewReference(AbstractVideoArticleView articleView) {
		// A weak reference, so this model does not keep the view alive after the view is
		// discarded.
		mArticleViewReference = new WeakReference<>(articleView);
	}

	public AbstractVideoArticleView getVideoArticleView() {
		// Null when no view was set or the view has been garbage-collected, so callers must check
		// the result.
		return mArticleViewReference != null ? mArticleViewReference.get() : null;
	}

	/*
	 * APIリクエスト関連処理
	 */

	/**
	 * 記事リクエスト
	 * @param featureCategoryId フィーチャーカテゴリーID
	 * @param page 取得ページ番号
	 * @param limit 取得件数
	 * @param result リクエスト結果
	 */
	public static void requestFeatureArticleList(long featureCategoryId, int page, int limit, RequestResult result) {
		ArticleRequest.getFeatureArticles(featureCategoryId, page, limit, result);
	}

	/**
	 * 記事検索
	 * @param page 取得ページ番号
	 * @param limit 取得件数
	 * @param sortKey 検索キー
	 * @param sortValue 検索値
	 * @param result リクエスト結果
	 */
	public static void searchArticles(int page, int limit, String sortKey,
									  String sortValue, RequestResult result) {
		ArticleRequest.searchArticles(page, limit, sortKey, sortValue, result);
	}

	/**
	 * 記事アクションリクエスト（記事IDリスト版）
	 * @param context context
	 * @param type アクションタイプ
	 * @param actionFrom 遷移元
	 * @param recommendId リコメンドID
	 * @param articleIdArr 記事IDリスト
	 * @param actionDuration アクション時間
	 */
	public static void createAction(Context context, ArticleRequest.ArticleActionType type,
			LinkRequest.ActionFrom actionFrom, long recommendId, List<Long> articleIdArr, int actionDuration) {
		// Joins the id list into one string with StringHelper.appendAllForLong and delegates to
		// the String overload.
		createAction(context, type, actionFrom, recommendId, StringHelper.appendAllForLong(articleIdArr), actionDuration);
	}

	/**
	 * 記事アクションリクエスト
	 * @param context context
	 * @param type アクションタイプ
	 * @param actionFrom 遷移元
	 * @param recommendId リコメンドID
	 * @param articleIdArr 記事ID
	 * @param actionDuration アクション時間
	 */
	public static void createAction(Context context, ArticleRequest.ArticleActionType type,
			LinkRequest.ActionFrom actionFrom, long recommendId, String articleIdArr, int actionDuration) {
		// The request helper is obtained from the context on each call.
		ArticleRequest request = ArticleRequest.getInstance(context);
		request.createActions(type, actionFrom, recommendId, articleIdArr, actionDuration);
	}

	/**
	 * 記事表示リクエスト
	 * @param context context
	 * @param listener listener
	 */
	public void showArticle(Context context, RequestListener.SuccessListener listener,
			RequestListener.FailureListener failureListener) {
		ActionRequest request = ActionRequest.getInstance(context);
		// Passes this article itself as the subject of the show action.
		request.showArticle(this, listener, failureListener);
	}

	/**
	 * 記事お気に入り登録処理
	 * @param context context
	 * @param listener listener
	 */
	public void favorite(Context context, RequestListener.SuccessListener listener,
			RequestListener.FailureListener failureListener) {
		LinkRequest request = LinkRequest.getInstance(context);
		request.createFavorite(this, listener, failureListener);
	}

	/**
	 * 記事お気に入り解除処理
	 * @param context context
	 * @param listener listener
	 */
	public void unfavorite(Context context, RequestListener.SuccessListener listener,
			RequestListener.FailureListener failureListener) {
		LinkRequest request = LinkRequest.getInstance(context);
		request.destroyFavorite(this, listener, failureListener);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must mirror the Parcel constructor.
		out.writeLong(articleId);
		out.writeString(linkUrl);
		out.writeString(title);
		out.writeString(description);
		out.writeString(siteName);
		out.writeString(thumbnailImageUrl);
		out.writeString(articleType);
		out.writeString(movieUrl);

		// A null date is replaced by the current time, because the reader always builds a Date
		// from the long.
		if (startAt == null) {
			out.writeLong(new Date().getTime());
		} else {
			out.writeLong(startAt.getTime());
		}

		if (endAt == null) {
			out.writeLong(new Date().getTime());
		} else {
			out.writeLong(endAt.getTime());
		}

		out.writeLong(featureCategoryId);
		out.writeInt(isCover ? 1 : 0);
		out.writeInt(isDownload ? 1 : 0);
		out.writeString(jumpUrl);
		out.writeString(adNetworkName);

		// Only the Link's identity is written, so link must already be set, for example by
		// setResponse, before this object is parceled.
		out.writeLong(link.getIdentity());
	}

	/**
	 * 記事表示用のIntent生成。
	 *
	 * @param activity activity
	 * @return 遷移先のIntent
	 */
	public Intent createArticleIntent(
			FragmentActivity activity,
			LinkRequest.ActionFrom actionFrom, long requestId) {

		// リダイレクトURLアクション送信
		LinkRequest request = LinkRequest.getInstance(activity.getApplicationContext());
		// A click is logged before the Intent is built; a link that Utils.isCouplesMiddlePage
		// accepts is logged as CLICK_VIA instead of CLICK.
		LinkRequest.ActionType actionType = LinkRequest.ActionType.CLICK;
		if (Utils.isCouplesMiddlePage(getLinkUrl())) {
			actionType = LinkRequest.ActionType.CLICK_VIA;
		}
		request.createLinkAction(getLinkUrl(),
				actionFrom,
				requestId,
				actionType,
				null);

		// 画面遷移処理 Check for openning appropriate screen
		Intent intent = null;
		// Branch order matters: a non-zero featureCategoryId wins even when linkUrl is one of the
		// custom scheme URLs.
		if (getFeatureCategoryId() != 0) {
			// Open FeatureCategory Detail Page
			intent = TrendFeatureActivity.createIntent(activity, this);
		} else if (getLinkUrl().startsWith("jp.garrator.couples://open_browser")) {
			// Use Scheme host "open_browser" to open browser

			String key = "url";

			// Takes the url parameter from the scheme URL's parameter map and URL-decodes it as
			// UTF-8, so %2F becomes a slash before the link is opened with ACTION_VIEW.
			String value = UrlSchemeHelper.getParamMap(getLinkUrl()).get(key);
			try {
				// If decoding throws, intent stays null and the method returns null.
				String url = URLDecoder.decode(value, "UTF-8");
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} catch (UnsupportedEncodingException e) {
				// デコード失敗時はIntentなし
			}

		} else if (getLinkUrl().startsWith("jp.garrator.couples://open_store_in_app")) {
			// Use Scheme host "open_store_in_app" to open app in google play
			String key = "app_id";
			String value = UrlSchemeHelper.getParamMap(getLinkUrl()).get(key);
			Uri uri = Uri.parse("market://details?id=" + value);
			intent = new Intent(Intent.ACTION_VIEW, uri);

		} else {
			// Duration stays 0 when no video view is attached or it has been collected.
			int duration = 0;

			if (getVideoArticleView() != null) {
				duration = getVideoArticleView().getVideoDuration();
			}
			// Open Video Detail Page
			intent = TrendDetailActivity.createIntent(activity, this, duration, actionFrom);

		}
		// Null only when decoding fails in the open_browser branch.
		return intent;
	}

	/**
	 * パラセータ
	 */
	public static final Parcelable.Creator<Article> CREATOR
			= new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			// Delegates to the private Parcel constructor, which must match writeToParcel.
			return new Article(in);
		}

		public Article[] newArray(int size) {
			return new Article[size];
		}
	};
}
