/*
 * Response list for Comment rows that also keeps the Link rows each comment carries and the
 * CommentLink join rows tying them together. The base class builds the comments, and getLinkList
 * feeds their links to the base save. save here then rebuilds the join rows for the comments that
 * changed.
 */
package jp.garrator.couples.model.response;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.Link;

import org.json.JSONObject;

public abstract class AbstractCommentResponseDataList extends AbstractResponseDataList<Comment> {

    public AbstractCommentResponseDataList(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public Class<Comment> getTableClass() {
        return Comment.class;
    }

    @Override
    public Comment createModelInstance() {
        return new Comment();
    }

    /**
     * Flattens the links of all parsed comments, changed or not, in response order. Duplicates are
     * left in, because saveLink in the base class drops repeated identities.
     */
    @Override
    protected List<Link> getLinkList() {
        List<Link> linkList = new ArrayList<>();
        for (Comment comment : parsedData) {
            List<Link> commentLinkListLink = comment.getLinkList();
            if (commentLinkListLink != null) {
                for (Link link : commentLinkListLink) {
                    linkList.add(link);
                }
            }
        }
        return linkList;
    }

    @Override
    public void save() {
        // The base save runs first and writes the links and the changed comments. It also removes
        // repeated identities from parsedUpdatedData, so each comment's join rows are rebuilt once
        // below.
        super.save();
        List<CommentLink> commentLinkList = new ArrayList<>();
        for (Comment comment : parsedUpdatedData) {
            // Every join row currently stored for the comment is deleted one by one before the new
            // ones are built, so links the comment no longer carries lose their join rows. These
            // deletions run before and outside the transaction below.
            List<Link> deleteLinks = CommentLink.findLinkByCommentIdentity(comment.getIdentity());
            if (deleteLinks != null) {
                for (Link link : deleteLinks) {
                    CommentLink.deleteByCommentAndLinkIdentity(comment.getIdentity(), link.getIdentity());
                }
            }
            List<Link> linkList = comment.getLinkList();
            // A comment with no links keeps no join rows after the deletions above.
            if (linkList != null && linkList.size() > 0) {
                for (Link link : linkList) {
                    CommentLink commentLink = CommentLink.findByCommentAndLinkIdentity(comment.getIdentity(), link.getIdentity());
                    if (commentLink == null) {
                        commentLink = new CommentLink();
                    }
                    commentLink.setCommentIdentity(comment.getIdentity());
                    commentLink.setLinkIdentity(link.getIdentity());
                    commentLinkList.add(commentLink);
                }
            }
        }

        // All new or reused join rows are written together; if one save throws, endTransaction
        // runs without the success mark.
        ActiveAndroid.beginTransaction();
        try {
            for (CommentLink commentLink : commentLinkList) {
                commentLink.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
