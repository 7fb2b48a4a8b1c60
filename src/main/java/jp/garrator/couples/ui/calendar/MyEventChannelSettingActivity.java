/*
 * Edits the reminder and future-plans options of one event channel, looked up by the calendar id
 * passed in the starting intent, and sends them to the server. onCreate fills the views from the
 * stored EventChannel, then keeps a snapshot of the editable fields. Taps and the results of the
 * two alarm sub-screens change mEventChannel in memory. The enter button, or leaving an already
 * subscribed channel with changes, calls subscribe(). On success the channel is saved and alarms
 * are rescheduled; on failure the stored copy is reloaded. A visible progress bar marks a request
 * in flight.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yuyakaido.android.couplescalendar.view.CheckedImageView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEventChannelSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the alarm timing screen and the alarm target screen, matched in
     * onActivityResult.
     */
    private static final int REQUEST_ALARM = 1024;
    private static final int REQUEST_ALARM_TARGET = 2048;

    /**
     * JSON keys read from the subscribe response: an object under SUBSCRIBED_POPUP holding url,
     * width and height.
     */
    private static final String SUBSCRIBED_POPUP = "subscribed_popup";
    private static final String POPUP_URL = "url";
    private static final String POPUP_WIDTH = "width";
    private static final String POPUP_HEIGHT = "height";

    private Myself mMyself;
    private User mPartner;

    private EventChannel mEventChannel;
    /**
     * Copy of the four editable fields as first shown; isChanged compares mEventChannel against
     * it.
     */
    private EventChannel mInitialState;

    private CheckedImageView mFuturePlansCheckBox;

    private TextView mAlarmTimingText;
    private ImageView mAlarmTargetMe;
    private ImageView mAlarmTargetPartner;
    private View mAlarmTargetContainer;

    /**
     * Assigned only when the channel is not yet subscribed; otherwise it stays null and its
     * container is hidden.
     */
    private TextView mEnterButton;
    private ProgressBar mProgressBar;

    /**
     * The extra key set here is the one onCreate and postErrorRequest read back; a missing extra
     * makes them look up identity 0.
     */
    public static Intent createIntent(Context context, long calendarId) {
        Intent intent = new Intent(context, MyEventChannelSettingActivity.class);
        intent.putExtra("jp.garrator.couples.CALENDAR_ID", calendarId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.channel_setting);
        setContentView(R.layout.activity_my_eventchannel_setting);

        mMyself = Myself.find();
        // Looked up from the partner id even when there is no partner; refreshAlarmViews only
        // reads mPartner when that id is positive.
        mPartner = User.findByIdentity(mMyself.getPartnerId());

        mEventChannel = EventChannel.findByIdentity(getIntent().getLongExtra("jp.garrator.couples.CALENDAR_ID", 0));

        mFuturePlansCheckBox = (CheckedImageView) findViewById(R.id.activity_my_eventchannel_future_plans_check_box);
        mFuturePlansCheckBox.setOnClickListener(this);
        // The check box starts from the stored flag, and onClick keeps the model in step with each
        // toggle.
        mFuturePlansCheckBox.setChecked(mEventChannel.isDisplayFuturePlans());

        View alarmTargetContainer = findViewById(R.id.activity_my_eventchannel_setting_alarm_container);
        alarmTargetContainer.setOnClickListener(this);

        mAlarmTargetContainer = findViewById(R.id.activity_my_eventchannel_setting_alarm_target_container);
        mAlarmTargetContainer.setOnClickListener(this);
        mAlarmTimingText = getTv(R.id.activity_my_eventchannel_setting_alarm_timing_text);
        mAlarmTargetMe = getIv(R.id.activity_my_eventchannel_setting_alarm_proficon_me);
        mAlarmTargetPartner = getIv(R.id.activity_my_eventchannel_setting_alarm_proficon_partner);
        refreshAlarmViews();
        // Snapshot of the editable fields as shown. isChanged compares against it, so it is
        // taken after refreshAlarmViews, which can rewrite the reminder fields.
        createInitialStateObject();

        // An already subscribed channel has no enter button; its changes are sent from
        // onBackPressed or the home button.
        if (mEventChannel.isSubscribed()) {
            getV(R.id.activity_my_eventchannel_setting_enter_container).setVisibility(View.GONE);
        } else {
            mEnterButton = getTv(R.id.activity_my_eventchannel_setting_enter);
            mEnterButton.setOnClickListener(this);
        }

        mProgressBar = getPb(R.id.progress_bar);
    }

    /**
     * Only these four fields are copied, so isChanged sees nothing else.
     */
    private void createInitialStateObject() {
        mInitialState = new EventChannel();
        mInitialState.setIsDisplayFuturePlans(mEventChannel.isDisplayFuturePlans());
        mInitialState.setEventReminderMinutes(mEventChannel.getEventReminderMinutes());
        mInitialState.setEventReminderToMe(mEventChannel.isEventReminderToMe());
        mInitialState.setEventReminderToPartner(mEventChannel.isEventReminderToPartner());
    }

    /**
     * Makes the reminder fields consistent, then redraws them. It runs after loading, after each
     * sub-screen result and after a failed request.
     */
    private void refreshAlarmViews() {
        // With no partner id, a partner reminder cannot be kept.
        if (mMyself.getPartnerId() == -1) {
            mEventChannel.setEventReminderToPartner(false);
        }

        // Both targets off is read as no alarm: timing falls back to ALARM_NONE's minutes and both
        // targets are switched on again, so picking a timing later starts with both people
        // selected.
        if (!(mEventChannel.isEventReminderToMe() || mEventChannel.isEventReminderToPartner())) {
            EventAlarmSettingActivity.AlarmSettingItem item = EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE;
            mAlarmTimingText.setText(item.getResId());

            mEventChannel.setEventReminderMinutes(item.getReminderMinutes());
            mEventChannel.setEventReminderToMe(true);
            mEventChannel.setEventReminderToPartner(true);
        }

        // The label comes from the reminder minutes. The earlier setText in the no-target branch
        // is overwritten here.
        EventAlarmSettingActivity.AlarmSettingItem item =
            EventAlarmSettingActivity.AlarmSettingItem.getItemReminderMinutes(mEventChannel.getEventReminderMinutes());
        mAlarmTimingText.setText(item.getResId());

        // A negative minute count hides the target row and its border, so target icons show only
        // for a real timing.
        if (mEventChannel.getEventReminderMinutes() >= 0) {
            mAlarmTargetContainer.setVisibility(View.VISIBLE);
            getV(R.id.activity_my_eventchannel_setting_border_2).setVisibility(View.VISIBLE);

            if (mEventChannel.isEventReminderToMe()) {
                mAlarmTargetMe.setVisibility(View.VISIBLE);
                Glide.with(this).load(mMyself.getImageUrl()).into(mAlarmTargetMe);
            } else {
                mAlarmTargetMe.setVisibility(View.GONE);
            }

            // Both the flag and a positive partner id are needed, so a stale flag never loads a
            // missing partner's picture.
            if (mEventChannel.isEventReminderToPartner() && mMyself.getPartnerId() > 0) {
                mAlarmTargetPartner.setVisibility(View.VISIBLE);
                Glide.with(this).load(mPartner.getImageUrl()).into(mAlarmTargetPartner);
            } else {
                mAlarmTargetPartner.setVisibility(View.GONE);
            }
        } else {
            mAlarmTargetContainer.setVisibility(View.GONE);
            getV(R.id.activity_my_eventchannel_setting_border_2).setVisibility(View.GONE);
        }
    }

    /**
     * Example: toggling the check box twice restores the first value, so this returns false and
     * leaving sends no request.
     */
    private boolean isChanged() {
        return mEventChannel.isDisplayFuturePlans() != mInitialState.isDisplayFuturePlans() ||
               mEventChannel.getEventReminderMinutes() != mInitialState.getEventReminderMinutes() ||
               mEventChannel.isEventReminderToMe() != mInitialState.isEventReminderToMe() ||
               mEventChannel.isEventReminderToPartner() != mInitialState.isEventReminderToPartner();
    }

    @Override
    public void onClick(View v) {
        // A visible progress bar means a request is in flight, so every tap is ignored until it
        // ends.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        switch (v.getId()) {
            case R.id.activity_my_eventchannel_future_plans_check_box:
                // Toggle first, then copy the new checked state into the model.
                mFuturePlansCheckBox.toggle();
                mEventChannel.setIsDisplayFuturePlans(mFuturePlansCheckBox.isChecked());
                break;

            case R.id.activity_my_eventchannel_setting_enter:
                subscribe();
                break;

            case R.id.activity_my_eventchannel_setting_alarm_container:
                // The current timing is passed as an item looked up from the minutes, so the
                // sub-screen can mark it.
                Intent intent = EventAlarmSettingActivity.createIntent(MyEventChannelSettingActivity.this,
                    EventAlarmSettingActivity.AlarmSettingItem.getItemReminderMinutes(mEventChannel.getEventReminderMinutes()));
                startActivityForResult(intent, REQUEST_ALARM);
                break;

            case R.id.activity_my_eventchannel_setting_alarm_target_container:
                Intent intentTarget = EventAlarmSettingTargetActivity.createIntent(MyEventChannelSettingActivity.this,
                    mEventChannel.isEventReminderToMe(), mEventChannel.isEventReminderToPartner());
                startActivityForResult(intentTarget, REQUEST_ALARM_TARGET);
                break;
        }
    }

    private void subscribe() {
        mProgressBar.setVisibility(View.VISIBLE);

        // Targets are sent only with a non-negative timing. Example: 30 minutes with both flags on
        // sends true, true; a negative timing sends false, false.
        boolean eventReminderToMe = mEventChannel.getEventReminderMinutes() >= 0 && mEventChannel.isEventReminderToMe();
        boolean eventReminderToPartner =  mEventChannel.getEventReminderMinutes() >= 0 && mEventChannel.isEventReminderToPartner();

        // A new channel is created on the server; an existing one is updated with the same values.
        if (!mEventChannel.isSubscribed()) {
            EventChannel.createUserEventChannel(MyEventChannelSettingActivity.this, mEventChannel.getIdentity(), mEventChannel.getEventReminderMinutes(),
                eventReminderToMe, eventReminderToPartner,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        // Callbacks that arrive after the activity started finishing skip the
                        // result and UI work.
                        if (!isFinishing()) {
                            updateEventChannel(eventReminderToMe, eventReminderToPartner);
                            // 購読時のみモーダルらしいですよ
                            JSONObject joResponse = (JSONObject)response;
                            // isNull is true for both a missing key and a JSON null, and either
                            // case returns a plain RESULT_OK.
                            if(joResponse.isNull(SUBSCRIBED_POPUP)){
                                setResult(RESULT_OK);
                            }else {
                                Intent intent = new Intent();
                                try {
                                    // Each extra is read in turn, so if width or height is
                                    // unreadable the url extra is already set and the result is
                                    // still returned.
                                    intent.putExtra("key_modal_url",
                                        joResponse.getJSONObject(SUBSCRIBED_POPUP).getString(POPUP_URL));
                                    intent.putExtra("key_modal_size_width",
                                        joResponse.getJSONObject(SUBSCRIBED_POPUP).getInt(POPUP_WIDTH));
                                    intent.putExtra("key_modal_size_height",
                                        joResponse.getJSONObject(SUBSCRIBED_POPUP).getInt(POPUP_HEIGHT));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if (!isFinishing()) {
                            postErrorRequest();
                        }
                    }
                });
        } else {
            EventChannel.updateUserEventChannel(MyEventChannelSettingActivity.this, mEventChannel.getIdentity(), mEventChannel.getEventReminderMinutes(),
                eventReminderToMe, eventReminderToPartner,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        if (!isFinishing()) {
                            updateEventChannel(eventReminderToMe, eventReminderToPartner);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if (!isFinishing()) {
                            postErrorRequest();
                        }
                    }
                });
        }
    }

    private void updateEventChannel(boolean eventReminderToMe, boolean eventReminderToPartner) {
        // Even when the partner flag was sent as true, the local copy drops it if there is no
        // partner.
        if (!mMyself.hasPartner()) {
            eventReminderToPartner = false;
        }
        // Marking the channel subscribed and saving it makes later visits take the update path and
        // hide the enter button.
        mEventChannel.setIsSubscribed(true);
        mEventChannel.setEventReminderToMe(eventReminderToMe);
        mEventChannel.setEventReminderToPartner(eventReminderToPartner);
        mEventChannel.save();

        mProgressBar.setVisibility(View.GONE);
        // Alarms are rescheduled from the newly saved settings.
        AlarmUtil.setAlarm(getApplicationContext());
    }

    private void postErrorRequest() {
        // Reload the stored channel to discard the unsaved edits
        mEventChannel = EventChannel.findByIdentity(getIntent().getLongExtra("jp.garrator.couples.CALENDAR_ID", 0));
        // The reloaded channel can differ from the screen, so the check box and reminder views are
        // redrawn from it before the busy state is cleared.
        mFuturePlansCheckBox.setChecked(mEventChannel.isDisplayFuturePlans());
        refreshAlarmViews();
        mProgressBar.setVisibility(View.GONE);
        ToastHelper.shortMessage(MyEventChannelSettingActivity.this, R.string.service_image_intent_failed_uploading_subtext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled sub-screens leave the model as it was.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_ALARM:
                // The timing screen returns a list position, turned back into an item and then
                // into minutes.
                int selectedPosition = data.getIntExtra("event_alarm_selected_item_position", 0);
                EventAlarmSettingActivity.AlarmSettingItem item = EventAlarmSettingActivity.AlarmSettingItem.getItemPosition(selectedPosition);
                mEventChannel.setEventReminderMinutes(item.getReminderMinutes());

                // Choosing no alarm resets both targets to on, matching the default that
                // refreshAlarmViews applies.
                if (mEventChannel.getEventReminderMinutes() < 0) {
                    mEventChannel.setEventReminderToMe(true);
                    mEventChannel.setEventReminderToPartner(true);
                }

                refreshAlarmViews();
                break;

            case REQUEST_ALARM_TARGET:
                // Both flags default to false when missing; refreshAlarmViews then treats that as
                // no alarm.
                boolean isReminderToMe = data.getBooleanExtra("event_alarm_target_to_me", false);
                boolean isReminderToPartner = data.getBooleanExtra("event_alarm_target_to_partner", false);
                mEventChannel.setEventReminderToMe(isReminderToMe);
                mEventChannel.setEventReminderToPartner(isReminderToPartner);

                refreshAlarmViews();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike onBackPressed, this path does not check the progress bar before calling
                // subscribe.
                if (mEventChannel.isSubscribed() && isChanged()) {
                    subscribe();
                } else {
                    finish();
                }
                break;
        }
        // The result of the superclass is returned for every item, including home.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving a subscribed channel with changes sends them first; the activity closes only
        // when the request succeeds.
        if (mEventChannel.isSubscribed() && isChanged()) {
            // As with the click guard, a request already running is not started again.
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                subscribe();
            }
        } else {
            // finish is called directly; the superclass's back handling is never reached.
            finish();
        }
    }

    @Override
    protected String getGAScreenName() {
        // Fixed screen label returned to the BaseActivity hook.
        return "イベントチャンネル設定";
    }
}
