/*
 * Parses a comment list through AbstractCommentResponseDataList, then attaches the given parent
 * Event to each parsed Comment; rows are keyed by event_comment_id.
 */
package jp.garrator.couples.model.response;

import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Event;

import org.json.JSONObject;

public class EventCommentResponseDataList extends AbstractCommentResponseDataList {

    public EventCommentResponseDataList(Event parentEvent, JSONObject jsonObject) {
        super(jsonObject);

        // 親分イベントリスト情報を、コメントモデルに格納する.
        for (Comment comment : parsedData) {
            // parsedData is read only after the superclass constructor has run, so the parent is
            // set on whatever that constructor parsed.
            comment.setEvent(parentEvent);
        }
    }

    @Override
    public String getIdentityKey() {
        return "event_comment_id";
    }
}
