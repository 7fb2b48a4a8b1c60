/*
 * Stores comments in the "Comments" table, each tied to a question, event, photo, chat or talk
 * message. It also holds a parsed link list in memory that is not a column. setResponse takes the
 * identity and body from whichever typed id key the server JSON carries, then parses links.
 * saveData first saves any of those links not already in the database, then saves the comment.
 * Static finders list a talk message's comments and resolve one link of a comment through
 * CommentLink.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.parser.LinkParser;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Comments")
public class Comment extends Base {
    @Column(name = "Body")
    private String body;
    @Column(name = "Question", onDelete = Column.ForeignKeyAction.CASCADE)
    private Question question;
    @Column(name = "Event", onDelete = Column.ForeignKeyAction.CASCADE)
    private Event event;
    @Column(name = "Photo", onDelete = Column.ForeignKeyAction.CASCADE)
    private Photo photo;
    @Column(name = "Chat", onDelete = Column.ForeignKeyAction.CASCADE)
    private Chat chat;
    @Column(name = "TalkMessage", onDelete = Column.ForeignKeyAction.CASCADE)
    private TalkMessage talkMessage;
    private String linkUrl;
    private List<Link> linkList;

    /**
     * JSON keys read by setResponse. Each comment kind sends its id and body under its own pair of
     * keys, and links arrive under "link".
     */
    public static class ParamKeys {
        public static final String QUESTION_COMMENT_ID = "question_comment_id";
        public static final String QUESTION_COMMENT_BODY = "question_comment_body";
        public static final String EVENT_COMMENT_ID = "event_comment_id";
        public static final String EVENT_COMMENT_BODY = "event_comment_body";
        public static final String PHOTO_COMMENT_ID = "photo_comment_id";
        public static final String PHOTO_COMMENT_BODY = "photo_comment_body";
        public static final String CHAT_COMMENT_ID = "chat_comment_id";
        public static final String CHAT_COMMENT_BODY = "chat_comment_body";
        public static final String LINK = "link";
    }

    @Override
    public boolean setResponse(JSONObject map) {
        // The fields below are changed only when the base parse reports an update. Otherwise the
        // identity, body and links keep their previous values.
        boolean isUpdate = super.setResponse(map);

        if (isUpdate) {
            // Each id key is checked in turn and zero ids are skipped. If several are non-zero,
            // the last one wins: a map with question_comment_id 5 and chat_comment_id 9 ends with
            // identity 9 and the chat body.
            long identity = JsonUtil.getLong(map, ParamKeys.QUESTION_COMMENT_ID);
            if (identity != 0L) {
                this.identity = identity;
                this.body = JsonUtil.getString(map, ParamKeys.QUESTION_COMMENT_BODY);
            }

            identity = JsonUtil.getLong(map, ParamKeys.EVENT_COMMENT_ID);
            if (identity != 0L) {
                this.identity = identity;
                this.body = JsonUtil.getString(map, ParamKeys.EVENT_COMMENT_BODY);
            }

            identity = JsonUtil.getLong(map, ParamKeys.PHOTO_COMMENT_ID);
            if (identity != 0L) {
                this.identity = identity;
                this.body = JsonUtil.getString(map, ParamKeys.PHOTO_COMMENT_BODY);
            }

            identity = JsonUtil.getLong(map, ParamKeys.CHAT_COMMENT_ID);
            if (identity != 0L) {
                this.identity = identity;
                this.body = JsonUtil.getString(map, ParamKeys.CHAT_COMMENT_BODY);
            }
            // Link parsing
            JSONArray linkArray = JsonUtil.getJSONArray(map, ParamKeys.LINK);
            // A link may arrive as an array or as a single object, and a single parsed object is
            // wrapped in a one-element list. If neither form is present, linkList keeps its old
            // value rather than being cleared.
            if (linkArray != null) {
                linkList = LinkParser.parse(linkArray);
            } else {
                JSONObject linkObject = JsonUtil.getJSONObject(map, ParamKeys.LINK);
                if (linkObject != null) {
                    Link link = LinkParser.parse(linkObject);
                    if (link != null) {
                        linkList = new ArrayList<Link>();
                        linkList.add(link);
                    }
                }
            }
        }
        return isUpdate;
    }

    @Override
    public Long saveData() {
        // Saves only links whose identity is not found locally, so existing link rows are not
        // overwritten. These links are saved before the comment row.
        if (linkList != null) {
            for (Link link:linkList) {
                Link dbData = Link.findByIdentity(link.getIdentity());
                if (dbData == null) {
                    link.save();
                }
            }
        }
        return super.saveData();
    }

    public String getBody() {
        return body;
    }

    public Chat getChat() {
        return chat;
    }

    public Event getEvent() {
        return event;
    }

    public Photo getPhoto() {
        return photo;
    }

    public Question getQuestion() {
        return question;
    }

    public TalkMessage getTalkMessage() {
        return talkMessage;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setTalkMessage(TalkMessage talkMessage) {
        this.talkMessage = talkMessage;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }


    public List<Link> getLinkList() {
        return linkList;
    }

    public void setLinkList(List<Link> linkList) {
        this.linkList = linkList;
    }

    /**
     * talkMessage must not be null. The query matches its local id and returns non-deleted
     * comments oldest first.
     */
    public static List<Comment> findComments(TalkMessage talkMessage) {
        return new Select().from(Comment.class).where("TalkMessage = ? AND IsDeleted = ?", talkMessage.getId(), 0)
                .orderBy("CreatedAt ASC")
                .execute();
    }

    public static Comment findByIdentity(long identity) {
        return new Select().from(Comment.class).where("Identity = ?",identity).executeSingle();
    }

    /**
     * Returns only the first entry of CommentLink's result, which is ordered newest first. It
     * returns null when the comment is missing or soft-deleted locally, or when it has no links.
     */
    public static Link findAllLinks(Comment comment) {
        List<Link> linkList = CommentLink.findLinkByCommentIdentity(comment.getIdentity());
        if (linkList != null && linkList.size() > 0) {
            return linkList.get(0);
        }
        return null;
    }
}
