/*
 * Fetches one page of event banners, optionally limited to those updated within a time window.
 * getEventBannerList builds the query map and sends it with BaseRequest.connect. The reply is
 * parsed into an EventBannerResponseDataList in the background, and its data list is handed to the
 * RequestResult; a CouplesError goes to failure instead.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.EventBanner;
import jp.garrator.couples.model.response.EventBannerResponseDataList;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

/**
 * @class EventBannerRequest
 */
public class EventBannerRequest extends BaseRequest {

    private static EventBannerRequest sInstance;
    private static final String MIN_UPDATED_AT = "min_updated_at";
    private static final String MAX_UPDATED_AT = "max_updated_at";
    private static final String LIMIT = "limit";
    private static final String PAGE = "page";

    public static EventBannerRequest getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventBannerRequest(context);
        }
        return sInstance;
    }

    private EventBannerRequest(Context context) {
        super(context);
    }

    public static void getEventBannerList(Date updatedAtStart, Date updatedAtEnd, int limit, int page, final RequestResult<List<EventBanner>> listener) {
        String url = UrlHelper.EventBanners.getUrl(UrlHelper.EventBanners.Type.EVENT_BANNER_LIST);

        Map<String, String> params = new HashMap<String, String>();

        // Both bounds are optional, and a null Date omits its key. Dates are turned into Unix time
        // by Base.dateToUnixTime and sent as decimal strings.
        if (updatedAtStart != null) {
            params.put(MIN_UPDATED_AT, String.valueOf(Base.dateToUnixTime(updatedAtStart)));
        }
        if (updatedAtEnd != null) {
            params.put(MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(updatedAtEnd)));
        }
        // limit and page are always sent as given, with no range check. For example, limit 20 and
        // page 2 send "20" and "2".
        params.put(LIMIT, String.valueOf(limit));
        params.put(PAGE, String.valueOf(page));

        BaseRequest.connect(url, params, new ParseWorker<EventBannerResponseDataList>() {
            @Override
            public EventBannerResponseDataList parseResponseDataInBackground(JSONObject jsonObject) {
                return new EventBannerResponseDataList(jsonObject);
            }

            @Override
            public void finish(EventBannerResponseDataList list) {
                // getData's list is passed on unchanged; listener must be final so the anonymous
                // worker can capture it.
                listener.success(list.getData());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }
}
