/*
 * Sends question, answer, comment, favorite and share-image requests to the question URLs from
 * UrlHelper. Fetches are static methods. They use the inherited connect with a ParseWorker, which
 * turns the JSON into a response object, passes getData() to RequestResult.success on finish, and
 * forwards errors to failure. Writes are instance methods. They hand a string parameter map to
 * centralJsonObjectDispatcher and return the raw JSONObject. The two public getList overloads
 * funnel into one private getList. getShareImage only builds a URL.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.response.QuestionCommentResponseDataList;
import jp.garrator.couples.model.response.QuestionResponseDataList;
import jp.garrator.couples.model.response.QuestionStatusResponse;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

/**
 * 質問に対してのリクエストを行うクラス
 */
public class QuestionRequest extends BaseRequest {
    /**
     * Only QUESTION_ID is public; the other keys are private to this class.
     */
    public static final String QUESTION_ID = "question_id";
    private static final String QUESTION_TAG_ID = "question_tag_id";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    private static final String PAGE = "page";
    private static final String SINCE_UPDATED_AT = "since_updated_at";
    private static final String MAX_UPDATED_AT = "max_updated_at";
    /**
     * get sends this as "1", while getList sends String.valueOf(boolean), i.e. "true" or "false".
     */
    private static final String FETCH_WITH_ANSWERS = "fetch_with_answers";
    private static final String ANSWER_BODY = "answer_body";
    private static final String QUESTION_COMMENT_BODY = "question_comment_body";
    private static final String QUESTION_COMMENT_ID = "question_comment_id";
    private static final String LINK_URL = "link_url";

    /**
     * Shared instance for the instance methods; the static fetches need no instance.
     */
    private static QuestionRequest ourInstance = null;

    /**
     * Lazy singleton: the context is used only on first creation.
     */
    public static QuestionRequest getInstance(Context context) {
        if( ourInstance == null ) {
            ourInstance = new QuestionRequest(context);
        }
        return ourInstance;
    }

    /**
     * コンストラクタ
     */
    private QuestionRequest(Context context) {
        super(context);
    }

    /**
     * 質問を取得する
     * @param questionId
     * @param listener
     */
    public static void get(long questionId, final RequestResult<List<Question>> listener) {
        // Fetches one question by id, always with its answers.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTIONS_GET);
        Map<String, String> params = new HashMap<String, String>();
        params.put(QUESTION_ID, String.valueOf(questionId));
        params.put(FETCH_WITH_ANSWERS, String.valueOf(1));

        connect(url, params, new ParseWorker<QuestionResponseDataList>() {

            @Override
            public QuestionResponseDataList parseResponseDataInBackground(
                    JSONObject response) {
                // The single-question parse uses the response only; no context or filter is
                // passed.
                return new QuestionResponseDataList(response);
            }

            @Override
            public void finish(QuestionResponseDataList response) {
                // A single-question fetch still reports a List<Question>, namely whatever
                // getData() holds.
                listener.success(response.getData());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * 質問リストを取得する
     * @param context
     * @param category
     * @param limit 取得する個数
     * @param fromId
     * @param toId
     * @param fetchWithAnswers
     * @param listener
     */
    public static void getList(
            Context context,
            final Question.Category category,
            int limit,
            long fromId,
            long toId,
            boolean fetchWithAnswers,
            final RequestResult<List<Question>> listener) {

        // Category listing always asks for page 1 and passes null for type; fromId and toId fill
        // the time slots of the private overload, so they go out as since_updated_at and
        // max_updated_at.
        getList(context, category, null, limit, 1, fromId, toId, fetchWithAnswers, listener);
    }

    /**
     * 質問リストを取得する
     * @param context
     * @param type
     * @param limit 取得する個数
     * @param page 取得するページ
     * @param fromTime
     * @param toTime
     * @param fetchWithAnswers
     * @param listener
     */
    public static void getList(
            Context context,
            final Question.Type type,
            int limit,
            int page,
            long fromTime,
            long toTime,
            boolean fetchWithAnswers,
            final RequestResult<List<Question>> listener) {

        // Type listing passes null for category and passes its own page number.
        getList(context, null, type, limit, page, fromTime, toTime, fetchWithAnswers, listener);
    }

    /**
     * 質問リストを取得する
     * @param category
     * @param type
     * @param limit
     * @param page
     * @param fromTime
     * @param toTime
     * @param fetchWithAnswers
     * @param listener
     */
    private static void getList(
            final Context context,
            final Question.Category category,
            final Question.Type type,
            int limit,
            int page,
            long fromTime,
            long toTime,
            boolean fetchWithAnswers,
            final RequestResult<List<Question>> listener) {

        // Both filters are optional; a null filter adds no key.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTIONS_LIST);
        Map<String, String> params = new HashMap<String, String>();
        if(category != null) {
            params.put(QUESTION_TAG_ID, String.valueOf(category.getId()));
        }
        if( type != null ) {
            params.put(TYPE, type.getType());
        }

        // Limit, page and both time bounds are always sent, including zero values.
        params.put(LIMIT, String.valueOf(limit));
        params.put(PAGE, String.valueOf(page));
        params.put(SINCE_UPDATED_AT, String.valueOf(fromTime));
        params.put(MAX_UPDATED_AT, String.valueOf(toTime));

        params.put(FETCH_WITH_ANSWERS, String.valueOf(fetchWithAnswers));

        connect(url, params, new ParseWorker<QuestionResponseDataList>() {

            @Override
            public QuestionResponseDataList parseResponseDataInBackground(
                    JSONObject response) {
                // The same filters pick the parse constructor: category takes precedence when both
                // are set, and with neither set the result is null.
                QuestionResponseDataList dataList = null;
                if(category != null) {
                    dataList = new QuestionResponseDataList(context, category, response);
                } else if( type != null ) {
                    dataList = new QuestionResponseDataList(context, type, response);
                }
                return dataList;
            }

            @Override
            public void finish(QuestionResponseDataList response) {
                listener.success(response.getData());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure( error );
            }
        });
    }

    /**
     * 質問のステータスを取得する
     * @param listener
     */
    public static void getStatus(
            final RequestResult<QuestionStatusResponse> listener) {
        // The status request has no parameters, so null is passed in place of a map.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTIONS_GET_STATUS);
        connect(url, null, new ParseWorker<QuestionStatusResponse>() {

            @Override
            public QuestionStatusResponse parseResponseDataInBackground(JSONObject response) {
                return new QuestionStatusResponse(response);
            }

            @Override
            public void finish(QuestionStatusResponse response) {
                listener.success(response);
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * 回答を登録するリクエスト
     */
    public void updateAnswer(Question question, Answer answer,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        // Records the answer body for the given question's id.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.ANSWERS_UPDATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put(QUESTION_ID, String.valueOf(question.getIdentity()));
        params.put(ANSWER_BODY, answer.getBody());

        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }

    /**
     * 回答に対して返信する
     */
    public void createComment(long questionId, String commentBody,
            String linkUrl,int limit, long fromTime, long toTime,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        // Besides the comment itself, the request carries the limit and time-window keys used by
        // the list calls.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTION_COMMENTS_CREATE);

        Map<String, String> params = new HashMap<String, String>();
        params.put(QUESTION_ID, String.valueOf( questionId ));
        params.put(QUESTION_COMMENT_BODY, commentBody);
        params.put(SINCE_UPDATED_AT, String.valueOf(fromTime));
        params.put(MAX_UPDATED_AT, String.valueOf(toTime));
        params.put(LIMIT, String.valueOf(limit));

        // The link URL is sent under link_url alongside the comment body.
        params.put(LINK_URL, linkUrl);

        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }

    /**
     * 回答に対してのコメントを取得する
     * @param question
     * @param fromTime
     * @param listener success 同期した新着コメント
     *                 failure リクエストエラー
     */
    public static void getCommentList(final Question question,
            long fromTime,
            final RequestResult<List<Comment>> listener) {
        // Comments newer than fromTime are requested with the inherited DEFAULT_LIMIT; unlike
        // getList, no upper time bound is sent.
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTION_COMMENTS_LIST);

        Map<String, String> params = new HashMap<String, String>();
        params.put(QUESTION_ID, String.valueOf(question.getIdentity()));
        params.put(LIMIT, String.valueOf(DEFAULT_LIMIT));

        params.put(SINCE_UPDATED_AT, String.valueOf(fromTime));

        connect(url, params, new ParseWorker<QuestionCommentResponseDataList>() {

            @Override
            public QuestionCommentResponseDataList parseResponseDataInBackground(
                    JSONObject response) {
                // The question object is given to the parser together with the JSON.
                return new QuestionCommentResponseDataList(question, response);
            }

            @Override
            public void finish(QuestionCommentResponseDataList response) {
                listener.success(response.getData());
            }

            @Override
            public void error(CouplesError error) {
                listener.failure(error);
            }
        });


    }

    /**
     * コメントを削除する
     * @param comment 削除するコメント
     * @param successListener
     * @param failureListener
     */
    public void destroyComment(Comment comment,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTION_COMMENTS_DESTROY);

        Map<String, String> params = new HashMap<String, String>();
        // Deletion sends only the comment's id.
        params.put(QUESTION_COMMENT_ID, String.valueOf(comment.getIdentity()));

        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }


    /**
     *  回答に対するコメントを更新する
     *  @param comment 更新するコメント
     */
    public void updateComment(Comment comment,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTION_COMMENTS_UPDATE);

        Map<String, String> params = new HashMap<String, String>();
        // Update resends the body and link URL together with the id, so both are replaced by the
        // values currently on the comment.
        params.put(QUESTION_COMMENT_ID, String.valueOf(comment.getIdentity()));
        params.put(QUESTION_COMMENT_BODY, comment.getBody());
        params.put( LINK_URL, comment.getLinkUrl() );

        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }

    /**
     * 質問回答シェア用の画像を取得する
     */
    public String getShareImage(long questionId) {
        // Only builds a URL and returns it; no request is sent here.
        String url = UrlHelper.Questions.getUrl( UrlHelper.Questions.Type.QUESTION_SHARE_IMAGES );

        Map<String, String> params = new HashMap<String, String>();
        params.put( QUESTION_ID, String.valueOf(questionId) );

        // The query map comes from ParameterHelper.appendParameters given the URL and the question
        // id.
        Map<String, String> query = ParameterHelper.appendParameters(url, params);

        // That query is then joined onto the URL, and the combined string is what callers receive.
        url = ParameterHelper.appendParam(url, query);

        return url;
    }

    /**
     * 質問お気に入り追加リクエスト
     * @param id
     */
    public void createFavorite( final long id,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        // Adds the question with this id to the favorites; destroyFavorite below removes it using
        // the same single key.
        String url = UrlHelper.Questions.getUrl( UrlHelper.Questions.Type.QUESTION_FAVORITE_CREATE );

        Map<String, String> params = new HashMap<String, String>();
        params.put( QUESTION_ID, String.valueOf(id) );
        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }

    /**
     * 質問お気に入り削除リクエスト
     */
    public void destroyFavorite( final long id,
            RequestListener.SuccessListener<JSONObject> successListener,
            RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Questions.getUrl( UrlHelper.Questions.Type.QUESTION_FAVORITE_DESTROY );

        Map<String, String> params = new HashMap<String, String>();
        params.put( QUESTION_ID, String.valueOf(id) );
        super.centralJsonObjectDispatcher(
                url, params, successListener, failureListener);
    }
}
