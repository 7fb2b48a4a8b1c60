/*
 * Sends user-action logging requests to the server's link, install and general action endpoints.
 * Each method resolves its endpoint URL through UrlHelper and builds a String-to-String parameter
 * map keyed by the constants declared beside it. It then hands both to BaseRequest, either through
 * the instance method centralJsonObjectDispatcher or through the static connect with a
 * ParseWorker. Three of the four methods discard the outcome; only showArticle passes the response
 * to caller-supplied listeners.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.response.AbstractServerResponse;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class ActionRequest extends BaseRequest {

    private static ActionRequest sInstance;

    /**
     * Lazily creates one shared instance from the first Context passed in; later calls return that
     * instance and ignore their argument.
     */
    public static ActionRequest getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActionRequest(context);
        }
        return sInstance;
    }

    private ActionRequest(Context context) {
        super(context);
    }

    /**
     * Values sent as the action_type parameter; getKey gives the text sent to the server, e.g.
     * SHARE is sent as "share".
     */
    public enum ActionType {
        VIEW_ARTICLE_LIST("view_article_list"),
        OPEN_URL("open_url"),
        SHARE("share"),
        ALREADY_INSTALLED("already_installed"),
        JUMP_STORE("jump_store"),
        OPEN_ARTICLE_CATEGORY("open_article_category");

        private final String mKey;

        private ActionType(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static final String ACTION_TYPE = "action_type";
    private static final String FROM = "from";
    private static final String LINK_URL = "link_url";

    /**
     * Records a link action from caller-supplied strings; the listeners below are empty, so
     * success and failure are both discarded and the caller gets no feedback.
     */
    public void linkAction(String action, String from, String url_id) {
        String url = UrlHelper.Actions.getUrl(UrlHelper.Actions.Type.LINK_ACTIONS_CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(ACTION_TYPE, action);
        params.put(FROM, from);
        params.put(LINK_URL, url_id);

        RequestListener.SuccessListener successListener = new RequestListener.SuccessListener() {
            @Override
            public void onResponse(Object obj) {

            }
        };

        RequestListener.FailureListener failureListener = new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        };

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * Reports that an article was opened, fixing action_type to open_url and sending the article's
     * link URL; unlike linkAction it sends no from parameter and the caller's listeners receive
     * the result.
     */
    public void showArticle(Article article, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Actions.getUrl(UrlHelper.Actions.Type.LINK_ACTIONS_CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(ACTION_TYPE, ActionType.OPEN_URL.getKey());
        params.put(LINK_URL, article.getLinkUrl());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);

    }

    private static final String APP_ID = "app_id";
    private static final String INCENTIVE_PACKAGE_ID = "incentive_package_id";

    /**
     * Static, so it needs no instance; the Pack's identity is converted with String.valueOf
     * because every parameter value in the map must be a String.
     */
    public static void rewardAction(Pack pack, ActionType action) {
        String url = UrlHelper.Actions.getUrl(UrlHelper.Actions.Type.INSTALL_ACTIONS_CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(ACTION_TYPE, action.getKey());
        params.put(APP_ID, pack.getIncentiveAppId());
        params.put(INCENTIVE_PACKAGE_ID, String.valueOf(pack.getIdentity()));

        // The response is only wrapped in a NoDataResponseData, and finish and error do nothing,
        // so the request is fire-and-forget.
        connect(url, params, new ParseWorker() {
            @Override
            public AbstractServerResponse parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(AbstractServerResponse result) {}

            @Override
            public void error(CouplesError error) {}
        });
    }

    /* General Actions API */

    public enum Type {
        MEMORIAL_THEMES("memorial_themes"),
        CALENDAR_EVENT_DETAIL("calendar_event_detail"),
        HOME_NOTIFICATION("home_notification");

        private final String mKey;

        private Type(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Verbs sent as the action parameter of a general action, always paired with a Type key.
     */
    public enum Action {
        SELECT("select"),
        PV("pv"),
        SHOW("show"),
        CLICK("click");
        private final String mKey;

        private Action(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static final String TYPE = "type";
    private static final String ACTION = "action";
    private static final String VALUE = "value";


    /**
     * String.valueOf accepts any object: an Integer 3 is sent as "3", and a null value is sent as
     * the text "null" rather than omitted.
     */
    public static void generalActions(Type type, Action action, Object object) {
        String url = UrlHelper.Actions.getUrl(UrlHelper.Actions.Type.GENERAL_ACTIONS_CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(TYPE, type.getKey());
        params.put(ACTION, action.getKey());
        params.put(VALUE, String.valueOf(object));

        connect(url, params, new ParseWorker() {
            @Override
            public AbstractServerResponse parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(AbstractServerResponse result) {}

            @Override
            public void error(CouplesError error) {}
        });
    }
}
