/*
 * Question is a local database row for one question and the entry point for its server calls.
 * setResponse fills the row from server JSON, keeping only the server identities of my answer and
 * my partner's answer, which the getters look up again on each call. The static find methods query
 * local rows, and most of them skip soft-deleted ones. The static get methods pass a last-updated
 * time read from SharedPreferences to QuestionRequest. Favorite and comment methods send a request
 * and, on success, update local state or parse the reply before calling the caller's listener.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.QuestionCommentResponseDataList;
import jp.garrator.couples.model.response.QuestionStatusResponse;
import jp.garrator.couples.parser.AnswerParser;
import jp.garrator.couples.parser.CommentParser;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Questions")
public class Question extends Base {
    /**
     * JSON keys read by setResponse; QUESTION_ID is also the query parameter name used by
     * getCommentPagingRequest.
     */
    public static class ParamKeys {
        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_TITLE = "question_title";
        public static final String COMMENTS_COUNT = "comments_count";
        public static final String ORDER_INDEX = "order_index";
        public static final String ANSWERS = "answers";
        public static final String IS_FAVORITE = "is_favorite";
    }

    // The category of the question.
    // TODAY, EASY and RANKING are special categories without images.
    public enum Category {
        /**
         * Ids 1 to 8 are the image-backed categories. The special categories below start at 101,
         * so the two ranges cannot collide.
         */
        DAILY(1, R.drawable.category_daily, R.drawable.category_bg_daily, R.string.question_category_daily, "DAILY"),
        LOVE(2, R.drawable.category_love, R.drawable.category_bg_love, R.string.question_category_love, "LOVE"),
        MEMORY(3, R.drawable.category_memory, R.drawable.category_bg_memory, R.string.question_category_memory, "MEMORY"),
        FUTURE(4, R.drawable.category_future, R.drawable.category_bg_future, R.string.question_category_future, "FUTURE"),
        WISH(5, R.drawable.category_wishes, R.drawable.category_bg_wishes, R.string.question_category_wish, "WISH"),
        FUN(6, R.drawable.category_fun, R.drawable.category_bg_fun, R.string.question_category_fun, "FUN"),
        ABOUT_ME(7, R.drawable.category_you, R.drawable.category_bg_you, R.string.question_category_about_me, "ABOUT_ME"),
        BEFORE_ASSOCIATED(8, R.drawable.category_before, R.drawable.category_bg_before, R.string.question_category_before_associated, "BEFORE_ASSOCIATED"),
        /**
         * TODAY passes 0 for image, background and title, and EASY and RANKING pass 0 for both
         * images. Android never assigns resource id 0, so callers must check for 0 before loading
         * any of these.
         */
        TODAY(101,0,0,0, "TODAY"),
        EASY(102,0,0,R.string.easy_question_header, "EASY"),
        RANKING(103,0,0,R.string.question_ranking_header, "RANKING");

        private int mId;
        private int mImageResId;
        private int mBackgroundImageResId;
        private int mTitleResId;
        /**
         * Used by getQuestions(Context, Category, ...) as the SharedPreferences key holding the
         * last-updated time for that category.
         */
        private String mKey;

        Category(int id, int imageResId, int backgroundImageResId, int titleResId, String key) {
            mId = id;
            mImageResId = imageResId;
            mBackgroundImageResId = backgroundImageResId;
            mTitleResId = titleResId;
            mKey = key;
        }

        public int getId() {
            return mId;
        }

        public int getImageResId() {
            return mImageResId;
        }

        public int getBackgroundImageResId() {
            return mBackgroundImageResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public String getKey() {
            return mKey;
        }
    }

    public enum Type {
        ANSWERED("answered"),
        NOT_ANSWERED("not_answered"),
        RECENTLY("recently"),
        BOTH_ANSWERED("both_answered"),
        ONLY_PARTNER_ANSWERED("only_partner_answered"),
        NEW("new"),
        ALL("all")
        ;

        /**
         * Used by getQuestions(Context, Type, ...) as the SharedPreferences key for that type's
         * last-updated time.
         */
        private String mType;

        Type(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Passed to getMany as the foreign-key column name, so tags() finds Tag rows whose "Question"
     * column points at this row.
     */
    private static final String CLASS_NAME = Question.class.getSimpleName();
    /**
     * Key of the comment array in the createComment response.
     */
    private static final String DATA = "data";
    public static final String RESPONDED_AT = "responded_at";

    @Column(name = "Title")
    private String title;

    @Column(name = "OrderIndex")
    private int orderIndex;

    @Column(name = "lastCommentLoadedAt")
    private Date lastCommentLoadedAt;

    /**
     * With CASCADE, deleting the referenced Stream row also deletes its questions at the database
     * level.
     */
    @Column(name = "Stream", onDelete = Column.ForeignKeyAction.CASCADE)
    private Stream stream;

    @Column(name = "QuestionCategory")
    private Category questionCategory;

    @Column(name = "QuestionType")
    private Type questionType;

    @Column(name = "Favorite")
    private boolean favorite;

    /**
     * Holds the Answer's server identity, not its local row id; it stays 0 until setAnswer sees an
     * answer from me.
     */
    @Column(name = "AnswerIdFromMe")
    private long answerIdFromMe;

    @Column(name = "AnswerIdFromPartner")
    private long answerIdFromPartner;

    /**
     * Falls back to the epoch instead of null, so a question whose comments were never loaded
     * compares as older than any real load time.
     */
    public Date getLastCommentLoadedAt() {
        return lastCommentLoadedAt != null ? lastCommentLoadedAt : new Date(0);
    }

    public void setLastCommentLoadedAt(Date lastCommentLoadedAt) {
        this.lastCommentLoadedAt = lastCommentLoadedAt;
    }

    /**
     * Fields are filled only when Base.setResponse reports an update, and nothing is saved here.
     * Category, type and stream are not in the JSON and are left untouched. Each parsed answer
     * goes to its own side's slot, so a later answer from the same side overwrites an earlier one.
     * A side with no answer in the array keeps its previous id.
     */
    @Override
    public boolean setResponse(JSONObject obj) {
        boolean isUpdate = super.setResponse(obj);
        if (isUpdate) {
            identity = JsonUtil.getLong(obj, ParamKeys.QUESTION_ID);
            title = JsonUtil.getString(obj, ParamKeys.QUESTION_TITLE);
            count = JsonUtil.getInt(obj, ParamKeys.COMMENTS_COUNT);
            orderIndex = JsonUtil.getInt(obj, ParamKeys.ORDER_INDEX);

            final JSONArray answerArray = JsonUtil.getJSONArray(obj, ParamKeys.ANSWERS);
            final List<Answer> answers = AnswerParser.parse(answerArray);

            for (Answer answer : answers) {
                setAnswer(answer);
            }

            favorite = JsonUtil.getBoolean(obj, ParamKeys.IS_FAVORITE);
        }

        return isUpdate;
    }

    /**
     * Copies the descriptive fields but not the answer ids or lastCommentLoadedAt, so those keep
     * this row's values after the merge.
     */
    public void update(Question question) {
        super.update(question);

        this.title = question.getTitle();
        this.orderIndex = question.getOrderIndex();
        this.stream = question.getStream();
        this.questionCategory = question.getQuestionCategory();
        this.questionType = question.getQuestionType();
        this.favorite = question.isFavorite();
    }

    /**
     * Excludes soft-deleted comments and matches on the local row id, so it only works once this
     * question has been saved.
     */
    public List<Comment> comments() {
        return findAllComments(this);
    }

    public List<Tag> tags() {
        return getMany(Tag.class, CLASS_NAME);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public Category getQuestionCategory() {
        return questionCategory;
    }

    public void setQuestionCategory(Category questionCategory) {
        this.questionCategory = questionCategory;
    }

    public Type getQuestionType() {
        return questionType;
    }

    public void setQuestionType(Type questionType) {
        this.questionType = questionType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Looks the answer up on each call, so the Answer row must be saved separately for this to
     * find it.
     */
    public Answer getAnswerFromMe() {
        return Answer.findByIdentity(answerIdFromMe);
    }

    public Answer getAnswerFromPartner() {
        return Answer.findByIdentity(answerIdFromPartner);
    }

    /**
     * Null is ignored. isFromMe picks the slot, and any answer not from me is treated as the
     * partner's.
     */
    public void setAnswer(Answer answer) {
        if (answer != null) {
            if(answer.isFromMe()) {
                answerIdFromMe = answer.getIdentity();
            } else {
                answerIdFromPartner = answer.getIdentity();
            }
        }
    }

    /**
     * count comes from comments_count in setResponse, so this reflects the server's count, not the
     * number of locally stored comments.
     */
    public boolean hasComments() {
        return count > 0;
    }

    /**
     * Does not filter IsDeleted. If several rows share an identity, the most recently updated one
     * wins.
     */
    public static Question findByIdentity(long identity) {
        return new Select()
            .from(Question.class)
            .where("Identity = ?", identity)
            .orderBy("UpdatedAt DESC")
            .executeSingle();
    }

    /**
     * Runs one query per identity and keeps the input order, so the result has the same length as
     * the array.
     */
    public static List<Question> findByIdentities(long[] identities) {
        List<Question> questions = new ArrayList<Question>();
        for(long identity : identities) {
            questions.add(findByIdentity(identity));
        }
        return questions;
    }

    public static List<Question> findAll() {
        return new Select()
                .from(Question.class)
                .where("IsDeleted = ?", 0)
                .execute();
    }

    public static List<Question> findAllByType(Question.Type questionType) {
        return new Select()
                .from(Question.class)
                .where("QuestionType = ? AND IsDeleted = ?", questionType, 0)
                .orderBy("UpdatedAt DESC")
                .execute();
    }

    /**
     * RANKING rows come back in database order. EASY rows are also unordered and capped at 27.
     * Every other category is ordered newest first, with ties broken by higher identity.
     */
    public static List<Question> findAllByCategory(Question.Category questionCategory) {
        if (questionCategory == Question.Category.RANKING) {
            return new Select()
                    .from(Question.class)
                    .where("QuestionCategory = ? AND IsDeleted = ?", questionCategory, 0)
                    .execute();
        } else if (questionCategory == Question.Category.EASY) {
            return new Select()
                    .from(Question.class)
                    .where("QuestionCategory = ? AND IsDeleted = ?", questionCategory, 0)
                    .limit(27)
                    .execute();
        } else {
            return new Select()
                    .from(Question.class)
                    .where("QuestionCategory = ? AND IsDeleted = ?", questionCategory, 0)
                    .orderBy("UpdatedAt DESC, Identity DESC")
                    .execute();
        }
    }

    public static List<Comment> findAllComments(Question question) {
        return new Select()
            .from(Comment.class)
            .where("Question = ? AND IsDeleted = ?", question.getId(), 0)
            .execute();
    }

    public static List<Question> findRanking() {
        final List<Question> questions = findAllByCategory(Category.RANKING);
        final List<Question> result = new ArrayList<Question>();

        for (Question question : questions) {
            if (question.getAnswerFromMe() == null) {
                result.add(question);
            }

            // Checked after the add, so the loop stops as soon as the fifth question is collected.
            if (result.size() == 5) {
                break;
            }
        }

        return result;
    }

    /**
     * Both bounds are inclusive; begin 10 and end 12 returns identities 10, 11 and 12 if present.
     */
    public static List<Question> findQuestions(long beginQuestionId, long endQuestionId) {
        return new Select()
            .from(Question.class)
            .where("IsDeleted = ? AND Identity >= ? AND Identity <= ?", 0, beginQuestionId, endQuestionId)
            .orderBy("UpdatedAt DESC")
            .execute();
    }

    public static void get(long questionId, RequestResult<List<Question>> listener) {
        QuestionRequest.get(questionId, listener);
    }

    public static void getEasyQuestions(Context context, RequestResult<List<Question>> listener) {
        getQuestions(context, Category.EASY, listener);
    }

    public static void getRanking(Context context, RequestResult<List<Question>> listener) {
        getQuestions(context, Category.RANKING, listener);
    }

    public static void getTodayQuestions(Context context, RequestResult<List<Question>> listener) {
        getQuestions(context, Category.TODAY, listener);
    }

    public static void getNewQuestions(Context context, RequestResult<List<Question>> listener) {
        // A limit of 100000 on page 1 effectively asks for every new question in a single page.
        getQuestions(context, Type.NEW, 100000, 1, listener);
    }

    public static void getAllQuestions(Context context, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.ALL, 100000, 1, listener);
    }

    /**
     * The stored time for this category's key is sent as the lower bound and the current time as
     * the upper bound, so only changes since the last sync are requested. Updating that stored
     * time is not done here.
     */
    public static void getQuestions(Context context, Category category, RequestResult<List<Question>> listener) {
        final long lastUpdatedTime = SharedPreferencesHelper.getLong(context, category.getKey());
        QuestionRequest.getList(context, category, 100000, lastUpdatedTime, TimeHelper.getCurrentTime(), true, listener);
    }

    /**
     * Same as the category variant, but keyed by the type's string and passing the caller's limit
     * and page.
     */
    public static void getQuestions(Context context, Type type, int limit, int page, RequestResult<List<Question>> listener) {
        final long lastUpdatedTime = SharedPreferencesHelper.getLong(context, type.getType());
        QuestionRequest.getList(context, type, limit, page, lastUpdatedTime, TimeHelper.getCurrentTime(), true, listener);
    }

    public static void getAnsweredQuestions(Context context, int limit, int page, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.ANSWERED, limit, page, listener);
    }

    public static void getNotAnsweredQuestions(Context context, int limit, int page, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.NOT_ANSWERED, limit, page, listener);
    }

    public static void getRecentlyQuestions(Context context, int limit, int page, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.RECENTLY, limit, page, listener);
    }

    public static void getBothAnsweredQuestions(Context context, int limit, int page, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.BOTH_ANSWERED, limit, page, listener);
    }

    public static void getOnlyPartnerAnsweredQuestions(Context context, int limit, int page, RequestResult<List<Question>> listener) {
        getQuestions(context, Type.ONLY_PARTNER_ANSWERED, limit, page, listener);
    }

    public static void getStatus(RequestResult<QuestionStatusResponse> listener) {
        QuestionRequest.getStatus(listener);
    }

    /**
     * Takes the newest locally stored comment for this question, deleted ones included because
     * IsDeleted is not filtered, and asks only for comments updated after it. With no stored
     * comment the since time is 0, which requests the full list.
     */
    public void getCommentList(final RequestResult<List<Comment>> listener) {
        final Comment latestComment = new Select()
            .from(Comment.class)
            .where("Question = ?", this.getId())
            .orderBy("UpdatedAt DESC")
            .executeSingle();
        long latestSinceUpdatedAt = 0;

        if (latestComment != null) {
            latestSinceUpdatedAt = Base.dateToUnixTime(latestComment.getUpdatedAt());
        }

        QuestionRequest.getCommentList(this, latestSinceUpdatedAt, listener);
    }

    /**
     * Sends the comment's body, link and creation time for the question's server identity. The
     * "data" array in the reply is parsed into comments bound to this question and handed to
     * successListener. A missing or malformed array is wrapped in CouplesError and sent to
     * failureListener instead.
     */
    public static void createComment(final Context context, final Question question, final Comment comment, final RequestListener.SuccessListener<List<Comment>> successListener, final RequestListener.FailureListener failureListener) {
        QuestionRequest.getInstance(context).createComment(
            question.getIdentity(),
            comment.getBody(),
            comment.getLinkUrl(),
            100000,
            0L,
            comment.getCreatedAt().getTime(),
            new RequestListener.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray array = response.getJSONArray(DATA);
                        List<Comment> comments = CommentParser.parseQuestionComments(array, question);
                        successListener.onResponse(comments);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failureListener.onErrorResponse(new CouplesError(e));
                    }
                }
            },
            new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    failureListener.onErrorResponse(error);
                }
            });
    }

    /**
     * Records a question-image share on the platform named by shareOn. Both outcomes are ignored,
     * so the caller learns nothing about success or failure.
     */
    public static void createActionShare(Context context, String shareOn) {
        final UserActionsRequest request = UserActionsRequest.getInstance(context);

        request.createAction(
            "share_question_image",
            shareOn,
            new RequestListener.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {

                }
            }
        );
    }

    /**
     * The local favorite flag is set and saved only after the server accepts the request, then the
     * raw response is passed on. On failure the flag stays unchanged.
     */
    public void createFavorite(final Context context, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {
        final QuestionRequest request = QuestionRequest.getInstance(context);

        request.createFavorite(
                this.getIdentity(),
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Question.this.setFavorite(true);
                        Question.this.save();

                        successListener.onResponse(response);
                    }
                }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Mirror of createFavorite: the flag is cleared and saved only after the server succeeds.
     */
    public void destroyFavorite(Context context, final RequestListener.SuccessListener<JSONObject> successListener, final RequestListener.FailureListener failureListener) {
        final QuestionRequest request = QuestionRequest.getInstance(context);

        request.destroyFavorite(
                this.getIdentity(),
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Question.this.setFavorite(false);
                        Question.this.save();

                        successListener.onResponse(response);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
    }

    /**
     * Builds a paging source for this question's comments. Each request carries question_id set to
     * the server identity, and each page is parsed into a QuestionCommentResponseDataList bound to
     * this question.
     */
    public RequestHelper.PagingRequestListener getCommentPagingRequest() {
        return new RequestHelper.PagingRequestListener<QuestionCommentResponseDataList>() {

            @Override
            public PagingRequest getPagingRequest() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ParamKeys.QUESTION_ID, String.valueOf(Question.this.identity));
                return PagingRequest.get(UrlHelper.Questions.getUrl(UrlHelper.Questions.Type.QUESTION_COMMENTS_LIST), params);
            }

            @Override
            public QuestionCommentResponseDataList parseInBackground(JSONObject jsonObject) {
                return new QuestionCommentResponseDataList(Question.this, jsonObject);
            }

        };
    }

}
