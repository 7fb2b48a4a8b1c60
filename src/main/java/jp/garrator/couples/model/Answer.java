/*
 * Persisted answer row holding a body text, with a lookup by identity and an update that sends the
 * answer to the server through QuestionRequest. On success the reply's data array is parsed by
 * AnswerParser in a first step, then the parsed answers are passed to the caller's success
 * listener; failures are forwarded unchanged.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.AnswerParser;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Answers")
public class Answer extends Base {

    private static final String DATA = "data";

    @Column(name = "Body")
    private String body;

    public Answer() {
        super();
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Does not filter on IsDeleted; a row whose identity is 0 is treated as not found and yields
     * null.
     */
    public static Answer findByIdentity(long answerId) {
        Answer answer = new Select().from(Answer.class)
                .where("Identity = ?", answerId)
                .executeSingle();
        if (answer != null && answer.getIdentity() == 0) {
            answer = null;
        }
        return answer;
    }

    public void update(Context context, Question question,
                       final RequestListener.SuccessListener<List<Answer>> successListener,
                       final RequestListener.FailureListener failureListener) {
        QuestionRequest.getInstance(context).updateAnswer(question, this,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Filled by the first runnable and read by the second, so delivery depends
                        // on the helper running the parse before the callback.
                        final List<Answer> answers = new ArrayList<Answer>();
                        ThreadHelper.runInBackgroundThenUi(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // A missing or malformed data array only prints the stack
                                        // trace; the success listener still fires, with an empty
                                        // list.
                                        try {
                                            JSONArray data = response.getJSONArray(DATA);
                                            answers.addAll(AnswerParser.parse(data));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        successListener.onResponse(answers);
                                    }
                                }
                        );
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // Errors skip the background step and reach the caller's listener as
                        // received.
                        failureListener.onErrorResponse(error);
                    }
                });
    }
}
