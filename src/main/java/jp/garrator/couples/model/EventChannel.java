/*
 * Models an event channel stored in the EventChannels table and exposed to the calendar library
 * through CouplesCalendarEventChannel. Local queries return all, recommended or subscribed
 * non-deleted channels. Instance methods reset a channel's user settings or open an
 * EventChannelDialog for its identity. The static request methods wrap EventChannelRequest: list
 * and detail calls parse the JSON response on an AsyncTask thread-pool thread and deliver on the
 * UI thread, while create, update and destroy pass responses through unchanged.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEventChannel;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.EventChannelBannerParser;
import jp.garrator.couples.parser.EventChannelParser;
import jp.garrator.couples.request.EventChannelRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "EventChannels")
public class EventChannel extends Base implements CouplesCalendarEventChannel {

    /**
     * Keys of the SparseArray passed to getEventChannels' successListener: ALL_CHANNELS holds the
     * non-deleted channels from "data", and RECOMMEND_CHANNELS holds those from the recommended
     * array.
     */
    public static final int ALL_CHANNELS = 0;
    public static final int RECOMMEND_CHANNELS = 1;
    /**
     * JSON array keys in the getEventChannels response, one for recommended channels and one for
     * banners.
     */
    private static final String RECOMMEND_CHANNELS_KEY = "recommend_calendars";
    private static final String CALENDAR_BANNERS = "calendar_banners";

    @Column(name = "Title")
    private String title;

    @Column(name = "Description1")
    private String description1;

    @Column(name = "Description2")
    private String description2;

    @Column(name = "CoverImageUrl")
    private String coverImageUrl;

    @Column(name = "MediumIconImageUrl")
    private String mediumIconImageUrl;

    @Column(name = "SmallIconImageUrl")
    private String smallIconImageUrl;

    /**
     * findIsSubscribed selects on this column. It is set through setIsSubscribed and returned to
     * false by restoreSettings.
     */
    @Column(name = "IsSubscribed")
    private boolean isSubscribed;

    @Column(name = "LinkUrl")
    private String linkUrl;

    /**
     * These reminder fields start as true, true and 24 * 60 = 1440 minutes, and restoreSettings
     * resets all three to the same values.
     */
    @Column(name = "EventReminderToMe")
    private boolean eventReminderToMe = true;

    @Column(name = "EventReminderToPartner")
    private boolean eventReminderToPartner = true;

    @Column(name = "EventReminderMinutes")
    private int eventReminderMinutes = 24 * 60;

    /**
     * findIsRecommended queries it as "isRecommended"; SQLite column names are case-insensitive,
     * so that still matches this IsRecommended column.
     */
    @Column(name = "IsRecommended")
    private boolean isRecommended = false;

    @Column(name = "IsDisplayFuturePlans")
    private boolean isDisplayFuturePlans = true;

    /**
     * Primary sort key for findIsSubscribed, ascending; channels with equal indexes are then
     * ordered by newest UpdatedAt.
     */
    @Column(name = "MyChannelIndex")
    private int myChannelIndex;

    private boolean isDeleteChecked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription1() {
        return description1;
    }

    public void setDescription1(String description1) {
        this.description1 = description1;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    @Override
    public String getMediumIconImageUrl() {
        return mediumIconImageUrl;
    }

    public void setMediumIconImageUrl(String mediumIconImageUrl) {
        this.mediumIconImageUrl = mediumIconImageUrl;
    }

    @Override
    public String getSmallIconImageUrl() {
        return smallIconImageUrl;
    }

    public void setSmallIconImageUrl(String smallIconImageUrl) {
        this.smallIconImageUrl = smallIconImageUrl;
    }

    @Override
    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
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

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setIsRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    @Override
    public boolean isDisplayFuturePlans() {
        return isDisplayFuturePlans;
    }

    public void setIsDisplayFuturePlans(boolean isDisplayFuturePlans) {
        this.isDisplayFuturePlans = isDisplayFuturePlans;
    }

    @Override
    public int getMyChannelIndex() {
        return myChannelIndex;
    }

    public void setMyChannelIndex(int myChannelIndex) {
        this.myChannelIndex = myChannelIndex;
    }

    public boolean isDeleteChecked() {
        return isDeleteChecked;
    }

    public void setIsDeleteChecked(boolean isDeleteChecked) {
        this.isDeleteChecked = isDeleteChecked;
    }

    /**
     * Resets the subscription, display and reminder fields to their declared defaults, then saves
     * at once. Title, URLs, isRecommended and myChannelIndex keep their values.
     */
    public void restoreSettings() {
        this.isSubscribed = false;
        this.isDisplayFuturePlans = true;
        this.isDeleteChecked = false;
        this.eventReminderMinutes = 24 * 60;
        this.eventReminderToMe = true;
        this.eventReminderToPartner = true;
        this.save();
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, where commit would throw; the addition can then be lost if that state is restored.
     * The dialog is added without a tag.
     */
    public void openDialog(FragmentActivity activity) {
        EventChannelDialog dialog = EventChannelDialog.newInstance(getIdentity());
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * Same as the activity overload, but it uses the fragment's child fragment manager, so the
     * dialog belongs to that fragment.
     */
    public void openDialog(Fragment fragment) {
        EventChannelDialog dialog = EventChannelDialog.newInstance(getIdentity());
        fragment.getChildFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * No IsDeleted filter, so a deleted channel is returned too; at most one row.
     */
    public static EventChannel findByIdentity(long identity) {
        return new Select()
                .from(EventChannel.class)
                .where("Identity = ?", identity)
                .executeSingle();
    }

    /**
     * Non-deleted channels, most recently updated first.
     */
    public static List<EventChannel> findAll() {
        return new Select()
                .from(EventChannel.class)
                .where("IsDeleted = ?", 0)
                .orderBy("UpdatedAt DESC")
                .execute();
    }

    public static List<EventChannel> findIsRecommended() {
        return new Select()
                .from(EventChannel.class)
                .where("isRecommended = ? AND IsDeleted = ?", 1, 0)
                .orderBy("UpdatedAt DESC")
                .execute();
    }

    public static List<EventChannel> findIsSubscribed() {
        return new Select()
                .from(EventChannel.class)
                .where("IsSubscribed = ? AND IsDeleted = ?", 1, 0)
                .orderBy("MyChannelIndex ASC, UpdatedAt DESC")
                .execute();
    }

    /**
     * The listeners are raw types. bannersListener receives a List<EventChannelBanner> and
     * successListener a SparseArray<List<EventChannel>>, both on the UI thread after parsing
     * finishes.
     */
    public static void getEventChannels(Context context, RequestListener.SuccessListener bannersListener,
            RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).getEventChannels(
                 new RequestListener.SuccessListener<JSONObject>() {

                     @Override
                     public void onResponse(final JSONObject response) {
                         // Declared outside the task so doInBackground can fill them on the worker
                         // thread and onPostExecute can read them afterwards.
                         final List<EventChannelBanner> channelBanners = new ArrayList<>();
                         // Initial capacity 2, one slot each for ALL_CHANNELS and
                         // RECOMMEND_CHANNELS.
                         final SparseArray<List<EventChannel>> sparseArray = new SparseArray<>(2);
                         // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in
                         // parallel with other AsyncTasks instead of waiting on the default serial
                         // executor.
                         new AsyncTask<Void, Void, Void>() {

                             @Override
                             protected Void doInBackground(Void... params) {
                                 // A JSONException stops every remaining step. Banners added
                                 // before it stay, but the SparseArray receives neither list, so
                                 // get(ALL_CHANNELS) returns null. Both success listeners are
                                 // still called, and failureListener is not.
                                 try {
                                     channelBanners.addAll(EventChannelBannerParser.parse(response.getJSONArray(CALENDAR_BANNERS)));

                                     List<EventChannel> tmp = new ArrayList<>();
                                     List<EventChannel> channels = new ArrayList<>();
                                     List<EventChannel> recommendChannels = new ArrayList<>();

                                     // The parser output can include channels flagged as deleted;
                                     // only those whose isDeleted() is false are kept.
                                     tmp.addAll(EventChannelParser.parse(response.getJSONArray("data"),
                                             EventChannelParser.DataType.ALL));
                                     for (EventChannel eventChannel : tmp) {
                                         if (!eventChannel.isDeleted()) {
                                             channels.add(eventChannel);
                                         }
                                     }

                                     // tmp is reused for the recommended array, so it is emptied
                                     // first; otherwise the "data" channels would also be filtered
                                     // into recommendChannels.
                                     tmp.clear();

                                     tmp.addAll(EventChannelParser.parse(response.getJSONArray(RECOMMEND_CHANNELS_KEY),
                                             EventChannelParser.DataType.RECOMMEND));
                                     for (EventChannel eventChannel : tmp) {
                                         if (!eventChannel.isDeleted()) {
                                             recommendChannels.add(eventChannel);
                                         }
                                     }

                                     // append is used with keys in ascending order, 0 then 1,
                                     // which lets the SparseArray add each entry at the end.
                                     sparseArray.append(ALL_CHANNELS, channels);
                                     sparseArray.append(RECOMMEND_CHANNELS, recommendChannels);
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 return null;
                             }

                             @Override
                             protected void onPostExecute(Void aVoid) {
                                 super.onPostExecute(aVoid);
                                 // Runs on the UI thread: banners are delivered first, then the
                                 // channel map.
                                 bannersListener.onResponse(channelBanners);
                                 successListener.onResponse(sparseArray);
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
     * Forwards the parameters to the request unchanged; the response object reaches
     * successListener as is, and errors reach failureListener.
     */
    public static void createUserEventChannel(Context context, long calendarId, int reminderTime,
            boolean reminderToMe, boolean reminderToPartner, final RequestListener.SuccessListener successListener,
                final RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).createUserEventChannel(calendarId, reminderTime, reminderToMe, reminderToPartner,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        successListener.onResponse(response);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
    }

    /**
     * Same shape as createUserEventChannel, but it calls the update request with the same
     * parameters.
     */
    public static void updateUserEventChannel(Context context, long calendarId, int reminderTime,
            boolean reminderToMe, boolean reminderToPartner, final RequestListener.SuccessListener successListener,
                final RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).updateUserEventChannel(calendarId, reminderTime, reminderToMe, reminderToPartner,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        successListener.onResponse(response);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
    }

    /**
     * Sends all the ids in one destroy request and forwards the result or error without change.
     */
    public static void destroyUserEventChannel(Context context, List<Long> calendarIds,
            final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).destroyUserEventChannel(calendarIds,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        successListener.onResponse(response);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failureListener.onErrorResponse(error);
                    }
                });
    }

    public static void getUserEventChannels(Context context, final RequestListener.SuccessListener successListener,
            final RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).getUserEventChannels(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<EventChannel>>() {

                    @Override
                    protected List<EventChannel> doInBackground(Void... params) {
                        // Stays null if "data" is missing or parsing throws, and that null is
                        // passed to successListener; failureListener is not called.
                        List<EventChannel> list = null;
                        try {
                            JSONArray data = response.getJSONArray("data");
                            list = EventChannelParser.parse(data, EventChannelParser.DataType.SUBSCRIBE);
                        } catch (JSONException ignored) {
                        }
                        return list;
                    }

                    @Override
                    protected void onPostExecute(List<EventChannel> channels) {
                        super.onPostExecute(channels);
                        successListener.onResponse(channels);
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

    public static void getEventChannel(Context context, long calendarId, final RequestListener.SuccessListener successListener,
            final RequestListener.FailureListener failureListener) {
        EventChannelRequest.getInstance(context).getEventChannel(calendarId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, EventChannel>() {

                    @Override
                    protected EventChannel doInBackground(Void... params) {
                        // Likewise null when "data" is absent or not a JSON object, and still
                        // delivered through successListener.
                        EventChannel channel = null;
                        try {
                            // Here "data" is read as a single object and parsed with
                            // DataType.SINGLE, unlike the arrays read by the list requests.
                            JSONObject data = response.getJSONObject("data");
                            channel = EventChannelParser.parse(data, EventChannelParser.DataType.SINGLE);
                        } catch (JSONException ignored) {
                        }
                        return channel;
                    }

                    @Override
                    protected void onPostExecute(EventChannel channel) {
                        super.onPostExecute(channel);
                        successListener.onResponse(channel);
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
}
