/*
 * Drives the screen for creating a new calendar event or editing an existing one, then sends the
 * result to the server and closes the host activity with RESULT_OK. onCreateView loads the event
 * from the fragment arguments, and with no arguments the form is set up for a new event. The init
 * methods then copy the event's title, dates, colour, recurrence, alarm and memo link into the
 * views and into working fields such as mStartDate, mEndDate and the selected recurrence and alarm
 * items. Date and time dialogs, the colour icons and the recurrence, recurrence-end, alarm and
 * alarm-target activities change only those working fields, and the child activities report back
 * through onActivityResult. The save action in the options menu reads the same fields: saveEvent
 * builds a fresh Event, while updateEvent writes them into the loaded event, and for a recurring
 * event a dialog first chooses between this occurrence and all future ones.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.TimeDialogFragment;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.item.EventType;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventLink;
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

/**
 * Acts both as the click handler for its buttons, layouts and colour icons and as the change
 * listener of the all-day box, so onClick dispatches on the clicked view's id.
 */
public class EventEditFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for startActivityForResult; each one is matched by a case in onActivityResult
     * that reads that activity's extras.
     */
    private static final int REQUEST_RECURRENCE = 0;
    private static final int REQUEST_RECURRENCE_END = 1;
    private static final int REQUEST_ALARM = 2;
    private static final int REQUEST_ALARM_TARGET = 3;

    private ScrollView mScrollView;
    private EditText mEditTitle;
    private EditText mEditLocation;
    private CheckBox mAllDay;
    private Button mStartDateButton;
    private Button mStartTimeButton;
    private Button mEndDateButton;
    private Button mEndTimeButton;
    private View mRecurrenceLayout;
    private TextView mRecurrenceText;
    protected View mRecurrenceEndLayout;
    protected TextView mRecurrenceEndText;
    private EventMemoWithURLThumbEditTextView mEditBodyUrlThumbView;
    private View mAlarmTimingLayout;
    private TextView mAlarmTimingText;
    private View mAlarmTargetLayout;
    private ImageView mAlarmProfIconMe;
    private ImageView mAlarmProfIconPartner;
    private TextView mDoneText;
    private Button mDeleteButton;

    /**
     * Working copies of the start and end instants. setTime changes them in place with
     * Date.setHours and setMinutes, so they must be separate objects from the event's own dates,
     * which is why initStartDate clones getStartAt and initEndDate takes a new Date from a joda
     * DateTime.
     */
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Null means a new event; every branch that differs between creating and editing tests this
     * field.
     */
    private Event mEvent;
    private Myself mMyself;
    private User mPartner;
    /**
     * Tells setDate and setTime whether the open dialog edits the start (true) or the end (false);
     * onClick resets it to false on every click and sets it only for the two start buttons.
     */
    private boolean mClickStart = false;
    /**
     * Weekdays of a weekly rule. Null or empty stands for the start date's weekday alone, which
     * getDisplayDayOfWeek and the recurrence click both substitute; onActivityResult strips a lone
     * start weekday so it ends up stored this way.
     */
    private List<DayOfWeek> mSelectedDayOfWeekList;
    private RecurrenceFrequency mSelectedRecurrenceItem;
    /**
     * Last day of the recurrence, or null for no end; it is set back to null whenever the
     * frequency becomes NONE.
     */
    protected Date mRecurrenceEndDate;
    private AlarmSettingItem mSelectedAlarmItem;
    /**
     * Reminder targets; refreshAlarmView never leaves both false, turning that case into alarm
     * none with both flags true.
     */
    private boolean mIsEventReminderToMe;
    private boolean mIsEventReminderToPartner;
    /**
     * Values captured from the event when the form was filled. The body is the baseline for change
     * detection because the memo focus listener may write edited text into mEvent before saving;
     * the rule decides whether the "only this" choice is offered on save.
     */
    private String mPrevRecurrenceRule;
    private String mPrevEventBody;
    /**
     * True only when the loaded event has a non-empty recurrence rule; saving and deleting then
     * ask whether to act on this occurrence or on all future ones.
     */
    private boolean mIsShowRecurrenceDialog = false;
    private EventType mEventType;

    /**
     * Header icon plus one check mark per colour icon below; checkTitleColorView shows the check
     * of the selected colour.
     */
    private ImageView mTitleIcon;
    private ImageView mRedCheck;
    private ImageView mOrangeCheck;
    private ImageView mYellowCheck;
    private ImageView mGreenCheck;
    private ImageView mLightGreenCheck;
    private ImageView mLightBlueCheck;
    private ImageView mPurpleCheck;

    private ImageView mRedIcon;
    private ImageView mOrangeIcon;
    private ImageView mYellowIcon;
    private ImageView mGreenIcon;
    private ImageView mLightGreenIcon;
    private ImageView mLightBlueIcon;
    private ImageView mPurpleIcon;

    /**
     * Colour saved with the event; checkTitleColorView replaces a null value with the default
     * item, so saveEvent, updateEvent and checkUpdateValidation can call getId on it.
     */
    private CalendarColorItem mSelectedTitleColor;
    private RelativeLayout mProgressBarLayout;


    @Override
    public void onCreate(Bundle icicle) {
        // Registering for the options menu is what makes onCreateOptionsMenu add the save action.
        super.onCreate(icicle);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_event, null);
        // The partner is looked up by the id stored on the current user; refreshAlarmView loads
        // the partner's image only when that id is positive.
        mMyself = Myself.find();
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        mScrollView = getSv(v, R.id.edit_event_scroll);
        mDeleteButton = getBtn(v, R.id.fragment_edit_event_delete_button);
        mDeleteButton.setOnClickListener(this);

        mEditTitle = getEtWithEmoji(v, R.id.event_edit_title_edit_text);
        mTitleIcon = getIv(v, R.id.event_edit_title_icon_image);
        mRedIcon = getIv(v, R.id.event_edit_title_color_red);
        mRedCheck = getIv(v, R.id.event_edit_title_color_red_check);
        mOrangeIcon = getIv(v, R.id.event_edit_title_color_orange);
        mOrangeCheck = getIv(v, R.id.event_edit_title_color_orange_check);
        mYellowIcon = getIv(v, R.id.event_edit_title_color_yellow);
        mYellowCheck = getIv(v, R.id.event_edit_title_color_yellow_check);
        mGreenIcon = getIv(v, R.id.event_edit_title_color_green);
        mGreenCheck = getIv(v, R.id.event_edit_title_color_green_check);
        mLightGreenIcon = getIv(v, R.id.event_edit_title_color_light_green);
        mLightGreenCheck = getIv(v, R.id.event_edit_title_color_light_green_check);
        mLightBlueIcon = getIv(v, R.id.event_edit_title_color_light_blue);
        mLightBlueCheck = getIv(v, R.id.event_edit_title_color_light_blue_check);
        mPurpleIcon = getIv(v, R.id.event_edit_title_color_purple);
        mPurpleCheck = getIv(v, R.id.event_edit_title_color_purple_check);

        mEditLocation = getEt(v, R.id.edit_text_location);
        mStartDateButton = getBtn(v, R.id.event_start_date);
        mStartDateButton.setOnClickListener(this);
        mStartTimeButton = getBtn(v, R.id.event_start_time);
        mStartTimeButton.setOnClickListener(this);
        mEndDateButton = getBtn(v, R.id.event_end_date);
        mEndDateButton.setOnClickListener(this);
        mEndTimeButton = getBtn(v, R.id.event_end_time);
        mEndTimeButton.setOnClickListener(this);
        mAllDay = getCbx(v, R.id.fragment_event_is_all_day_check_box);
        mAllDay.setOnCheckedChangeListener(this);

        mRecurrenceLayout = getV(v, R.id.event_edit_date_recurrence);
        mRecurrenceText = getTv(v, R.id.event_recurrence);
        mRecurrenceEndLayout = getV(v, R.id.event_edit_date_recurrence_end);
        mRecurrenceEndText = getTv(v, R.id.event_recurrence_end);
        mAlarmTimingLayout = getV(v, R.id.event_edit_alarm_timing);
        mAlarmTimingText = getTv(v, R.id.event_edit_alarm_timing_text);
        mAlarmTargetLayout = getV(v, R.id.event_edit_alarm_target);
        mAlarmProfIconMe = getIv(v, R.id.event_edit_alarm_proficon_me);
        mAlarmProfIconPartner = getIv(v, R.id.event_edit_alarm_proficon_partner);
        mEditBodyUrlThumbView = (EventMemoWithURLThumbEditTextView) v.findViewById(R.id.event_body_url_thumb);

        // With no arguments mEvent stays null and the init methods below fall back to new-event
        // defaults.
        Bundle args = getArguments();
        if (args != null) {
            EventEditActivity.EventType eventType = (EventEditActivity.EventType)
                    args.getSerializable("event_type");
            // A transient event is one occurrence of a recurring series, found by the series id
            // and the occurrence's original start time instead of by an id of its own.
            if (eventType == EventEditActivity.EventType.TRANSIENT) {
                // 繰り返しイベントを構成するイベント（一時的なイベント）
                long recurringEventUid = args.getLong("recurring_event_id");
                long originalStartAt = args.getLong("original_start_at");
                mEvent = Event.findTransientEvent(recurringEventUid, originalStartAt);
            } else {
                // The id defaults to 0 when the argument is missing.
                long eventUid = args.getLong("event_id", 0L);
                mEvent = Event.findByIdentity(eventUid);
            }
            // initWithEvent and the rule check below dereference mEvent, so the lookups above must
            // have found an event.
            initWithEvent();
            setTitle(R.string.calendar_edit_event);

            if (!TextUtils.isEmpty(mEvent.getRecurrenceRule())) {
                mIsShowRecurrenceDialog = true;
            }
        }

        // These run for both new and loaded events and must follow the loading above, since each
        // of them branches on whether mEvent is null.
        initTitleColorView();
        initRecurrenceView();
        initAlarmTimingView();
        initUrlThumbView();

        // The progress overlay is used only by the save, update and delete requests, all started
        // after this view exists.
        mProgressBarLayout = getRv(v, R.id.fragment_edit_event_progress_bar_layout);
        return v;
    }

    /**
     * Fills the form from mEvent; called only when editing. The title watcher is attached only
     * here, so for a new event typing never toggles the save button and saveEvent rejects an empty
     * title instead.
     */
    private void initWithEvent() {
        initStartDate();
        initEndDate();
        mPrevRecurrenceRule = mEvent.getRecurrenceRule();
        mPrevEventBody = mEvent.getEventBody();

        mEditTitle.setText(mEvent.getEventTitle());
        mEditLocation.setText(mEvent.getLocation());
        // The all-day listener is already registered, so checking the box here also hides the time
        // buttons through onCheckedChanged.
        mAllDay.setChecked(mEvent.isAllDay());

        //イベントTypeを用意
        mEventType = mEvent.getEventType();

        // Linkの読み込み
        mEditBodyUrlThumbView.setEvent(mEvent);
        mEditBodyUrlThumbView.setLink(Event.findAllLinks(mEvent));
        // beforeTextChanged receives the text as it was before the edit and onTextChanged the text
        // after it; because onTextChanged runs second, the button state ends up following the new
        // title.
        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                //displayDoneTextを呼び出すのみ
                displayDoneText(charSequence.toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                //displayDoneTextを呼び出すのみ
                displayDoneText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initStartDate() {
        // 開始日時を読み込み
        mStartDate = (Date) mEvent.getStartAt().clone();
        // The clone keeps setTime's in-place edits out of the event's own start, which
        // checkUpdateValidation compares against.
        mStartDateButton.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));
        mStartTimeButton.setText(CalendarHelper.getStringFromDate(mStartDate, "HH:mm"));
    }

    private void initEndDate() {
        // 終了日時を読み込み
        mEndDate = mEvent.getDisplayEndAt().toDate();
        // toDate returns a new Date, so editing mEndDate in place does not alter the event's
        // display end used in change detection.
        mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
        mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));
    }

    private void initTitleColorView() {
        // Every colour icon routes to onClick, which picks the colour by view id.
        mRedIcon.setOnClickListener(this);
        mOrangeIcon.setOnClickListener(this);
        mYellowIcon.setOnClickListener(this);
        mGreenIcon.setOnClickListener(this);
        mLightGreenIcon.setOnClickListener(this);
        mLightBlueIcon.setOnClickListener(this);
        mPurpleIcon.setOnClickListener(this);

        if (mEvent != null) {
            // Should this produce null, checkTitleColorView below substitutes the default item and
            // stores it.
            mSelectedTitleColor = CalendarColorItem.valueOf(mEvent.getEventColorId());
        } else {
            mSelectedTitleColor = CalendarColorItem.getEventDefaultItem();
        }
        checkTitleColorView(mSelectedTitleColor);
    }

    /**
     * Marks the chosen colour: clears every check, shows the header icon for the item and makes
     * its own check visible. For null it shows the default item's drawable, marks the orange check
     * without clearing the others and stores the default item as the selection.
     */
    private void checkTitleColorView(CalendarColorItem colorItem) {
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
                // The BLUE item pairs with the light-blue icon and check, matching the light_blue
                // case in onClick.
                case BLUE:
                    mLightBlueCheck.setVisibility(View.VISIBLE);
                    break;
                case PURPLE:
                    mPurpleCheck.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            mTitleIcon.setImageResource(CalendarColorItem.getEventDefaultItem().getDrawableResId());
            mOrangeCheck.setVisibility(View.VISIBLE);
            mSelectedTitleColor = CalendarColorItem.getEventDefaultItem();
        }
    }

    private void clearCheckIcons() {
        mRedCheck.setVisibility(View.GONE);
        mOrangeCheck.setVisibility(View.GONE);
        mYellowCheck.setVisibility(View.GONE);
        mGreenCheck.setVisibility(View.GONE);
        mLightGreenCheck.setVisibility(View.GONE);
        mLightBlueCheck.setVisibility(View.GONE);
        mPurpleCheck.setVisibility(View.GONE);
    }

    private void initRecurrenceView() {
        if (mEvent == null) {
            // 新規
            mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
        } else {
            if (TextUtils.isEmpty(mEvent.getRecurrenceRule()) && !mEvent.isInstanceEvent()) {
                // 繰り返しなし。
                // ただし、mEvent が繰り返しイベントを構成するイベント（一時的なイベント）の場合は繰り返しあり。
                mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
            } else {
                // The whole event is passed rather than its rule string, so an instance event with
                // an empty rule can still yield its series rule; a null result means no
                // recurrence.
                RRuleHolder rRuleHolder = RRuleUtils.getEventRRule(mEvent);
                if (rRuleHolder == null) {
                    mSelectedRecurrenceItem = RecurrenceFrequency.NONE;
                } else {
                    mSelectedRecurrenceItem = rRuleHolder.getRecurrenceFrequency();
                    mSelectedDayOfWeekList = rRuleHolder.getDayOfWeeks();
                    mRecurrenceEndDate = rRuleHolder.getRecurrenceEnd();
                }
            }
        }

        // A weekly rule shows its weekday names instead of the frequency label.
        if (mSelectedRecurrenceItem == RecurrenceFrequency.WEEKLY) {
            mRecurrenceText.setText(getDisplayDayOfWeek());
        } else {
            mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());
        }
        mRecurrenceLayout.setOnClickListener(this);

        // With no recurrence the end date is cleared as well as hidden, so createRecurrenceRule
        // never encodes an end date for a non-recurring event.
        if (mSelectedRecurrenceItem == RecurrenceFrequency.NONE) {
            mRecurrenceEndDate = null;
            mRecurrenceEndLayout.setVisibility(View.GONE);
        } else {
            mRecurrenceEndLayout.setVisibility(View.VISIBLE);
        }
        setRequestRecurrenceEndText();
        mRecurrenceEndLayout.setOnClickListener(this);

        // 繰り返しイベントを構成するイベント（一時的なイベント）の場合は繰り返しの UI を操作できないようにする
        if (mEvent != null && mEvent.isInstanceEvent()) {
            mRecurrenceLayout.setEnabled(false);
            mRecurrenceEndLayout.setEnabled(false);
            mRecurrenceText.setTextColor(getResources().getColor(R.color.couples_number005));
            mRecurrenceEndText.setTextColor(getResources().getColor(R.color.couples_number005));
        }
    }

    /**
     * Builds the weekly label by joining the short weekday names with the ideographic comma "、",
     * e.g. Monday and Wednesday give the two short names with that comma between them. A null or
     * empty list yields the start date's weekday alone, computed from mStartDate with
     * zonedValueOf, so the label follows later start-date changes.
     */
    private String getDisplayDayOfWeek() {
        String s;
        if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.size() == 0) {
            // 修正前の選択されている曜日が一つもない場合、開始日の曜日を選択しているものとして扱う
            DayOfWeek item = DayOfWeek.zonedValueOf(new DateTime(mStartDate));
            s = getString(item.getSimpleStringResId());
        } else {
            StringBuffer buffer = new StringBuffer();
            for (DayOfWeek item : mSelectedDayOfWeekList) {
                if (buffer.length() > 0) {
                    buffer.append("、");
                }
                buffer.append(getString(item.getSimpleStringResId()));
            }
            s = buffer.toString();
        }
        return s;
    }


    private void initAlarmTimingView() {
        if (mEvent == null) {
            // 新規
            mSelectedAlarmItem = AlarmSettingItem.ALARM_NONE;
            mIsEventReminderToMe = false;
            mIsEventReminderToPartner = false;
        } else {
            // Maps the stored reminder minutes back to a list item; refreshAlarmView below may
            // still override it.
            mSelectedAlarmItem = AlarmSettingItem.getItemReminderMinutes(mEvent.getEventReminderMinutes());
            mIsEventReminderToMe = mEvent.isEventReminderToMe();
            mIsEventReminderToPartner = mEvent.isEventReminderToPartner();
        }
        mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
        mAlarmTimingLayout.setOnClickListener(this);
        mAlarmTargetLayout.setOnClickListener(this);

        refreshAlarmView();
    }

    /**
     * Normalises the alarm state and shows the target row only while an alarm is set. A new event
     * starts with both targets false, so the reset below turns it into alarm none with both
     * targets true, which is the pair later handed to the target screen.
     */
    private void refreshAlarmView() {
        // With a partner id of -1 the partner target is forced off before the checks below.
        if (mMyself.getPartnerId() == -1L) {
            mIsEventReminderToPartner = false;// 選択肢自体が表示される状態にならなくなる
        }

        if (!mIsEventReminderToMe && !mIsEventReminderToPartner) {
            // アラームを鳴らす対象がどちらもチェックされていない場合、アラームないに変更
            mSelectedAlarmItem = AlarmSettingItem.ALARM_NONE;

            // 初期状態に戻す
            mIsEventReminderToMe = true;
            mIsEventReminderToPartner = true;

            mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
        }

        // Target icons appear only while an alarm is set, i.e. its reminder minutes are zero or
        // more.
        if (isAlarmCreated()) {
            mAlarmTargetLayout.setVisibility(View.VISIBLE);

            if (mIsEventReminderToMe) {
                mAlarmProfIconMe.setVisibility(View.VISIBLE);
                // Glide.with throws IllegalArgumentException for an activity that is already
                // destroyed; the icon is then simply left without an image.
                try {
                    Glide
                          .with(getFragmentActivity())
                          .load(mMyself.getImageUrl())
                          .into(mAlarmProfIconMe);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                mAlarmProfIconMe.setVisibility(View.GONE);
            }

            // The partner id must also be positive, because mPartner was looked up by that id.
            if (mIsEventReminderToPartner && mMyself.getPartnerId() > 0) {
                mAlarmProfIconPartner.setVisibility(View.VISIBLE);
                try {
                    Glide
                          .with(getFragmentActivity())
                          .load(mPartner.getImageUrl())
                          .into(mAlarmProfIconPartner);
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

    private boolean isAlarmCreated() {
        // A negative minute count means no alarm; zero still counts as an alarm.
        return mSelectedAlarmItem.getReminderMinutes() >= 0;
    }

    private void initUrlThumbView() {
        mEditBodyUrlThumbView.setListener(new EventMemoWithURLThumbEditTextView.EventMemoURLThumbTextViewListener() {
            @Override
            public void onLinkClose(String url) {
                //リンク削除時の処理 （なし）
            }

            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {
                //フォーカス変更時の処理
                if (!hasFocus && mEvent != null) {
                    // When the memo loses focus while editing, non-empty text is written into
                    // mEvent at once; an emptied memo is not written here but is copied by
                    // updateEvent on save. Change detection compares against mPrevEventBody, so
                    // this early write does not hide an edit.
                    String text = mEditBodyUrlThumbView.getEditText();
                    if (text != null && text.length() > 0) {
                        mEvent.setEventBody(text);
                    }
                }
            }

            @Override
            public void onLinkDisplay(Link link) {
                //Linkロード完了時の処理
                if (mScrollView != null) {
                    // Posted to the scroll view's queue so the scroll to the bottom runs after
                    // this callback returns, bringing the loaded link preview into view.
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

    }


    /**
     * Creates a new event from the form and sends it. With an empty title it returns without a
     * request or a message. The listener keeps the save button disabled from the start of the
     * request until the connection reports success or failure.
     */
    private void saveEvent(final RequestStateListener listener) {
        if (checkEventValidation()) {
            hideIME(getFragmentActivity(), getView());
            Event event = new Event();
            event.setEventTitle(mEditTitle.getText().toString());

            event.setLocation(mEditLocation.getText().toString());
            event.setEventBody(mEditBodyUrlThumbView.getEditText());
            event.setStartAt(mStartDate);
            event.setEndAt(mEndDate);
            event.setAllDay(mAllDay.isChecked());

            // mEventType is set only by initWithEvent, so for a new event no type is written and
            // the Event's own default stays.
            if (mEventType != null) {
                event.setEventType(mEventType.getEventType());
            }


            // Linkの保存
            Link link = mEditBodyUrlThumbView.getLink();
            // A null link writes a null URL explicitly.
            if (link != null) {
                event.setLinkUrl(link.getUrl());
            } else {
                event.setLinkUrl(null);
            }

            event.setEventColorId(mSelectedTitleColor.getId());

            // The rule is null when encoding throws, as handled in createRecurrenceRule.
            event.setRecurrenceRule(createRecurrenceRule());

            // Targets are sent only with an alarm; otherwise the none minutes go out with both
            // targets false.
            if (isAlarmCreated()) {
                event.setEventReminderMinutes(mSelectedAlarmItem.getReminderMinutes());//アラームを有効
                event.setEventReminderToMe(mIsEventReminderToMe);
                event.setEventReminderToPartner(mIsEventReminderToPartner);
            } else {
                // 設定無し
                event.setEventReminderMinutes(AlarmSettingItem.ALARM_NONE.getReminderMinutes());
                event.setEventReminderToMe(false);
                event.setEventReminderToPartner(false);
            }

            mProgressBarLayout.setVisibility(View.VISIBLE);
            listener.onRequestStarted();

            // On success the view callback hides the overlay and finishes the activity with
            // RESULT_OK; on failure the button is re-enabled and the overlay is hidden only while
            // the fragment is still displayed.
            event.create(new RequestResult(this) {

                @Override
                public void connectedSuccess(Object response) {
                    listener.onRequestFinished();
                }

                @Override
                public void updateViewOnSuccess(Object dbData) {
                    mProgressBarLayout.setVisibility(View.GONE);
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                    getFragmentActivity().finish();
                }

                @Override
                public void connectedFailure(CouplesError error) {
                    super.connectedFailure(error);
                    listener.onRequestFinished();
                    if (isDisplayed()) {
                        mProgressBarLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void updateViewOnFailure(int errorCode, String errorData) {
                    mProgressBarLayout.setVisibility(View.GONE);
                }

            });
        }
    }

    private boolean checkEventValidation() {
        // Only the exact empty string is rejected; a title made of spaces passes.
        return !mEditTitle.getText().toString().equals("");
    }


    /**
     * Returns false only when the form matches the loaded event in every compared field (title,
     * colour, location, all-day, start, end, memo against mPrevEventBody, event type, link URL,
     * recurrence rule and alarm); any difference leaves it true. The save button closes the screen
     * without a request on false. Example: changing only the alarm from none to some minutes
     * passes every earlier check and fails the alarm comparison, so the result is true.
     */
    private boolean checkUpdateValidation() {
        boolean result = true;
        if (mEditTitle.getText().toString().equals(mEvent.getEventTitle())
                && mSelectedTitleColor.getId() == mEvent.getEventColorId()
                && mEditLocation.getText().toString().equals(mEvent.getLocation())
                && mAllDay.isChecked() == mEvent.isAllDay()
                && mStartDate.equals(mEvent.getStartAt())
                && mEndDate.equals(mEvent.getDisplayEndAt().toDate())) {

            // mEventType is dereferenced here; it was taken from the event in initWithEvent.
            if (mEditBodyUrlThumbView.getEditText().equals(mPrevEventBody)
                    && mEventType.getEventType().equals(mEvent.getEventType().getEventType())) {

                // Linkの比較
                Link link = mEditBodyUrlThumbView.getLink();
                // The empty branch is the link-changed case, leaving result true; with no link
                // now, a non-empty stored URL also counts as a change. Otherwise an empty stored
                // rule matches only an empty or null new rule, and a non-empty one must equal the
                // new rule string.
                if (link != null ? !link.getUrl().equals(mEvent.getLinkUrl()) : !TextUtils.isEmpty(mEvent.getLinkUrl())) {

                } else {
                    // 繰り返しの比較
                    if (TextUtils.isEmpty(mEvent.getRecurrenceRule()) ?
                            TextUtils.isEmpty(createRecurrenceRule()) : mEvent.getRecurrenceRule().equals(createRecurrenceRule())) {
                        // With an alarm, minutes and both targets must match the event; without
                        // one, the event must also hold the none minutes and both targets off.
                        if (isAlarmCreated()) {
                            if (mSelectedAlarmItem.getReminderMinutes() == mEvent.getEventReminderMinutes()
                                    && mIsEventReminderToMe == mEvent.isEventReminderToMe()
                                    && mIsEventReminderToPartner == mEvent.isEventReminderToPartner()) {
                                result = false;
                            }
                        } else {
                            if (AlarmSettingItem.ALARM_NONE.getReminderMinutes() == mEvent.getEventReminderMinutes()
                                    && !mEvent.isEventReminderToMe() && !mEvent.isEventReminderToPartner()) {
                                result = false;
                            }
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Encodes the current frequency, weekdays and end date with RRuleUtils.encode, rebuilt on each
     * call so it always reflects the latest selections. An IllegalArgumentException from the
     * encoder is printed and null is returned; checkUpdateValidation treats that null like an
     * empty rule through TextUtils.isEmpty.
     */
    private String createRecurrenceRule() {
        String result = null;
        RRuleHolder rRuleHolder = new RRuleHolder();
        rRuleHolder.setRecurrenceFrequency(mSelectedRecurrenceItem);
        rRuleHolder.setDayOfWeeks(mSelectedDayOfWeekList);
        rRuleHolder.setRecurrenceEnd(mRecurrenceEndDate);
        try {
            result = RRuleUtils.encode(rRuleHolder);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the form into mEvent and sends it with Event.update; target is the scope string
     * passed through, here either null or "all_future_events" from the save dialog. The loaded
     * object itself is changed, so after a failed request mEvent keeps the edited values while the
     * form stays open.
     */
    private void updateEvent(final String target, final RequestStateListener listener) {
        hideIME(getFragmentActivity(), getView());
        mEvent.setEventTitle(mEditTitle.getText().toString());
        mEvent.setLocation(mEditLocation.getText().toString());
        mEvent.setEventBody(mEditBodyUrlThumbView.getEditText());
        mEvent.setAllDay(mAllDay.isChecked());
        mEvent.setStartAt(mStartDate);
        mEvent.setEndAt(mEndDate);
        mEvent.setEventType(mEventType.getEventType());

        // Linkの保存
        Link link = mEditBodyUrlThumbView.getLink();
        if (link != null) {
            mEvent.setLinkUrl(link.getUrl());
        } else {
            mEvent.setLinkUrl(null);
        }

        mEvent.setEventColorId(mSelectedTitleColor.getId());

        // 繰り返しの保存
        // 繰り返しイベントを構成するイベント（一時的なイベント）の場合は繰り返しの情報は送信しない
        if (mEvent.isInstanceEvent()) {
            mEvent.setRecurrenceRule(null);
        } else {
            RRuleHolder rRuleHolder = null;
            try {
                // Old and new rules are decoded to compare frequencies. Switching from recurring
                // to none writes the new encoded rule, any new recurrence writes it too, and when
                // both are NONE neither branch runs and the stored rule is left untouched.
                rRuleHolder = RRuleUtils.decode(createRecurrenceRule());
                RRuleHolder eventRRuleHolder = RRuleUtils.decode(mEvent.getRecurrenceRule());
                // 前の情報は繰り返しありで今を繰り返しなしに変える場合
                if (eventRRuleHolder.getRecurrenceFrequency() != RecurrenceFrequency.NONE &&
                        rRuleHolder.getRecurrenceFrequency() == RecurrenceFrequency.NONE) {
                    mEvent.setRecurrenceRule(createRecurrenceRule());

                } else if (rRuleHolder.getRecurrenceFrequency() != RecurrenceFrequency.NONE) {
                    // 今の繰り返しルールあり
                    mEvent.setRecurrenceRule(createRecurrenceRule());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // If the stored rule failed to decode after the new one succeeded, the new rule is
                // still written when it recurs; if the new one itself failed, nothing is written.
                if (rRuleHolder != null) {
                    if (rRuleHolder.getRecurrenceFrequency() != RecurrenceFrequency.NONE) {
                        mEvent.setRecurrenceRule(createRecurrenceRule());
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (rRuleHolder != null) {
                    if (rRuleHolder.getRecurrenceFrequency() != RecurrenceFrequency.NONE) {
                        mEvent.setRecurrenceRule(createRecurrenceRule());
                    }
                }
            }
        }

        // リマインダーの保存
        if (isAlarmCreated()) {
            mEvent.setEventReminderMinutes(mSelectedAlarmItem.getReminderMinutes());//アラームを有効
            mEvent.setEventReminderToMe(mIsEventReminderToMe);
            mEvent.setEventReminderToPartner(mIsEventReminderToPartner);
        } else {
            // 設定無し
            mEvent.setEventReminderMinutes(AlarmSettingItem.ALARM_NONE.getReminderMinutes());
            mEvent.setEventReminderToMe(false);
            mEvent.setEventReminderToPartner(false);
        }

        mProgressBarLayout.setVisibility(View.VISIBLE);
        listener.onRequestStarted();

        // On success the activity finishes with RESULT_OK; on failure the overlay hides and the
        // button is re-enabled while the form stays open.
        mEvent.update(getFragmentActivity(), target, new RequestListener.SuccessListener<List<Event>>() {
            @Override
            public void onResponse(List<Event> response) {
                //サーバー側とのデータ同期完了
                mProgressBarLayout.setVisibility(View.GONE);
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
                listener.onRequestFinished();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mProgressBarLayout.setVisibility(View.GONE);
                listener.onRequestFinished();
            }
        });
    }


    /**
     * Deletes mEvent on the server with the given scope. On success it removes each local
     * EventLink row joining this event to its links, then finishes with RESULT_OK; the Link rows
     * themselves are not deleted here, only the joins.
     */
    private void deleteEvent(final String target, final RequestStateListener listener) {
        mProgressBarLayout.setVisibility(View.VISIBLE);
        hideIME(getFragmentActivity(), getView());
        listener.onRequestStarted();
        mEvent.delete(getFragmentActivity(), target, new RequestListener.SuccessListener<Event>() {
            @Override
            public void onResponse(Event response) {
                // データベースから削除

                List<Link> deleteLinks = EventLink.findLinkByEventIdentity(mEvent.getIdentity());
                if (deleteLinks != null) {
                    for (Link l : deleteLinks) {
                        EventLink.deleteByEventAndLinkIdentity(mEvent.getIdentity(), l.getIdentity());
                    }
                }

                listener.onRequestFinished();
                mProgressBarLayout.setVisibility(View.GONE);
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                listener.onRequestFinished();
                mProgressBarLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onClick(final View v) {
        // Disables the clicked view while a request runs; only the delete case passes it on, the
        // other cases open a dialog or an activity.
        RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                v.setEnabled(false);
            }

            @Override
            public void onRequestFinished() {
                v.setEnabled(true);
            }
        };
        mClickStart = false;
        switch (v.getId()) {
            case R.id.fragment_edit_event_delete_button:
                showConfirmDialog(listener);
                break;
            case R.id.event_edit_alarm_timing:
                startAlarmSettingActivity();
                break;
            case R.id.event_edit_alarm_target:
                startAlarmSettingTargetActivity();
                break;
            case R.id.event_start_date:
                mClickStart = true;
                showDateDialog(mStartDate);
                break;
            case R.id.event_start_time:
                mClickStart = true;
                showTimeDialog(mStartDate);
                break;
            case R.id.event_end_date:
                showDateDialog(mEndDate);
                break;
            case R.id.event_end_time:
                showTimeDialog(mEndDate);
                break;
            case R.id.event_edit_date_recurrence:
                final List<DayOfWeek> selectedDayOfWeekList;
                // An empty selection is shown to the recurrence screen as the start date's
                // weekday, matching how getDisplayDayOfWeek labels it.
                if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.isEmpty()) {
                    selectedDayOfWeekList = new ArrayList<>();
                    selectedDayOfWeekList.add(DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                }else{
                    selectedDayOfWeekList = mSelectedDayOfWeekList;
                }
                startRecurrenceSettingActivity(selectedDayOfWeekList);
                break;
            case R.id.event_edit_date_recurrence_end:
                // 0 tells the end-date screen there is no end, the same value onActivityResult
                // maps back to null.
                long recurrenceEndTime = 0L;
                if (mRecurrenceEndDate != null) {
                    recurrenceEndTime = mRecurrenceEndDate.getTime();
                }
                Intent intent = EventRecurrenceEndSettingActivity
                        .createIntent(getFragmentActivity(), mStartDate.getTime(),
                                recurrenceEndTime);
                startActivityForResult(intent, REQUEST_RECURRENCE_END);
                break;
            case R.id.event_edit_title_color_red:
                checkTitleColorView(CalendarColorItem.RED);
                mSelectedTitleColor = CalendarColorItem.RED;
                break;
            case R.id.event_edit_title_color_orange:
                checkTitleColorView(CalendarColorItem.ORANGE);
                mSelectedTitleColor = CalendarColorItem.ORANGE;
                break;
            case R.id.event_edit_title_color_yellow:
                checkTitleColorView(CalendarColorItem.YELLOW);
                mSelectedTitleColor = CalendarColorItem.YELLOW;
                break;
            case R.id.event_edit_title_color_green:
                checkTitleColorView(CalendarColorItem.GREEN);
                mSelectedTitleColor = CalendarColorItem.GREEN;
                break;
            case R.id.event_edit_title_color_light_green:
                checkTitleColorView(CalendarColorItem.LIGHT_GREEN);
                mSelectedTitleColor = CalendarColorItem.LIGHT_GREEN;
                break;
            case R.id.event_edit_title_color_light_blue:
                // The light-blue icon selects the BLUE item.
                checkTitleColorView(CalendarColorItem.BLUE);
                mSelectedTitleColor = CalendarColorItem.BLUE;
                break;
            case R.id.event_edit_title_color_purple:
                checkTitleColorView(CalendarColorItem.PURPLE);
                mSelectedTitleColor = CalendarColorItem.PURPLE;
                break;
        }
    }

    private void startRecurrenceSettingActivity(List<DayOfWeek> setSelectedDayOfWeekList) {
        // The current frequency and weekdays are passed so the screen opens on the existing
        // choice.
        Intent intent = EventRecurrenceSettingActivity
                .createIntent(getFragmentActivity(), mSelectedRecurrenceItem, setSelectedDayOfWeekList);
        startActivityForResult(intent, REQUEST_RECURRENCE);
    }

    private void startAlarmSettingActivity() {
        // The current alarm item is passed so the screen opens on it; the choice returns as a list
        // position.
        Intent intent = EventAlarmSettingActivity.createIntent(getFragmentActivity(), mSelectedAlarmItem);
        startActivityForResult(intent, REQUEST_ALARM);

    }

    private void startAlarmSettingTargetActivity() {
        // The current target flags are passed and return as two boolean extras.
        Intent intent = EventAlarmSettingTargetActivity.createIntent(getFragmentActivity(), mIsEventReminderToMe, mIsEventReminderToPartner);
        startActivityForResult(intent,REQUEST_ALARM_TARGET);
    }

    /**
     * Keeps the time of day of the date being edited: hour and minute are read before the dialog
     * opens and combined with the picked day. Example: editing a start of 10:30 and picking
     * another day yields that day at 10:30, and setDate then applies it to the start or end
     * according to mClickStart.
     */
    private void showDateDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        FragmentManager fm = getFragmentManager();
        DateDialogFragment dateDialogFragment = DateDialogFragment.newInstance(calendar);
        dateDialogFragment.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int month, int day) {
                Date date = TimeHelper.getDateTimeOf(year, month, day, hour, minute);
                setDate(date);
            }
        });
        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    /**
     * For the start, the end is first set to the same instant when all-day is on or the new start
     * is after the end; e.g. start 1st 10:00, end 2nd 11:00 and a new start of 5th 10:00 put the
     * end at 5th 10:00. For the end, a date before the start is refused with a toast and nothing
     * changes.
     */
    private void setDate(Date date) {
        if (mClickStart) {
            if (mAllDay.isChecked() || date.getTime() > mEndDate.getTime()) {
                //終日設定の場合または、開始日を終了日より未来日で設定したとき
                synchronizeDate(date);
            }

            mStartDate = date;
            mStartDateButton.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));

            // The weekly label is refreshed because an empty weekday list is displayed as the
            // start date's weekday.
            if (mSelectedRecurrenceItem == RecurrenceFrequency.WEEKLY) {
                mRecurrenceText.setText(getDisplayDayOfWeek());
            }

        } else {
            if (date.getTime() < mStartDate.getTime()) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string
                        .invalidate_message_of_date);
                return;
            }

            mEndDate = date;
            mEndDateButton.setText(DateUtils.getYearMonthDayWeek(date.getTime()));
        }
    }

    /**
     * The picked hour and minute go to setTime, which applies them to the start or end according
     * to mClickStart.
     */
    private void showTimeDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        FragmentManager fm = getFragmentManager();

        TimeDialogFragment timeDialogFragment = TimeDialogFragment.newInstance(getActivity(), calendar);
        timeDialogFragment.setListener(new TimeDialogFragment.TimePickedListener() {
            @Override
            public void onTimePicked(int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
            }
        });
        timeDialogFragment.show(fm, TimeDialogFragment.class.getSimpleName());
    }

    /**
     * Changes the hour and minute of the existing Date objects in place, keeping their days. When
     * a new start passes the end, the end gets the same minute one hour later on its own day; e.g.
     * 10:00 to 11:00 with a new start of 14:15 gives an end of 15:15. Date fields are lenient, so
     * hour 24 rolls into the next day: a start of 23:30 on the end's day moves the end to 00:30
     * the day after.
     */
    private void setTime(int hour, int minute) {
        if (mClickStart) {
            mStartDate.setHours(hour);
            mStartDate.setMinutes(minute);

            if (mEndDate.getTime() < mStartDate.getTime()) {
                //開始時間が終了日時を超えたときに終了時刻を1時間プラスする
                mEndDate.setHours(hour + 1);
                mEndDate.setMinutes(minute);
                mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));
                // The date label is rewritten too, since an hour of 24 moves the end onto the next
                // day.
                mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
            }

            mStartTimeButton.setText(CalendarHelper.getStringFromDate(mStartDate, "HH:mm"));

        } else {
            // The old end time is kept so a rejected time can be restored.
            int tempHours = mEndDate.getHours();
            int tempMinutes = mEndDate.getMinutes();

            mEndDate.setHours(hour);
            mEndDate.setMinutes(minute);

            if (mEndDate.getTime() < mStartDate.getTime()) {
                //終了日時が開始日時前の場合
                ToastHelper.shortMessage(getFragmentActivity(), R.string.invalidate_message_of_time);
                mEndDate.setHours(tempHours);
                mEndDate.setMinutes(tempMinutes);
                return;
            }

            mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the activity's action bar custom view when this fragment's view is torn down.
        getFragmentActivity().getActionBar().setCustomView(null);
    }

    private void hideTimeButton() {
        mStartTimeButton.setVisibility(View.GONE);
        mEndTimeButton.setVisibility(View.GONE);
    }

    private void showTimeButton() {
        mStartTimeButton.setVisibility(View.VISIBLE);
        mEndTimeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // All-day only hides the time buttons; the start and end keep their hours and minutes and
        // are saved with them.
        if (isChecked) {
            hideTimeButton();
        } else {
            showTimeButton();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_bar, menu);
        // This text view is the save button; displayDoneText and the listener below toggle its
        // enabled state.
        mDoneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_save);
        final RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                mDoneText.setEnabled(false);
            }

            @Override
            public void onRequestFinished() {
                mDoneText.setEnabled(true);
            }
        };
        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event goes to saveEvent. An existing one closes without a request when
                // checkUpdateValidation finds no change, asks about scope when it recurs, and
                // otherwise updates with no scope.
                if (mEvent != null) {
                    if (checkUpdateValidation()) {
                        if (mIsShowRecurrenceDialog) {
                            String title = getString(R.string.event_edit_confirm_alert);
                            String positive = getString(R.string.event_edit_alert_on_and_after_label);
                            String negative = getString(R.string.event_edit_alert_only_this_label);

                            final boolean isSameRecurrenceRule = RRuleUtils.isSameRecurrenceRule(mPrevRecurrenceRule, createRecurrenceRule());
                            // When the recurrence rule changed, the negative button becomes a
                            // cancel that does nothing, so a rule change can only be saved for
                            // this and all future events.
                            if (!isSameRecurrenceRule) {
                                negative = getString(R.string.cancel_button_label);
                            }

                            final TextAlertDialog dialog = TextAlertDialog
                                    .newInstance(title, "", 0, positive, negative);
                            dialog.setListener(new TextAlertDialog.TextDialogListener() {
                                @Override
                                public void onTextPositiveButtonClicked(int requestCode) {
                                    // The positive choice always applies the edit to this and all
                                    // future occurrences.
                                    updateEvent("all_future_events", listener);
                                }

                                @Override
                                public void onTextNegativeButtonClicked(int requestCode) {
                                    if (isSameRecurrenceRule) {
                                        updateEvent(null, listener);
                                    }
                                }
                            });
                            dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
                        } else {
                            updateEvent(null, listener);
                        }

                    } else {
                        getFragmentActivity().finish();
                    }
                } else {
                    saveEvent(listener);
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideIME(Context context, View focusView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the fragment's root view is used, so the keyboard closes whichever
        // field has focus.
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    /**
     * Sets the end to the same instant as date but as a separate Date from Calendar.getTime, so
     * setTime's later in-place edits of the start don't move the end as well.
     */
    private void synchronizeDate(Date date) {
        //mStartDateをもとに一時的にEndDateを決定する
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        mEndDate = calendar.getTime();
        mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
    }

    /**
     * Acts only for a loaded event. For a recurring event, positive deletes this and all future
     * occurrences and negative deletes only this one; for other events positive deletes with no
     * scope and negative just closes the dialog.
     */
    private void showConfirmDialog(final RequestStateListener listener) {
        if (mEvent != null) {
            String title;
            String positive;
            String negative;
            if (mIsShowRecurrenceDialog) {
                title = getString(R.string.event_edit_confirm_alert);
                positive = getString(R.string.event_delete_alert_on_and_after_label);
                negative = getString(R.string.event_delete_alert_only_this_label);
            } else {
                title = getString(R.string.schedule_delete_confirm_message);
                positive = getString(R.string.yes_label);
                negative = getString(R.string.no_label);
            }
            final TextAlertDialog dialog = TextAlertDialog.newInstance(title, "", 0, positive, negative);
            dialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int requestCode) {
                    String target = null;
                    if (mIsShowRecurrenceDialog) {
                        target = "all_future_events";
                    }
                    deleteEvent(target, listener);
                }

                @Override
                public void onTextNegativeButtonClicked(int requestCode) {
                    if (mIsShowRecurrenceDialog) {
                        deleteEvent(null, listener);
                    }
                }
            });
            dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied; a cancelled child screen leaves every selection as
        // it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RECURRENCE:
                    mSelectedRecurrenceItem = (RecurrenceFrequency) data
                            .getSerializableExtra("event_recurrence_selected_item");
                    // NONE also clears the end date so no end gets encoded.
                    if (mSelectedRecurrenceItem == RecurrenceFrequency.NONE) {
                        mRecurrenceEndDate = null;
                        mRecurrenceEndLayout.setVisibility(View.GONE);
                    } else {
                        mRecurrenceEndLayout.setVisibility(View.VISIBLE);
                    }

                    if (mSelectedRecurrenceItem == RecurrenceFrequency.WEEKLY) {
                        mSelectedDayOfWeekList = (List<DayOfWeek>) data
                                .getSerializableExtra("event_recurrence_day_of_week_selected_item");
                        // Example: with a Tuesday start, a returned list holding only Tuesday
                        // becomes empty and is shown and encoded as the default weekday, while a
                        // list holding only Friday stays as is, since remove finds nothing to
                        // drop.
                        if (mSelectedDayOfWeekList.size() == 1) {
                            // 1 つだけの場合、開始日の曜日である可能性があるので、既定の曜日ルールに含めない
                            mSelectedDayOfWeekList
                                    .remove(DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                        }
                        mRecurrenceText.setText(getDisplayDayOfWeek());
                    } else {
                        mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());
                        // Frequencies other than weekly carry no weekdays.
                        mSelectedDayOfWeekList = null;
                    }

                    break;

                case REQUEST_RECURRENCE_END:
                    long recurrenceEndTime = data.getExtras().getLong("event_recurrence_end_date");
                    // 0 means no end, the same convention the click handler uses when opening this
                    // screen.
                    if (recurrenceEndTime == 0L) {
                        mRecurrenceEndDate = null;
                    } else {
                        mRecurrenceEndDate = new Date(recurrenceEndTime);
                    }
                    setRequestRecurrenceEndText();
                    break;
                case REQUEST_ALARM:
                    // Position 0 is used when the extra is missing.
                    int selectedPosition = data.getIntExtra("event_alarm_selected_item_position", 0);
                    mSelectedAlarmItem = AlarmSettingItem.getItemPosition(selectedPosition);
                    mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
                    refreshAlarmView();
                    break;
                case REQUEST_ALARM_TARGET:
                    // Missing extras count as false; if both end up false, refreshAlarmView resets
                    // the alarm to none.
                    mIsEventReminderToMe = data.getBooleanExtra("event_alarm_target_to_me", false);
                    mIsEventReminderToPartner = data.getBooleanExtra("event_alarm_target_to_partner", false);

                    refreshAlarmView();
                    break;
            }
        }
    }

    private void setRequestRecurrenceEndText() {
        // A null end shows the none label; otherwise the date is shown in the same
        // year-month-day-weekday format as the date buttons.
        if (mRecurrenceEndDate == null) {
            mRecurrenceEndText.setText(R.string.calendar_recurrence_none);
        } else {
            mRecurrenceEndText.setText(DateUtils.getYearMonthDayWeek(mRecurrenceEndDate.getTime()));
        }
    }

    @Override
    protected String getGAScreenName() {
        return "\u4eca\u5f8c\u306e\u4e88\u5b9a\u7de8\u96c6";
    }

    /**
     * 保存ボタンの活性化状態を変更する
     * @param titleText 入力欄のテキスト
     */
    private void displayDoneText(String titleText){
        // An empty title disables the save button and dims it to half opacity; any other text
        // restores both.
        if(TextUtils.isEmpty(titleText)){
            mDoneText.setEnabled(false);
            mDoneText.setAlpha(0.5f);
        }else{
            mDoneText.setEnabled(true);
            mDoneText.setAlpha(1.0f);
        }
    }
}
