/*
 * Parses JSON arrays of comments that belong to a question, an event, a photo or a chat message
 * into Comment records and stores them. For each element, a kind-specific id key is used to find a
 * stored comment or to create one, and each field is copied in its own try so that bad fields are
 * skipped. Question, event and chat comments also carry links, and commentUpdate saves these
 * comments and rebuilds their CommentLink rows inside one transaction. Photo comments have no link
 * key and are saved without touching links. commentUpdate and parsePhotoComments are static
 * synchronized, so they share the class lock, while the parsing steps run without it.
 */
package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.TalkMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

    /**
     * Elements that are not JSON objects are dropped. An empty array still opens and commits an
     * empty transaction in commentUpdate.
     */
    public static List<Comment> parseQuestionComments(JSONArray params, Question question) {
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                comments.add(parseQuestionComment(param, question));
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        commentUpdate(comments);
        return comments;
    }

    /**
     * Looks up an existing comment by question_comment_id, read as a long. The question is
     * attached only when a new comment is created. A stored comment keeps whatever question it
     * already had.
     */
    private static Comment parseQuestionComment(JSONObject param, Question question) {
        Comment comment = null;
        try {
            long questionCommentId = param.getLong(QuestionCommentParams.QUESTION_COMMENT_ID.getKey());
            comment = Comment.findByIdentity(questionCommentId);
        } catch (JSONException e) {
            // 握り潰す
        }

        if (comment == null) {
            comment = new Comment();
            comment.setQuestion(question);
        }

        for (QuestionCommentParams key : QuestionCommentParams.values()) {
            try {
                setQuestionCommentParams(param, key, comment);
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        return comment;
    }

    /**
     * Same flow as parseQuestionComments, with the event comment keys and the event as the parent.
     */
    public static List<Comment> parseEventComments(JSONArray params, Event event) {
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                comments.add(parseEventComment(param, event));
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        commentUpdate(comments);
        return comments;

    }

    /**
     * Mirrors parseQuestionComment but reads event_comment_id. The event is set only on a newly
     * created comment.
     */
    private static Comment parseEventComment(JSONObject param, Event event) {
        Comment comment = null;
        try {
            long eventCommentId = param.getLong(EventCommentParams.EVENT_COMMENT_ID.getKey());
            comment = Comment.findByIdentity(eventCommentId);
        } catch (JSONException e) {
            // 握り潰す
        }

        if (comment == null) {
            comment = new Comment();
            comment.setEvent(event);
        }
        for (EventCommentParams key : EventCommentParams.values()) {
            try {
                setEventCommentParams(param, key, comment);
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        return comment;
    }

    /**
     * Unlike the other entry points, this one saves inside its own transaction and skips
     * commentUpdate, so no CommentLink rows are read or written. If a save throws, the transaction
     * ends without being marked successful and the exception propagates.
     */
    synchronized public static List<Comment> parsePhotoComments(JSONArray params, Photo photo) {
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                comments.add(parsePhotoComment(param, photo));
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        ActiveAndroid.beginTransaction();
        try {
            for (Base base : comments) {
                base.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return comments;
    }

    /**
     * Reads photo_comment_id to find a stored comment.
     */
    private static Comment parsePhotoComment(JSONObject param, Photo photo) {
        Comment comment = null;
        try {
            long photoCommentId = param.getLong(PhotoCommentParams.PHOTO_COMMENT_ID.getKey());
            comment = Comment.findByIdentity(photoCommentId);
        } catch (JSONException e) {
            // 握り潰す
        }
        if (comment == null) {
            comment = new Comment();
        }
        // The photo is set on every comment, including one loaded from storage, so a stored
        // comment is moved to the given photo.
        comment.setPhoto(photo);
        for (PhotoCommentParams key : PhotoCommentParams.values()) {
            try {
                setPhotoCommentParams(param, key, comment);
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        return comment;

    }

    /**
     * Same flow as parseQuestionComments, with the chat comment keys and the talk message as the
     * parent.
     */
    public static List<Comment> parseChatComments(JSONArray params, TalkMessage talkMessage) {
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject param = params.getJSONObject(i);
                comments.add(parseChatComment(param, talkMessage));
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        commentUpdate(comments);
        return comments;
    }

    /**
     * Reads chat_comment_id as a long to find a stored comment. A new comment gets the talk
     * message at once.
     */
    private static Comment parseChatComment(JSONObject param, TalkMessage talkMessage) {
        Comment comment = null;
        try {
            long chatCommentId = param.getLong(ChatCommentParams.CHAT_COMMENT_ID.getKey());
            comment = Comment.findByIdentity(chatCommentId);
        } catch (JSONException e) {
            // 握り潰す
        }

        if (comment == null) {
            comment = new Comment();
            comment.setTalkMessage(talkMessage);
        }
        // A stored comment whose getChat() is non-null is also given the passed talk message. A
        // stored comment whose getChat() is null keeps its current one.
        if (comment.getChat() != null) {
            comment.setTalkMessage(talkMessage);
        }
        for (ChatCommentParams key : ChatCommentParams.values()) {
            try {
                setChatCommentParams(param, key, comment);
            } catch (JSONException e) {
                // 握りつぶす
            }
        }
        return comment;
    }

    /**
     * Runs the question, event and chat saves in one transaction. Each comment is saved first, and
     * then its CommentLink rows are made to match its link list.
     */
    synchronized private static void commentUpdate(List<Comment> comments) {
        ActiveAndroid.beginTransaction();
        try {
            for (Base base : comments) {
                base.save();
                // Every CommentLink row for this comment identity is removed before the new list
                // is written. A comment whose link list is null or empty therefore ends with no
                // CommentLink rows.
                List<Link> deleteLinks = CommentLink.findLinkByCommentIdentity(base.getIdentity());
                if (deleteLinks != null) {
                    for (Link link : deleteLinks) {
                        CommentLink.deleteByCommentAndLinkIdentity(base.getIdentity(), link.getIdentity());
                    }
                }
                // The loop variable is typed Base, so it is cast back to Comment to read the link
                // list that the LINK case set.
                List<Link> linkList = ((Comment) base).getLinkList();
                if (linkList != null && linkList.size() > 0) {
                    for (Link link : linkList) {
                        // Find-or-create keyed on the pair of comment identity and link identity.
                        // Both ids are then written and the row is saved, so a link listed twice
                        // is stored once.
                        CommentLink commentLink = CommentLink.findByCommentAndLinkIdentity(base.getIdentity(),
                                link.getIdentity());
                        if (commentLink == null) {
                            commentLink = new CommentLink();
                        }
                        commentLink.setCommentIdentity(base.getIdentity());
                        commentLink.setLinkIdentity(link.getIdentity());
                        commentLink.save();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Only exactly 1 maps to true. For example, "is_from_me": 2 gives false.
     */
    private static boolean intToBoolean(int value) {
        return value == 1;
    }

    /**
     * Called once per enum value. A JSONException from a missing or mistyped key reaches the
     * caller's catch, and the field keeps its previous value.
     */
    private static void setQuestionCommentParams(JSONObject param, QuestionCommentParams key, Comment comment) throws JSONException {
        switch (key) {
            case QUESTION_COMMENT_ID: {
                comment.setIdentity(param.getLong(key.getKey()));
                break;
            }
            case QUESTION_COMMENT_BODY: {
                comment.setBody(param.getString(key.getKey()));
                break;
            }
            case CREATED_AT:
                // The long from created_at is turned into a date by Base.dateFromUnixTime.
                // updated_at below is handled the same way.
                comment.setCreatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case UPDATED_AT:
                comment.setUpdatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case IS_FROM_ME:
                comment.setFromMe(intToBoolean(param.getInt(key.getKey())));
                break;
            case IS_DELETED: {
                comment.setIsDeleted(intToBoolean(param.getInt(key.getKey())));
                break;
            }
            // The link value decides the list. A JSON array becomes the list returned by
            // LinkParser. A single JSON object is parsed, saved here, and wrapped in a one-element
            // list. An absent key sets the list to null. A value of any other type makes
            // getJSONObject throw, and the list stays unchanged.
            case LINK: {
                // optJSONArray returns null when the value is not an array, which sends a single
                // object to the has() branch.
                JSONArray linkJsonArray = param.optJSONArray(key.getKey());
                JSONObject linkJsonObject;
                if (linkJsonArray != null) {
                    List<Link> linkList = LinkParser.parse(linkJsonArray);
                    comment.setLinkList(linkList);
                } else if (param.has(key.getKey())) {
                    linkJsonObject = param.getJSONObject(key.getKey());
                    Link link = LinkParser.parse(linkJsonObject);
                    // A null result from LinkParser leaves the link list untouched instead of
                    // clearing it.
                    if (link != null) {
                        link.save();
                        List<Link> linkList = new ArrayList<Link>();
                        linkList.add(link);
                        comment.setLinkList(linkList);
                    }
                } else {
                    // A null list makes commentUpdate delete this comment's stored CommentLink
                    // rows and add none.
                    comment.setLinkList(null);
                }
                break;
            }
        }
    }

    /**
     * Same field handling as setQuestionCommentParams, including the three-way link case, applied
     * to the event comment keys.
     */
    private static void setEventCommentParams(JSONObject param, EventCommentParams key, Comment comment) throws JSONException {
        switch (key) {
            case EVENT_COMMENT_ID: {
                comment.setIdentity(param.getLong(key.getKey()));
                break;
            }
            case EVENT_COMMENT_BODY: {
                comment.setBody(param.getString(key.getKey()));
                break;
            }
            case CREATED_AT:
                comment.setCreatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case UPDATED_AT:
                comment.setUpdatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case IS_FROM_ME:
                comment.setFromMe(intToBoolean(param.getInt(key.getKey())));
                break;
            case IS_DELETED: {
                comment.setIsDeleted(intToBoolean(param.getInt(key.getKey())));
                break;
            }
            case LINK: {
                JSONArray linkJsonArray = param.optJSONArray(key.getKey());
                JSONObject linkJsonObject;
                if (linkJsonArray != null) {
                    List<Link> linkList = LinkParser.parse(linkJsonArray);
                    comment.setLinkList(linkList);
                } else if (param.has(key.getKey())) {
                    linkJsonObject = param.getJSONObject(key.getKey());
                    Link link = LinkParser.parse(linkJsonObject);
                    if (link != null) {
                        link.save();
                        List<Link> linkList = new ArrayList<Link>();
                        linkList.add(link);
                        comment.setLinkList(linkList);
                    }
                } else {
                    comment.setLinkList(null);
                }
                break;
            }
        }
    }

    /**
     * Has no LINK case, which matches PhotoCommentParams having no link key.
     */
    private static void setPhotoCommentParams(JSONObject param, PhotoCommentParams key, Comment comment) throws JSONException {
        switch (key) {
            case PHOTO_COMMENT_ID: {
                comment.setIdentity(param.getLong(key.getKey()));
                break;
            }
            case PHOTO_COMMENT_BODY: {
                comment.setBody(param.getString(key.getKey()));
                break;
            }
            case CREATED_AT:
                comment.setCreatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case UPDATED_AT:
                comment.setUpdatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case IS_FROM_ME:
                comment.setFromMe(intToBoolean(param.getInt(key.getKey())));
                break;
            case IS_DELETED: {
                comment.setIsDeleted(intToBoolean(param.getInt(key.getKey())));
                break;
            }
        }
    }

    /**
     * Same field handling as setQuestionCommentParams, applied to the chat comment keys.
     */
    private static void setChatCommentParams(JSONObject param, ChatCommentParams key, Comment comment) throws JSONException {
        switch (key) {
            case CHAT_COMMENT_ID: {
                comment.setIdentity(param.getLong(key.getKey()));
                break;
            }
            case CHAT_COMMENT_BODY: {
                comment.setBody(param.getString(key.getKey()));
                break;
            }
            case CREATED_AT:
                comment.setCreatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case UPDATED_AT:
                comment.setUpdatedAt(Base.dateFromUnixTime(param.getLong(key.getKey())));
                break;
            case IS_FROM_ME:
                comment.setFromMe(intToBoolean(param.getInt(key.getKey())));
                break;
            case IS_DELETED: {
                comment.setIsDeleted(intToBoolean(param.getInt(key.getKey())));
                break;
            }
            case LINK: {
                JSONArray linkJsonArray = param.optJSONArray(key.getKey());
                JSONObject linkJsonObject;
                if (linkJsonArray != null) {
                    List<Link> linkList = LinkParser.parse(linkJsonArray);
                    comment.setLinkList(linkList);
                } else if (param.has(key.getKey())) {
                    linkJsonObject = param.getJSONObject(key.getKey());
                    Link link = LinkParser.parse(linkJsonObject);
                    if (link != null) {
                        link.save();
                        List<Link> linkList = new ArrayList<Link>();
                        linkList.add(link);
                        comment.setLinkList(linkList);
                    }
                } else {
                    comment.setLinkList(null);
                }
                break;
            }
        }
    }

    /**
     * The id key comes first, so the parsed identity is set before the other fields are copied.
     */
    private enum QuestionCommentParams {
        QUESTION_COMMENT_ID("question_comment_id"),
        QUESTION_COMMENT_BODY("question_comment_body"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted"),
        LINK("link");
        private String mKey;

        private QuestionCommentParams(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private enum EventCommentParams {
        EVENT_COMMENT_ID("event_comment_id"),
        EVENT_COMMENT_BODY("event_comment_body"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted"),
        LINK("link");
        private String mKey;

        private EventCommentParams(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Has no link entry, so photo comments never change link lists.
     */
    private enum PhotoCommentParams {
        PHOTO_COMMENT_ID("photo_comment_id"),
        PHOTO_COMMENT_BODY("photo_comment_body"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted");
        private String mKey;

        private PhotoCommentParams(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    private enum ChatCommentParams {
        CHAT_COMMENT_ID("chat_comment_id"),
        CHAT_COMMENT_BODY("chat_comment_body"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        IS_FROM_ME("is_from_me"),
        IS_DELETED("is_deleted"),
        LINK("link");
        private String mKey;

        private ChatCommentParams(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

}
