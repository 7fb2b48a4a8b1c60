/*
 * Parses a comment list through AbstractCommentResponseDataList, then attaches the given parent
 * TalkMessage to each parsed Comment; rows are keyed by chat_comment_id.
 */
package jp.garrator.couples.model.response;

import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.TalkMessage;

import org.json.JSONObject;

public class TalkMessageCommentResponseDataList extends AbstractCommentResponseDataList {

    public TalkMessageCommentResponseDataList(TalkMessage parentTalk, JSONObject jsonObject) {
        super(jsonObject);

        // 親話題情報を、コメントモデルに格納する.
        for (Comment comment : parsedData) {
            comment.setTalkMessage(parentTalk);
        }
    }

    @Override
    public String getIdentityKey() {
        return "chat_comment_id";
    }
}
