/*
 * Builds the single Myself record from a JSON object. It loads the stored one or makes a new one,
 * and UserParser.parseMyself fills the fields it handles. It then applies session_id, user_id and
 * partner_user_id, sets the dates and saves through Myself.save.
 */
package jp.garrator.couples.parser;

import java.util.Date;

import jp.garrator.couples.model.Myself;

import org.json.JSONException;
import org.json.JSONObject;

/*
	自分の情報のパーサー
 */
public class MyselfParser {
	/**
	 * 自分の情報のパーサーのパラメータキー
 	 */
	private enum MySelfParamKeys {
		// セッションID
		SESSION_ID("session_id"),
		// 自分のID
		USER_ID("user_id"),
		// 相手のユーザーID
		PARTNER_USER_ID("partner_user_id");

		private String mKey;
		MySelfParamKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	public static Myself parse(JSONObject obj) {
		Myself myself = Myself.find();
		if (myself == null) {
			myself = new Myself();
		}

		UserParser.parseMyself(myself, obj);

		// 独自のMyselfパラメータ
		for (MySelfParamKeys keys : MySelfParamKeys.values()) {
			try {
				setParam(myself, obj, keys);
			} catch (JSONException e) {
				// ignore
			}
		}

		// 作成日が未設定ならパースした日時を入れる
		if (myself.getCreatedAt() == null) {
			myself.setCreatedAt(new Date());
		}
		// updatedAt is refreshed on every parse, while createdAt keeps its first value.
		myself.setUpdatedAt(new Date());

		Myself.save(myself);
		return myself;
	}

	private static void setParam(Myself myself, JSONObject obj, MySelfParamKeys key) throws JSONException {
		switch (key) {
			case SESSION_ID:
				myself.setSessionId(obj.getString(key.getKey()));
				break;
			case PARTNER_USER_ID:
				// When partner_user_id is absent, the partner id stored earlier is kept and not
				// cleared.
				if (!obj.has(key.getKey())) {
					return;
				}
				myself.setPartnerId(obj.getLong(key.getKey()));
				break;
			case USER_ID:
				myself.setIdentity(obj.getLong(key.getKey()));
				break;
			default:
				break;
		}
	}
}
