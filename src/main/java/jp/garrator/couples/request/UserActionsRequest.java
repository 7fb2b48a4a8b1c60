/*
 * Records user actions with the server. Every method posts to the same UserActions CREATE URL with
 * an action_type, and adds optional fields only when they are present. The VALUE_ and ID constants
 * are public so callers can pass matching action types and identifiers; request keys stay private.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

import org.json.JSONObject;

/**
 * アクション登録
 */
public class UserActionsRequest extends BaseRequest {

	// インスタンス
	private static UserActionsRequest ourInstance = null;
	// アクションタイプ
	private static final String KEY_ACTION_TYPE = "action_type";
    // 共有先
    private static final String KEY_SHARE_ON = "share_on";
    // プッシュメッセージ
    private static final String KEY_PUSH_MESSAGE = "push_message";
    // 招待の作成
    public static final String VALUE_CREATE_INVITE = "create_invite";
    // 記念画像の共有
    public static final String VALUE_SHARE_MEMORIAL_IMAGE = "share_memorial_image";
    // 質問画像の共有
    public static final String VALUE_SHARE_QUESTION_IMAGE = "share_question_image";
    // プッシュからのアプリ起動
    public static final String VALUE_OPEN_APP_FROM_PUSH = "open_app_from_push";
    // カテゴリ一覧
    public static final String VALUE_VIEW_ARTICLE_CATEGORY = "view_article_category";
    // 記事一覧
    public static final String VALUE_VIEW_ARTICLE_LIST = "view_article_list";
    // 記事カテゴリID
    public static final String ARTICLE_CATEGORY_ID = "article_category_id";
    // 特集ID
    public static final String FEATURE_CATEGORY_ID = "feature_category_id";
    // ターゲット
    private static final String KEY_TARGET = "target";

	/**
	 * Returns one shared instance, built on first use with the context of that first call.
	 */
	public static UserActionsRequest getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new UserActionsRequest(context);
		}
		return ourInstance;
	}

	/**
	 * Protected rather than private, so subclasses can call it even though callers normally use
	 * getInstance.
	 */
	protected UserActionsRequest(Context context) {
        super(context);
    }

	/**
	 * アクションを登録
     * @param action_type  アクションタイプ
     * @param share_on 共有先プラットフォーム
	 */
	public void createAction(String action_type, String share_on,
			RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
		// 接続先URL
		String url = UrlHelper.UserActions.getUrl(UrlHelper.UserActions.Type.CREATE);
		// パラメータ群
		Map<String, String> params = new HashMap<>();
		// A null share_on leaves the key out entirely, so the server sees no share target rather
		// than an empty one.
		params.put(KEY_ACTION_TYPE, action_type);
        if (share_on != null) {
            params.put(KEY_SHARE_ON, share_on);
        }
		// リクエストを送信
		super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
	}

    /**
     * アクションを登録
     * @param action_type  アクションタイプ
     */
    public void createAction(String action_type,
                             RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // Convenience overload for actions with no share target; it delegates with share_on set to
        // null.
        createAction(action_type, null, successListener, failureListener);
    }

    /**
     * 記事カテゴリの閲覧を登録する
     */
    public void viewArticle(LinkRequest.ActionFrom actionFrom, long categoryId, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.UserActions.getUrl(UrlHelper.UserActions.Type.CREATE);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // The action type is always VALUE_VIEW_ARTICLE_CATEGORY; the id is added only when
        // actionFrom is non-null and categoryId is not -1.
        params.put(KEY_ACTION_TYPE, VALUE_VIEW_ARTICLE_CATEGORY);
        if (actionFrom != null && categoryId != -1) {
            // The source screen decides which key carries the id. For example,
            // ARTICLE_FEATURE_CATEGORY_LIST with id 12 adds feature_category_id=12, while any
            // other source adds no id.
            switch (actionFrom) {
                case ARTICLE_CATEGORY_LIST:
                    params.put(ARTICLE_CATEGORY_ID, String.valueOf(categoryId));
                    break;
                case ARTICLE_FEATURE_CATEGORY_LIST:
                    params.put(FEATURE_CATEGORY_ID, String.valueOf(categoryId));
                    break;
                default:
                    break;
            }
        }
        // リクエストを送信
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }



    /**
     * アクションを登録
     * @param action_type  アクションタイプ
     */
    public void createAction(String action_type,
                             // ターゲット
                             String target,
                             // メッセージ
                             String pushMessage,
                             RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.UserActions.getUrl(UrlHelper.UserActions.Type.CREATE);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Unlike the share overload, target is skipped when it is null or an empty string, because
        // TextUtils.isEmpty covers both.
        params.put(KEY_ACTION_TYPE, action_type);
        if (!TextUtils.isEmpty(target)) {
            params.put(KEY_TARGET, target);
        }
        // push_message is always put, even when pushMessage is null, since HashMap accepts null
        // values.
        params.put(KEY_PUSH_MESSAGE, pushMessage);
        // リクエストを送信
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }



}
