package jp.garrator.couples.parser;

import com.garrator.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Link;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns event JSON into Event rows and keeps the event-to-link table in step with each event's
 * links.
 */
public class EventParser {

    /**
     * イベントパラメータのキー名
     */
    private enum EventParamKeys {

        EVENT_ID("event_id"),
        IS_DELETED("is_deleted"),
        IS_FROM_ME("is_from_me"),
        EVENT_TYPE("event_type"),
        EVENT_TITLE("event_title"),
        EVENT_BODY("event_body"),
        IS_ALL_DAY("is_all_day"),
        REPEAT_FREQUENCY("repeat_frequency"),
        REPEAT_END_AT("repeat_end_at"),
        IS_MEMORIAL("is_memorial"),
        IS_DEFAULT("is_default"),
        START_AT("start_at"),
        START_AT_TEXT("start_at_text"),
        ORIGINAL_START_AT("original_start_at_text"),
        END_AT("end_at"),
        END_AT_TEXT("end_at_text"),
        COMMENT_COUNT("comments_count"),
        CREATED_AT("created_at"),
        IS_FAVORITE("is_favorite"),
        LINK("link"),
        LOCATION("location"),
        EVENT_COLOR_ID("event_color_id"),
        EVENT_REMINDER_TO_ME("event_reminder_to_me"),
        EVENT_REMINDER_TO_PARTNER("event_reminder_to_partner"),
        EVENT_REMINDER_MINUTES("event_reminder_minutes"),
        RECURRENCE("recurrence"),
        RECURRING_EVENT_ID("recurring_event_id"),
        CALENDAR_ID("calendar_id"),
        UPDATED_AT("updated_at"),
        IMAGE_URL("image_url"),
        IS_ONE_BASED_COUNT("is_one_based_count"),
        SHOW_IN_PROFILE("show_in_profile"),
        ;

        private String mKey;

        EventParamKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * イベントパース
     */
    public static Event parse(JSONObject jsonObject) {

        // Reuses the stored event with the same event_id, otherwise starts a new one. This method
        // does not save; the array overload does.
        Event event = null;
        try {
            long eventId = jsonObject.getLong(EventParamKeys.EVENT_ID.getKey());
            event = Event.findByIdentity(eventId);
        } catch (JSONException e1) {
        }
        if(event == null){
            event = new Event();
        }
        EventParamKeys[] paramKeysValues = EventParamKeys.values();
        // A missing or mistyped key leaves the field as it was, so a reused event keeps its stored
        // value. Only original start, link, recurrence and recurring id are reset when absent.
        for (EventParamKeys key : paramKeysValues) {
            try {
                setParam(jsonObject, key, event);
            } catch (JSONException ex) {
            }
        }

        // All-day events keep only the date. Hour, minute and second are zeroed in the device's
        // default time zone, on the Date objects the getters return.
        if(event.isAllDay()){
            Date startDate = event.getStartAt();
            startDate.setHours(0);
            startDate.setMinutes(0);
            startDate.setSeconds(0);

            Date endDate = event.getEndAt();
            endDate.setHours(0);
            endDate.setMinutes(0);
            endDate.setSeconds(0);
        }

        // This must run after all keys are set, since it reads the recurrence rule, original start
        // and recurring id just parsed. A rule means a recurring series. No rule, with both an
        // original start and a non-zero recurring id, means one instance of a series. Anything
        // else is a single event. Transient is always false here.
        String recurrenceRule = event.getRecurrenceRule();
        if(recurrenceRule == null){
            Date originalStartAt = event.getOriginalStartAt();
            long recurringEventId = event.getRecurringEventId();

            if(originalStartAt != null && recurringEventId != 0){
                event.setIsInstanceEvent(true);
                event.setIsRecurringEvent(false);
                event.setIsTransientEvent(false);
            }else{
                event.setIsInstanceEvent(false);
                event.setIsRecurringEvent(false);
                event.setIsTransientEvent(false);
            }

        }else{
            event.setIsInstanceEvent(false);
            event.setIsRecurringEvent(true);
            event.setIsTransientEvent(false);
        }

        return event;
    }

    /**
     * イベントパース
     * 同時にリンクテーブルのデータを生成する
     */
    public synchronized static List<Event> parse(JSONArray jsonArray){
        // Elements that fail to read are skipped and the rest are still parsed. Parsing happens
        // before the transaction opens, though a single link object is already saved during
        // parsing.
        List<Event> eventList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Event event = parse(jsonObject);
                eventList.add(event);
            } catch (JSONException e) {
            }
        }

        // イベントテーブルに登録
        ActiveAndroid.beginTransaction();
        // If any save throws, setTransactionSuccessful is never reached and endTransaction rolls
        // back every event and link row written in this call.
        try {

            for(Event event : eventList){
                event.save();

                // リンクテーブルのデータを削除
                // 一度同じイベントのリンクデータを削除しておく
                List<Link> oldLinkList = EventLink.findLinkByEventIdentity(event.getIdentity());
                // Every existing link row for the event is removed first, so links the server no
                // longer sends are dropped. A null or empty link list leaves the event with none.
                if(oldLinkList != null){
                    for(Link oldLink : oldLinkList){
                        EventLink.deleteByEventAndLinkIdentity(event.getIdentity(),oldLink.getIdentity());
                    }
                }

                // イベントのリンクをリンクテーブルに登録
                List<Link> linkList = event.getLinkList();
                if(linkList != null && linkList.size() > 0){
                    for(Link link : linkList){
                        // The lookup keeps one row per event and link pair even if the same link
                        // appears twice in the list.
                        EventLink eventLink = EventLink.findByEventAndLinkIdentity(event.getIdentity(),link.getIdentity());
                        //　InsertOrUpdate すでにリンクテーブルにデータがある
                        if(eventLink == null){
                            eventLink = new EventLink();
                        }
                        eventLink.setEventIdentity(event.getIdentity());
                        eventLink.setLinkIdentity(link.getIdentity());
                        eventLink.save();
                    }
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return eventList;
    }

    private static boolean intToBoolean(int value){
        // Only 1 maps to true; 0, 2 or -1 all map to false.
        return (value==1) ? true : false;
    }

    private static void setParam(JSONObject jsonObject, EventParamKeys key, Event event) throws JSONException {

        switch (key) {
            case EVENT_ID:
                event.setIdentity(jsonObject.getLong(key.getKey()));
                break;
            case IS_DELETED:
                event.setIsDeleted(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case IS_FROM_ME:
                event.setFromMe(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case EVENT_TYPE:
                event.setEventType(jsonObject.getString(key.getKey()));
                break;
            case EVENT_TITLE:
                event.setEventTitle(jsonObject.getString(key.getKey()));
                break;
            case EVENT_BODY:
                event.setEventBody(jsonObject.getString(key.getKey()));
                break;
            case IS_ALL_DAY:
                            event.setAllDay(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case REPEAT_FREQUENCY:
                event.setRepeatFrequency(jsonObject.getString(key.getKey()));
                break;
            case REPEAT_END_AT:
                event.setRepeatEndAt(Base.dateFromUnixTime(jsonObject.getLong(key.getKey())));
                break;
            case IS_MEMORIAL:
                event.setMemorial(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case IS_DEFAULT:
                event.setDefault(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case START_AT:
                event.setStartAt(Base.dateFromUnixTime(jsonObject.getLong(key.getKey())));
                break;
            case START_AT_TEXT:
                event.setStartAtText(jsonObject.getString(key.getKey()));
                break;
            case ORIGINAL_START_AT:
                // Read as text and parsed by Joda as an ISO 8601 date-time. When the key is absent
                // the value is set to null, so a reused event loses a stale value.
                if(!jsonObject.isNull(key.getKey())){
                    try {
                        DateTime dateTime = new DateTime(jsonObject.getString(key.getKey()));
                        event.setOriginalStartAt(dateTime.toDate());
                    } catch (IllegalArgumentException ex) {
                        event.setOriginalStartAt(null);
                    }
                }else{
                    event.setOriginalStartAt(null);
                }
                break;
            case END_AT:
                event.setEndAt(Base.dateFromUnixTime(jsonObject.getLong(key.getKey())));
                break;
            case END_AT_TEXT:
                event.setEndAtText(jsonObject.getString(key.getKey()));
                break;
            case COMMENT_COUNT:
                event.setCount(jsonObject.getInt(key.getKey()));
                break;
            case CREATED_AT:
                event.setCreatedAt(Base.dateFromUnixTime(jsonObject.getLong(key.getKey())));
                break;
            case IS_FAVORITE:
                event.setFavorite(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case LINK:
                // optJSONArray gives null both when the key is absent and when the value is not an
                // array, so both cases fall through to the object check.
                JSONArray linkArray = jsonObject.optJSONArray(key.getKey());

                if(linkArray != null){
                    List<Link> linkList = LinkParser.parse(linkArray);
                    event.setLinkList(linkList);
                }else{
                    // 配列ではなくてオブジェクトの場合
                    if(jsonObject.has(key.getKey())){
                        // A value that is neither an array nor an object throws here and leaves
                        // the link list unchanged.
                        JSONObject linkOjbect = jsonObject.getJSONObject(key.getKey());
                        Link link = LinkParser.parse(linkOjbect);
                        if(link != null){
                            // This single link is saved at once, outside the array overload's
                            // transaction.
                            link.save();
                            List<Link> linkList = new ArrayList<>();
                            linkList.add(link);
                            event.setLinkList(linkList);
                        }
                    }else{
                        // Absent means no links; the array overload then leaves the event with no
                        // link rows.
                        event.setLinkList(null);
                    }
                }
                break;
            case LOCATION:
                event.setLocation(jsonObject.getString(key.getKey()));
                break;
            case EVENT_COLOR_ID:
                event.setEventColorId(jsonObject.getInt(key.getKey()));
                break;
            case EVENT_REMINDER_TO_ME:
                event.setEventReminderToMe(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case EVENT_REMINDER_TO_PARTNER:
                event.setEventReminderToPartner(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case EVENT_REMINDER_MINUTES:
                event.setEventReminderMinutes(jsonObject.getInt(key.getKey()));
                break;
            case RECURRENCE:
                // Cleared to null when absent, so the classification in parse does not see a rule
                // left over from the stored event.
                if(!jsonObject.isNull(key.getKey())) {
                    event.setRecurrenceRule(jsonObject.getString(key.getKey()));
                }else{
                    event.setRecurrenceRule(null);
                }
                break;
            case RECURRING_EVENT_ID:
                // 0 stands for no parent series; the instance check treats 0 as absent.
                if(jsonObject.has(key.getKey())) {
                    event.setRecurringEventId(jsonObject.getLong(key.getKey()));
                }else{
                    event.setRecurringEventId(0L);
                }
                break;
            case CALENDAR_ID:
                event.setCalendarId(jsonObject.getLong(key.getKey()));
                break;
            case UPDATED_AT:
                event.setUpdatedAt(Base.dateFromUnixTime(jsonObject.getLong(key.getKey())));
                break;
            case IMAGE_URL:
                event.setImageUrl(jsonObject.getString(key.getKey()));
                break;
            case IS_ONE_BASED_COUNT:
                event.setIsOneBasedCount(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            case SHOW_IN_PROFILE:
                event.setShowInProfile(intToBoolean(jsonObject.getInt(key.getKey())));
                break;
            default:
                break;
        }
    }
}
