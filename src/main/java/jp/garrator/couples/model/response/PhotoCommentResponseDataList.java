/*
 * Parses a comment list through AbstractCommentResponseDataList, then attaches the given parent
 * Photo to each parsed Comment; rows are keyed by photo_comment_id.
 */
package jp.garrator.couples.model.response;

import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Photo;

import org.json.JSONObject;

public class PhotoCommentResponseDataList extends AbstractCommentResponseDataList {

    public PhotoCommentResponseDataList(Photo parentPhoto, JSONObject jsonObject) {
        super(jsonObject);

        // 親分写真リスト情報を、コメントモデルに格納する.
        for (Comment comment : parsedData) {
            comment.setPhoto(parentPhoto);
        }
    }

    @Override
    public String getIdentityKey() {
        return "photo_comment_id";
    }
}
