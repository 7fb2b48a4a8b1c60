/*
 * Turns server JSON into Link records, reusing the stored Link whose identity matches link_id when
 * there is one and otherwise making a new Link. parse(JSONObject) finds or creates the record,
 * then walks every LinkParamsKeys constant and lets setParam copy the matching field. A key that
 * is missing or has the wrong type is skipped, so that field keeps its stored or default value.
 * parseLinks only builds the list, while parse(JSONArray) builds it and then saves every entry
 * inside one ActiveAndroid transaction.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リンクパーサー
 */
public class LinkParser {

	/**
	 * リンクパーサーのパラメータキー
	 */
	private enum LinkParamsKeys {
		// リンクを識別するためのユニークID
		LINK_ID("link_id"),
		// 削除されているかどうか？
		IS_DELETED("is_deleted"),
		// 送り主は自分かそうでないか
		IS_FROM_ME("is_from_me"),
		// 作成日
		CREATED_AT("created_at"),
		// 更新日
		UPDATED_AT("updated_at"),
		// リンクURL
		LINK_URL("link_url"),
		// リンクタイトル
		TITLE("title"),
		// 説明
		DESCRIPTION("description"),
		// サイトもしくはブログの名前
		SITE_NAME("site_name"),
		// サムネイルの大元
		THUMBNAIL_IMAGE_URL("thumbnail_image_url"),
		// お気に入りに登録しているかどうか
		IS_FAVORITE("is_favorite"),
		// お気に入りに登録した日時
		ADDED_FAVORITE_AT("added_favorite_at"),
		// お気に入りにしたものの最新の日時
		FAVORITE_UPDATED_AT("favorite_updated_at"),
		// 記事のタイプ
		ARTICLE_TYPE("article_type"),
		// やりたい
		IS_WISHED("is_wished"),
		// やりたいに追加した文言
		WISHED_TEXT("wished_text"),
		// ピックされているかどうか
		IS_PICKED("is_picked"),
		// ピックした日時
		PICKED_UPDATED_AT("picked_updated_at"),
		// 広告かどうか
		IS_AD("is_ad");

		/**
		 * JSON field name that setParam reads for this constant.
		 */
		private String mKey;
		LinkParamsKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * リンクをパースする
	 * @param response レスポンス
	 * @return リンク
	 */
	public synchronized static Link parse(JSONObject response) {
		Link link = null;
		try {
			// When link_id is missing or not a number, getLong throws, the lookup is skipped and a
			// new Link is made below.
			final long identity = response.getLong(LinkParamsKeys.LINK_ID.getKey());
			link = Link.findByIdentity(identity);
		} catch (JSONException e) {
			// ignored.
		}
		if (link == null) {
			link = new Link();
		}

		// Each key is tried on its own, so one bad field does not stop the rest; for example, a
		// response without title still sets link_url and the flags.
		for (LinkParamsKeys keys : LinkParamsKeys.values()) {
			try {
				setParam(response, keys, link);
			} catch (JSONException e) {
				//ignore
			}
		}
		return link;
	}

	/**
	 * リンクをパースする(DB保存用)
	 * @param response レスポンス
	 * @return リンク
	 */
	public static List<Link> parseLinks(JSONArray response) {
		List<Link> links = new ArrayList<>();
		// Elements that are not JSON objects are skipped, so the returned list can be shorter than
		// the array.
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				// Nothing is saved here, so callers that need the links stored must save them or
				// use parse(JSONArray).
				links.add(parse(obj));
			} catch (JSONException e) {
				//ignore
			}
		}
		return links;
	}

	/**
	 * リンクをパースする(ActiveAndroidのTransactionを利用してパースしてDBの保存処理を行う)
	 * @param response JSONArray
	 * @return リンクのリスト
	 */
	public static List<Link> parse(JSONArray response) {
		final List<Link> links = new ArrayList<>();
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				links.add(parse(obj));
			} catch (JSONException e) {
				//ignore
			}
		}

		// All links are parsed before the transaction opens. If save throws,
		// setTransactionSuccessful is never reached, and endTransaction then rolls back every save
		// in this batch.
		ActiveAndroid.beginTransaction();
		try {
			for (Link link : links) {
				link.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return links;
	}

	/**
	 * Only exactly 1 maps to true; 0, 2 and -1 all give false.
	 */
	private static boolean intToBoolean(int num) {
		return num == 1;
	}

	/**
	 * Reads one field per call with the getter for its type; a JSONException from a missing or
	 * unconvertible value goes up to parse, which ignores it.
	 */
	private static void setParam(JSONObject response, LinkParamsKeys keys, Link link) throws JSONException {
		switch (keys) {
			case LINK_ID:
				link.setIdentity(response.getLong(keys.getKey()));
				break;
			case IS_DELETED:
				link.setIsDeleted(intToBoolean(response.getInt(keys.getKey())));
				break;
			case IS_FROM_ME:
				link.setFromMe(intToBoolean(response.getInt(keys.getKey())));
				break;
			case LINK_URL:
				link.setUrl(response.getString(keys.getKey()));
				break;
			case TITLE:
				link.setTitle(response.getString(keys.getKey()));
				break;
			case DESCRIPTION:
				link.setDescription(response.getString(keys.getKey()));
				break;
			case SITE_NAME:
				link.setSiteName(response.getString(keys.getKey()));
				break;
			case THUMBNAIL_IMAGE_URL:
				link.setThumbnailImageUrl(response.getString(keys.getKey()));
				break;
			case CREATED_AT:
				// The numeric timestamp becomes a Date through Base.dateFromUnixTime; the other
				// date fields below do the same.
				link.setCreatedAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case UPDATED_AT:
				link.setUpdatedAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case IS_FAVORITE:
				link.setIsFavorite(intToBoolean(response.getInt(keys.getKey())));
				break;
			case ADDED_FAVORITE_AT:
				link.setAddedFavoriteAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case FAVORITE_UPDATED_AT:
				link.setFavoriteUpdatedAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case ARTICLE_TYPE:
				link.setArticleType(response.getString(keys.getKey()));
				break;
			case IS_WISHED:
				link.setWished(intToBoolean(response.getInt(keys.getKey())));
				break;
			case WISHED_TEXT:
				link.setWishedText(response.getString(keys.getKey()));
				break;
			case IS_PICKED:
				link.setIsPicked(intToBoolean(response.getInt(keys.getKey())));
				break;
			case PICKED_UPDATED_AT:
				link.setPickedUpdatedAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case IS_AD:
				link.setIsAd(intToBoolean(response.getInt(keys.getKey())));
			default:
				break;
		}
	}
}
