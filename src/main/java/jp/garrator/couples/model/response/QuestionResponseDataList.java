/*
 * Parses a question list response into Question models keyed by question_id. The two extra
 * constructors tag each parsed question with the requested category or type, add each question
 * whose tag changed to parsedUpdatedData, and store the response time in shared preferences under
 * the category key or the type string.
 */
package jp.garrator.couples.model.response;

import android.content.Context;

import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Question;

import org.json.JSONObject;

public class QuestionResponseDataList extends AbstractResponseDataList<Question> {

    public QuestionResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    public QuestionResponseDataList(Context context, Question.Category category, JSONObject jsonObject) {
        super(jsonObject);

        // A question counts as changed when it has no category or its category id differs; for
        // example a stored category id 2 with a request for id 3 is reassigned to 3 and queued.
        for (Question question: parsedData) {
            // カテゴリーが変化したか確認.
            if (question.getQuestionCategory() == null
                    || question.getQuestionCategory().getId() != category.getId()) {
                // カテゴリーの IDを変更したため、更新用データ一覧に登録.
                question.setQuestionCategory(category);

                parsedUpdatedData.add(question);
            }
        }

        // 今回の取得レスポンス日付を保存.
        SharedPreferencesHelper.save(context, category.getKey(), getResponseAt());
    }

    public QuestionResponseDataList(Context context, Question.Type type, JSONObject jsonObject) {
        super(jsonObject);

        // Types are compared by their type string rather than by id; a question with no type is
        // always retagged and queued.
        for (Question question: parsedData) {
            // タイプが変化したか確認.
            if (question.getQuestionType() == null
                    || !question.getQuestionType().getType().equals(type.getType())) {
                // タイプを変更したため、更新用データ一覧に登録.
                question.setQuestionType(type);

                parsedUpdatedData.add(question);
            }
        }

        // 今回の取得レスポンス日付を保存.
        SharedPreferencesHelper.save(context, type.getType(), getResponseAt());
    }

    @Override
    public Class<Question> getTableClass() {
        return Question.class;
    }

    @Override
    public Question createModelInstance() {
        return new Question();
    }

    @Override
    public String getIdentityKey() {
        return "question_id";
    }

    @Override
    protected List<Link> getLinkList() {
        return null;
    }
}
