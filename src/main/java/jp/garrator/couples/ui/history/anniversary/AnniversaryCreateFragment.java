/*
 * A creation form for anniversaries that reuses EventCreateFragment's fields and helpers for
 * title, colour, recurrence, alarm and memo. It hides the all-day, start and end rows and shows a
 * single date button, whose date is kept in mStartDate and used as both start and end. The initial
 * date comes from the "selected_unix_time" argument, and mEvent's own start overrides it when
 * present. Picking a date in the dialog goes through setDate, which updates the button, the event
 * and, for weekly recurrence, the recurrence label. On create, the event is forced to all-day and
 * memorial before the base create runs.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.ui.calendar.EventCreateFragment;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.view.EventMemoWithURLThumbEditTextView;

public class AnniversaryCreateFragment extends EventCreateFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Its label always shows mStartDate formatted with getYearMonthDayWeek.
     */
    private Button mDateButton;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.include_edit_anniversary, null);
        mEditTitle = getEtWithEmoji(v, R.id.event_edit_title_edit_text);
        mTitleIcon = getIv(v, R.id.event_edit_title_icon_image);
        mEditTitle.setOnFocusChangeListener(this);
        mEditTitle.setHint(getResources().getString(R.string.calendar_anniversary_title_hint));

        // Color Select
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

        // The anniversary default colour is applied to the icon and the event, and the light-green
        // check mark is made visible alongside it.
        mTitleIcon.setImageResource(CalendarColorItem.getAnniversaryDefaultItem().getDrawableResId());
        mEvent.setEventColorId(CalendarColorItem.getAnniversaryDefaultItem().getId());
        mLightGreenCheck.setVisibility(View.VISIBLE);

        // Runs after the defaults above are set, so the colour views start from that state.
        initTitleColorView();

        View allDayView = getV(v, R.id.event_edit_date_all_day);
        View startDateView = getV(v, R.id.event_edit_date_start);
        View endDateView = getV(v, R.id.event_edit_date_end);
        // Anniversaries have one date, so the all-day and start/end rows are hidden in favour of
        // the single date row.
        allDayView.setVisibility(View.GONE);
        startDateView.setVisibility(View.GONE);
        endDateView.setVisibility(View.GONE);

        View dateView = getV(v, R.id.event_edit_date_date);
        dateView.setVisibility(View.VISIBLE);
        mDateButton = getBtn(v, R.id.event_date);
        mDateButton.setOnClickListener(this);

        if (getArguments() != null) {
            long selected_unix_time = getArguments().getLong("selected_unix_time", 0);
            // A missing argument or a value of 0 means no preset date.
            if (selected_unix_time != 0) {
                initAddTime(selected_unix_time);
            }
        }

        String title = mEvent.getEventTitle();
        if (!TextUtils.isEmpty(title)) {
            mEditTitle.setText(title);
        }

        // 日付
        Date startDate = mEvent.getStartAt();
        // This runs after the argument, so an existing start on mEvent wins over the passed time.
        if (startDate != null) {
            mStartDate = startDate;
            mDateButton.setText(DateUtils.getYearMonthDayWeek(startDate.getTime()));
        }

        // 繰り返し
        mRecurrenceLayout = getV(v, R.id.event_edit_date_recurrence);
        mRecurrenceText = getTv(v, R.id.event_recurrence);
        mRecurrenceEndLayout = getV(v, R.id.event_edit_date_recurrence_end);
        mRecurrenceEndText = getTv(v, R.id.event_recurrence_end);
        // The base-class init helpers read the views assigned just before each call, so those
        // assignments must stay above them.
        initRecurrenceView();

        // 通知
        mAlarmTimingLayout = getV(v, R.id.event_edit_alarm_timing);
        mAlarmTimingText = getTv(v, R.id.event_edit_alarm_timing_text);
        mAlarmTargetLayout = getV(v, R.id.event_edit_alarm_target);
        mAlarmProfIconMe = getIv(v, R.id.event_edit_alarm_proficon_me);
        mAlarmProfIconPartner = getIv(v, R.id.event_edit_alarm_proficon_partner);
        initAlarmTimingView();

        // 詳しい情報
        mEditBodyUrlThumbView = (EventMemoWithURLThumbEditTextView) v.findViewById(R.id.event_body_url_thumb);
        initUrlThumbView();

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_date:
                // The dialog opens on the current mStartDate.
                showDateDialog(mStartDate);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The title is copied into mEvent only when the field loses focus and is non-empty, so
        // clearing the field leaves the previous title on mEvent.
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

    @Override
    protected void create(Event event, RequestStateListener listener) {
        // Unlike onFocusChange, this copies the field text directly, so an empty title is passed
        // as is.
        event.setEventTitle(mEditTitle.getText().toString());
        event.setEventBody(mEditBodyUrlThumbView.getEditText());
        event.setStartAt(mStartDate);
        // Start and end are the same date, making it a single all-day day.
        event.setEndAt(mStartDate);
        event.setAllDay(true);
        event.setMemorial(true);
        // The fully prepared event and the caller's listener are handed to the base create.
        super.create(event, listener);
    }

    /**
     * Sets mStartDate and the button text but not mEvent's start; only setDate writes the date
     * into mEvent.
     */
    private void initAddTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        mStartDate = calendar.getTime();
        mDateButton.setText(DateUtils.getYearMonthDayWeek(time));
    }

    private void showDateDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        FragmentManager fm = getFragmentManager();
        DateDialogFragment dateDialogFragment = DateDialogFragment.newInstance(calendar);
        dateDialogFragment.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                // The dialog's year, month and day are passed unchanged to TimeHelper to build the
                // date.
                Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                setDate(date);
            }
        });

        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    private void setDate(Date date) {
        mStartDate = date;
        mDateButton.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));
        mEvent.setStartAt(mStartDate);
        mEvent.setEndAt(mStartDate);
        // The weekly recurrence label names a weekday, which depends on the date, so it is
        // refreshed whenever the date changes.
        if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.WEEKLY) {
            mRecurrenceText.setText(getDisplayDayOfWeek());
        }
    }

    @Override
    protected String getGAScreenName() {
        return "記念日を追加";
    }
}
