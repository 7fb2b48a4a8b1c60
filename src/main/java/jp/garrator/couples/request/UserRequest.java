/*
 * Sends the account requests (create, login, fetch and delete) through the inherited
 * centralJsonObjectDispatcher, each to a URL taken from UrlHelper.Users. Create, login and fetch
 * wrap the caller's listener in a JSONObject listener that runs MyselfParser.parse on the reply
 * and passes the resulting Myself on. Delete hands the raw JSONObject straight through. Failures
 * always reach the caller's failure listener untouched. A lazily created shared instance serves
 * the static create entry point.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.parser.MyselfParser;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

public class UserRequest extends BaseRequest {

    /**
     * Created on the first getInstance call and kept afterwards, so later calls reuse the context
     * from that first call and ignore their own argument.
     */
    private static UserRequest ourInstance = null;
    private static final String NICKNAME = "nickname";
    private static final String MAIL = "mail";
    private static final String PASSWORD = "password";

    public static UserRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new UserRequest(context);
        }
        return ourInstance;
    }

    public UserRequest(Context context) {
        super(context);
    }

    public static void create(Context context, final String nickname, final RequestListener.SuccessListener<Myself> successListener, final RequestListener.FailureListener failureListener) {
        UserRequest.getInstance(context).create(nickname, successListener, failureListener);
    }

    /**
     * Sends only the nickname field; a null nickname goes into the HashMap as a null value rather
     * than being dropped.
     */
    private void create(String nickname, final RequestListener.SuccessListener<Myself> successListener, final RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Users.getUrl(UrlHelper.Users.Type.CREATE);

        Map<String, String> params = new HashMap<>();
        params.put(NICKNAME, nickname);

        centralJsonObjectDispatcher(url, params,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Myself myself = MyselfParser.parse(response);
                        successListener.onResponse(myself);
                    }
                }, failureListener);
    }

    /**
     * Posts the values under the keys "mail" and "password"; unlike create this is an instance
     * method, so callers need getInstance or an instance of their own.
     */
    public void login(String mail, String password, final RequestListener.SuccessListener<Myself> successListener, RequestListener.FailureListener failureListener) {
        Map<String, String> params = new HashMap<>();
        params.put(MAIL, mail);
        params.put(PASSWORD, password);

        centralJsonObjectDispatcher(UrlHelper.Users.getUrl(UrlHelper.Users.Type.LOGIN), params,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Myself myself = MyselfParser.parse(response);
                        successListener.onResponse(myself);
                    }
                }, failureListener);
    }

    public void get(final RequestListener.SuccessListener<Myself> successListener,
                    RequestListener.FailureListener failureListener) {
        // Uses the dispatcher overload that takes an extra boolean, here false, and sends no
        // parameters.
        centralJsonObjectDispatcher(UrlHelper.Users.getUrl(UrlHelper.Users.Type.GET), null,
                false, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The full reply is written to the error log on every successful fetch,
                        // before parsing.
                        LogUtils.LOGE_MESSAGE(response.toString());
                        Myself myself = MyselfParser.parse(response);
                        successListener.onResponse(myself);
                    }
                }, failureListener);
    }

    /**
     * There is no parsing step: the caller's listener gets the JSONObject exactly as the
     * dispatcher delivers it, and no parameters are sent.
     */
    public void destroy(final RequestListener.SuccessListener<JSONObject> successListener,
                        RequestListener.FailureListener failureListener) {
        centralJsonObjectDispatcher(UrlHelper.Users.getUrl(UrlHelper.Users.Type.DESTROY), null,
                successListener, failureListener);
    }
}
