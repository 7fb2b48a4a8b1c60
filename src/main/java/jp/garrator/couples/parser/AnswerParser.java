/*
 * Turns an array of answer JSON objects into saved Answer records. Each element is matched to a
 * stored answer by answer_id, or a new Answer is made. Every key is then copied in its own try, so
 * a missing or mistyped value leaves only that field unchanged, and the answer is saved at once.
 * Elements that are not JSON objects are skipped without stopping the rest.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerParser {
    private enum AnswerParamKeys {
        ANSWER_ID("answer_id"),
        ANSWER_BODY("answer_body"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted");

        private String mKey;

        AnswerParamKeys(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }
    }

    /**
     * Saves each answer as soon as it is filled, so earlier elements stay saved even if later ones
     * are skipped.
     */
    private static Answer parse(JSONObject object) {
        Answer answer = null;

        try {
            long answerId = object.getLong(AnswerParamKeys.ANSWER_ID.getKey());
            answer = Answer.findByIdentity(answerId);
        } catch (JSONException ignored) {
        }

        if (answer == null) {
            answer = new Answer();
        }

        for (AnswerParamKeys key : AnswerParamKeys.values()) {
            try {
                setParam(object, key, answer);
            } catch (JSONException ignored) {

            }
        }

        answer.save();

        return answer;
    }

    /**
     * An empty array gives an empty list; skipped elements leave no placeholder in it.
     */
    public static List<Answer> parse(JSONArray response) {
        List<Answer> answers = new ArrayList<>();
        int responseIndex = 0;

        while (responseIndex < response.length()) {
            try {
                JSONObject object = response.getJSONObject(responseIndex);

                Answer answer = parse(object);

                answers.add(answer);
            } catch (JSONException ignored) {

            }
            responseIndex++;
        }

        return answers;
    }

    private static boolean intToBoolean(int i) {
        return i == 1;
    }

    private static void setParam(JSONObject object, AnswerParamKeys key, Answer answer) throws JSONException {
        switch (key) {
            case ANSWER_ID:
                answer.setIdentity(object.getInt(key.getKey()));
                break;

            case ANSWER_BODY:
                answer.setBody(object.getString(key.getKey()));
                break;

            case UPDATED_AT:
                // updated_at is read as an int before conversion by Base.dateFromUnixTime.
                answer.setUpdatedAt(Base.dateFromUnixTime(object.getInt(key.getKey())));
                break;

            case IS_FROM_ME:
                // is_from_me and is_deleted both go through intToBoolean, so only 1 is true.
                answer.setFromMe(intToBoolean(object.getInt(key.getKey())));
                break;

            case IS_DELETED:
                answer.setIsDeleted(intToBoolean(object.getInt(key.getKey())));
                break;
        }
    }

}
