/*
 * Builds and sends the link requests for picking links, liking links, listing liked and picked
 * links, looking up link details and reporting user actions on links. Each call picks an endpoint
 * from UrlHelper, fills a string map of form parameters and hands both to one of two dispatch
 * paths from BaseRequest. The static methods go through connect with a ParseWorker, which parses
 * the JSON in the background and then forwards the result or error to a RequestResult. The
 * instance methods go through centralJsonObjectDispatcher with separate success and failure
 * listeners. The nested enums supply the fixed strings sent for an action's origin, type and share
 * target.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.response.LinkResponseDataList;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class LinkRequest extends BaseRequest {

    /**
     * Form parameter names sent to the server; the list variants add an index suffix to LINK_URL,
     * and URL and TEXT are the other inputs a link lookup accepts.
     */
    private static final String LINK_URL = "link_url";
    private static final String TEXT = "text";
    private static final String TYPE = "action_type";
    private static final String FROM = "from";
    private static final String SHARE_ON = "share_on";
    private static final String MIN_UPDATED_AT = "min_updated_at";
    private static final String MAX_UPDATED_AT = "max_updated_at";
    private static final String LIMIT = "limit";
    private static final String PAGE = "page";
    private static final String URL = "url";
    /**
     * Shared instance, created on the first getInstance call and then reused; the static methods
     * below never touch it.
     */
    private static LinkRequest mInstance = null;

    /**
     * Creates the instance lazily on the first call; later calls return the same object and ignore
     * their Context argument.
     */
    public static LinkRequest getInstance(Context context){
        if (mInstance == null){
            mInstance = new LinkRequest(context);
        }
        return mInstance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private LinkRequest(Context context) {
        super(context);
    }


    /**
     * PICK を作成する
     *
     * @param link
     */
    public static void createPick(final Link link, final RequestResult<NoDataResponseData> listener) {
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.PICK_CREATE);
        final Map<String, String> params = new HashMap<>();
        // The link's URL under link_url is the only parameter sent.
        params.put(LINK_URL, link.getUrl());

        // The worker's parse step builds NoDataResponseData off the main thread; finish forwards
        // that object to listener.success, and error hands the CouplesError to listener.failure
        // unchanged.
        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * PICK を削除する
     *
     * @param link
     */
    public static void destroyPick(final Link link, final RequestResult<NoDataResponseData> listener) {
        // Same request shape as createPick, but sent to the pick delete endpoint.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.PICK_DESTROY);
        final Map<String, String> params = new HashMap<>();
        params.put(LINK_URL, link.getUrl());

        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });

    }

    /**
     * PICK を削除する
     *
     * @param linkList
     */
    public static void destroyPick(final List<Link> linkList, final RequestResult<NoDataResponseData> listener) {
        // Batch form of destroyPick, which removes every link in the list with a single request.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.PICK_DESTROY);
        final Map<String, String> params = new HashMap<>();

        // Each link gets its own indexed key, so three links send link_url[0], link_url[1] and
        // link_url[2]; an empty list still sends the request, with no link_url entries at all.
        for (int i=0; i<linkList.size(); i++){
            Link link = linkList.get(i);
            String linkUrl = LINK_URL+"["+i+"]";
            params.put(linkUrl, link.getUrl());
        }

        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * like! をつける
     *
     * @param article
     * @param successListener
     * @param failureListener
     */
    public void createFavorite(Article article, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener){
        // Unwraps the article's link and delegates to the Link overload below with the same
        // listeners.
        Link link = article.getLink();
        createFavorite(link, successListener, failureListener);
    }

    /**
     * like! をつける
     *
     * @param link
     * @param successListener
     * @param failureListener
     */
    public void createFavorite(Link link, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener){
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_CREATE);
        Map<String, String> params = new HashMap<>();
        params.put(LINK_URL, link.getUrl());

        // Instance path: the raw JSON reply goes to successListener without being parsed here.
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * like! をつける
     *
     * @param link
     * @param listener
     */
    public static void createFavorite(final Link link, final RequestResult<NoDataResponseData> listener) {
        // Static counterpart of the instance createFavorite; it parses the reply into
        // NoDataResponseData before calling the listener.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_CREATE);
        final Map<String, String> params = new HashMap<>();
        params.put(LINK_URL, link.getUrl());

        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }


    /**
     * like! を消す
     *
     * @param article
     * @param successListener
     * @param failureListener
     */
    public void destroyFavorite(Article article, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener){
        Link link = article.getLink();
        // Resolves to the three-argument instance overload for a single Link, not to the static
        // RequestResult one.
        destroyFavorite(link, successListener, failureListener);
    }

    /**
     * like! を消す
     *
     * @param link
     * @param listener
     */
    public static void destroyFavorite(final Link link, final RequestResult<NoDataResponseData> listener){
        // Removes a single like through the static path, with the parsed reply going to the
        // RequestResult.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_DESTROY);
        final Map<String, String> params = new HashMap<>();
        params.put(LINK_URL, link.getUrl());

        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }


    /**
     * like! を消す
     *
     * @param linkList
     * @param listener
     */
    public static void destroyFavorite(final List<Link> linkList, final RequestResult<NoDataResponseData> listener){
        // Removes several likes in one request, keying each URL by its list position as the batch
        // destroyPick does.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_DESTROY);
        final Map<String, String> params = new HashMap<>();

        for (int i=0; i<linkList.size(); i++){
            Link link = linkList.get(i);
            String linkUrl = LINK_URL + "[" + i + "]";
            params.put(linkUrl, link.getUrl());
        }

        connect(url, params, new ParseWorker<NoDataResponseData>() {
            @Override
            public NoDataResponseData parseResponseDataInBackground(JSONObject response) {
                return new NoDataResponseData(response);
            }

            @Override
            public void finish(NoDataResponseData response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * like! を消す
     *
     * @param link
     * @param successListener
     * @param failureListener
     */
    public void destroyFavorite(Link link, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener){
        // Instance-path removal; the unparsed JSON reply goes straight to successListener.
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_DESTROY);

        Map<String, String> params = new HashMap<>();
        params.put(LINK_URL, link.getUrl());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * like! を消す
     *
     * @param linkList
     * @param successListener
     * @param failureListener
     */
    public void destroyFavorite(List<Link> linkList, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener){
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_DESTROY);

        final Map<String, String> params = new HashMap<>();
        // Keys follow list order, so a two-link list yields link_url[0] and link_url[1]; an empty
        // list sends no link keys at all.
        for (int i=0; i < linkList.size(); i++){
            Link link = linkList.get(i);
            String linkUrl = LINK_URL + "[" + i + "]";
            params.put(linkUrl, link.getUrl());
        }

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }



    /**
     * like! をつけた記事一覧を取得する
     *
     * @param minUpdatedAt
     * @param maxUpdatedAt
     * @param limit
     * @param page
     */
    public static void getFavoriteList(final Date minUpdatedAt, final Date maxUpdatedAt,
                                       int limit, int page, final RequestResult<List<Link>> listener) {

        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_LIST);
        final Map<String, String> params = new HashMap<>();

        // Each date bound is optional: a null Date leaves its key out, and otherwise the value
        // from Base.dateToUnixTime is sent.
        if (minUpdatedAt != null){
            params.put(MIN_UPDATED_AT, String.valueOf(Base.dateToUnixTime(minUpdatedAt)));
        }
        if (maxUpdatedAt != null){
            params.put(MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(maxUpdatedAt)));
        }

        // limit and page are always sent exactly as given; nothing here checks their range.
        params.put(LIMIT, String.valueOf(limit));
        params.put(PAGE, String.valueOf(page));

        connect(url, params, new ParseWorker<LinkResponseDataList>() {
            @Override
            public LinkResponseDataList parseResponseDataInBackground(JSONObject response) {
                return new LinkResponseDataList(response);
            }

            @Override
            public void finish(LinkResponseDataList response) {
                // Only the favorite list is handed on; anything else in the parsed
                // LinkResponseDataList is dropped.
                listener.success(response.getFavoriteList());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * PICK した記事一覧を取得する
     *
     * @param minUpdatedAt
     * @param maxUpdatedAt
     * @param limit
     * @param page
     * @param listener
     */
    public static void getPickList(final Date minUpdatedAt, final Date maxUpdatedAt,
                                       int limit, int page, final RequestResult<List<Link>> listener) {
        // Same query shape as the static getFavoriteList, but sent to the pick list endpoint.
        final String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.PICK_LIST);
        final Map<String, String> params = new HashMap<>();

        if (minUpdatedAt != null){
            params.put(MIN_UPDATED_AT, String.valueOf(Base.dateToUnixTime(minUpdatedAt)));
        }
        if (maxUpdatedAt != null){
            params.put(MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(maxUpdatedAt)));
        }

        params.put(LIMIT, String.valueOf(limit));
        params.put(PAGE, String.valueOf(page));

        connect(url, params, new ParseWorker<LinkResponseDataList>() {
            @Override
            public LinkResponseDataList parseResponseDataInBackground(JSONObject response) {
                return new LinkResponseDataList(response);
            }

            @Override
            public void finish(LinkResponseDataList response) {
                // Takes getPickedList from the same response type where getFavoriteList takes
                // getFavoriteList.
                listener.success(response.getPickedList());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * like! をつけた記事一覧を取得する
     *
     * @param minUpdatedAt
     * @param maxUpdatedAt
     * @param limit
     * @param page
     * @param successListener
     * @param failureListener
     */
    public void getFavoriteList(Date minUpdatedAt, Date maxUpdatedAt,
                                int limit, int page, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {

        // Instance-path version of getFavoriteList that hands the unparsed JSONObject to the
        // caller.
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.FAVORITE_LIST);
        Map<String, String> params = new HashMap<>();

        if (minUpdatedAt != null){
            params.put(MIN_UPDATED_AT, String.valueOf(Base.dateToUnixTime(minUpdatedAt)));
        }
        if (maxUpdatedAt != null){
            params.put(MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(maxUpdatedAt)));
        }

        params.put(LIMIT, String.valueOf(limit));
        params.put(PAGE, String.valueOf(page));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }
    public void getLinksFromUrl(Article article,final RequestListener.SuccessListener<JSONObject> successListener,final RequestListener.FailureListener failureListener){

        // Sends the article's link URL to the lookup endpoint under the key url, not link_url.
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.LINK_GET);
        Map<String, String> params = new HashMap<>();
        params.put(URL, article.getLinkUrl());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void getLinksFromText(Article article,final RequestListener.SuccessListener<JSONObject> successListener,final RequestListener.FailureListener failureListener){

        // Uses the same lookup endpoint as getLinksFromUrl, but sends the article's description as
        // text instead of a URL.
        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.LINK_GET);
        Map<String, String> params = new HashMap<>();
        params.put(TEXT, article.getDescription());

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
}

    /**
     * actionを送信する
     *
     * @param link
     * @param from
     * @param id
     * @param type
     * @param actionShareOn
     */
    public void createLinkAction(Link link, ActionFrom from, long id, ActionType type, ActionShareOn actionShareOn){
        String linkUrl = link.getUrl();
        // Delegates to the String overload with the link's URL.
        createLinkAction(linkUrl, from, id, type, actionShareOn);
    }


    /**
     * actionを送信する
     *
     * @param linkUrl
     * @param from
     * @param id
     * @param type
     * @param actionShareOn
     */
    public void createLinkAction(String linkUrl, ActionFrom from, long id, ActionType type, ActionShareOn actionShareOn){

        // Posts a user action on a link and discards the outcome.
        String url = UrlHelper.Actions.getUrl(UrlHelper.Actions.Type.LINK_ACTIONS_CREATE);
        Map<String, String> params = new HashMap<>();

        params.put(LINK_URL,linkUrl);

        // An id of -1 means there is no item, so only the origin key is sent. Any other id is
        // appended directly to the key: EVENT with id 42 sends events?event_id=42, while
        // ARTICLE_SEARCH with id 7 sends articles_search7, because that key has no trailing =.
        if(id != -1) {
            params.put(FROM, from.getKey() + id);
        }else{
            params.put(FROM, from.getKey());
        }

        params.put(TYPE, type.getKey());

        // share_on is optional and is left out when no share target is given.
        if(actionShareOn != null) {
            params.put(SHARE_ON, actionShareOn.getKey());
        }


        // Both listeners are empty, so the request is sent only for its effect on the server, and
        // neither its result nor any error reaches the caller.
        RequestListener.SuccessListener successListener = new RequestListener.SuccessListener() {
            @Override
            public void onResponse(Object response) {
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
     * 記事情報を取得する
     *
     * @param linkUrl
     * @param text
     * @param successListener
     * @param failureListener
     */
    public void getLinks(String linkUrl, String text,final RequestListener.SuccessListener<JSONObject> successListener,final RequestListener.FailureListener failureListener){

        String url = UrlHelper.Links.getUrl(UrlHelper.Links.Type.LINK_GET);
        Map<String, String> params = new HashMap<>();
        // Null inputs are left out of the request, so it may carry the URL, the text, both or
        // neither.
        if(linkUrl != null) params.put(LINK_URL,linkUrl);
        if(text != null) params.put(TEXT,text);

        // Wraps successListener in a listener that only forwards, so the response is passed on
        // unchanged.
        super.centralJsonObjectDispatcher(url, params, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    /**
     * Maps an ActionFrom constant name to its key, so EVENT gives events?event_id=. A null or
     * empty name returns null. Any other name must match a constant exactly, because the enum's
     * built-in valueOf(String) throws IllegalArgumentException for unknown names.
     */
    public static String getKeyActionFrom(String fromName){

        ActionFrom from = null;
        String key = null;
        if(!TextUtils.isEmpty(fromName)){
            from = ActionFrom.valueOf(fromName);
        }

        if(from != null){
            key = from.getKey();
        }
        return key;
    }

    /**
     * Origin of a link action. Each constant pairs the key sent as from with a model class, which
     * valueOf uses to find the origin from a model instance. Keys that end in = expect
     * createLinkAction to append an id.
     */
    public enum ActionFrom{
        ARTICLE_CATEGORY_LIST("articles_list?article_category_id=", Base.class),
        ARTICLE_FEATURE_CATEGORY_LIST("articles_list?feature_category_id=",Base.class),
        ARTICLE_SEARCH("articles_search",Base.class),
        EVENT("events?event_id=",Event.class),
        TALK("chats?display_at=",TalkMessage.class),
        NOTE("notes?note_id=",Note.class),
        QUESTION("questions?question_id=",Question.class),
        FAVORITE("articles_favorite",Base.class),
        PICK("articles_picks",Base.class),
        PHOTO_COMMENT("photo_comments?id=",Base.class),
        ANNIVERSARY("anniversarys?id=",Base.class),
        NOTIFICATIONS("notifications?notification_id=",Notification.class),
        ARTICLE_PUSH("article_push",Base.class),
        ARTICLE("articles?article_id=",Base.class),
        OPEN_ARTICLE_DETAIL("open_article_detail",Base.class),
        ARTICLE_CATEGORY_PUSH("article_category_push",Base.class),
            ARTICLE_VIA_PAGE("via_page",Base.class),
        MODAL("modal?link_url=",Base.class),
        WEB("web?link_url=",Base.class),
        HOME_NOTIFICATION("home_notification",Base.class),
        ;

        private final String mKey;
        private final Class mClass;

        ActionFrom(String key,Class mClass){
            mKey = key;
            this.mClass = mClass;
        }

        public String getKey(){
            return mKey;
        }

        /**
         * Returns the first constant, in declaration order, whose model class has the same simple
         * name as the model's runtime class, or null if none matches. A Note gives NOTE, and a
         * model whose runtime class is Base gives ARTICLE_CATEGORY_LIST, so the other Base-mapped
         * constants are never returned here. A Base subclass with no constant of its own gives
         * null. Because only simple names are compared, a class from another package with the same
         * simple name also matches.
         */
        public static <T extends Base> ActionFrom valueOf(T model) {
            ActionFrom actionFrom = null;
            for (ActionFrom a : ActionFrom.values()) {
                if (a.mClass.getSimpleName().equals(model.getClass().getSimpleName())) {
                    actionFrom = a;
                    break;
                }
            }
            return actionFrom;
        }
    }


    /**
     * Kind of action, sent as action_type.
     */
    public enum ActionType{
        CLICK("click"),CLICK_VIA("click_via"),SHARE("share");


        private final String mKey;

        ActionType(String key){
            mKey = key;
        }

        public String getKey(){
            return mKey;
        }
    }

    /**
     * Share target, sent as share_on; MAIL is sent as other.
     */
    public enum ActionShareOn{
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        LINE("line"),
        MAIL("other");

        private final String mKey;

        ActionShareOn(String key){
            mKey = key;
        }

        public String getKey(){
            return mKey;
        }
    }
}
