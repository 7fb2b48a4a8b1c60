/*
 * Builds the form for creating a normal calendar event. It inflates the layout, wires the title
 * color picker, location field, all-day checkbox, start and end date and time buttons, recurrence,
 * alarm and memo views. It then fills them from the fragment arguments ("selected_unix_time",
 * "link_id"), from the values already on mEvent and from the saved all-day preference. Clicking a
 * date or time button records in mClickStart whether the start or the end is being edited, so the
 * picker callbacks (setDate, setTime) know which field to change and how to keep the end from
 * falling before the start. create copies the widget state into the event, saves the all-day
 * choice for next time and hands off to the superclass.
 */
package jp.garrator.couples.ui.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.TimeDialogFragment;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.view.EventMemoWithURLThumbEditTextView;

import org.joda.time.DateTime;

/**
 * カレンダーの予定作成フラグメント
 */
public class NormalEventCreateFragment extends EventCreateFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
        , View.OnFocusChangeListener {

    /**
     * All-day toggle. Its initial state comes from shared preferences under
     * KEY_SHARED_PREFERENCE_IS_ALL_DAY, create writes it back, and checking it hides the two time
     * buttons.
     */
    private CheckBox mAllDay;

    /**
     * 場所用のEditText
     */
    private EditText mEditLocation;

    /**
     * 開始作成日選択Button
     */
    private Button mStartDateButton;

    /**
     * 開始時間選択Button
     */
    private Button mStartTimeButton;

    /**
     * 終了作成日選択Button
     */
    private Button mEndDateButton;

    /**
     * 終了時間選択Button
     */
    private Button mEndTimeButton;

    /**
     * 開始時間選択か終了時間選択か
     */
    private boolean mClickStart = false;

    /**
     * 終日フラグSP
     */
    public static final String KEY_SHARED_PREFERENCE_IS_ALL_DAY =
            "jp.garrator.couples.KEY_SHARED_PREFERENCE_IS_ALL_DAY";

    /**
     * フラグメントViewが生成される時に呼ばれる
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params from XML are not applied and
        // the returned view is not attached here.
        View v = inflater.inflate(R.layout.fragment_add_event, null);

        // WidgetのID定義
        mEditTitle = getEtWithEmoji(v, R.id.event_edit_title_edit_text);
        mTitleIcon = getIv(v, R.id.event_edit_title_icon_image);
        // When the title field loses focus, onFocusChange copies a non-empty title into mEvent.
        mEditTitle.setOnFocusChangeListener(this);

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

        // タイトルのアイコンをデフォルトに変更
        mTitleIcon.setImageResource(CalendarColorItem.getEventDefaultItem().getDrawableResId());

        // デフォルトの色をオレンジにする
        mOrangeCheck.setVisibility(View.VISIBLE);

        // タイトル色編集の準備
        initTitleColorView();

        mEditLocation = getEt(v, R.id.edit_text_location);

        mAllDay = getCbx(v, R.id.fragment_event_is_all_day_check_box);
        mAllDay.setOnCheckedChangeListener(this);

        mStartDateButton = getBtn(v, R.id.event_start_date);
        mStartTimeButton = getBtn(v, R.id.event_start_time);
        mStartDateButton.setOnClickListener(this);
        mStartTimeButton.setOnClickListener(this);

        mEndDateButton = getBtn(v, R.id.event_end_date);
        mEndTimeButton = getBtn(v, R.id.event_end_time);
        mEndDateButton.setOnClickListener(this);
        mEndTimeButton.setOnClickListener(this);

        // 引き渡された時刻情報が渡されていれば先に初期化
        if (getArguments() != null) {
            // 0 is the "not supplied" default, so an epoch time of exactly 0 is treated as no
            // selection.
            long selected_unix_time = getArguments().getLong("selected_unix_time", 0);
            if (selected_unix_time != 0) {
                initAddTime(selected_unix_time);
            }

            // リンク情報があれば初期化
            long linkId = getArguments().getLong("link_id", -1);
            // -1 is the default, and only positive ids are looked up.
            if (linkId > 0) {
                initAddLink(linkId);
            }
        }

        // タイトルがすでにあれば初期化
        String title = mEvent.getEventTitle();
        // mEvent may already carry values, such as a link URL set by initAddLink, so existing
        // fields are restored into the widgets.
        if (!TextUtils.isEmpty(title)) {
            mEditTitle.setText(title);
        }

        // ロケーションがすでにあれば初期化
        String location = mEvent.getLocation();
        if (!TextUtils.isEmpty(location)) {
            mEditLocation.setText(location);
        }

        // 開始時刻があれば初期化
        Date startDate = mEvent.getStartAt();
        if (startDate != null) {
            mStartDate = startDate;
            mStartDateButton.setText(DateUtils.getYearMonthDayWeek(startDate.getTime()));
        }

        // 終了時刻があれば初期化
        Date endDate = mEvent.getEndAt();
        // If the stored end is before the start, it becomes a copy of the start. For example,
        // start 10:00 and end 09:00 on the same day gives end 10:00. Only the end date button text
        // is refreshed here.
        if (endDate != null) {
            mEndDate = endDate;
            // 終了時刻が開始より前だったら開始と合わせる
            if (mStartDate.getTime() > mEndDate.getTime()) {
                mEndDate = new Date(mStartDate.getTime());
                mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
            } else {
                mEndDateButton.setText(DateUtils.getYearMonthDayWeek(endDate.getTime()));
            }
        }

        // 終日/非終日の設定があれば初期化
        mAllDay.setChecked(SharedPreferencesHelper.getBoolean(getFragmentActivity()
                , KEY_SHARED_PREFERENCE_IS_ALL_DAY));

        // The recurrence and alarm views must be bound before initRecurrenceView and
        // initAlarmTimingView run, because those methods work on these fields.
        mRecurrenceLayout = getV(v, R.id.event_edit_date_recurrence);
        mRecurrenceText = getTv(v, R.id.event_recurrence);
        mRecurrenceEndLayout = getV(v, R.id.event_edit_date_recurrence_end);
        mRecurrenceEndText = getTv(v, R.id.event_recurrence_end);
        initRecurrenceView();

        mAlarmTimingLayout = getV(v, R.id.event_edit_alarm_timing);
        mAlarmTimingText = getTv(v, R.id.event_edit_alarm_timing_text);
        mAlarmTargetLayout = getV(v, R.id.event_edit_alarm_target);
        mAlarmProfIconMe = getIv(v, R.id.event_edit_alarm_proficon_me);
        mAlarmProfIconPartner = getIv(v, R.id.event_edit_alarm_proficon_partner);
        initAlarmTimingView();

        // ビューセット
        mEditBodyUrlThumbView = (EventMemoWithURLThumbEditTextView)v.findViewById(R.id.event_body_url_thumb);
        initUrlThumbView();

        // イベントのカラー初期値をセット
        mEvent.setEventColorId(CalendarColorItem.getEventDefaultItem().getId());

        // 開始・終了日時デフォルト値をモデルのフィールドにセット
        mEvent.setStartAt(mStartDate);
        // Writes the start and end defaults resolved above, plus the all-day state, into the model
        // so that it matches the buttons even if the user never opens a picker.
        mEvent.setEndAt(mEndDate);

        // 終日か非終日をセット
        mEvent.setAllDay(mAllDay.isChecked());

        return v;
    }

    /**
     * Eventモデルを作成する
     */
    @Override
    protected void create(Event event, RequestStateListener listener) {
        // Reads the current widget values rather than mEvent, so anything typed after the last
        // focus change is included.
        event.setEventTitle(mEditTitle.getText().toString());
        event.setLocation(mEditLocation.getText().toString());
        event.setEventBody(mEditBodyUrlThumbView.getEditText());
        event.setStartAt(mStartDate);
        event.setEndAt(mEndDate);
        event.setAllDay(mAllDay.isChecked());

        // 終日フラグをセーブ
        SharedPreferencesHelper.save(getFragmentActivity(), KEY_SHARED_PREFERENCE_IS_ALL_DAY
                , mAllDay.isChecked());

        // Runs after the event is filled and the all-day preference is saved.
        super.create(event, listener);
    }

    /**
     *
     * Click Listener
     *
     */
    @Override
    public void onClick(View v) {
        // Reset first, then each case sets the flag that setDate and setTime later read. The
        // default case leaves it false.
        mClickStart = false;
        switch (v.getId()) {
            case R.id.event_start_date:
                mClickStart = true;
                showDateDialog(mStartDate);
                break;
            case R.id.event_start_time:
                mClickStart = true;
                showTimeDialog(mStartDate);
                break;
            case R.id.event_end_date:
                mClickStart = false;
                showDateDialog(mEndDate);
                break;
            case R.id.event_end_time:
                mClickStart = false;
                showTimeDialog(mEndDate);
                break;
            default:
                break;
        }
    }

    /**
     *
     * OnCheckedChangeListener
     *
     * 終日トグルリスナー
     *
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When all-day is turned on, the end is set to the same instant as the start. When it is
        // turned off, only the time buttons are shown again and both dates stay as they are.
        if(isChecked) {
            // Keep StartDate
            synchronizeDate(mStartDate);
            hideTimeButton();
        } else {
            showTimeButton();
        }
    }

    /**
     *
     * OnFocusChangeListener
     *
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Acts only when focus is lost. An empty title is not copied, so mEvent keeps any earlier
        // title.
        if (!hasFocus) {
            switch (v.getId()) {
                case R.id.event_edit_title_edit_text:
                    String title = mEditTitle.getText().toString();
                    if (title != null && title.length() > 0) {
                        mEvent.setEventTitle(title);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts the epoch milliseconds to a DateTime and lets CalendarUtils derive the start and
     * end. It then fills all four buttons and mEvent, which the later mEvent reads in onCreateView
     * pick up again.
     */
    private void initAddTime(long time) {
        DateTime selectedDateTime = new DateTime(time);
        mStartDate = CalendarUtils.getStartAtDateTime(selectedDateTime).toDate();
        mEndDate = CalendarUtils.getEndAtDateTime(selectedDateTime).toDate();
        mStartDateButton.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));
        mStartTimeButton.setText(CalendarHelper.getStringFromDate(mStartDate, "HH:mm"));
        mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
        mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));
        mEvent.setStartAt(mStartDate);
        mEvent.setEndAt(mEndDate);
    }

    /**
     * Captures the hour and minute of the given date so that choosing a new day keeps the time of
     * day. For example, 14:30 on the 3rd, re-picked as the 10th, becomes 14:30 on the 10th.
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
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                // 選択中だった時分に戻す
                Date date = TimeHelper.getDateTimeOf(year, monthOfYear, dayOfMonth, hour, minute);
                NormalEventCreateFragment.this.setDate(date);
            }
        });
        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    /**
     * Applies a picked date to the start or end, depending on mClickStart.
     */
    private void setDate(Date date) {
        if (mClickStart) {
            // When all-day is on, or the new start is after the end, the end is first synchronized
            // to the new start. It is then replaced by start plus one hour below.
            if(mAllDay.isChecked() || date.getTime() > mEndDate.getTime()) {
                // Synchronize start and end date
                synchronizeDate(date);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mStartDate = calendar.getTime();

            // 開始時刻から自動で1時間足して終了時刻を設定
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            mEndDate = calendar.getTime();

            // 開始時刻、終了時刻のボタン文言を変更
            mStartDateButton.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));
            mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
            mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));

            // 毎週の繰り返しの場合は開始日の曜日を表示する
            mEvent.setStartAt(mStartDate);
            // A weekly rule's label depends on the start weekday, so it is refreshed when the
            // start date changes.
            if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.WEEKLY) {
                mRecurrenceText.setText(getDisplayDayOfWeek());
            }
        } else {
            // 開始時刻よりも早い時間を設定することはできない
            if(date.getTime() < mStartDate.getTime()) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string.invalidate_message_of_date);
            } else {
                mEndDate = date;
                mEndDateButton.setText(DateUtils.getYearMonthDayWeek(date.getTime()));
            }
        }
    }

    /**
     * Opens a time picker preset to the given date. The chosen hour and minute are passed to
     * setTime, which reads mClickStart.
     */
    private void showTimeDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        FragmentManager fm = getFragmentManager();
        TimeDialogFragment timeDialogFragment = TimeDialogFragment.newInstance(getActivity(), calendar);
        timeDialogFragment.setListener(new TimeDialogFragment.TimePickedListener() {
            @Override
            public void onTimePicked(int hourOfDay, int minute) {
                NormalEventCreateFragment.this.setTime(hourOfDay, minute);
            }
        });
        timeDialogFragment.show(fm, TimeDialogFragment.class.getSimpleName());
    }

    private void setTime(int hour, int minute) {
        if (mClickStart) {
            // Mutates mStartDate in place in the default time zone, keeping its day.
            mStartDate.setHours(hour);
            mStartDate.setMinutes(minute);
            // If the end is now before the start, the end moves to one hour after the new start
            // time on the end's own day. java.util.Date normalizes an hour of 24: with a start of
            // 23:15 and an end of 22:00 on the same day, the end becomes 00:15 on the next day.
            if(mEndDate.getTime() < mStartDate.getTime()) {
                mEndDate.setHours(hour + 1);
                mEndDate.setMinutes(minute);
                mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));
                mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
            }
            mStartTimeButton.setText(CalendarHelper.getStringFromDate(mStartDate, "HH:mm"));
            mEvent.setStartAt(mStartDate);
        } else {
            // Keeps the old end hour and minute so the change can be undone if it would place the
            // end before the start.
            int tempHours = mEndDate.getHours();
            int tempMinutes = mEndDate.getMinutes();

            mEndDate.setHours(hour);
            mEndDate.setMinutes(minute);

            // 開始時刻より前なら元の時分に戻す
            if(mEndDate.getTime() < mStartDate.getTime()) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string.invalidate_message_of_time);
                mEndDate.setHours(tempHours);
                mEndDate.setMinutes(tempMinutes);
            } else {
                mEndTimeButton.setText(CalendarHelper.getStringFromDate(mEndDate, "HH:mm"));
            }
        }
    }

    /**
     * GONE also removes the buttons from layout, not just from view.
     */
    private void hideTimeButton() {
        mStartTimeButton.setVisibility(View.GONE);
        mEndTimeButton.setVisibility(View.GONE);
    }

    private void showTimeButton() {
        mStartTimeButton.setVisibility(View.VISIBLE);
        mEndTimeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Calendar.getTime returns a new Date, so the end gets its own object equal to the date and
     * later in-place edits of the start do not touch it. Only the end date button text is
     * refreshed.
     */
    private void synchronizeDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Synchronize start and end date
        mEndDate = calendar.getTime();
        mEndDateButton.setText(DateUtils.getYearMonthDayWeek(mEndDate.getTime()));
    }

    /**
     * Only an existing, non-deleted link is used. Its URL becomes both the event body and the link
     * URL, and it is the single entry of the event's link list.
     */
    private void initAddLink(long linkId) {
        Link link = Link.findByIdentity(linkId);
        if (mEvent != null && link != null && !link.isDeleted()) {
            mEvent.setEventBody(link.getUrl());
            mEvent.setLinkUrl(link.getUrl());
            List<Link> linkList = new ArrayList<Link>();
            linkList.add(link);
            mEvent.setLinkList(linkList);
        }
    }

    /**
     * Google Analytics用のスクリーン名を取得する
     */
    @Override
    protected String getGAScreenName() {
        // Fixed screen name reported to Google Analytics for this form.
        return "予定を追加";
    }
}
