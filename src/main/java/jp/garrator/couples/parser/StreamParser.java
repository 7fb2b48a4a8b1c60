/*
 * Turns an array of timeline items into Stream records, each wrapping a photo, event, chat message
 * or answered question parsed by that type's own parser. parse(JSONObject) first looks for an
 * existing Stream by a type-specific identity plus the type string. setParam then applies target
 * and type. The type branch parses the wrapped item, copies its identity, date and deleted flag
 * onto the stream, and saves the stream.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamParser {

    private static final String QUESTION_ID = "question_id";
    private static final String EVENT_ID = "event_id";
    private static final String PHOTO_ID = "photo_id";
    private static final String CHAT_DISPLAY_AT = "display_at";

    private enum StreamParamKeys {
        TARGET("target"),
        TYPE("type");

        private String mKey;

        StreamParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Does not save the stream itself; only the type branches in setParam do. A recurring event or
     * an unhandled type therefore comes back as an unsaved Stream.
     */
    private static Stream parse(JSONObject data) {
        // Get existing or new stream
        Stream stream = null;
        try {
            String streamType = data.getString(StreamParamKeys.TYPE.getKey());
            long identity = 0;
            // The identity key depends on the stream type
            switch (Stream.Type.valueOf(streamType.toUpperCase())) {
                case PHOTO:
                    identity = data.getLong(PHOTO_ID);
                    break;
                case EVENTS:
                    identity = data.getLong(EVENT_ID);
                    break;
                case CHAT:
                    // For chat, the lookup identity is the millisecond value of the Date built
                    // from display_at. setParam later stores talkMessage.getDisplayAt().getTime()
                    // as the identity, in the same millisecond form.
                    Date displayAt = Base.dateFromUnixTime(data
                            .getDouble(CHAT_DISPLAY_AT));
                    identity = displayAt.getTime();
                    break;
                case ANSWERS:
                    identity = data.getLong(QUESTION_ID);
                    break;
                default:
                    break;
            }
            stream = Stream.findByIdentity(identity, streamType);
        } catch (JSONException e) {
            // do nothing
        }

        // Also reached when the type or id key is missing, because the JSONException jumps past
        // the lookup.
        if (stream == null) {
            stream = new Stream();
        }

        for (StreamParamKeys key : StreamParamKeys.values()) {
            try {
                setParam(data, key, stream);
            } catch (JSONException e) {
                // do nothing
            }
        }

        return stream;
    }

    /**
     * Static and synchronized, so concurrent batches take turns on the StreamParser class lock.
     * Each element has its own try, so a non-object element is skipped and later ones still parse.
     * Unsaved streams are still included in the result.
     */
    public static synchronized List<Stream> parse(JSONArray data) {
        List<Stream> streams = new ArrayList<Stream>();

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject pJson = data.getJSONObject(i);
                Stream stream = parse(pJson);
                streams.add(stream);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return streams;
    }

    /**
     * TARGET runs before TYPE because of enum order, so the saves in TYPE store the target. If TYPE fails, target is still set.
     */
    private static void setParam(JSONObject obj, StreamParamKeys key, Stream stream) throws JSONException {
        switch (key) {
            case TYPE:
                stream.setStreamType(obj.getString(key.getKey()));
                switch (stream.getStreamType()) {
                    case PHOTO:
                        Photo photo = PhotoParser.parse(obj);
                        stream.setIdentity(photo.getIdentity());
                        stream.setIsDeleted(photo.isDeleted());
                        // The date falls back in order: taken time, then updated time, then
                        // created time. For example, a photo with no taken time but an update time
                        // is dated by the update.
                        if (photo.getTakenAt() != null)
                            stream.setDate(photo.getTakenAt());
                        else if (photo.getUpdatedAt() != null)
                            stream.setDate(photo.getUpdatedAt());
                        else
                            stream.setDate(photo.getCreatedAt());
                        // The stream is saved before photo.setStream, so the photo is linked to a
                        // stored stream.
                        stream.save();
                        photo.setStream(stream);
                        photo.save();
                        break;
                    case EVENTS:
                        Event event = EventParser.parse(obj);
                        // Recurring events are not saved here, and the stream is neither filled
                        // nor saved, though it is still returned.
                        if (!event.isRecurringEvent()) {
                            event.save();
                            stream.setEvent(event);
                            stream.setIdentity(event.getIdentity());
                            stream.setDate(event.getStartAt());
                            stream.setIsDeleted(event.isDeleted());
                            stream.save();
                        }
                        break;
                    case CHAT:
                        TalkMessage talkMessage = TalkMessageParser.parseTalkMessage(obj, TalkMessage.MessageUpdatedByFlags.FAVORITES);
                        stream.setTalkMessage(talkMessage);
                        stream.setIdentity(talkMessage.getDisplayAt().getTime());
                        stream.setDate(talkMessage.getDisplayAt());
                        stream.save();
                        talkMessage.setUpdatedByStreams(true);
                        talkMessage.save();
                        break;
                    case ANSWERS:
                        Question question = QuestionParser.parse(obj);

                        // Reloads the stored question by the parsed identity, so the stream links
                        // to the instance findByIdentity returns rather than to the freshly parsed
                        // object.
                        question = Question.findByIdentity(question.getIdentity());

                        stream.setQuestion(question);
                        stream.setIsDeleted(question.isDeleted());
                        //use question id as identity key
                        stream.setIdentity(question.getIdentity());
                        stream.setDate(question.getUpdatedAt());
                        stream.save();
                        break;
                    default:
                        break;
                }

                break;
            case TARGET:
                stream.setTarget(obj.getString(key.getKey()));
                break;
            default:
                break;
        }
    }
}
