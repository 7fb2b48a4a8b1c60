package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.EventChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds EventChannel rows from server JSON, updating the stored row with the same calendar id
 * when one exists.
 */
public class EventChannelParser extends BaseParser {

    public enum DataType {
        ALL,
        BANNER,
        RECOMMEND,
        SUBSCRIBE,
        PACKAGE,
        SINGLE,
    }

    private enum EventChannelParamKeys {

        KEY_CALENDAR_ID("calendar_id"),
        KEY_CALENDAR_TITLE("calendar_title"),
        KEY_CALENDAR_DESCRIPTION1("calendar_description1"),
        KEY_CALENDAR_DESCRIPTION2("calendar_description2"),
        KEY_LATEST_EVENTS("latest_events"),
        KEY_COVER_IMAGE_URL("cover_image_url"),
        KEY_MEDIUM_ICON_IMAGE_URL("medium_icon_image_url"),
        KEY_SMALL_ICON_IMAGE_URL("small_icon_image_url"),
        KEY_IS_SUBSCRIBED("is_subscribed"),
        IS_DELETED("is_deleted"),
        KEY_LINK_URL("link_url"),
        EVENT_REMINDER_TO_ME("event_reminder_to_me"),
        EVENT_REMINDER_TO_PARTNER("event_reminder_to_partner"),
        EVENT_REMINDER_MINUTES("event_reminder_minutes"),
        ;

        private String mKey;

        EventChannelParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Parses each element in order. The first element that is not a JSON object ends the loop, and
     * only the channels parsed before it are returned. An empty array gives an empty list.
     */
    public static List<EventChannel> parse(JSONArray jsonArray,DataType type) {
        List<EventChannel> eventCalendarList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                EventChannel eventCalendar = parse(jsonObject,type);
                eventCalendarList.add(eventCalendar);
            }
        } catch (JSONException e) {
        }

        return eventCalendarList;
    }

    /**
     * Synchronized on the class so the find, create and save steps of two concurrent calls do not
     * interleave and both insert a channel for the same id.
     */
    public synchronized static EventChannel parse(JSONObject jsonObject, DataType type) {
        EventChannel eventChannel = null;

        try {
            // Without a readable calendar_id the lookup is skipped and a new channel is created.
            long channelIdentity = jsonObject.getLong(EventChannelParamKeys.KEY_CALENDAR_ID.getKey());
            eventChannel = EventChannel.findByIdentity(channelIdentity);
        } catch (JSONException e) {
        }

        if(eventChannel == null){
            eventChannel = new EventChannel();
        }

        EventChannelParamKeys[] paramKeysValues = EventChannelParamKeys.values();
        // Each key is read on its own. A missing or mistyped key keeps the channel's current
        // value, which on a reused row is the stored one.
        for (EventChannelParamKeys key : paramKeysValues) {
            try {
                setParam(eventChannel, jsonObject, key);
            } catch (JSONException e) {
            }
        }

        // Only ALL and RECOMMEND change the recommended flag. Every other type keeps the stored
        // flag, or the default of a new channel.
        switch (type){
            case ALL:
                eventChannel.setIsRecommended(false);
                break;
            case RECOMMEND:
                eventChannel.setIsRecommended(true);
                break;
        }
        eventChannel.save();
        return eventChannel;
    }

    private static void setParam(EventChannel eventChannel, JSONObject jsonObject, EventChannelParamKeys key) throws JSONException {
        switch (key) {
            case KEY_CALENDAR_ID:
                eventChannel.setIdentity(jsonObject.getLong(key.getKey()));
                break;
            case KEY_CALENDAR_TITLE:
                eventChannel.setTitle(jsonObject.getString(key.getKey()));
                break;
            case KEY_CALENDAR_DESCRIPTION1:
                eventChannel.setDescription1(jsonObject.getString(key.getKey()));
                break;
            case KEY_CALENDAR_DESCRIPTION2:
                eventChannel.setDescription2(jsonObject.getString(key.getKey()));
                break;
            // The nested events are saved by EventParser in its own transaction before this
            // channel is saved. The returned list is not attached to the channel here.
            case KEY_LATEST_EVENTS:
                JSONArray jsonArray = jsonObject.getJSONArray(key.getKey());
                EventParser.parse(jsonArray);
                break;
            case KEY_COVER_IMAGE_URL:
                eventChannel.setCoverImageUrl(jsonObject.getString(key.getKey()));
                break;
            case KEY_MEDIUM_ICON_IMAGE_URL:
                eventChannel.setMediumIconImageUrl(jsonObject.getString(key.getKey()));
                break;
            case KEY_SMALL_ICON_IMAGE_URL:
                eventChannel.setSmallIconImageUrl(jsonObject.getString(key.getKey()));
                break;
            case KEY_IS_SUBSCRIBED:
                eventChannel.setIsSubscribed(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case IS_DELETED:
                eventChannel.setIsDeleted(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case KEY_LINK_URL:
                eventChannel.setLinkUrl(jsonObject.getString(key.getKey()));
                break;
            case EVENT_REMINDER_TO_ME:
                eventChannel.setEventReminderToMe(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case EVENT_REMINDER_TO_PARTNER:
                eventChannel.setEventReminderToPartner(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case EVENT_REMINDER_MINUTES:
                eventChannel.setEventReminderMinutes(jsonObject.getInt(key.getKey()));
                break;

        }
    }
}
