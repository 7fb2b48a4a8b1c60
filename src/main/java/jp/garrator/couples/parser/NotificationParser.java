/*
 * Turns a JSON array of notices into Notification records and stores them in one ActiveAndroid
 * transaction. Each element is matched to a stored Notification by notification_id or created new.
 * setParam then copies target, updated_at, body and image URL, skipping any missing or mistyped
 * field so its existing value stays.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知のパーサー
 */
public class NotificationParser {

	/**
	 * お知らせのパラメータキー
	 */
	private enum NotificationParamKeys {
		// お知らせID
		NOTIFICATION_ID("notification_id"),
		// ターゲット
		TARGET("target"),
		// 更新日時
		UPDATED_AT("updated_at"),
		// 本文
		NOTIFICATION_BODY("notification_body"),
		// 画像URL
		IMAGE_URL("image_url");

		private String mKey;
		NotificationParamKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * Private helper that builds a record but does not save it; the array overload does the
	 * saving.
	 */
	private static Notification parse(JSONObject obj) {
		Notification notification = null;
		try {
			final long identity = obj.getLong(NotificationParamKeys.NOTIFICATION_ID.getKey());
			notification = Notification.findByIdentity(identity);
		} catch (JSONException e) {
			// ignored
		}
		if (notification == null) {
			notification = new Notification();
		}

		for (NotificationParamKeys keys : NotificationParamKeys.values()) {
			try {
				setParam(notification, obj, keys);
			} catch (JSONException e) {
				// ignore
			}
		}
		return notification;
	}

	/**
	 * Synchronized on the class, so two calls cannot interleave their parsing and their
	 * transaction.
	 */
	public synchronized static List<Notification> parse(JSONArray response) {
		final List<Notification> notifications = new ArrayList<>();
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				notifications.add(parse(obj));
			} catch (JSONException e) {
				// ignore
			}
		}

		// Parsing is finished before the transaction opens. A failed save skips
		// setTransactionSuccessful, and endTransaction then rolls back every save in this batch.
		ActiveAndroid.beginTransaction();
		try {
			for (Notification notification : notifications) {
				notification.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return notifications;
	}

	private static void setParam(Notification notification, JSONObject obj, NotificationParamKeys key) throws JSONException {
		switch (key) {
			case NOTIFICATION_ID:
				notification.setIdentity(obj.getLong(key.getKey()));
				break;
			case TARGET:
				notification.setTarget(obj.getString(key.getKey()));
				break;
			case UPDATED_AT:
				// The numeric updated_at becomes a Date through Base.dateFromUnixTime.
				notification.setUpdatedAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
				break;
			case NOTIFICATION_BODY:
				notification.setBody(obj.getString(key.getKey()));
				break;
			case IMAGE_URL:
				notification.setImageUrl(obj.getString(key.getKey()));
				break;
			default:
				break;
		}
	}
}
