/*
 * Loads the home notification list and delivers it to a RequestResult callback. getList builds a
 * ParseWorker that turns the raw JSON into a HomeNotificationDataList during background parsing.
 * The worker then reports either the list's data or the error, and the request itself goes through
 * connect.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.AbstractResponseDataList;
import jp.garrator.couples.model.response.HomeNotificationDataList;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class HomeNotificationRequest extends BaseRequest {

	/**
	 * Unlike the other request classes here, each call creates a new instance; getList is static
	 * and needs none.
	 */
	public static HomeNotificationRequest getInstance(Context context) {
		return new HomeNotificationRequest(context);
	}

	private HomeNotificationRequest(Context context) {
		super(context);
	}

	public static void getList(Context context, final RequestResult listener) {
		String url = UrlHelper.HomeNotifications.getUrl(UrlHelper.HomeNotifications.Type.HOME_NOTIFICATIONS_LIST);
		Map<String, String> params = new HashMap<String, String>();
		ParseWorker<AbstractResponseDataList> parseWorker = new ParseWorker<AbstractResponseDataList>() {
			@Override
			public AbstractResponseDataList parseResponseDataInBackground(
                    JSONObject response) {
				return new HomeNotificationDataList(response);
			}
			@Override
			public void finish(AbstractResponseDataList response) {
				// A null listener is allowed; the parsed list or the error is then dropped.
				if (listener != null) {
					listener.success(response.getData());
				}
			}
			@Override
			public void error(CouplesError error) {
				if (listener != null) {
					listener.failure(error);
				}
			}
		};
		connect(url, params, parseWorker);
	}
}
