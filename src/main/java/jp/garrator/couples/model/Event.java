/*
 * Event is the locally stored calendar record, kept in an ActiveAndroid table named Events, for
 * both dated events and anniversaries (memorial events). It also holds the code that syncs these
 * records with the server and expands repeating series. Server JSON enters through setResponse,
 * which fills the columns, trims all-day times to midnight and marks each row as a plain event, a
 * recurring series parent (it has a rule) or an instance (one edited occurrence of a series); in
 * this class, transient occurrence rows come only from createTransientEvent. findAllFutureEvent
 * merges all these kinds into one sorted two-year list and saves newly generated occurrences along
 * the way. Edits, favourites and comments on a transient occurrence first go through
 * prepareUpdate, which has the server turn the occurrence into an instance event before the
 * request is sent for that instance.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.RecurrenceHelper;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.item.EventType;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.EventCommentResponseDataList;
import jp.garrator.couples.model.response.EventResponseDataList;
import jp.garrator.couples.parser.CommentParser;
import jp.garrator.couples.parser.EventParser;
import jp.garrator.couples.parser.LinkParser;
import jp.garrator.couples.request.EventRequest;
import jp.garrator.couples.ui.calendar.EventAlarmSettingActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.JsonUtil;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.cache.PastAnniversaryEventCache;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 記念日・イベントに関するデータを保持するクラス
 */

@Table(name = "Events")
public class Event extends Base implements CouplesCalendarEvent {

    public static final String ALL_FUTURE_EVENTS = "all_future_events";
    /**
     * Key of the JSON array that holds the parsed events or comments in every server response
     * handled in this class.
     */
    public static final String DATA_KEY = "data";
    /**
     * Request parameter names written by toParameters; they are not in ParamKeys, so setResponse
     * never reads them back.
     */
    public static final String LINK_URL = "link_url";
    public static final String TARGET = "target";

    /**
     * Raw type string as received; getEventType maps it to an EventType case-insensitively and
     * falls back to DEFAULT.
     */
    @Column(name = "EventType")
    private String          eventType;

    @Column(name = "EventTitle")
    private String          eventTitle;

    @Column(name = "EventBody")
    private String          eventBody;

    @Column(name = "IsAllDay")
    private boolean         isAllDay;

    @Column(name = "IsDefault")
    private boolean         isDefault;

    /**
     * Start instant stored as epoch milliseconds; setStartAtText overwrites it from the text form,
     * and the SQL queries below compare this column with millisecond values.
     */
    @Column(name = "StartAt")
    private Date            startAt;

    @Column(name = "StartAtText")
    private String          startAtText;

    /**
     * For instance and transient rows, the start of the series occurrence that the row stands for;
     * getInstanceEvent matches on it exactly, and prepareUpdate, delete and getPostCard send or
     * query it.
     */
    @Column(name = "OriginalStartAt")
    private Date            originalStartAt;

    /**
     * End instant; for all-day events getDisplayEndAt and getApiEndAt derive the displayed and the
     * submitted end from it by shifting one day.
     */
    @Column(name = "EndAt")
    private Date            endAt;

    @Column(name = "EndAtText")
    private String          endAtText;

    /**
     * Length in whole seconds, recomputed by setDuration whenever the all-day flag or the start or
     * end text changes; findAllFutureEvent adds it to each generated occurrence start to get that
     * occurrence's end.
     */
    @Column(name = "Duration")
    private int             duration;

    /**
     * ONE_DAY or MULTIPLE_DAYS, decided in setDuration unless a caller sets it directly.
     */
    @Column(name = "DurationType")
    private DurationType    durationType;

    /**
     * Layout slot handed in through the calendar interface's setter; nothing in this class
     * computes it.
     */
    @Column(name = "LinePosition")
    private LinePosition    linePosition;

    /**
     * Copied from the server and into transient rows, but series expansion here reads
     * recurrenceRule, not this field.
     */
    @Column(name = "RepeatFrequency")
    @Deprecated
    private String          repeatFrequency;

    @Column(name = "RepeatEndAt")
    @Deprecated
    private Date            repeatEndAt;

    @Column(name = "IsMemorial")
    private boolean         isMemorial;

    @Column(name = "Favorite")
    private boolean         favorite;

    @Column(name = "Location")
    private String          location;

    /**
     * Palette id; getEventColor uses a default colour when CalendarColorItem has no entry for it.
     */
    @Column(name = "EventColorId")
    private int             eventColorId;

    /**
     * Both reminder flags start as true for locally built events; setResponse replaces them with
     * the server values.
     */
    @Column(name = "EventReminderToMe")
    private boolean         eventReminderToMe = true;

    @Column(name = "EventReminderToPartner")
    private boolean         eventReminderToPartner = true;

    /**
     * Starts at the ALARM_NONE value; findByAlarmEvent only looks at rows whose minutes are zero
     * or more.
     */
    @Column(name = "EventReminderMinutes")
    private int             eventReminderMinutes = EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE.getReminderMinutes();

    /**
     * A non-null rule is what setResponse uses to mark a row as a recurring series parent; setting
     * it through setRecurrenceRule also derives recurrenceUntil.
     */
    @Column(name = "RecurrenceRule")
    private String          recurrenceRule;

    /**
     * Series end taken from the rule's UNTIL part; when null, findAllFutureEvent uses the end of
     * its two-year window as the bound.
     */
    @Column(name = "RecurrenceUntil")
    private Date            recurrenceUntil;

    /**
     * For instance and transient rows, the identity of the series parent; instance lookups,
     * transient lookups and home-anniversary matching all key on it.
     */
    @Column(name = "RecurringEventId")
    private long            recurringEventId;

    /**
     * Rows with calendar id 0 skip the subscription check in findByAlarmEvent; any other value
     * must match a subscribed EventChannel identity.
     */
    @Column(name = "CalendarId")
    private long calendarId;

    /**
     * The three kind flags exclude each other: setResponse sets at most one of them, and
     * createTransientEvent sets only the transient flag.
     */
    @Column(name = "IsRecurringEvent")
    private boolean isRecurringEvent;

    @Column(name = "IsInstanceEvent")
    private boolean isInstanceEvent;

    @Column(name = "IsTransientEvent")
    private boolean isTransientEvent;

    @Column(name = "IsOneBasedCount")
    private boolean isOneBasedCount;

    @Column(name = "ShowInProfile")
    private boolean showInProfile;

    @Column(name = "ImageUrl")
    private String          imageUrl;

    /**
     * getLastCommentLoadedAt reports the epoch instead of null when this has never been set.
     */
    @Column(name = "lastCommentLoadedAt")
    private Date lastCommentLoadedAt;

    // For Json parase.
    private String          linkUrl;
    /**
     * Neither list has a column; they live only on the in-memory object.
     */
    private List<String>    deleteLinkUrlList;
    private List<Link>      linkList;

    private Date            childEventStartAt; // 赤い点の日付は親イベントの開始日ではなく、子イベントの開始日

    /**
     * データをServerより取得しセットします
     */
    @Override
    public boolean setResponse(JSONObject json) {
        // Base decides whether the JSON should be applied; fields are only overwritten when it
        // says so, but the all-day trimming and the kind flags below are handled either way.
        boolean isUpdate = super.setResponse(json);
        if (isUpdate) {

            identity = JsonUtil.getLong(json, ParamKeys.EVENT_ID);
            eventType = JsonUtil.getString(json, ParamKeys.EVENT_TYPE);
            eventTitle = JsonUtil.getString(json, ParamKeys.EVENT_TITLE);
            eventBody = JsonUtil.getString(json, ParamKeys.EVENT_BODY);
            setAllDay(JsonUtil.getBoolean(json, ParamKeys.IS_ALL_DAY));
            repeatFrequency = JsonUtil.getString(json, ParamKeys.REPEAT_FREQUENCY);
            repeatEndAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.REPEAT_END_AT));
            isMemorial = JsonUtil.getBoolean(json, ParamKeys.IS_MEMORIAL);
            isDefault = JsonUtil.getBoolean(json, ParamKeys.IS_DEFAULT);
            // This unix-time value is replaced at once by setStartAtText on the next line, so when
            // both keys are present the text form wins; the setter also refreshes duration.
            startAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.START_AT));
            setStartAtText(JsonUtil.getString(json, ParamKeys.START_AT_TEXT));
            String originalStartAtText = JsonUtil.getString(json, ParamKeys.ORIGINAL_START_AT_TEXT);
            // Only occurrence rows carry this text; when it is absent originalStartAt keeps
            // whatever it held before, and the kind flags below depend on it.
            if (!TextUtils.isEmpty(originalStartAtText)) {
                originalStartAt = new DateTime(originalStartAtText).toDate();
            }
            endAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.END_AT));
            // Setting the end text last means the duration computed here sees both the new start
            // and the new end.
            setEndAtText(JsonUtil.getString(json, ParamKeys.END_AT_TEXT));
            // Stored as Base's count, which hasComment tests.
            setCount(JsonUtil.getInt(json, ParamKeys.COMMENT_COUNT));
            favorite = JsonUtil.getBoolean(json, ParamKeys.IS_FAVORITE);

            // The link field may arrive as an array or as a single object; either way it ends up
            // in linkList, which stays as it was if neither form is present or the single object
            // does not parse.
            JSONArray linkJsonArray = JsonUtil.getJSONArray(json, ParamKeys.LINK);
            if (linkJsonArray != null) {
                linkList = LinkParser.parse(linkJsonArray);
            } else {
                JSONObject jsonObject = JsonUtil.getJSONObject(json, ParamKeys.LINK);
                if (jsonObject != null) {
                    Link link = LinkParser.parse(jsonObject);
                    if (link != null) {
                        linkList = new ArrayList<>();
                        linkList.add(link);
                    }
                }
            }

            location = JsonUtil.getString(json, ParamKeys.LOCATION);
            eventColorId = JsonUtil.getInt(json, ParamKeys.EVENT_COLOR_ID);
            eventReminderToMe = JsonUtil.getBoolean(json, ParamKeys.EVENT_REMINDER_TO_ME);
            eventReminderToPartner = JsonUtil.getBoolean(json, ParamKeys.EVENT_REMINDER_TO_PARTNER);

            // An absent key resets the minutes to the ALARM_NONE value instead of keeping an
            // earlier setting.
            if (json.has(ParamKeys.EVENT_REMINDER_MINUTES)) {
                eventReminderMinutes = JsonUtil.getInt(json, ParamKeys.EVENT_REMINDER_MINUTES);
            } else {
                eventReminderMinutes = EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE.getReminderMinutes();
            }

            // A missing rule leaves the current rule in place rather than clearing it.
            String recurrence = JsonUtil.getString(json, ParamKeys.RECURRENCE);
            if (recurrence != null) {
                setRecurrenceRule(recurrence);
            }
            recurringEventId = JsonUtil.getLong(json, ParamKeys.RECURRING_EVENT_ID);
            calendarId = JsonUtil.getLong(json, ParamKeys.CALENDAR_ID);
            imageUrl = JsonUtil.getString(json, ParamKeys.IMAGE_URL);

            isOneBasedCount = JsonUtil.getBoolean(json, ParamKeys.IS_ONE_BASED_COUNT);
            showInProfile = JsonUtil.getBoolean(json, ParamKeys.SHOW_IN_PROFILE);
        }
        // All-day events are cut back to local midnight by changing the Date objects held in
        // startAt and endAt directly, using the device default time zone. For all-day events
        // setDuration already measured the span from the text forms, so duration is not recomputed
        // after this trimming.
        if (isAllDay()) {
            Date offsetStart = getStartAt();
            offsetStart.setHours(0);
            offsetStart.setMinutes(0);
            offsetStart.setSeconds(0);
            Date offsetEnd = getEndAt();
            offsetEnd.setHours(0);
            offsetEnd.setMinutes(0);
            offsetEnd.setSeconds(0);
        }
        // Example: no rule, originalStartAt set and recurringEventId 42 gives an instance row; any
        // non-null rule gives a recurring parent; everything else is a plain event. The transient
        // flag is cleared in every branch, so a row read from the server is never transient.
        if (getRecurrenceRule() == null) {
            if (getOriginalStartAt() != null && getRecurringEventId() != 0) {
                setIsInstanceEvent(true);
                setIsRecurringEvent(false);
                setIsTransientEvent(false);
            } else {
                setIsRecurringEvent(false);
                setIsInstanceEvent(false);
                setIsTransientEvent(false);
            }
        } else {
            setIsRecurringEvent(true);
            setIsInstanceEvent(false);
            setIsTransientEvent(false);
        }
        return isUpdate;
    }

    /**
     * Each parsed link is saved only when no Link with the same identity is stored yet, so
     * repeated syncs do not add duplicates and existing link rows are left unchanged; the event
     * itself is saved afterwards by Base.
     */
    @Override
    public Long saveData() {
        if (linkList != null) {
            for (Link link : linkList) {
                Link dbData = Link.findByIdentity(link.getIdentity());
                if (dbData == null) {
                    link.save();
                }
            }
        }
        return super.saveData();
    }

    public EventType getEventType() {
        EventType type;
        try {
            // A null eventType throws inside the try and, like a name with no matching constant,
            // gives DEFAULT, so this method never returns null.
            type = EventType.valueOf(eventType.toUpperCase());
        } catch (Exception e) {
            type = EventType.DEFAULT;
        }
        return type;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventBody() {
        return eventBody;
    }

    public void setEventBody(String eventBody) {
        this.eventBody = eventBody;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    /**
     * The flag decides which computation setDuration uses, so it is re-run; code that builds an
     * event should set this before the start and end texts, as createTransientEvent does.
     */
    public void setAllDay(boolean isAllDay) {
        this.isAllDay = isAllDay;
        setDuration();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public String getStartAtText() {
        return startAtText;
    }

    /**
     * Keeps the text and the Date in step: Joda parses the text, keeping any offset written in it,
     * and duration is refreshed against the current endAt; Joda treats a null value as the current
     * time.
     */
    public void setStartAtText(String startAtText) {
        this.startAtText = startAtText;
        startAt = new DateTime(startAtText).toDate();
        setDuration();
    }

    public DateTime getStartAtDateTime() {
        // Parsed from the stored text on each call, so the offset written in the text is kept,
        // unlike getZonedStartAt, which converts the Date into the calendar zone.
        return new DateTime(startAtText);
    }

    @Override
    public DateTime getZonedStartAt() {
        return CalendarUtils.getZonedDateTime(startAt);
    }

    public Date getOriginalStartAt() {
        return originalStartAt;
    }

    public void setOriginalStartAt(Date originalStartAt) {
        this.originalStartAt = originalStartAt;
    }

    @Override
    public Date getEndAt() {
        return endAt;
    }

    public void setEndAt(Date endAt) {
        this.endAt = endAt;
    }

    public String getEndAtText() {
        return endAtText;
    }

    /**
     * Same pairing as setStartAtText: the text, endAt and duration are updated together.
     */
    public void setEndAtText(String endAtText) {
        this.endAtText = endAtText;
        endAt = new DateTime(endAtText).toDate();
        setDuration();
    }

    public DateTime getEndAtDateTime() {
        return new DateTime(endAtText);
    }

    /*
    * 終日イベントで日付表示を修正したい場合のみ使う(1日ずれる調整用)
    */
    @Override
    public DateTime getDisplayEndAt() {
        // Example: an all-day event whose endAt is the day after its start is displayed as ending
        // on the start day itself.
        return isAllDay() ? new DateTime(endAt).minusDays(1) : new DateTime(endAt);
    }

    @Override
    public DateTime getZonedEndAt() {
        // Built from the displayed end, so for all-day events the calendar library gets the last
        // shown day rather than endAt.
        return CalendarUtils.getZonedDateTime(getDisplayEndAt());
    }

    /*
    * APIリクエスト時に終日イベントの終了日時を+1日補填
    */
    public DateTime getApiEndAt() {
        // Example: an all-day event whose endAt falls on a given day is submitted with the
        // following day as its end; toParameters formats it as a date only.
        return isAllDay() ? CalendarUtils.getZonedDateTime(endAt).plusDays(1) : CalendarUtils.getZonedDateTime(endAt);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration() {
        // Both ends are needed; if either is null, duration and durationType keep their old
        // values.
        if (startAt != null && endAt != null) {
            DateTime eventStartAt;
            DateTime eventEndAt;
            // 終日イベントの場合エンドが+1日されているので対応
            if (isAllDay()) {
                // All-day events are measured between the stored texts, so the offset each text
                // carries is used; timed events are measured between the Dates converted into the
                // calendar zone.
                eventStartAt = getStartAtDateTime();
                eventEndAt = getEndAtDateTime();
            } else {
                eventStartAt = CalendarUtils.getZonedDateTime(startAt);
                eventEndAt = CalendarUtils.getZonedDateTime(endAt);
            }
            Duration duration = new Duration(eventStartAt, eventEndAt);
            // Whole seconds in an int, which holds spans up to about 68 years.
            this.duration = (int) duration.getStandardSeconds();

            if (isAllDay()) {
                // Only the day comparison uses the displayed end (one day earlier); the duration
                // stored above still covers the full span. Example: an all-day event with an end
                // text at the next midnight stores 86,400 seconds, and its displayed end falls
                // back onto the start day, giving ONE_DAY.
                eventEndAt = getDisplayEndAt();
            }

            // MULTIPLE_DAYS needs both conditions: start and end on different days and a span that
            // CalendarUtils accepts as longer than twelve hours; a span that stays within one day
            // is always ONE_DAY.
            if (!CalendarUtils.isSameDay(eventStartAt, eventEndAt) && CalendarUtils.isLongerThenTwelveHours(duration)) {
                durationType = DurationType.MULTIPLE_DAYS;
            } else {
                durationType = DurationType.ONE_DAY;
            }
        }
    }

    public Date getRecurrenceUntil() {
        return recurrenceUntil;
    }

    public void setRecurrenceUntil(String recurrenceUntilText) {
        // Expects Joda's basic format yyyyMMdd'T'HHmmssZ, the shape of an UNTIL value in a rule;
        // an empty or null text leaves the old bound, and text the parser rejects throws from it.
        if (!TextUtils.isEmpty(recurrenceUntilText)) {
            recurrenceUntil = ISODateTimeFormat.basicDateTimeNoMillis().parseDateTime(recurrenceUntilText).toDate();
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isMemorial() {
        return isMemorial;
    }

    public void setMemorial(boolean isMemorial) {
        this.isMemorial = isMemorial;
    }

    @Deprecated
    public String getRepeatFrequency() {
        return repeatFrequency;
    }

    @Deprecated
    public void setRepeatFrequency(String repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    @Deprecated
    public Date getRepeatEndAt() {
        return repeatEndAt;
    }

    @Deprecated
    public void setRepeatEndAt(Date repeatEndAt) {
        this.repeatEndAt = repeatEndAt;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public List<Comment> comments() {
        // Looks comments up by the local row id, not the server identity, so the event must
        // already be saved.
        return findAllComments(this);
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

    public void setDeleteLinkUrlList(List<String> urlList) {
        this.deleteLinkUrlList = urlList;
    }

    public List<String> getDeleteLinkUrlList() {
        return deleteLinkUrlList;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getEventColorId() {
        return eventColorId;
    }

    @Override
    public int getEventColor(Context context) {
        // If the id has no palette entry, memorial events use the anniversary default colour and
        // all others use the event default.
        CalendarColorItem colorItem = CalendarColorItem.valueOf(eventColorId);

        if (colorItem == null) {
            if (isMemorial()) {
                colorItem = CalendarColorItem.getAnniversaryDefaultItem();
            } else {
                colorItem = CalendarColorItem.getEventDefaultItem();
            }
        }
        return context.getResources().getColor(colorItem.getColorResId());
    }

    public void setEventColorId(int eventColorId) {
        this.eventColorId = eventColorId;
    }

    public boolean isEventReminderToMe() {
        return eventReminderToMe;
    }

    public void setEventReminderToMe(boolean eventReminderToMe) {
        this.eventReminderToMe = eventReminderToMe;
    }

    public boolean isEventReminderToPartner() {
        return eventReminderToPartner;
    }

    public void setEventReminderToPartner(boolean eventReminderToPartner) {
        this.eventReminderToPartner = eventReminderToPartner;
    }

    public int getEventReminderMinutes() {
        return eventReminderMinutes;
    }

    public void setEventReminderMinutes(int eventReminderMinutes) {
        this.eventReminderMinutes = eventReminderMinutes;
    }

    @Override
    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        // recurrenceUntil changes only when the new rule has an UNTIL part; a rule without one, or
        // a null rule, keeps the earlier bound.
        this.recurrenceRule = recurrenceRule;
        String recurrenceUntilText = RRuleUtils.parseRecurrenceUntil(this.recurrenceRule);
        if (!TextUtils.isEmpty(recurrenceUntilText)) {
            setRecurrenceUntil(recurrenceUntilText);
        }
    }

    public long getRecurringEventId() {
        return recurringEventId;
    }

    public void setRecurringEventId(long recurringEventId) {
        this.recurringEventId = recurringEventId;
    }

    @Override
    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public boolean isRecurringEvent() {
        return isRecurringEvent;
    }

    public void setIsRecurringEvent(boolean isRecurringEvent) {
        this.isRecurringEvent = isRecurringEvent;
    }

    public boolean isInstanceEvent() {
        return isInstanceEvent;
    }

    public void setIsInstanceEvent(boolean isInstanceEvent) {
        this.isInstanceEvent = isInstanceEvent;
    }

    public boolean isTransientEvent() {
        return isTransientEvent;
    }

    public void setIsTransientEvent(boolean isTransientEvent) {
        this.isTransientEvent = isTransientEvent;
    }

    @Override
    public LinePosition getLinePosition() {
        return linePosition;
    }

    @Override
    public void setLinePosition(LinePosition linePosition) {
        this.linePosition = linePosition;
    }

    @Override
    public DurationType getDurationType() {
        return durationType;
    }

    public void setDurationType(DurationType durationType) {
        this.durationType = durationType;
    }

    public boolean isOneBasedCount() {
        return isOneBasedCount;
    }

    public void setIsOneBasedCount(boolean isOneBasedCount) {
        this.isOneBasedCount = isOneBasedCount;
    }

    public boolean showInProfile() {
        return showInProfile;
    }

    public void setShowInProfile(boolean showInProfile) {
        this.showInProfile = showInProfile;
    }

    public Date getChildEventStartAt() {
        return childEventStartAt;
    }

    public void setChildEventStartAt(Date childEventStartAt) {
        this.childEventStartAt = childEventStartAt;
    }

    /**
     * コメントが存在するか
     */
    public boolean hasComment() {
        // count comes from the server's comment count read in setResponse.
        return count > 0;
    }

    /**
     * 本文の存在をチェック
     *
     * @return 本文が存在すれば true 存在しなければ false を返す。
     */
    public boolean hasBody() {
        return eventBody != null && !eventBody.equals("");
    }

    /**
     * @return Returns DayOfWeek
     */
    public RRuleUtils.DayOfWeek getDayOfWeek() {
        DateTime startAtDateTime;
        // With no start set, today's zoned midnight is used, so an unsaved new event still yields
        // a weekday.
        if (getStartAt() == null) {
            startAtDateTime = CalendarUtils.getZonedMidnight();
        } else {
            startAtDateTime = CalendarUtils.getZonedDateTime(startAt);
        }
        return RRuleUtils.DayOfWeek.valueOf(startAtDateTime);
    }

    /**
     * @return Returns List<DateTime>
     */
    public List<DateTime> getEventDays() {
        // Lists each calendar midnight from the start day through the displayed end day, both
        // included.
        List<DateTime> days = new ArrayList<>();
        DateTime startAtDateTime = CalendarUtils.getMidnight(getZonedStartAt());
        DateTime endAtDateTime = CalendarUtils.getMidnight(getZonedEndAt());
        days.add(startAtDateTime);
        // Example: an all-day event spanning three days starts with its first midnight, then the
        // loop adds one day at a time until it reaches the end midnight, giving three entries; a
        // one-day event gives only the start midnight.
        if (!CalendarUtils.isSameDay(startAtDateTime, endAtDateTime)) {
            while (!TimeHelper.isEqualOrAfter(startAtDateTime, endAtDateTime)) {
                startAtDateTime = startAtDateTime.plusDays(1);
                days.add(startAtDateTime);
            }
        }
        return days;
    }

    /**
     * Deletes Transient Events if needed
     */
    public void deleteTransientEventsIfNeeded() {
        // Instance and transient rows both hold their parent's id in recurringEventId, so every
        // transient occurrence of the same series is deleted, this row included when it is
        // transient; the transaction makes the deletions all-or-nothing.
        if (isTransientEvent() || isInstanceEvent()) {
            List<Event> transientEvents = findAllTransientEvents(this);
            ActiveAndroid.beginTransaction();
            try {
                for (Event transientEvent : transientEvents) {
                    transientEvent.delete();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Event取得
     * @param identity ident
     * @return Event
     */
    public static Event findByIdentity(long identity) {
        // Matches the server identity, not the local row id, and returns deleted rows as well.
        return new Select().from(Event.class).where("Identity == ?", identity).executeSingle();
    }

    /**
     * Get Transient Event by RecurringEventId and OrginalStartAt
     * @param recurringEventId recurringEventId
     * @param originalStartAt originalStartAt
     * @return Event
     */
    public static Event findTransientEvent(long recurringEventId, long originalStartAt) {
        // The second argument is epoch milliseconds compared with StartAt, since transient rows
        // hold the occurrence start in both start fields; IsTransientEvent is not checked, so any
        // undeleted row of the series starting at that instant matches.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("RecurringEventId = ?", recurringEventId)
                .and("StartAt = ?", originalStartAt)
                .executeSingle();
    }

    /**
     * @return Returns List<Event>
     */
    public static List<Event> findAllValidEvents() {
        // Instance rows are kept even when marked deleted; every other row is kept only when not
        // deleted.
        List<Event> events = new Select().from(Event.class).execute();
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event.isInstanceEvent()) {
                result.add(event);
                continue;
            }
            if (!event.isDeleted()) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * @return Returns List<Event>
     */
    public static List<Event> findAllRecurringEvents() {
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsRecurringEvent = ?", 1)
                .execute();
    }

    /**
     * @return Returns List<Event>
     */
    public static List<Event> findAllPastRecurringEvents() {
        // Series whose first start is before now, whether or not they still produce future
        // occurrences.
        long now = System.currentTimeMillis();
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsRecurringEvent = ?", 1)
                .and("StartAt < ?", now)
                .execute();
    }

    /**
     * 指定した期間のEventsを取得する
     *
     * @param from - before
     * @param to - after
     * @return Returns List<Event>
     */
    public static List<Event> findAllFutureEventsUntil(DateTime from, DateTime to) {
        // Both bounds are moved back by the default zone's raw offset, with daylight saving
        // ignored. Example: in a zone at UTC+9 the raw offset is 32,400,000 ms, so a
        // local-midnight bound becomes nine hours earlier in epoch terms.
        long fromTime = from.getMillis() - TimeZone.getDefault().getRawOffset();
        long toTime = to.getMillis() - TimeZone.getDefault().getRawOffset();
        // Only plain events: series parents, instances and transient rows are left out here and
        // handled separately in findAllFutureEvent.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsRecurringEvent = ?", 0)
                .and("IsInstanceEvent = ?", 0)
                .and("IsTransientEvent = ?", 0)
                .and("StartAt >= ?", fromTime)
                .and("StartAt < ?", toTime)
                .execute();
    }

    /**
     * 指定した期間のRecurringEventを取得する
     *
     * @param to - after
     * @return Returns List<Event>
     */
    public static List<Event> findAllFutureRecurringEventsUntil(DateTime to) {
        // Only an upper bound: every undeleted series that started before the window end is
        // returned, however long ago it began, because its occurrences can still fall inside the
        // window.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsRecurringEvent = ?", 1)
                .and("StartAt < ?", to.getMillis())
                .execute();
    }

    /**
     * 指定した期間のTransientEventsを取得する
     *
     * @param from - before
     * @param to - after
     * @return Returns List<Event>
     */
    public static List<Event> findAllFutureTransientEventsUntil(DateTime from, DateTime to) {
        long today = System.currentTimeMillis();
        // Bounds are compared as plain epoch milliseconds, without the raw-offset shift used in
        // findAllFutureEventsUntil.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsTransientEvent = ?", 1)
                .and("StartAt >= ?", from.getMillis())
                .and("StartAt < ?", to.getMillis())
                .execute();
    }

    /**
     * 指定した期間のInstanceEventsを取得する
     *
     * @param from - before
     * @param to - after
     * @return Returns List<Event>
     */
    public static List<Event> findAllFutureInstanceEventsUntil(DateTime from, DateTime to) {
        // No IsDeleted filter: deleted instances come back too, and findAllFutureEvent uses them
        // to hide their occurrence.
        return new Select()
                .from(Event.class)
                .where("IsInstanceEvent = ?", 1)
                .and("OriginalStartAt >= ?", from.getMillis())
                .and("OriginalStartAt < ?", to.getMillis())
                .execute();
    }

    /**
     * InstanceEventを取得する
     * @return Returns List<Event>
     */
    public static List<Event> findAllInstanceEvents() {
        return new Select()
                .from(Event.class)
                .and("IsInstanceEvent = ?", 1)
                .execute();
    }

    /**
     * 過去の期間のInstanceEventsを取得する
     * @return Returns List<Event>
     */
    public static List<Event> findAllPastInstanceEvents() {
        long now = System.currentTimeMillis();
        return new Select()
                .from(Event.class)
                .and("IsInstanceEvent = ?", 1)
                .and("OriginalStartAt < ?", now)
                .execute();
    }

    /**
     * TransientEventを取得する
     * @return Returns List<Event>
     */
    public static List<Event> findAllTransientEvents() {
        // Unlike the overload taking an Event, this one excludes deleted rows.
        return new Select()
                .from(Event.class)
                .and("IsTransientEvent = ?", 1)
                .and("IsDeleted = ?", 0)
                .execute();
    }

    /**
     * 過去のTransientEventsを全て取得する(削除済み除く)
     *
     * @return Returns List<Event>
     */
    public static List<Event> findAllPastTransientEvents() {
        long now = System.currentTimeMillis();
        return new Select()
                .from(Event.class)
                .and("IsTransientEvent = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("StartAt < ?", now)
                .execute();
    }

    /**
     * RecurringEventに紐づいたTransientEventをすべて取得する
     *
     * @return Returns List<Event>
     */
    public static List<Event> findAllTransientEvents(Event event) {
        // Matches on the given event's recurringEventId and includes deleted rows; callers delete
        // the whole result.
        return new Select()
                .from(Event.class)
                .where("IsTransientEvent = ?", 1)
                .and("RecurringEventId = ?", event.getRecurringEventId())
                .execute();
    }

    /**
     * @return Returns Event
     */
    public static Event createTransientEvent(Event recurringEvent, DateTime startAt, DateTime endAt) {
        // Copies the parent's content into a new unsaved transient row whose start and original
        // start are both the occurrence start. setAllDay runs before the texts so that setDuration
        // takes the all-day path once both texts are in place. The parent's identity becomes
        // recurringEventId, which findAllFutureEvent later uses to find the row again.
        Event event = new Event();
        // The enum name is stored here; getEventType maps it back case-insensitively.
        event.setEventType(recurringEvent.getEventType().toString());
        event.setEventTitle(recurringEvent.getEventTitle());
        event.setEventBody(recurringEvent.getEventBody());
        event.setAllDay(recurringEvent.isAllDay());
        event.setDefault(recurringEvent.isDefault());
        event.setStartAtText(startAt.toString());
        event.setOriginalStartAt(startAt.toDate());
        event.setEndAtText(endAt.toString());
        event.setImageUrl(recurringEvent.getImageUrl());
        event.setMemorial(recurringEvent.isMemorial());
        event.setRepeatFrequency(recurringEvent.getRepeatFrequency());
        event.setRepeatEndAt(recurringEvent.getRepeatEndAt());
        event.setFavorite(recurringEvent.isFavorite());
        event.setLocation(recurringEvent.getLocation());
        event.setEventColorId(recurringEvent.getEventColorId());
        event.setEventReminderToMe(recurringEvent.isEventReminderToMe());
        event.setEventReminderToPartner(recurringEvent.isEventReminderToPartner());
        event.setEventReminderMinutes(recurringEvent.getEventReminderMinutes());
        event.setRecurrenceRule(recurringEvent.getRecurrenceRule());
        event.setRecurringEventId(recurringEvent.getIdentity());
        event.setCalendarId(recurringEvent.getCalendarId());
        event.setIsTransientEvent(true);
        event.setIsOneBasedCount(recurringEvent.isOneBasedCount());
        event.setShowInProfile(recurringEvent.showInProfile());
        return event;
    }

    /**
     * @return Returns List<Event>
     */
    public static List<Event> findByCalendarId(long calendarId) {
        // Undeleted events of one calendar, earliest start first.
        return new Select()
                .from(Event.class)
                .where("CalendarId = ? AND IsDeleted = ?", calendarId, 0)
                .orderBy("StartAt ASC")
                .execute();
    }

    /**
     * @return Returns List<Event>
     */
    public static List<Event> findExampleEvent(long calendarId, int limit) {
        // Events of one calendar starting from today's start as rounded by TimeHelper, earliest
        // first, at most limit rows; deleted rows are not filtered out.
        return new Select()
                .from(Event.class)
                .where("CalendarId = ? AND (StartAt >= ?)", calendarId, TimeHelper.getRoundedDay(new Date()))
                .orderBy("StartAt ASC")
                .limit(limit)
                .execute();
    }

    /**
     * データをServerより取得
     *@param successListener success
     *@param failureListener failure
     */
    public static void findFromServer(Context context, final RequestListener.SuccessListener<List<Event>> successListener, final RequestListener.FailureListener failureListener) {

        // The response is parsed on the thread pool and the listener is called on the main thread;
        // a JSON error is printed and the listener receives null instead of a list.
        EventRequest.getInstance(context).getEvent(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<Event>>() {
                    @Override
                    protected List<Event> doInBackground(Void... params) {
                        List<Event> eventList = null;
                        try {
                            JSONArray array = response.getJSONArray(DATA_KEY);
                            eventList = EventParser.parse(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return eventList;
                    }
                    @Override
                    protected void onPostExecute(List<Event> events) {
                        super.onPostExecute(events);
                        successListener.onResponse(events);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * 指定したEventに紐づくCommentを取得する
     *
     * @param event
     * @return
     */
    public static List<Comment> findAllComments(Event event) {
        // Matches the Comment table's Event column against the local row id, skips deleted
        // comments and orders oldest first.
        return new Select()
                .from(Comment.class)
                .where("Event = ?", event.getId())
                .and("IsDeleted = ?", 0)
                .orderBy("CreatedAt ASC")
                .execute();
    }

    /**
     * 指定したEventに紐づくLinkが存在するときLinkを返す
     *
     * @param event
     * @return
     */
    public static Link findAllLinks(Event event) {
        List<Link> eventLink;
        // Transient rows look links up under their parent's identity; other rows use their own
        // identity.
        if (event.isTransientEvent()) {
            eventLink = EventLink.findLinkByEventIdentity(event.getRecurringEventId());
        } else {
            eventLink = EventLink.findLinkByEventIdentity(event.getIdentity());
        }
        // Only the first link is returned, or null when there is none.
        return eventLink != null && eventLink.size() > 0 ? eventLink.get(0) : null;
    }

    /**
     * 記念日イベントの取得
     *
     * @param startDate
     * @param endAt
     * @return 記念日イベント
     */
    public static List<Event> findMemorialEventsWithRange(Date startDate, Date endAt) {
        // Both bounds are rounded by TimeHelper and both are inclusive.
        return new Select()
                .from(Event.class)
                .where("StartAt >= ?", TimeHelper.getRoundedDay(startDate))
                .and("StartAt <= ?", TimeHelper.getRoundedDay(endAt))
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .orderBy("StartAt ASC")
                .execute();
    }

    /**
     * 選択されたdate内に存在するEventを取得
     * @param date
     * @return
     */
    public static List<Event> findEventsWhereStartDate(Date date) {
        // Collects events starting on the given day plus non-memorial events that started earlier
        // and are still running at the day's start, without duplicates and ordered by start
        // ascending.
        long startTime = TimeHelper.getRoundedDay(date);
        Date endAt = new Date(date.getTime());
        // The end of the day is built with the deprecated Date setters, which use the device
        // default time zone.
        endAt.setHours(23);
        endAt.setMinutes(59);
        endAt.setSeconds(59);
        List<Event> resultEvents = new ArrayList<>();

        List<Event> events = new Select()
                .from(Event.class)
                .where("StartAt >= ?", startTime)
                .and("StartAt <= ?", endAt.getTime())
                .and("IsDeleted = ?", 0)
                .orderBy("StartAt DESC")
                .execute();
        resultEvents.addAll(events);

        // 前日から続く複数日イベントも取得(通常イベント)
        List<Event> eventspre = new Select()
                .from(Event.class)
                .where("StartAt <= ?", startTime)
                .and("EndAt >= ?", startTime)
                .and("IsDeleted = ?", 0)
                .and("IsMemorial = ?", 0)
                .orderBy("StartAt DESC")
                .execute();

        // The second query's rows are appended after the first, and the dedupe below keeps the
        // first copy.
        resultEvents.addAll(eventspre);


        // A non-memorial event starting exactly at the day's start satisfies both queries, so
        // duplicates are dropped with List.contains, which relies on the model's equals.
        List<Event> finalResultList = new ArrayList<>();
        for (Event event : resultEvents) {
            if(!finalResultList.contains(event)) {
                finalResultList.add(event);
            }
        }

        // Re-sorts by start ascending, replacing the descending order of both queries.
        Collections.sort(finalResultList, new Comparator<Event>() {
            @Override
            public int compare(Event event1, Event event2) {
                long time1 = event1.getStartAt().getTime();
                long time2 = event2.getStartAt().getTime();
                return (time1 > time2) ? 1 : (time1 == time2) ? 0 : -1;
            }
        });

        return finalResultList;
    }

    /**
     * 現在以降のイベント (繰り返し含む)
     * @return
     */
    public static List<Event> findAllFutureEvent() {

        // The window runs from midnight today to the same instant two years later.
        DateTime from = CalendarUtils.getMidnight(new DateTime());
        DateTime to = from.plusYears(2);

        List<Event> tempEvent = new ArrayList<>();

        // Four kinds are fetched up front: plain events inside the window, series that started
        // before its end, instances and transient rows whose starts fall inside it.
        List<Event> events = findAllFutureEventsUntil(from, to);
        List<Event> recurringEvents = findAllFutureRecurringEventsUntil(to);
        List<Event> instanceEvents = findAllFutureInstanceEventsUntil(from, to);
        List<Event> transientEvents = findAllFutureTransientEventsUntil(from, to);
        tempEvent.addAll(events);
        List<Event> updateEvents = new ArrayList<>();
        // For each series, every occurrence inside the window and not after the series end becomes
        // exactly one entry: its instance if one exists, otherwise its stored transient row,
        // otherwise a newly built transient row.
        for (Event recurringEvent : recurringEvents) {
            DateTime startAt = new DateTime(recurringEvent.getStartAt());
            Date recurrenceUntilDate = recurringEvent.getRecurrenceUntil();
            DateTime recurrenceUntil = to;
            if (recurrenceUntilDate != null) {
                recurrenceUntil = new DateTime(recurrenceUntilDate);
            }
            String recurrenceRule = recurringEvent.getRecurrenceRule();
            // The rule is expanded from the start that RRuleUtils derives for the event, and the
            // series' own start is passed as well, bounded by the window end.
            DateTime rruleStart = RRuleUtils.getDtStart(recurringEvent);
            List<DateTime> dates = RecurrenceHelper.getDates(recurrenceRule, rruleStart, startAt, to);
            for (DateTime date : dates) {
                // Each occurrence lasts as long as the parent: start plus the parent's duration in
                // seconds.
                DateTime end = date.plusSeconds(recurringEvent.getDuration());
                // Occurrences before today's midnight or after the series end are skipped, so the
                // date checks further down always pass for the ones that remain.
                if (date.isBefore(from) || date.isAfter(recurrenceUntil)) {
                    continue;
                }
                Event instanceEvent = getInstanceEvent(instanceEvents, recurringEvent.getIdentity(), date.toDate());
                if (instanceEvent != null) {
                    // A deleted instance means this occurrence was removed: nothing is added, and
                    // no transient row is created in its place.
                    if (!instanceEvent.isDeleted()) {
                        tempEvent.add(instanceEvent);
                    }
                } else {
                    Event transientEvent = getTransientEvent(transientEvents, recurringEvent.getIdentity(), date.toDate());
                    if (transientEvent != null) {
                        if (!date.isAfter(recurrenceUntil)) {
                            tempEvent.add(transientEvent);
                        }
                    } else {
                        if (!date.isAfter(recurrenceUntil)) {
                            // New transient rows go into both lists: shown at once and saved in
                            // one batch below, so the next call finds them as stored transient
                            // rows.
                            transientEvent = createTransientEvent(recurringEvent, date, end);
                            tempEvent.add(transientEvent);
                            updateEvents.add(transientEvent);
                        }
                    }
                }
            }
        }

        // Saving happens on the calling thread before sorting; this method writes to the database
        // even though it reads like a query.
        refreshTransientEvents(updateEvents);

        Collections.sort(tempEvent, new Comparator<Event>() {
            @Override
            public int compare(Event event1, Event event2) {
                long time1 = event1.getStartAt().getTime();
                long time2 = event2.getStartAt().getTime();
                return (time1 > time2) ? 1 : (time1 == time2) ? 0 : -1;
            }
        });
        return tempEvent;
    }

    /**
     * Linear search matching parent id and original start with Date.equals, so the instants must
     * agree to the millisecond.
     */
    public static Event getInstanceEvent(List<Event> instanceEvents, long id, Date date) {
        for (Event instanceEvent : instanceEvents) {
            if (instanceEvent.getRecurringEventId() == id && instanceEvent.getOriginalStartAt().equals(date)) {
                return instanceEvent;
            }
        }
        return null;
    }

    /**
     * Same as getInstanceEvent but matches on startAt, which for transient rows equals the
     * occurrence start.
     */
    public static Event getTransientEvent(List<Event> transientEvents, long id, Date date) {
        for (Event transientEvent : transientEvents) {
            if (transientEvent.getRecurringEventId() == id && transientEvent.getStartAt().equals(date)) {
                return transientEvent;
            }
        }
        return null;
    }

    /**
     * 現在年月移行の自分の記念日選択肢のイベント (繰り返し含む)
     * @return
     */
    public static List<Event> findMeMemorialFutureEvent() {
        List<Event> memorialEventList = new ArrayList<>();
        // Goes through findAllFutureEvent, so it also saves any occurrence rows still missing.
        List<Event> events = Event.findAllFutureEvent();
        if (events != null) {
            for (Event event : events) {
                // Days are compared after TimeHelper rounding, so a memorial event earlier today
                // still counts as upcoming.
                if (event.isMemorial() && TimeHelper.getRoundedDay(event.getStartAt()) >= TimeHelper.getRoundedDay(new Date())) {
                    memorialEventList.add(event);
                }
            }
        }
        return memorialEventList;
    }

    /**
     * アラームを設定しているEventをDBから検索して表示すべきか判定し、最も近い時間のアラームイベントを取得
     * 繰り返しイベントは対象外
     * @return アラームをセットするのに必要なイベント
     */
    public static Event findByAlarmEvent(long timeZoneMin) {
        // The modifier shifts both sides of the comparison by the same number of minutes, so it
        // only changes how the instants are formatted, not which rows match.
        String arg = String.format("%d Minute", timeZoneMin);
        // The reminder instant is StartAt in seconds minus the reminder minutes times 60; rows are
        // kept while that instant is not in the past and are ordered by it, so the head of the
        // list is the earliest upcoming reminder. Example: an event at 10:00 with a 15-minute
        // reminder stays eligible until 09:45.
        List<Event> events = new Select()
                .from(Event.class)
                .where("EventReminderMinutes >= 0")
                .and("EventReminderToMe = ?", 1)
                .and("IsRecurringEvent = ?", 0)
                .and("datetime(strftime('%Y-%m-%d %H:%M:%S', StartAt / 1000 -  EventReminderMinutes * 60 , 'unixepoch'), ?) >= datetime(strftime('%Y-%m-%d %H:%M:%S', datetime('now')), ?)", arg, arg)
                .and("IsDeleted = ?", 0)
                .orderBy("strftime('%Y-%m-%d %H:%M:%S', StartAt / 1000 -  EventReminderMinutes * 60 , 'unixepoch') ASC")
                .execute();

        List<EventChannel> eventChannels = EventChannel.findAll();
        List<Event> targetAlarmEvents = new ArrayList<>();

        // Rows with calendar id 0 always pass; rows of other calendars pass only when an
        // EventChannel with that identity is subscribed, and without any channel list only
        // calendar-0 rows remain.
        if (eventChannels != null) {
            for (Event event : events) {
                if (event.getCalendarId() != 0) {
                    for (EventChannel eventChannel : eventChannels) {
                        if (event.getCalendarId() == eventChannel.getIdentity()) {
                            if (eventChannel.isSubscribed()) {
                                targetAlarmEvents.add(event);
                            }
                        }
                    }
                } else {
                    targetAlarmEvents.add(event);
                }
            }
        } else {
            for (Event event : events) {
                if (event.getCalendarId() == 0) {
                    targetAlarmEvents.add(event);
                }
            }
        }

        // The SQL order survives the filtering, so the first remaining event is the nearest
        // reminder; null when none is left.
        if (!targetAlarmEvents.isEmpty()) {
            return targetAlarmEvents.get(0);
        }

        return null;
    }

    public static List<Event> findAnniversaryInProfileEvent() {
        // Memorial events that have started by today, are marked for the profile and are not
        // default events; instance and transient rows are excluded, but series parents are not.
        return new Select()
                .from(Event.class)
                .where("StartAt <= ?", TimeHelper.getRoundedDay(new Date()))
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsInstanceEvent = ?", 0)
                .and("IsTransientEvent = ?", 0)
                .and("ShowInProfile = ?", 1)
                .and("IsDefault != ?", 1)
                .orderBy("StartAt ASC")
                .execute();
    }

    private static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public void deleteRelatedStreams() {
        // Transient rows are matched on this event's recurringEventId, and streams come from
        // Stream.findAllByEvent; all deletions share one transaction, so they commit together or
        // not at all.
        List<Event> transientEvents = findAllTransientEvents(this);
        List<Stream> streamList = Stream.findAllByEvent(this);
        ActiveAndroid.beginTransaction();
        try {
            for (Event tempEvent : transientEvents) {
                tempEvent.delete();
            }
            for (Stream tempStream : streamList) {
                tempStream.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    // BEGIN ########## Parameters ##########

    public static class ParamKeys {
        /**
         * Keys shared by setResponse, which reads them from server JSON, and toParameters, which
         * writes them into requests.
         */
        public static final String EVENT_ID                 = "event_id";
        public static final String COMMENT_COUNT            = "comments_count";
        public static final String START_AT                 = "start_at";
        public static final String ORIGINAL_START_AT_TEXT   = "original_start_at_text";
        public static final String START_AT_TEXT            = "start_at_text";
        public static final String END_AT                   = "end_at";
        public static final String END_AT_TEXT              = "end_at_text";
        public static final String EVENT_TITLE              = "event_title";
        public static final String EVENT_BODY               = "event_body";
        public static final String EVENT_TYPE               = "event_type";
        public static final String IS_ALL_DAY               = "is_all_day";
        public static final String IS_DEFAULT               = "is_default";
        public static final String REPEAT_FREQUENCY         = "repeat_frequency";
        public static final String REPEAT_END_AT            = "repeat_end_at";
        public static final String IS_MEMORIAL              = "is_memorial";
        public static final String IS_FAVORITE              = "is_favorite";
        public static final String LOCATION                 = "location";
        public static final String EVENT_COLOR_ID           = "event_color_id";
        public static final String EVENT_REMINDER_TO_ME     = "event_reminder_to_me";
        public static final String EVENT_REMINDER_TO_PARTNER= "event_reminder_to_partner";
        public static final String EVENT_REMINDER_MINUTES   = "event_reminder_minutes";
        public static final String RECURRENCE               = "recurrence";
        public static final String IMAGE_URL                = "image_url";
        public static final String RECURRING_EVENT_ID       = "recurring_event_id";
        public static final String CALENDAR_ID              = "calendar_id";
        public static final String LINK                     = "link";
        public static final String IS_ONE_BASED_COUNT       = "is_one_based_count";
        public static final String SHOW_IN_PROFILE          = "show_in_profile";
    }

    // END   ########## Parameters ##########

    public Map<String, String> toParameters(String target, String recurrence) {
        // Builds the form parameters for create and update requests; booleans are sent as "1" or
        // "0".
        Map<String, String> params = new HashMap<>();
        params.put(ParamKeys.EVENT_ID,                 String.valueOf(getIdentity()));
        params.put(ParamKeys.EVENT_TITLE,              getEventTitle());
        params.put(ParamKeys.EVENT_BODY,               getEventBody());
        if (getEventType() == null) {
            params.put("base_type",                   EventType.DEFAULT.name().toLowerCase());
        } else {
            params.put("base_type",                   getEventType().name().toLowerCase());
        }
        params.put(ParamKeys.IS_ALL_DAY,               String.valueOf(ParameterHelper.booleanToInt(isAllDay())));

        // イベントが終日設定の場合は日付のみに制限
        if (isAllDay()) {
            // All-day events send dates only, in the calendar zone, with the end moved one day
            // forward by getApiEndAt; timed events send full ISO date-times with offset built from
            // the stored Dates.
            params.put(ParamKeys.START_AT_TEXT,        getZonedStartAt().toString(ISODateTimeFormat.date()));
            params.put(ParamKeys.END_AT_TEXT,          getApiEndAt().toString(ISODateTimeFormat.date()));
        } else {
            params.put(ParamKeys.START_AT_TEXT,        new DateTime(getStartAt()).toString(ISODateTimeFormat.dateTime()));
            params.put(ParamKeys.END_AT_TEXT,          new DateTime(getEndAt()).toString(ISODateTimeFormat.dateTime()));
        }

        params.put(ParamKeys.IS_MEMORIAL,              String.valueOf(booleanToInt(isMemorial())));
        // The link URL entry is present even when the URL is null or empty.
        params.put(LINK_URL,                           getLinkUrl());
        if (!TextUtils.isEmpty(getLinkUrl())) {
            params.put(LINK_URL,                       getLinkUrl());
        }
        if (!TextUtils.isEmpty(getLocation())) {
            params.put(ParamKeys.LOCATION,             getLocation());
        }
        params.put(ParamKeys.EVENT_COLOR_ID,           String.valueOf(getEventColorId()));
        params.put(ParamKeys.EVENT_REMINDER_TO_ME,     String.valueOf(ParameterHelper.booleanToInt(isEventReminderToMe())));
        params.put(ParamKeys.EVENT_REMINDER_TO_PARTNER,String.valueOf(ParameterHelper.booleanToInt(isEventReminderToPartner())));
        // Reminder minutes are sent only when at least one reminder flag is on.
        if (isEventReminderToMe()|| isEventReminderToPartner()) {
            params.put(ParamKeys.EVENT_REMINDER_MINUTES, String.valueOf(getEventReminderMinutes()));
        }
        // The stored rule is sent when present, and an empty recurrence argument then replaces it
        // under the same key with the empty string.
        if (getRecurrenceRule() != null) {
            params.put(ParamKeys.RECURRENCE,           getRecurrenceRule());
        }
        if (recurrence != null && recurrence.equals("")) {
            params.put(ParamKeys.RECURRENCE,           recurrence);
        }
        // The target is added only when non-empty.
        if (!TextUtils.isEmpty(target)) {
            params.put(TARGET,                         target);
        }
        params.put(ParamKeys.IS_ONE_BASED_COUNT,       String.valueOf(ParameterHelper.booleanToInt(isOneBasedCount())));
        params.put(ParamKeys.SHOW_IN_PROFILE,          String.valueOf(ParameterHelper.booleanToInt(showInProfile())));
        return params;
    }

    /**
     * Callback that prepareUpdate invokes with the event to send (this event, or the instance the
     * server created for it) and the recurrence rule to pass along.
     */
    private interface InstanceEventTask {
        void doTask(Event event, String recurrence);
    }

    /**
     * アプリのステータスを取得してからEventsを取得する
     */
    public static void fetchEvents(Context context, final RequestHelper.OnFinishListener onFinishListener) {
        // The app status is loaded first and its result is not used here; events are requested
        // only after it succeeds, and a status failure goes straight to the finish listener.
        App.getStatus(context, new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App response) {
                getEvents(onFinishListener);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                onFinishListener.error(error);
            }
        });
    }

    /**
     * CouplesAPIよりEventsをとってくる
     */
    public static void getEvents(RequestHelper.OnFinishListener onFinishListener) {
        // Runs the paged list request built by getEventsPagingRequest through RequestHelper.
        RequestHelper.getContents(getEventsPagingRequest(), onFinishListener);
    }

    /**
     * 指定したイベントを取得するAPI
     * @param context
     * @param eventId
     * @param successListener
     * @param failureListener
     */
    public static void getOneEvent(Context context, long eventId, final RequestListener.SuccessListener<List<Event>> successListener, final RequestListener.FailureListener failureListener) {
        // Same flow as findFromServer for a single event id: parse on the thread pool, call the
        // listener on the main thread, null on a JSON error.
        EventRequest.getInstance(context).getOneEvent(eventId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<Event>>() {
                    @Override
                    protected List<Event> doInBackground(Void... params) {
                        List<Event> eventList = null;
                        try {
                            JSONArray array = response.getJSONArray(DATA_KEY);
                            eventList = EventParser.parse(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return eventList;
                    }
                    @Override
                    protected void onPostExecute(List<Event> events) {
                        super.onPostExecute(events);
                        successListener.onResponse(events);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });

    }

    /**
     * InstanceEventを保存する
     * @param context
     * @param recurringEventId
     * @param dateQueryValue
     * @param successListener
     * @param failureListener
     */
    private static void createInstanceEvent(Context context, long recurringEventId, final String dateQueryValue, final RequestListener.SuccessListener<List<Event>> successListener, final RequestListener.FailureListener failureListener) {
        // The server turns one occurrence of a series, named by its date text, into an instance
        // event. The reply is parsed directly in the callback, and a JSON error is only printed,
        // so neither listener is called in that case.
        EventRequest.getInstance(context).createInstanceEvent(recurringEventId, dateQueryValue, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray(DATA_KEY);
                    List<Event> events = EventParser.parse(array);
                    successListener.onResponse(events);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * 新規イベントを保存する
     * @param listener RequestResultListener
     */
    public void create(RequestResult<List<Event>> listener) {
        // Delegates to EventRequest with this event; results come back through the listener.
        EventRequest.createEvent(this, listener);
    }

    /**
     * イベントを更新
     * @param context context
     * @param target 対象
     * @param successListener success
     * @param failureListener failure
     */
    public void update(final Context context, final String target, final RequestListener.SuccessListener<List<Event>> successListener, final RequestListener.FailureListener failureListener) {
        // After prepareUpdate has settled which event to send, the update goes out with the target
        // and the recurrence rule, the reply is parsed on the thread pool, and the listener gets
        // the parsed list, or null on a JSON error.
        prepareUpdate(context, new InstanceEventTask() {
            @Override
            public void doTask(Event event, String recurrence) {
                EventRequest.getInstance(context).updateEvent(event, target, recurrence, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<Event>>() {
                            @Override
                            protected List<Event> doInBackground(Void... params) {
                                List<Event> events = null;
                                try {
                                    JSONArray array = response.getJSONArray(DATA_KEY);
                                    events = EventParser.parse(array);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return events;
                            }
                            @Override
                            protected void onPostExecute(List<Event> events) {
                                super.onPostExecute(events);
                                successListener.onResponse(events);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
            }
        }, successListener, failureListener);
    }

    private void prepareUpdate(final Context context, final InstanceEventTask instanceEventTask, final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        // A transient occurrence has no server row, so one is created first; any other event is
        // sent as it is.
        if (isTransientEvent()) {
            String dateQueryValue;
            if (isAllDay()) {
                // All-day occurrences are named by date only, timed ones by full ISO date-time,
                // both from the original start.
                dateQueryValue = new DateTime(getOriginalStartAt()).toString(ISODateTimeFormat.date());
            } else {
                dateQueryValue = new DateTime(getOriginalStartAt()).toString(ISODateTimeFormat.dateTime());
            }
            createInstanceEvent(context, getRecurringEventId(), dateQueryValue, new RequestListener.SuccessListener<List<Event>>() {
                @Override
                public void onResponse(final List<Event> response) {
                    new AsyncTask<Void, Void, List<Event>>() {
                        @Override
                        protected List<Event> doInBackground(Void... params) {
                            // The user's edits on this transient row are copied onto each returned
                            // instance and saved on a background thread. setStartAt and setEndAt
                            // do not touch the text forms or duration; setAllDay then recomputes
                            // duration, from the server's texts for all-day events.
                            for (Event event : response) {
                                // 作成されたInstanceEventにこのイベントの値をコピーして保存する
                                event.setEventTitle(getEventTitle());
                                event.setLocation(getLocation());
                                event.setEventBody(getEventBody());
                                event.setStartAt(getStartAt());
                                event.setEndAt(getEndAt());
                                event.setAllDay(isAllDay());
                                event.setEventType(getEventType().getEventType());
                                event.setLinkUrl(getLinkUrl());
                                event.setEventColorId(getEventColorId());
                                event.setEventReminderMinutes(getEventReminderMinutes());
                                event.setEventReminderToMe(isEventReminderToMe());
                                event.setEventReminderToPartner(isEventReminderToPartner());
                                event.setIsOneBasedCount(isOneBasedCount());
                                event.setShowInProfile(showInProfile());
                                event.save();
                            }
                            return response;
                        }
                        @Override
                        protected void onPostExecute(List<Event> events) {
                            super.onPostExecute(events);
                            for (Event event : response) {
                                // Runs on the main thread after the saves, once per returned
                                // instance, passing this transient row's rule as the recurrence.
                                instanceEventTask.doTask(event, getRecurrenceRule());
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    failureListener.onErrorResponse(error);
                }
            });
        } else {
            // Runs synchronously on the caller's thread with no recurrence.
            instanceEventTask.doTask(this, null);
        }
    }

    /**
     * お気に入り
     * @param context context
     * @param successListener success
     * @param failureListener failure
     */
    public void favorite(final Context context, final RequestListener.SuccessListener<List<Event>> successListener, final RequestListener.FailureListener failureListener) {
        prepareUpdate(context, new InstanceEventTask() {
            @Override
            public void doTask(final Event event, String recurrence) {
                // Current time in whole seconds, unlike createComment, which passes milliseconds.
                long ts = System.currentTimeMillis() / 1000;
                EventRequest.getInstance(context).favoriteCreate(event.getIdentity(), 100000, ts, 0L, new RequestListener.SuccessListener<List<Event>>() {
                    @Override
                    public void onResponse(List<Event> events) {
                        // On success the local row is marked favourite and saved, and the list
                        // handed back is emptied and refilled with just this event.
                        event.setFavorite(true);
                        event.save();
                        events.clear();
                        events.add(event);
                        successListener.onResponse(events);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
            }
        }, successListener, failureListener);
    }

    /**
     * 指定したイベントを削除
     * @param context context
     * @param target 対象
     * @param successListener success
     * @param failureListener failure
     */
    public void delete(final Context context, final String target, final RequestListener.SuccessListener<Event> successListener, final RequestListener.FailureListener failureListener) {
        // TransientEventの場合はInstanceEventを作成してから削除する
        if (isTransientEvent()) {
            String dateQueryValue;
            if (isAllDay()) {
                dateQueryValue = new DateTime(getOriginalStartAt()).toString(ISODateTimeFormat.date());
            } else {
                dateQueryValue = new DateTime(getOriginalStartAt()).toString(ISODateTimeFormat.dateTime());
            }
            createInstanceEvent(context, getRecurringEventId(), dateQueryValue, new RequestListener.SuccessListener<List<Event>>() {
                @Override
                public void onResponse(List<Event> response) {
                    // Only the first returned instance is deleted. Rows parsed from the server are
                    // never transient, so the recursive call takes the direct-delete branch.
                    for (Event event : response) {
                        event.delete(context, target, successListener, failureListener);
                        break;
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    failureListener.onErrorResponse(error);
                }
            });
        } else {
            EventRequest.getInstance(context).deleteEvent(this, target, new RequestListener.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A JSON error leaves this list empty, which then means no replacement home
                    // anniversary can be found.
                    final List<Event> events = new ArrayList<>();
                    try {
                        JSONArray array = response.getJSONArray(DATA_KEY);
                        events.addAll(EventParser.parse(array));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final Myself myself = Myself.find();
                    // Myself.home_anniversary_event_idのイベントが削除された場合
                    if (isHomeAnniversaryEvent(Event.this, myself)) {
                        new AsyncTask<Void, Void, Event>() {
                            @Override
                            protected Event doInBackground(Void... params) {
                                // Runs on the thread pool because finding the replacement may
                                // rebuild the past-anniversary cache in the database.
                                return getHomeAnniversaryEventUpdate(events, myself);
                            }
                            @Override
                            protected void onPostExecute(Event event) {
                                super.onPostExecute(event);
                                // 削除された場合は，0に設定する
                                if (event == null) {
                                    // With no replacement, identity 0 is sent together with the
                                    // user's associated date.
                                    event = new Event();
                                    event.setIdentity(0L);
                                    event.setChildEventStartAt(myself.getAssociatedDate());
                                }
                                // The home-anniversary update is fire-and-forget: both of its
                                // callbacks are empty, and success for the delete is reported
                                // without waiting for it.
                                Myself.updateHomeAnniversary(context, event.getIdentity(), event.getChildEventStartAt(), myself.isHomeAnniversaryOneBasedCount(), new RequestListener.SuccessListener<List<User>>() {
                                    @Override
                                    public void onResponse(List<User> response) {

                                    }
                                }, new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {

                                    }
                                });
                                successListener.onResponse(Event.this);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        successListener.onResponse(Event.this);
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    failureListener.onErrorResponse(error);
                }
            });
        }
    }

    /**
     * get Comment list
     * @param successListener success
     * @param failureListener failure
     */
    public void getCommentList(Context context, final RequestListener.SuccessListener<List<Comment>> successListener, final RequestListener.FailureListener failureListener) {
        // Newest local comment of this event by UpdatedAt, deleted ones included; its time in unix
        // form is sent so the server can limit what it returns.
        Comment latestComment = new Select()
                .from(Comment.class)
                .where("Event = ?", getId())
                .orderBy("UpdatedAt DESC")
                .executeSingle();
        // Zero when no comment is stored locally yet.
        long lastUpdatedAt = 0;
        if (latestComment != null) {
            lastUpdatedAt = dateToUnixTime(latestComment.getUpdatedAt());
        }
        EventRequest.getInstance(context).getCommentList(getIdentity(), lastUpdatedAt, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<Comment>>() {
                    @Override
                    protected List<Comment> doInBackground(Void... params) {
                        List<Comment> comments;
                        try {
                            JSONArray array = response.getJSONArray(DATA_KEY);
                            comments = CommentParser.parseEventComments(array, Event.this);
                        } catch (JSONException e) {
                            // A JSON error yields an empty list here, whereas the event fetches
                            // above yield null.
                            comments = new ArrayList<>();
                        }
                        return comments;
                    }
                    @Override
                    protected void onPostExecute(List<Comment> comments) {
                        super.onPostExecute(comments);
                        successListener.onResponse(comments);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, failureListener);
    }

    /**
     * 指定したイベントに対しコメントを保存する
     * @param context context
     * @param comment 保存したいコメント
     * @param successListener success
     * @param failureListener failure
     */
    public void createComment(final Context context, final Comment comment, final RequestListener.SuccessListener<Pair<Event, List<Comment>>> successListener, final RequestListener.FailureListener failureListener) {
        prepareUpdate(context, new InstanceEventTask() {
            @Override
            public void doTask(final Event event, String recurrence) {
                // Goes through prepareUpdate, so a comment on a transient occurrence is attached
                // to the instance created for it; the comment's creation time is sent in
                // milliseconds.
                EventRequest.getInstance(context).createComment(event, comment,
                        comment.getCreatedAt().getTime(),
                        0L,
                        100000,
                        new RequestListener.SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONArray array = response.getJSONArray(DATA_KEY);
                                    List<Comment> comments = CommentParser.parseEventComments(array, event);
                                    // The pair carries the event the comment was actually attached
                                    // to, which may be a new instance rather than this row.
                                    Pair<Event, List<Comment>> pair = new Pair<>(event, comments);
                                    successListener.onResponse(pair);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Unlike most parsing here, a JSON error is passed to the
                                    // failure listener as a CouplesError.
                                    failureListener.onErrorResponse(new CouplesError(e));
                                }
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                failureListener.onErrorResponse(error);
                            }
                        });
            }
        }, successListener, failureListener);
    }

    /**
     * PostCard instanceを取得する
     * @return temp: TransientEventの場合親EventのIdentityから取得。
     *               InstanceEvent，通常Eventの場合そのEventのIdentityから取得
     */
    public PostCard getPostCard() {
        PostCard postCard;
        // Transient rows have no post card of their own, so the card is found by parent id and
        // original start in milliseconds; other rows match on their own identity.
        if (isTransientEvent()) {
            postCard = new Select()
                    .from(PostCard.class)
                    .where("RecurringEventId == ?", getRecurringEventId())
                    .and("OriginalStartAt == ?", getOriginalStartAt().getTime())
                    .executeSingle();
        } else {
            postCard = new Select()
                    .from(PostCard.class)
                    .where("EventIdent == ?", getIdentity())
                    .executeSingle();
        }
        return postCard;
    }

    public Date getLastCommentLoadedAt() {
        // Falls back to the epoch so callers can compare without a null check.
        return lastCommentLoadedAt != null ? lastCommentLoadedAt : new Date(0);
    }

    public void setLastCommentLoadedAt(Date lastCommentLoadedAt) {
        this.lastCommentLoadedAt = lastCommentLoadedAt;
    }

    /**
     * TransientEventsを保存
     * @param saveEvents
     */
    public static void refreshTransientEvents(List<Event> saveEvents) {
        // A single transaction for all saves, so a batch of generated occurrences is written in
        // one commit or not at all.
        ActiveAndroid.beginTransaction();
        try {
            for (Event event : saveEvents) {
                event.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static RequestHelper.PagingRequestListener getEventsPagingRequest() {
        return new RequestHelper.PagingRequestListener<EventResponseDataList>() {
            @Override
            public PagingRequest getPagingRequest() {
                // Lists all events with no extra parameters; each page is parsed off the main
                // thread into EventResponseDataList.
                return PagingRequest.get(UrlHelper.Events.getUrl(UrlHelper.Events.Type.LIST), new HashMap<String, String>());
            }
            @Override
            public EventResponseDataList parseInBackground(JSONObject jsonObject) {
                return new EventResponseDataList(jsonObject);
            }
        };
    }

    public RequestHelper.PagingRequestListener getCommentPagingRequest() {
        return new RequestHelper.PagingRequestListener<EventCommentResponseDataList>() {
            @Override
            public PagingRequest getPagingRequest() {
                Map<String, String> params = new HashMap<>();
                // The event's server identity selects which comments are paged.
                params.put(ParamKeys.EVENT_ID, String.valueOf(identity));
                return PagingRequest.get(UrlHelper.Events.getUrl(UrlHelper.Events.Type.COMMENTS_LIST), params);
            }
            @Override
            public EventCommentResponseDataList parseInBackground(JSONObject jsonObject) {
                return new EventCommentResponseDataList(Event.this, jsonObject);
            }
        };
    }

    /**
     * 過去の記念日イベントを取得する(繰り返しの場合は最初の子イベント)
     *
     * @return Returns List<Event>
     */
    public static List<Event> findAllPastEvent() {
        // Past memorial events that are not default events, up to today's midnight; each repeating
        // series is represented only by its earliest stored occurrence, not by the parent row.
        DateTime to = CalendarUtils.getMidnight(new DateTime());
        List<Event> tempEvent = new ArrayList<>();
        List<Event> pastEvents = findAllPastNotDefaultEventsUntil(to);
        List<Event> recurringEvents = getAllRecurringEventsIn(pastEvents);
        List<Event> notAllRecurringEvents = getNotAllRecurringEventsIn(pastEvents);

        // Identities of the series parents, used to look up their first stored occurrence.
        List<Long> idList = new ArrayList<>();
        for (Event event : recurringEvents) {
            idList.add(event.getIdentity());
        }
        // The occurrences join the plain events in the same list, which is then sorted by start.
        List<Event> temps = findFirstInstanceTransientEvents(idList, to);
        if (temps != null) {
            notAllRecurringEvents.addAll(temps);
        }

        // 開始日時の昇順に並べる(nullは後ろ)
        Collections.sort(notAllRecurringEvents, new Comparator<Event>() {
            @Override
            public int compare(Event event1, Event event2) {
                if (event1 == null && event2 == null) {
                    return 0;
                }
                if (event1 == null) {
                    return 1;
                }
                if (event2 == null) {
                    return -1;
                }
                long time1 = event1.getStartAt().getTime();
                long time2 = event2.getStartAt().getTime();
                return (time1 > time2) ? 1 : (time1 == time2) ? 0 : -1;
            }
        });

        tempEvent.addAll(notAllRecurringEvents);
        return tempEvent;
    }

    /**
     * @return Returns List<Event> RecurringなEvent
     */
    private static List<Event> getAllRecurringEventsIn(List<Event> pastEvents) {
        // Keeps only series parents.
        List<Event> result = new ArrayList<>();
        for (Event event : pastEvents) {
            if (event.isRecurringEvent()) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * @param pastEvents 予め取得しておいたEvent
     * @return Returns List<Event> Not RecurringなEvent
     */
    public static List<Event> getNotAllRecurringEventsIn(List<Event> pastEvents) {
        // Keeps only plain events: series parents, instances and transient rows are all dropped.
        List<Event> result = new ArrayList<>();
        for (Event event : pastEvents) {
            if (!event.isRecurringEvent() && !event.isInstanceEvent() && !event.isTransientEvent()) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * 指定した日時より前の、Defaultではない記念日を取得する
     * @param to - before
     * @return Returns List<Event>
     */
    public static List<Event> findAllPastNotDefaultEventsUntil(DateTime to) {
        // Undeleted, non-default memorial rows of every kind that start before the given instant.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsMemorial = ?", 1)
                .and("IsDefault = ?", 0)
                .and("StartAt < ?", to.getMillis())
                .execute();
    }

    /**
     * 指定した期間で最初のRecurringEventに紐づくInstanceEventかTransientEventを取得する
     * @param idList - before
     * @param to - before
     * @return Returns List<Event>
     */
    public static List<Event> findFirstInstanceTransientEvents(List<Long> idList, DateTime to) {
        // Builds a literal IN list from the ids. Example: ids 5 and 9 become "(5, 9)"; an empty
        // list becomes "()".
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < idList.size(); i++) {
            long id = idList.get(i);
            sb.append(id);
            int count = i + 1;
            if (count != idList.size()) {
                sb.append(", ");
            }
        }
        sb.append(")");
        // In SQLite, a query with MIN and GROUP BY takes the other selected columns from the row
        // holding the minimum, so each series yields its earliest undeleted instance or transient
        // row before the given instant.
        return new Select("*", "MIN(StartAt)")
                .from(Event.class)
                .where("RecurringEventId IN " + sb.toString())
                .and("IsDeleted = ?", 0)
                .and("(IsInstanceEvent = ? or IsTransientEvent = ?)", 1, 1)
                .and("StartAt < ?", to.getMillis())
                .groupBy("RecurringEventId")
                .orderBy("StartAt ASC")
                .execute();
    }

    /**
     * 指定されたIdentityの、Defaultではない過去の記念日を取得する
     * @param identity selectする予定のEventIdentity
     * @param to - before
     * @return Returns Event
     */
    public static Event findPastNotDefaultEventUntil(long identity, DateTime to) {
        // Returns the row only if it is an undeleted, non-default memorial event that started
        // before the given instant; any kind of row qualifies.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("identity = ?", identity)
                .and("IsMemorial = ?", 1)
                .and("IsDefault = ?", 0)
                .and("StartAt < ?", to.getMillis())
                .orderBy("StartAt ASC")
                .executeSingle();
    }

    /***
     * @return List<Event>
     */
    public static List<Event> findAllPastMemorialEvents() {
        // Undeleted repeating memorial series that started before today's midnight and either have
        // no end or start before their end.
        DateTime toMidNight = CalendarUtils.getMidnight(new DateTime());
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsMemorial = ?", 1)
                .and("IsRecurringEvent = ?", 1)
                .and("(StartAt < RecurrenceUntil or RecurrenceUntil isnull)")
                .and("StartAt < ?", toMidNight.getMillis())
                .orderBy("StartAt ASC")
                .execute();
    }

    /**
     *  identity（イベントアイデンティティ）から削除されていない繰り返し記念日イベントを取得して返す
     * @param identity
     * @return List<Event>
     */
    public static List<Event> findMemorialRecurringEventByIdentity(long identity) {
        // A list holding the one matching undeleted repeating memorial series, or an empty list.
        List<Event> resultEvent = new ArrayList<>();
        Event tempEvent = new Select()
                .from(Event.class)
                .where("Identity = ?", identity)
                .and("IsDeleted = ?", 0)
                .and("IsMemorial = ?", 1)
                .and("IsRecurringEvent = ?", 1)
                .executeSingle();
        if (tempEvent != null ) {
            resultEvent.add(tempEvent);
        }
        return resultEvent;
    }

    /**
     * Get all instance events
     *
     * @return Returns List<Event>
     */
    public static List<Event> findAllMemorialInstanceEvents() {
        // Memorial instance rows, deleted ones included.
        return new Select()
                .from(Event.class)
                .where("IsMemorial = ?", 1)
                .and("IsInstanceEvent = ?", 1)
                .execute();
    }

    /**
     * Get all transient events
     *
     * @return Returns List<Event>
     */
    public static List<Event> findAllMemorialTransientEvents() {
        // Undeleted memorial transient rows.
        return new Select()
                .from(Event.class)
                .where("IsDeleted = ?", 0)
                .and("IsMemorial = ?", 1)
                .and("IsTransientEvent = ?", 1)
                .execute();
    }

    public static List<Event> findPastMemorialEvent() {
        // Memorial rows started by today that are not instances, transient rows or default events;
        // series parents are included.
        return new Select()
                .from(Event.class)
                .where("StartAt <= ?", TimeHelper.getRoundedDay(new Date()))
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsInstanceEvent = ?", 0)
                .and("IsTransientEvent = ?", 0)
                .and("IsDefault != ?", 1)
                .orderBy("StartAt ASC")
                .execute();
    }

    /**
     * Returns one of transient event or instance event, which has same recurring event identity
     * @param identity
     * @return
     */
    public static Event getMemorialChildEvent(long identity) {
        // Earliest undeleted memorial row of the series that is not itself a series parent, which
        // means an instance or a transient row.
        return new Select()
                .from(Event.class)
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsRecurringEvent != ?", 1)
                .and("RecurringEventId = ?", identity)
                .orderBy("StartAt ASC")
                .executeSingle();

    }

    public static Event findMemorialFutureChildEvent(long identity, DateTime selectTime) {
        // First undeleted memorial occurrence of the series starting strictly after the given
        // time.
        return new Select()
                .from(Event.class)
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("(IsInstanceEvent = ? or IsTransientEvent = ?)", 1, 1)
                .and("RecurringEventId = ?", identity)
                .and("StartAt > ?", selectTime.getMillis())
                .orderBy("StartAt ASC")
                .executeSingle();
    }

    public static Event findNotRecurringEvent(long identity) {
        // The row only if it is an undeleted plain memorial event with that identity.
        return new Select()
                .from(Event.class)
                .and("IsMemorial = ?", 1)
                .and("IsDeleted = ?", 0)
                .and("IsRecurringEvent = ?", 0)
                .and("IsInstanceEvent = ?", 0)
                .and("IsTransientEvent = ?", 0)
                .and("identity = ?", identity)
                .orderBy("StartAt ASC")
                .executeSingle();
    }

    public long getAnniversaryEventId() {
        // Returns this event's own identity when it is a past non-default memorial event;
        // otherwise its parent's id when that is positive, else 0. Example: a transient row of
        // series 42 has no matching identity of its own here and yields 42.
        DateTime from = CalendarUtils.getMidnight(new DateTime());
        long eventId = getIdentity();
        eventId = findPastNotDefaultEventUntil(eventId, from) != null ? eventId : 0;
        if (eventId == 0) {
            if (getRecurringEventId() > 0) {
                eventId = getRecurringEventId();
            }
        }
        return eventId;
    }


    /**
    * @param event
    * @param myself
    * @return true: myself.getHomeAnniversaryEventId() is same to event or recurrent event of same series, false: other
    */
    public static boolean isHomeAnniversaryEvent(final Event event, final Myself myself) {
        boolean ret = false;
        // Occurrence rows compare their parent id with the home anniversary id, other rows their
        // own identity; null arguments give false.
        if (event != null && myself != null) {
            if (event.isInstanceEvent() || event.isTransientEvent()) {
                ret = myself.getHomeAnniversaryEventId() == event.getRecurringEventId();
            } else {
                ret = myself.getHomeAnniversaryEventId() == event.getIdentity();
            }
        }
        return ret;
    }

    /**
     * myself.getHomeAnniversaryEventId() に設定可能なイベントを設定有効期限内で返す
     * @param eventsParam
     * @param myself
     * @return myself.getHomeAnniversaryEventId()と一致する新しくても古くてもよいイベントを返す
     */
    public static Event getHomeAnniversaryEvent(final List<Event> eventsParam, final Myself myself) {
        Event targetEvent = null;
        // When several events qualify, the last one in the list wins, since each match overwrites
        // the previous one.
        if (eventsParam != null && !eventsParam.isEmpty() && myself != null) {
            for (Event event : eventsParam) {
                // A series parent qualifies when it is the home anniversary and has no end or
                // starts before its end.
                if (event.isRecurringEvent()) {
                    // A recurring event qualifies here when it is the home anniversary and has no
                    // UNTIL or starts before it.
                    if (event.getIdentity() == myself.getHomeAnniversaryEventId()
                            && (event.getRecurrenceUntil() == null || event.getStartAt().before(event.getRecurrenceUntil()))) {
                        targetEvent = event;
                    }
                } else if (event.isInstanceEvent() || event.isTransientEvent()) {
                    if (event.getRecurringEventId() == myself.getHomeAnniversaryEventId()) {
                        // An occurrence row stands for its parent, which is loaded from the
                        // database and must be undeleted and still have no end or start before its
                        // end.
                        Event parent = findByIdentity(event.getRecurringEventId());
                        if (parent != null && !parent.isDeleted() && (parent.getRecurrenceUntil() == null || parent.getStartAt().before(parent.getRecurrenceUntil()))) {
                            targetEvent = parent;
                        }
                    }
                } else {
                    // A plain event qualifies by matching identity alone; its deleted flag and
                    // start are checked later in getHomeAnniversaryEventUpdate.
                    if (event.getIdentity() == myself.getHomeAnniversaryEventId()) {
                        targetEvent = event;
                    }
                }
            }
        }
        return targetEvent;
    }

    /**
     * myself.getHomeAnniversaryEventId() に目立つように現在Myselfに設定しているイベントを上書きするためのイベントを取得する
     * 同時に過去に上書きするためのイベントキャッシュの更新を行う。
     * @param eventsParam
     * @param myself
     * @return
     */
    public static Event getHomeAnniversaryEventUpdate(final List<Event> eventsParam, final Myself myself) {
        // Picks the event the home anniversary should point to and fills childEventStartAt with
        // the day to show; returns null when nothing usable remains.
        Event targetEvent = getHomeAnniversaryEvent(eventsParam, myself);
        if (targetEvent != null) {
            if (targetEvent.isRecurringEvent()) {
                // 繰り返しの場合には、過去の記念日イベントのキャッシュを作り直す
                PastAnniversaryEventCache cache = new PastAnniversaryEventCache(targetEvent.getIdentity());
                cache.deleteTransientEvents(targetEvent.getIdentity());
                cache.init(targetEvent.getIdentity());
                cache.createCacheIn();

                // The earliest occurrence gives the date to show; a series with no occurrence at
                // all gives null.
                Event childEvent = getMemorialChildEvent(targetEvent.getIdentity());
                if (childEvent != null) {
                    targetEvent.setChildEventStartAt(childEvent.getStartAt());
                } else {
                    targetEvent = null;
                }
            } else {
                if (!targetEvent.isDeleted()) {
                    // A plain event must be undeleted and must start on or before today, compared
                    // as rounded days; otherwise null.
                    if (TimeHelper.getRoundedDay(targetEvent.getStartAt()) <= TimeHelper.getRoundedDay(new Date())) {
                        targetEvent.setChildEventStartAt(targetEvent.getStartAt());
                    } else {
                        targetEvent = null;
                    }
                } else {
                    targetEvent = null;
                }
            }
        }
        return targetEvent;
    }
}
