/*
 * Parses a comment list through AbstractCommentResponseDataList, then attaches the given parent
 * Question to each parsed Comment; rows are keyed by question_comment_id.
 */
package jp.garrator.couples.model.response;

import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Question;

import org.json.JSONObject;

public class QuestionCommentResponseDataList extends AbstractCommentResponseDataList {

    public QuestionCommentResponseDataList(Question parentQuestion, JSONObject jsonObject) {
        super(jsonObject);

        // 親分質問リスト情報を、コメントモデルに格納する.
        for (Comment comment : parsedData) {
            comment.setQuestion(parentQuestion);
        }
    }

    @Override
    public String getIdentityKey() {
        return "question_comment_id";
    }
}
