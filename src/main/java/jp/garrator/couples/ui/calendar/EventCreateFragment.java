/*
 * Runs the form for creating a calendar event: it binds colour, recurrence, reminder and link
 * widgets to a working Event, then sends a new Event built from it to the server. A host activity
 * that implements ProfileDataListener supplies the user and partner. Rows that need more input
 * open setting activities, and their results come back through onActivityResult, which updates the
 * working Event and the row text. The save button in the action bar is enabled only while the
 * title is non-empty. Saving first stores the reminder choices in SharedPreferences, so the next
 * new event starts with them, and then finishes the activity with the new event's id.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.calendar.EventAlarmSettingActivity.AlarmSettingItem;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.RRuleUtils.DayOfWeek;
import jp.garrator.couples.util.RRuleUtils.RRuleHolder;
import jp.garrator.couples.util.RRuleUtils.RecurrenceFrequency;
import jp.garrator.couples.view.EventMemoWithURLThumbEditTextView;

import org.joda.time.DateTime;

public class EventCreateFragment extends BaseFragment {

    /**
     * SharedPreferences keys for the last reminder settings used. create writes them and
     * initAlarmTimingView reads them back as defaults for the next event.
     */
    private final static String KEY_SHARED_PREFERENCE_EVENT_REMINDER_MINUTES = "jp.garrator.couples.KEY_SHARED_PREFERENCE_EVENT_REMINDER_MINUTES";
    private final static String KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_ME = "jp.garrator.couples.KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_ME";
    private final static String KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_PARTNER = "jp.garrator.couples.KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_PARTNER";

    /**
     * Request codes for the setting activities, told apart in onActivityResult. Each one must stay
     * distinct.
     */
    private static final int REQUEST_RECURRENCE = 0;
    private static final int REQUEST_RECURRENCE_END = 1;
    private static final int REQUEST_ALARM = 2;
    private static final int REQUEST_ALARM_TARGET = 3;

    /**
     * Working copy that the widgets edit. save does not send it; it copies selected fields from it
     * into a fresh Event.
     */
    protected Event mEvent = new Event();
    protected Date mStartDate;
    protected Date mEndDate;
    protected View mRecurrenceLayout;
    protected TextView mRecurrenceText;
    protected View mRecurrenceEndLayout;
    protected TextView mRecurrenceEndText;
    protected View mAlarmTimingLayout;
    protected TextView mAlarmTimingText;
    protected View mAlarmTargetLayout;
    protected ImageView mAlarmProfIconMe;
    protected ImageView mAlarmProfIconPartner;
    protected Resources mResources;
    protected ThemeColorItem mThemeColor;

    /**
     * Recurrence state kept apart from the encoded rule string. createRecurrenceRule rebuilds
     * mEvent's rule from these three fields after each change.
     */
    protected RecurrenceFrequency mSelectedRecurrenceItem;
    protected Date mRecurrenceEndDate;
    private List<DayOfWeek> mSelectedDayOfWeekList;

    protected EditText mEditTitle;

    private Myself mMyself;
    private User mPartner;

    private TextView mDoneText;

    protected ImageView mTitleIcon;

    protected ImageView mRedIcon;
    protected ImageView mOrangeIcon;
    protected ImageView mYellowIcon;
    protected ImageView mGreenIcon;
    protected ImageView mLightGreenIcon;
    protected ImageView mLightBlueIcon;
    protected ImageView mPurpleIcon;

    protected ImageView mRedCheck;
    protected ImageView mOrangeCheck;
    protected ImageView mYellowCheck;
    protected ImageView mGreenCheck;
    protected ImageView mLightGreenCheck;
    protected ImageView mLightBlueCheck;
    protected ImageView mPurpleCheck;

    protected EventMemoWithURLThumbEditTextView mEditBodyUrlThumbView;

    private ProfileDataListener mProfileDataListener;

    /**
     * Host activities implement this to hand over the current user and partner. onAttach picks it
     * up and onCreate reads it.
     */
    public interface ProfileDataListener {
        public Myself getMyself();
        public User getPartner();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves mMyself and mPartner null.
        if (activity instanceof ProfileDataListener) {
            mProfileDataListener = (ProfileDataListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Keeps the soft keyboard closed when the form first opens. This is set on the host window
        // before the fragment's own creation.
        getFragmentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(icicle);
        mResources = getFragmentActivity().getResources();
        mThemeColor = ThemeColorHelper.getTheme(getFragmentActivity());
        if (mProfileDataListener != null) {
            mMyself = mProfileDataListener.getMyself();
            mPartner = mProfileDataListener.getPartner();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects mEditTitle to be bound to its view by the time the activity is created. Every
        // title change re-evaluates whether the save button is enabled.
        mEditTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                displayDoneText(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                displayDoneText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up button closes the whole host activity without saving.
        case android.R.id.home:
            getFragmentActivity().finish();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the custom action bar view when this fragment's view goes away, so it does not
        // stay on the host activity.
        getFragmentActivity().getActionBar().setCustomView(null);
    }

    /**
     * Sends event to the server. listener is told when the request finishes, on success or
     * failure, so the save button and progress bar come back.
     */
    protected void create(final Event event, final RequestStateListener listener) {
        // リマインダー設定をSharedPreferencesに保管
        SharedPreferencesHelper.save(getFragmentActivity(), KEY_SHARED_PREFERENCE_EVENT_REMINDER_MINUTES,
                event.getEventReminderMinutes());
        SharedPreferencesHelper.save(getFragmentActivity(), KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_ME,
                event.isEventReminderToMe());
        SharedPreferencesHelper.save(getFragmentActivity(), KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_PARTNER,
                event.isEventReminderToPartner());

        event.create(new RequestResult<List<Event>>(this) {

            // Holds the server's reply between the network callback and the UI callback.
            // updateViewOnSuccess relies on connectedSuccess having run first.
            List<Event> mEventList = null;

            @Override
            public void connectedSuccess(List<Event> eventList) {
                mEventList = eventList;
                listener.onRequestFinished();
            }

            @Override
            public void updateViewOnSuccess(List<Event> eventList) {
                // The first returned event's id goes back to the caller as "eventId". An empty or
                // null list still gives RESULT_OK, just without the id.
                if (mEventList != null && !mEventList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("eventId", mEventList.get(0).getIdentity());
                    getFragmentActivity().setResult(Activity.RESULT_OK, intent);
                } else {
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                }
                getFragmentActivity().finish();
            }

            @Override
            public void updateViewOnFailure(int errorCode, String message) {
            }

            @Override
            public void connectedFailure(CouplesError error) {
                // The base class handles the error. The listener is then released so the user can
                // try again.
                super.connectedFailure(error);
                listener.onRequestFinished();
            }
        });
    }

    protected void hideIME(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Does nothing unless the title is non-empty. The new Event gets the link, colour, location,
     * recurrence rule and reminder settings from mEvent.
     */
    public void save(final RequestStateListener listener) {
        if (checkEventValidation()) {
            listener.onRequestStarted();
            Event createEvent = new Event();
            createEvent.setLinkUrl(mEvent.getLinkUrl());
            createEvent.setEventColorId(mEvent.getEventColorId());
            createEvent.setLocation(mEvent.getLocation());
            createEvent.setRecurrenceRule(mEvent.getRecurrenceRule());
            // With no alarm (negative minutes), both recipients are sent as false, whatever the
            // working copy holds. The minutes are copied in either case.
            if (isAlarmCreated(mEvent)) {
                createEvent.setEventReminderToMe(mEvent.isEventReminderToMe());
                createEvent.setEventReminderToPartner(mEvent.isEventReminderToPartner());
            } else {
                createEvent.setEventReminderToMe(false);
                createEvent.setEventReminderToPartner(false);
            }
            createEvent.setEventReminderMinutes(mEvent.getEventReminderMinutes());
            // The keyboard is hidden before the request, so it does not cover the progress bar or
            // the finishing activity.
            hideIME(getFragmentActivity(), getView());
            create(createEvent, listener);
        }
    }

    /**
     * Only an empty title fails. A title of spaces passes.
     */
    public boolean checkEventValidation() {

        return !mEditTitle.getText().toString().equals("");
    }

    /**
     * Wires every colour swatch to one shared click listener, then marks the event's current
     * colour. checkTitleColorView ignores a null item, so an id that valueOf cannot map leaves the
     * swatches as they were.
     */
    protected void initTitleColorView() {
        mRedIcon.setOnClickListener(eventColorClickListener);
        mOrangeIcon.setOnClickListener(eventColorClickListener);
        mYellowIcon.setOnClickListener(eventColorClickListener);
        mGreenIcon.setOnClickListener(eventColorClickListener);
        mLightGreenIcon.setOnClickListener(eventColorClickListener);
        mLightBlueIcon.setOnClickListener(eventColorClickListener);
        mPurpleIcon.setOnClickListener(eventColorClickListener);
        checkTitleColorView(CalendarColorItem.valueOf(mEvent.getEventColorId()));
    }

    /**
     * Shows exactly one check mark, for colorItem, and swaps the title icon to match. All checks
     * are cleared first, so changing the selection never leaves two marked.
     */
    protected void checkTitleColorView(CalendarColorItem colorItem) {
        if (colorItem != null) {
            clearCheckIcons();
            mTitleIcon.setImageResource(colorItem.getDrawableResId());
            switch (colorItem) {
            case RED:
                mRedCheck.setVisibility(View.VISIBLE);
                break;
            case ORANGE:
                mOrangeCheck.setVisibility(View.VISIBLE);
                break;
            case YELLOW:
                mYellowCheck.setVisibility(View.VISIBLE);
                break;
            case GREEN:
                mGreenCheck.setVisibility(View.VISIBLE);
                break;
            case LIGHT_GREEN:
                mLightGreenCheck.setVisibility(View.VISIBLE);
                break;
            // The BLUE item uses the light blue swatch's check.
            case BLUE:
                mLightBlueCheck.setVisibility(View.VISIBLE);
                break;
            case PURPLE:
                mPurpleCheck.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    }

    protected void clearCheckIcons() {
        mRedCheck.setVisibility(View.GONE);
        mOrangeCheck.setVisibility(View.GONE);
        mYellowCheck.setVisibility(View.GONE);
        mGreenCheck.setVisibility(View.GONE);
        mLightGreenCheck.setVisibility(View.GONE);
        mLightBlueCheck.setVisibility(View.GONE);
        mPurpleCheck.setVisibility(View.GONE);
    }

    /**
     * Maps a swatch's view id to a colour. It updates both the visible check and mEvent's colour
     * id, so the two stay in step; an unknown view id changes neither.
     */
    private View.OnClickListener eventColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.event_edit_title_color_red:
                checkTitleColorView(CalendarColorItem.RED);
                mEvent.setEventColorId(CalendarColorItem.RED.getId());
                break;
            case R.id.event_edit_title_color_orange:
                checkTitleColorView(CalendarColorItem.ORANGE);
                mEvent.setEventColorId(CalendarColorItem.ORANGE.getId());
                break;
            case R.id.event_edit_title_color_yellow:
                checkTitleColorView(CalendarColorItem.YELLOW);
                mEvent.setEventColorId(CalendarColorItem.YELLOW.getId());
                break;
            case R.id.event_edit_title_color_green:
                checkTitleColorView(CalendarColorItem.GREEN);
                mEvent.setEventColorId(CalendarColorItem.GREEN.getId());
                break;
            case R.id.event_edit_title_color_light_green:
                checkTitleColorView(CalendarColorItem.LIGHT_GREEN);
                mEvent.setEventColorId(CalendarColorItem.LIGHT_GREEN.getId());
                break;
            case R.id.event_edit_title_color_light_blue:
                checkTitleColorView(CalendarColorItem.BLUE);
                mEvent.setEventColorId(CalendarColorItem.BLUE.getId());
                break;
            case R.id.event_edit_title_color_purple:
                checkTitleColorView(CalendarColorItem.PURPLE);
                mEvent.setEventColorId(CalendarColorItem.PURPLE.getId());
                break;
            default:
                break;
            }
        }
    };

    /**
     * Decodes the event's existing recurrence rule into the frequency, weekdays and end date, and
     * sets up the recurrence rows. mStartDate must be set first, because both click handlers use
     * it.
     */
    protected void initRecurrenceView() {

        if (TextUtils.isEmpty(mEvent.getRecurrenceRule())) {
            mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
        } else {
            try {
                RRuleHolder rRuleHolder = RRuleUtils.decode(mEvent.getRecurrenceRule());
                mSelectedRecurrenceItem = rRuleHolder.getRecurrenceFrequency();
                mSelectedDayOfWeekList = rRuleHolder.getDayOfWeeks();
                mRecurrenceEndDate = rRuleHolder.getRecurrenceEnd();
            } catch (ParseException e) {
                e.printStackTrace();
                mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
            }

        }

        mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());

        mRecurrenceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<DayOfWeek> selectedDayOfWeekList;
                // With no weekdays chosen, the picker opens with the start date's weekday
                // preselected. An event starting on a Friday, for example, opens with Friday
                // ticked.
                if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.isEmpty()) {
                    selectedDayOfWeekList = new ArrayList<DayOfWeek>();
                    selectedDayOfWeekList.add(DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                } else {
                    selectedDayOfWeekList = mSelectedDayOfWeekList;
                }
                Intent intent = EventRecurrenceSettingActivity.createIntent(getFragmentActivity(),
                        mSelectedRecurrenceItem, selectedDayOfWeekList);
                startActivityForResult(intent, REQUEST_RECURRENCE);
            }
        });

        setRequestRecurrenceEndText();

        mRecurrenceEndLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A zero time means there is no end date. onActivityResult reads a returned zero
                // the same way.
                long recurrenceEndTime = 0L;
                if (mRecurrenceEndDate != null) {
                    recurrenceEndTime = mRecurrenceEndDate.getTime();
                }
                Intent intent = EventRecurrenceEndSettingActivity.createIntent(getFragmentActivity(),
                        mStartDate.getTime(), recurrenceEndTime);
                startActivityForResult(intent, REQUEST_RECURRENCE_END);
            }
        });
    }

    /**
     * Builds the text for a weekly rule. With no chosen days it shows only the start date's
     * weekday; otherwise it shows each chosen day's short name, joined with "、". For example, two
     * chosen days give "first、second".
     */
    protected String getDisplayDayOfWeek() {

        StringBuffer buffer = new StringBuffer();

        if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.size() == 0) {
            DayOfWeek item = DayOfWeek.zonedValueOf(new DateTime(mStartDate));
            buffer.append(getString(item.getSimpleStringResId()));
        } else {
            for (DayOfWeek item : mSelectedDayOfWeekList) {
                if (buffer.length() > 0) {
                    buffer.append("、");
                }
                buffer.append(getString(item.getSimpleStringResId()));
            }
        }
        return buffer.toString();
    }

    /**
     * Starts the reminder rows from the last saved settings, then lets refreshAlarmView normalise
     * them. The timing picker always opens on the event's current minutes, not on the value loaded
     * here.
     */
    protected void initAlarmTimingView() {

        mEvent.setEventReminderMinutes(SharedPreferencesHelper.getInteger(getFragmentActivity(),
                KEY_SHARED_PREFERENCE_EVENT_REMINDER_MINUTES));
        mEvent.setEventReminderToMe(SharedPreferencesHelper.getBoolean(getFragmentActivity(),
                KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_ME));
        mEvent.setEventReminderToPartner(SharedPreferencesHelper.getBoolean(getFragmentActivity(),
                KEY_SHARED_PREFERENCE_IS_EVENT_REMINDER_TO_PARTNER));

        AlarmSettingItem selectedItem = AlarmSettingItem.getItemReminderMinutes(mEvent.getEventReminderMinutes());
        mAlarmTimingText.setText(selectedItem.getResId());

        mAlarmTimingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlarmSettingItem selectedItem = AlarmSettingItem.getItemReminderMinutes(mEvent
                        .getEventReminderMinutes());
                Intent intent = EventAlarmSettingActivity.createIntent(getFragmentActivity(), selectedItem);
                startActivityForResult(intent, REQUEST_ALARM);
            }
        });

        mAlarmTargetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = EventAlarmSettingTargetActivity.createIntent(getFragmentActivity(),
                        mEvent.isEventReminderToMe(), mEvent.isEventReminderToPartner());
                startActivityForResult(intent, REQUEST_ALARM_TARGET);
            }
        });
        refreshAlarmView();
    }

    /**
     * Brings the reminder targets and the target row into line with the current minutes and
     * partner state. It runs after loading and after every reminder result.
     */
    protected void refreshAlarmView() {

        // ペアがいないときは、ペア通知をつけないようにしておく。
        if (mMyself.getPartnerId() == -1) {
            mEvent.setEventReminderToPartner(false);
        }

        // With neither recipient chosen, the alarm is reset to the ALARM_NONE entry and both
        // targets are turned back on. Turning the alarm on later then reaches both people by
        // default.
        if (!mEvent.isEventReminderToMe() && !mEvent.isEventReminderToPartner()) {
            mEvent.setEventReminderMinutes(AlarmSettingItem.ALARM_NONE.getReminderMinutes());
            mEvent.setEventReminderToMe(true);
            mEvent.setEventReminderToPartner(true);
            AlarmSettingItem selectedItem = AlarmSettingItem.getItemReminderMinutes(mEvent.getEventReminderMinutes());
            mAlarmTimingText.setText(selectedItem.getResId());
        }

        // The target row and avatars are shown only while an alarm is set.
        if (isAlarmCreated(mEvent)) {
            mAlarmTargetLayout.setVisibility(View.VISIBLE);
            if (mEvent.isEventReminderToMe()) {
                mAlarmProfIconMe.setVisibility(View.VISIBLE);
                try {
                    Glide.with(getFragmentActivity()).load(mMyself.getImageUrl()).into(mAlarmProfIconMe);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                mAlarmProfIconMe.setVisibility(View.GONE);
            }

            // The partner avatar needs a positive partner id as well as the flag.
            if (mEvent.isEventReminderToPartner() && mMyself.getPartnerId() > 0) {
                mAlarmProfIconPartner.setVisibility(View.VISIBLE);
                try {
                    Glide.with(getFragmentActivity()).load(mPartner.getImageUrl()).into(mAlarmProfIconPartner);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                mAlarmProfIconPartner.setVisibility(View.GONE);
            }
        } else {
            mAlarmTargetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-negative minute count counts as an alarm, so 0 is a valid alarm. Negative values
     * mean none.
     */
    protected boolean isAlarmCreated(Event event) {
        return event.getEventReminderMinutes() >= 0;
    }

    /**
     * Connects the memo and link preview view to mEvent. Only the first link in the event's list
     * is shown.
     */
    protected void initUrlThumbView() {
        // URL
        mEditBodyUrlThumbView.setEvent(mEvent);
        List<Link> createLinkList = mEvent.getLinkList();
        if (createLinkList != null && createLinkList.size() > 0) {
            mEditBodyUrlThumbView.setLink(createLinkList.get(0));
        }
        List<String> deleteUrlLinks = mEvent.getDeleteLinkUrlList();
        mEditBodyUrlThumbView.setDeletedLinkUrlList(deleteUrlLinks);

        mEditBodyUrlThumbView.setListener(new EventMemoWithURLThumbEditTextView.EventMemoURLThumbTextViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {
                // The body is written back only when focus leaves and the text is non-empty.
                // Clearing the memo therefore keeps the earlier body in mEvent.
                if (!hasFocus && mEvent != null) {
                    String body = mEditBodyUrlThumbView.getEditText();
                    if (body != null && body.length() > 0) {
                        mEvent.setEventBody(body);
                    }
                }
            }

            @Override
            public void onLinkDisplay(Link link) {
                // A shown preview becomes the event's one link: its URL goes to linkUrl and the
                // list holds just this link.
                if (mEvent != null && link != null) {
                    mEvent.setLinkUrl(link.getUrl());
                    List<Link> linkList = new ArrayList<Link>();
                    linkList.add(link);
                    mEvent.setLinkList(linkList);
                }
            }

            @Override
            public void onLinkClose(String deleteUrl) {
                // A closed link is recorded for deletion only if findByUrl finds it. The URL is
                // appended to any existing deletion list, and the event's current link is then
                // cleared.
                Link link = Link.findByUrl(deleteUrl);
                if (mEvent != null && link != null && deleteUrl != null) {
                    List<String> deleteUrlList = mEvent.getDeleteLinkUrlList();
                    if (deleteUrlList == null) {
                        deleteUrlList = new ArrayList<String>();
                    }
                    deleteUrlList.add(deleteUrl);
                    mEvent.setDeleteLinkUrlList(deleteUrlList);
                    mEvent.setLinkUrl(null);
                    mEvent.setLinkList(null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers change nothing. Each request code updates its own part of mEvent and
        // refreshes the matching row.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
            case REQUEST_RECURRENCE:

                mSelectedRecurrenceItem = (RecurrenceFrequency) data
                        .getSerializableExtra("event_recurrence_selected_item");
                // Choosing no recurrence also drops the end date and hides the end row.
                if (mSelectedRecurrenceItem == RecurrenceFrequency.NONE) {
                    mRecurrenceEndDate = null;
                    mRecurrenceEndLayout.setVisibility(View.GONE);
                } else {
                    mRecurrenceEndLayout.setVisibility(View.VISIBLE);
                }

                if (mSelectedRecurrenceItem == RecurrenceFrequency.WEEKLY) {
                    mSelectedDayOfWeekList = (List<DayOfWeek>) data
                            .getSerializableExtra("event_recurrence_day_of_week_selected_item");
                    // A single chosen weekday that matches the start date's weekday is removed,
                    // leaving an empty list. The display then falls back to the start day and the
                    // rule carries no explicit day. A single day that differs from it is kept.
                    if (mSelectedDayOfWeekList.size() == 1) {
                        mSelectedDayOfWeekList.remove(DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                    }
                    mRecurrenceText.setText(getDisplayDayOfWeek());
                } else {
                    mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());
                    // Non-weekly frequencies carry no weekday list into the rule.
                    mSelectedDayOfWeekList = null;
                }
                createRecurrenceRule();
                break;
            case REQUEST_RECURRENCE_END:

                // The picker returns 0 for no end date, the same convention the end row's click
                // handler uses.
                long recurrenceEndTime = data.getExtras().getLong(
                        "event_recurrence_end_date");
                if (recurrenceEndTime == 0L) {
                    mRecurrenceEndDate = null;
                } else {
                    mRecurrenceEndDate = new Date(recurrenceEndTime);
                }
                setRequestRecurrenceEndText();
                createRecurrenceRule();
                break;
            case REQUEST_ALARM:

                // Position 0 is used if the extra is missing. When the chosen entry is not an
                // alarm, both targets are set back on, as refreshAlarmView does.
                int selectedPosition = data.getIntExtra("event_alarm_selected_item_position", 0);
                AlarmSettingItem selectedItem = AlarmSettingItem.getItemPosition(selectedPosition);
                mAlarmTimingText.setText(selectedItem.getResId());
                mEvent.setEventReminderMinutes(selectedItem.getReminderMinutes());
                if (!isAlarmCreated(mEvent)) {
                    mEvent.setEventReminderToMe(true);
                    mEvent.setEventReminderToPartner(true);
                }
                refreshAlarmView();
                break;
            case REQUEST_ALARM_TARGET:

                // Both flags default to false. If neither is returned, refreshAlarmView turns the
                // alarm off.
                boolean isReminderToMe = data.getBooleanExtra(
                        "event_alarm_target_to_me", false);
                boolean isReminderToPartner = data.getBooleanExtra(
                        "event_alarm_target_to_partner", false);
                mEvent.setEventReminderToMe(isReminderToMe);
                mEvent.setEventReminderToPartner(isReminderToPartner);
                refreshAlarmView();
                break;
            default:
                break;
            }

        }
    }

    /**
     * Shows the "none" label when there is no end date; otherwise it shows the end date as year,
     * month, day and weekday.
     */
    private void setRequestRecurrenceEndText() {

        if (mRecurrenceEndDate == null) {
            mRecurrenceEndText.setText(R.string.calendar_recurrence_none);
        } else {
            mRecurrenceEndText.setText(DateUtils.getYearMonthDayWeek(mRecurrenceEndDate.getTime()));
        }
    }

    /**
     * Re-encodes mEvent's recurrence rule from the selected frequency, weekdays and end date. NONE
     * clears the rule. If encoding fails, the previous rule string stays.
     */
    private void createRecurrenceRule() {
        if (mSelectedRecurrenceItem == RecurrenceFrequency.NONE) {
            mEvent.setRecurrenceRule(null);
        } else {
            RRuleHolder rRuleHolder = new RRuleHolder();
            rRuleHolder.setRecurrenceFrequency(mSelectedRecurrenceItem);
            rRuleHolder.setDayOfWeeks(mSelectedDayOfWeekList);
            rRuleHolder.setRecurrenceEnd(mRecurrenceEndDate);

            try {
                mEvent.setRecurrenceRule(RRuleUtils.encode(rRuleHolder));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public String getEventTitle() {
        // Gives "" until the title view is bound.
        return mEditTitle == null ? "" : mEditTitle.getText().toString();
    }

    public Event getEvent() {
        return mEvent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.save_bar, menu);

        // The save button lives in the action view of the badge menu item. Its starting enabled
        // state is set here, because title changes made before the menu existed could not reach
        // it.
        mDoneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_save);
        mDoneText.setText(getString(R.string.positive_label));
        if (mEditTitle != null) {
            displayDoneText(mEditTitle.getText().toString());
        }

        // Disables the button and shows the host's progress bar while a save is running, so no
        // second request can start. The host must be an EventCreateActivity.
        final RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                mDoneText.setEnabled(false);
                ((EventCreateActivity) getFragmentActivity()).showProgressBar();
            }

            @Override
            public void onRequestFinished() {
                mDoneText.setEnabled(true);
                ((EventCreateActivity) getFragmentActivity()).dismissProgressBar();
            }
        };

        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(listener);
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called by the title watcher, which can fire before the menu is created, so a missing button
     * is skipped. An empty title shows the button disabled at half opacity.
     */
    private void displayDoneText(String title) {
        if (mDoneText == null) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            mDoneText.setEnabled(false);
            mDoneText.setAlpha(0.5f);
        } else {
            mDoneText.setEnabled(true);
            mDoneText.setAlpha(1f);
        }
    }
}
