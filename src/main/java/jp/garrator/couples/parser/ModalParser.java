/*
 * Turns JSON into Modal records and stores them, marking each batch as modal or popup. parse
 * matches an existing Modal by both url and updated_at, so a response whose updated_at has changed
 * produces a new record instead of updating the old one. It then copies each known field through
 * setParam and skips fields that are missing or mistyped. modalParse and popupParse follow the
 * same steps and differ only in the isPopup flag written before each save inside one transaction.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Modal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModalParser {

	/**
	 * モーダルのパラメータキー
	 */
	private enum ModalParamsKeys {
		// 削除されているかどうか？
		IS_DELETED("is_deleted"),
		// 更新日
		UPDATED_AT("updated_at"),
		// URL
		URL("url"),
		// 横幅
		WIDTH("width"),
		// 縦幅
		HEIGHT("height"),
		// 広告是非
		IS_AD("is_ad"),
		// タイトル
		TITLE("title");

		private String mKey;
		ModalParamsKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	public static Modal parse(JSONObject response) {
		Modal modal = null;
		try {
			// If url or updated_at is absent, the lookup is skipped and a new Modal is created.
			String url = response.getString(ModalParamsKeys.URL.getKey());
			long updatedAt = response.getLong(ModalParamsKeys.UPDATED_AT.getKey());
			modal = Modal.findByUrlAndUpdatedAt(url, Base.dateFromUnixTime(updatedAt));
		} catch (JSONException e) {
			// ignored
		}
		if (modal == null) {
			modal = new Modal();
		}

		for (ModalParamsKeys keys : ModalParamsKeys.values()) {
			try {
				setParam(response, keys, modal);
			} catch (JSONException e) {
				//ignore
			}
		}
		return modal;
	}

	public synchronized static List<Modal> modalParse(JSONArray response) {
		final List<Modal> modals = new ArrayList<>();
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				modals.add(parse(obj));
			} catch (JSONException e) {
				//ignore
			}
		}

		ActiveAndroid.beginTransaction();
		try {
			for (Modal modal : modals) {
				// This is set on every entry, so a record first stored as a popup is changed to
				// false when it comes back through this method.
				modal.setIsPopup(false);
				modal.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return modals;
	}

	public synchronized static List<Modal> popupParse(JSONArray response) {
		final List<Modal> modals = new ArrayList<>();
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				modals.add(parse(obj));
			} catch (JSONException e) {
				//ignore
			}
		}

		ActiveAndroid.beginTransaction();
		try {
			for (Modal modal : modals) {
				modal.setIsPopup(true);
				modal.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return modals;
	}

	/**
	 * Only 1 maps to true; any other int is false.
	 */
	private static boolean intToBoolean(int num) {
		return num == 1;
	}

	private static void setParam(JSONObject response, ModalParamsKeys keys, Modal item) throws JSONException {
		switch (keys) {
			case IS_DELETED:
				item.setIsDeleted(intToBoolean(response.getInt(keys.getKey())));
				break;
			case URL:
				item.setUrl(response.getString(keys.getKey()));
				break;
			case WIDTH:
				// Width and height are copied as plain ints, with no check on their range.
				item.setWidth(response.getInt(keys.getKey()));
				break;
			case HEIGHT:
				item.setHeight(response.getInt(keys.getKey()));
				break;
			case UPDATED_AT:
				item.setUpdatedAt(Base.dateFromUnixTime(response.getLong(keys.getKey())));
				break;
			case IS_AD:
				item.setIsAd(intToBoolean(response.getInt(keys.getKey())));
				break;
			case TITLE:
				item.setTitle(response.getString(keys.getKey()));
				break;
			default:
				break;
		}
	}
}
