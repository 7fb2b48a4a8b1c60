/*
 * Turns a JSON array of moods into Mood records and stores them in one ActiveAndroid transaction.
 * Each element is matched to a stored Mood by mood_id or else made new. setParam then copies
 * image_url, is_deleted and order_index onto it and leaves any missing or mistyped field
 * unchanged.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Mood;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ムードパーサー
 */
public class MoodParser {
	/**
	 * ムードパーサーのパラメータキー
	 */
	private enum MoodParamsKeys {
		// ムードを識別するためのユニークID
		MOOD_ID("mood_id"),
		// ムードの画像
		IMAGE_URL("image_url"),
		// 削除されているかどうか
		IS_DELETED("is_deleted"),
		// オーダーインデックス
		ORDER_INDEX("order_index");

		private String mKey;
		MoodParamsKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * ムードをパースする(ActiveAndroidのTransactionを利用してパースしてDBの保存処理を行う)
	 * @param response JSONArray
	 * @return ムードのリスト
	 */
	public synchronized static List<Mood> parse(JSONArray response) {
		final List<Mood> moods = new ArrayList<>();
		// Elements that are not JSON objects are skipped and never saved.
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				moods.add(parse(obj));
			} catch (JSONException e) {
				//ignore
			}
		}

		// Saving starts only after every element is parsed. If a save fails,
		// setTransactionSuccessful is never called, so endTransaction rolls back the whole batch.
		ActiveAndroid.beginTransaction();
		try {
			for (Mood mood : moods) {
				mood.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return moods;
	}

	/**
	 * ムードをパースする
	 * @param response JSONObject
	 * @return ムード
	 */
	public synchronized static Mood parse(JSONObject response) {
		Mood mood = null;
		try {
			// A missing mood_id means no lookup, and a new Mood is made.
			final long identity = response.getLong(MoodParamsKeys.MOOD_ID.getKey());
			mood = Mood.findByIdentity(identity);
		} catch (JSONException e) {
			// ignored
		}
		if (mood == null) {
			mood = new Mood();
		}

		for (MoodParamsKeys keys : MoodParamsKeys.values()) {
			try {
				setParam(response, keys, mood);
			} catch (JSONException e) {
				//ignore
			}
		}
		return mood;
	}

	private static void setParam(JSONObject response, MoodParamsKeys keys, Mood mood) throws JSONException {
		switch (keys) {
			case MOOD_ID:
				mood.setIdentity(response.getLong(keys.getKey()));
				break;
			case IMAGE_URL:
				mood.setImageUrl(response.getString(keys.getKey()));
				break;
			case IS_DELETED:
				mood.setIsDeleted(intToBoolean(response.getInt(keys.getKey())));
				break;
			case ORDER_INDEX:
				mood.setOrderIndex(response.getInt(keys.getKey()));
				break;
			default:
				break;
		}
	}

	/**
	 * Only 1 maps to true; any other int gives false.
	 */
	private static boolean intToBoolean(int num) {
		return num == 1;
	}
}
