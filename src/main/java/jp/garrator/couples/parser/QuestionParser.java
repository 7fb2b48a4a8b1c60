/*
 * Turns JSON question objects, either one or an array of them, into stored Question records. A
 * record whose question_id is already known is merged into rather than duplicated. Each object is
 * matched by id and every QuestionParamKeys key is applied through setParam, with failures skipped
 * per key. Nested answers go through AnswerParser, and the question is saved once.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Question;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionParser {

    private enum QuestionParamKeys {
        KEY_QUESTION_ID("question_id"),
        KEY_QUESTION_TITLE("question_title"),
        KEY_COMMENTS_COUNT("comments_count"),
        KEY_ORDER_INDEX("order_index"),
        KEY_ANSWERS("answers"),
        KEY_UPDATED_AT("updated_at"),
        KEY_IS_DELETED("is_deleted"),
        KEY_IS_FAVORITE("is_favorite");

        private String mKey;

        QuestionParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * The try wraps the whole loop, so the first element that is not an object ends parsing and
     * the list holds only the questions before it. A null array throws NullPointerException.
     */
    public static List<Question> parse(JSONArray data) {
        List<Question> questions = new ArrayList<Question>();

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject pJson = data.getJSONObject(i);
                Question question = parse(pJson);
                questions.add(question);
            }
        } catch (JSONException e) {
            // do nothing
        }

        return questions;
    }

    public static Question parse(JSONObject data) {
        // Get existing or new question
        Question question = null;
        // A missing or non-numeric question_id skips the lookup, so the object is parsed into a
        // new Question.
        try {
            long identity = data.getLong(QuestionParamKeys.KEY_QUESTION_ID.getKey());
            question = Question.findByIdentity(identity);
        } catch (JSONException e) {
            // do nothing
        }

        if (question == null) {
            question = new Question();
        }

        // KEY_QUESTION_ID is applied here too, so a new Question gets its identity from the same
        // JSON before it is saved.
        for (QuestionParamKeys key : QuestionParamKeys.values()) {
            try {
                setParam(question, data, key);
            } catch (JSONException e) {
                // do nothing
            }
        }
        question.save();

        return question;
    }

    /**
     * Only exactly 1 maps to true; 0, 2 and -1 all give false.
     */
    private static boolean intToBoolean(int i) {
        return (i==1)? true : false;
    }

    private static void setParam(Question question, JSONObject obj, QuestionParamKeys key) throws JSONException {
        switch (key) {
            case KEY_QUESTION_ID:
                question.setIdentity(obj.getLong(key.getKey()));
                break;
            case KEY_QUESTION_TITLE:
                question.setTitle(obj.getString(key.getKey()));
                break;
            case KEY_COMMENTS_COUNT:
                question.setCount(obj.getInt(key.getKey()));
                break;
            case KEY_ORDER_INDEX:
                question.setOrderIndex(obj.getInt(key.getKey()));
                break;
            case KEY_ANSWERS:
                // A missing answers key throws and leaves the answers as they were, and an empty
                // array makes no setAnswer calls. Otherwise each parsed Answer is handed to
                // setAnswer in array order.
                JSONArray array = obj.getJSONArray(key.getKey());
                List<Answer> answers = AnswerParser.parse(array);
                for (Answer answer : answers) {
                    question.setAnswer(answer);
                }
                break;
            case KEY_UPDATED_AT:
                question.setUpdatedAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
                break;
            case KEY_IS_DELETED:
                question.setIsDeleted(intToBoolean(obj.getInt(key.getKey())));
                break;
            case KEY_IS_FAVORITE:
                question.setFavorite(intToBoolean(obj.getInt(key.getKey())));
                break;
            default:
                break;
        }
    }
}
