/*
 * Wraps the calendar endpoints: listing the available calendars, fetching one, and listing,
 * creating, updating and deleting the user's calendar entries with their reminder settings. Each
 * method picks a URL from UrlHelper.EventChannels and fills a string-to-string parameter map. It
 * then hands the map and the caller's listeners to BaseRequest's centralJsonObjectDispatcher, so
 * parsing the reply is left to the listener. The instance is a lazily created singleton reached
 * through getInstance.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;

/**
 * EventChannel:Rquest
 */
public class EventChannelRequest extends BaseRequest {
    private static final String CALENDAR_ID = "calendar_id";
    private static final String EVENT_REMINDER_MINUTES = "event_reminder_minutes";
    private static final String EVENT_REMINDER_TO_ME = "event_reminder_to_me";
    private static final String EVENT_REMINDER_TO_PARTNER = "event_reminder_to_partner";

    private static EventChannelRequest ourInstance = null;

    private EventChannelRequest(Context c) {
        super(c);
    }

    /**
     * singleton
     */
    public static EventChannelRequest getInstance(Context c) {
        // The first caller's Context builds the cached instance; later arguments are ignored.
        if (ourInstance == null) {
            ourInstance = new EventChannelRequest(c);
        }
        return ourInstance;
    }

    public void getEventChannels(RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.CALENDARS_LIST);
        // List calls pass a null parameter map; how that is sent is decided by
        // centralJsonObjectDispatcher.
        super.centralJsonObjectDispatcher(url, null, successListener, failureListener);
    }

    /**
     * A reminderMinuites below zero leaves out the minutes key, while zero is sent as "0". Both
     * flags are turned into ints by ParameterHelper.booleanToInt before being sent as strings.
     */
    public void createUserEventChannel(long calendarId, int reminderMinuites, boolean reminderToMe, boolean reminderToPartner, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.USER_CALENDARS_CREATE);
        Map<String, String> params = new HashMap<String, String>();

        params.put(CALENDAR_ID, String.valueOf(calendarId));
        if (reminderMinuites >= 0) {
            params.put(EVENT_REMINDER_MINUTES, String.valueOf(reminderMinuites));
        }
        params.put(EVENT_REMINDER_TO_ME, String.valueOf(ParameterHelper.booleanToInt(reminderToMe)));
        params.put(EVENT_REMINDER_TO_PARTNER, String.valueOf(ParameterHelper.booleanToInt(reminderToPartner)));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * This builds the same parameters as createUserEventChannel and only the URL differs, so a
     * change to the parameter format must be made in both methods.
     */
    public void updateUserEventChannel(long calendarId, int reminderMinuites, boolean reminderToMe, boolean reminderToPartner, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {
        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.USER_CALENDARS_UPDATE);
        Map<String, String> params = new HashMap<String, String>();

        params.put(CALENDAR_ID, String.valueOf(calendarId));
        if (reminderMinuites >= 0) {
            params.put(EVENT_REMINDER_MINUTES, String.valueOf(reminderMinuites));
        }
        params.put(EVENT_REMINDER_TO_ME, String.valueOf(ParameterHelper.booleanToInt(reminderToMe)));
        params.put(EVENT_REMINDER_TO_PARTNER, String.valueOf(ParameterHelper.booleanToInt(reminderToPartner)));

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * calendarIds must not be null, since size() is called on it. Each id gets an indexed key, so
     * [7, 9] sends calendar_id[0]=7 and calendar_id[1]=9. An empty list sends an empty map.
     */
    public void destroyUserEventChannel(List<Long> calendarIds, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.USER_CALENDARS_DESTROY);
        Map<String, String> params = new HashMap<String, String>();

        for (int i = 0; i < calendarIds.size(); i++) {

            String calendarId = CALENDAR_ID + "[" + String.valueOf(i) + "]";
            params.put(calendarId, calendarIds.get(i).toString());
        }

        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void getUserEventChannels(RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.USER_CALENDARS_LIST);
        super.centralJsonObjectDispatcher(url, null, successListener, failureListener);
    }


    /**
     * The single calendar id goes under calendar_id as a decimal string.
     */
    public void getEventChannel(long calendarId, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put(CALENDAR_ID, String.valueOf(calendarId));
        String url = UrlHelper.EventChannels.getUrl(UrlHelper.EventChannels.Type.CALENDAR_GET);
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

}
