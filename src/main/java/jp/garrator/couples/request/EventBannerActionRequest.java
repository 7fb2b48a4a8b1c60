/*
 * Reports which event banners and no-event-date prompts were viewed or tapped. createActions is
 * static: it turns each non-empty id list into one joined string under its own parameter key and
 * sends the map through BaseRequest.connect. The ParseWorker builds a NoDataResponseData in the
 * background, then ignores both the result and any error, so the call is fire-and-forget. The
 * nested enum pairs each action with its snake_case name.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

/**
 * @class EventBannerActionRequest
 */
public class EventBannerActionRequest extends BaseRequest {

    private static EventBannerActionRequest sInstance;
    private static final String VIEW_NO_EVENT_DATE_AT_LAUNCH_VALUE = "view_no_event_date_at_launch_value";
    private static final String VIEW_NO_EVENT_DATE_FROM_TODAY_BUTTON_VALUE = "view_no_event_date_from_today_button_value";
    private static final String TAP_NO_EVENT_DATE_VALUE = "tap_no_event_date_value";
    private static final String VIEW_EVENT_BANNER_VALUE = "view_event_banner_value";
    private static final String TAP_EVENT_BANNER_VALUE = "tap_event_banner_value";

    /**
     * createActions is static and does not go through this instance.
     */
    public static EventBannerActionRequest getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventBannerActionRequest(context);
        }
        return sInstance;
    }

    private EventBannerActionRequest(Context context) {
        super(context);
    }

    /**
     * Each list maps to one key, and a null or empty list adds no key, so five empty lists send an
     * empty map. tapBtnIds is sent under the VIEW_NO_EVENT_DATE_FROM_TODAY_BUTTON_VALUE key.
     */
    public static void createActions(List<Long> firstTimeDispList
            , List<Long> tapNoEventDateIds, List<Long> tapBtnIds
            , List<Long> eventBannerDispIds, List<Long> tapEventBannerIds) {

        String url = UrlHelper.EventBannerActions.getUrl(UrlHelper.EventBannerActions.Type.CREATE);
        Map<String, String> params = new HashMap<String, String>();

        if (firstTimeDispList != null && !firstTimeDispList.isEmpty()) {
            // appendAllForLong joins all ids of a list into one string value; its format is set in
            // StringHelper.
            params.put(VIEW_NO_EVENT_DATE_AT_LAUNCH_VALUE, StringHelper.appendAllForLong(firstTimeDispList));
        }
        if (tapNoEventDateIds != null && !tapNoEventDateIds.isEmpty()) {
            params.put(TAP_NO_EVENT_DATE_VALUE, StringHelper.appendAllForLong(tapNoEventDateIds));
        }
        if (tapBtnIds != null && !tapBtnIds.isEmpty()) {
            params.put(VIEW_NO_EVENT_DATE_FROM_TODAY_BUTTON_VALUE, StringHelper.appendAllForLong(tapBtnIds));
        }
        if (eventBannerDispIds != null && !eventBannerDispIds.isEmpty()) {
            params.put(VIEW_EVENT_BANNER_VALUE, StringHelper.appendAllForLong(eventBannerDispIds));
        }
        if (tapEventBannerIds != null && !tapEventBannerIds.isEmpty()) {
            params.put(TAP_EVENT_BANNER_VALUE, StringHelper.appendAllForLong(tapEventBannerIds));
        }

        // Both finish and error do nothing, so callers get no signal of whether the report
        // arrived.
        BaseRequest.connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject jsonObject) {

                return new NoDataResponseData(jsonObject);
            }

            @Override
            public void finish(NoDataResponseData noDataResponseData) {
                // no-op
            }

            @Override
            public void error(CouplesError couplesError) {
                // no-op
            }
        });

    }

    /**
     * Each constant holds its action name in the string field action.
     */
    public enum EventBannerAction {
        VIEW_NO_EVENT_DATE_AT_LAUNCH("view_no_event_date_at_launch"),
        VIEW_NO_EVENT_DATE_FROM_TODAY_BUTTON("view_no_event_date_from_today_button"),
        TAP_NO_EVENT_DATE("tap_no_event_date"),
        VIEW_EVENT_BANNER("view_event_banner"),
        TAP_EVENT_BANNER("tap_event_banner");

        public final String action;

        private EventBannerAction(String action) {

            this.action = action;
        }
    }

}
