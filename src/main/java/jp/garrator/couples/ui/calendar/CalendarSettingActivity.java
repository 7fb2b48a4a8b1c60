/*
 * Shows the calendar settings screen and gathers edits to a CalendarSetting that init loads off
 * the main thread. A tap on the weather row changes the setting directly, and the channel rows
 * open other screens. The first-day and holiday rows open sub-screens whose results come back
 * through onActivityResult, matched by the two request codes and shared extra names. Any change
 * sets mIsSettingUpdated, and leaving by back or home then saves through CalendarSetting.save
 * before finishing; with no change the screen just finishes. refresh redraws every row from the
 * current setting and needs it to be non-null.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.CalendarSetting;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

public class CalendarSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FIRST_DAY = 0;
    private static final int REQUEST_CODE_HOLIDAY = 1;
    private CalendarSetting mCalendarSetting;
    /**
     * Set by any edit and also by opening a channel screen; decides whether leaving saves.
     */
    private boolean mIsSettingUpdated = false;

    private CheckedTextView mCheckBoxWeather;
    private TextView mCalendarFirstDayTextView;
    private TextView mCalendarShowHolidayTextView;
    private View mEventChannelNoticeNew;

    private ProgressBar mProgressBar;

    public static Intent createIntent(Context context) {
        return new Intent(context, CalendarSettingActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_setting);
        setTitle(R.string.calendar_setting_title);

        View layoutEventChannel = findViewById(R.id.calendar_setting_eventchannel);
        layoutEventChannel.setOnClickListener(this);
        mEventChannelNoticeNew = findViewById(R.id.eventchannel_notice_new);
        View layoutMyChannel = findViewById(R.id.calendar_setting_mychannel);
        layoutMyChannel.setOnClickListener(this);
        View layoutMyChannelEdit = findViewById(R.id.calendar_setting_mychannel_edit);
        layoutMyChannelEdit.setOnClickListener(this);

        mCheckBoxWeather = (CheckedTextView) findViewById(R.id.calendar_setting_weather);
        mCheckBoxWeather.setOnClickListener(this);
        View layoutFirstDay = findViewById(R.id.calendar_setting_first_day);
        layoutFirstDay.setOnClickListener(this);
        mCalendarFirstDayTextView = (TextView) findViewById(R.id.calendar_setting_first_day_text_view);
        View layoutShowHoliday = findViewById(R.id.calendar_setting_show_holiday);
        layoutShowHoliday.setOnClickListener(this);
        mCalendarShowHolidayTextView = (TextView) findViewById(R.id.calendar_setting_show_holiday_text_view);

        mProgressBar = getPb(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);

        init();
    }

    @Override
    public void onClick(View view) {
        // Clicks before the settings have loaded are ignored, since every branch and refresh read
        // mCalendarSetting.
        if (mCalendarSetting == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.calendar_setting_eventchannel:
                // Opening the channel list clears the "new" badge flag; the refresh at the end
                // then hides the badge.
                App.setShowCalendarSettingNewBadge(this, false);
                startActivity(EventChannelActivity.createIntent(this));
                // Opening a channel screen counts as a change whatever is done there, so leaving
                // afterwards always saves.
                mIsSettingUpdated = true;
                break;
            case R.id.calendar_setting_mychannel:
                startActivity(MyEventChannelActivity.createIntent(this, false));
                mIsSettingUpdated = true;
                break;
            case R.id.calendar_setting_mychannel_edit:
                startActivity(MyEventChannelActivity.createIntent(this, true));
                mIsSettingUpdated = true;
                break;
            case R.id.calendar_setting_weather:
                mCalendarSetting.switchWhetherEnabled();
                mIsSettingUpdated = true;
                break;
            // The first-day and holiday rows do not set the flag here; it is set only when their
            // result comes back with RESULT_OK.
            case R.id.calendar_setting_first_day:
                Intent firstDayIntent = new Intent(this, CalendarSettingFirstDayActivity.class);
                firstDayIntent.putExtra("is_start_sunday", mCalendarSetting.isStartSunday());
                startActivityForResult(firstDayIntent, REQUEST_CODE_FIRST_DAY);
                break;
            case R.id.calendar_setting_show_holiday:
                Intent holidayIntent = new Intent(this, CalendarSettingHolidayActivity.class);
                holidayIntent.putExtra("show_holiday_japan", mCalendarSetting.isHolidayJapanEnabled());
                holidayIntent.putExtra("show_holiday_taiwan", mCalendarSetting.isHolidayTaiwanEnabled());
                startActivityForResult(holidayIntent, REQUEST_CODE_HOLIDAY);
                break;
        }
        // Runs after every handled click, so the weather check and the badge show the new state at
        // once.
        refresh();
    }

    private void init() {
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel instead of
        // queuing it behind other AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, CalendarSetting>() {
            @Override
            protected CalendarSetting doInBackground(Void... voids) {
                return new CalendarSetting(getApplicationContext());
            }

            @Override
            protected void onPostExecute(CalendarSetting calendarSetting) {
                super.onPostExecute(calendarSetting);
                // The result is dropped if the activity is already closing, so views being torn
                // down are not touched, or if onActivityResult has loaded the settings already.
                if (!isFinishing() && mCalendarSetting == null) {
                    mCalendarSetting = calendarSetting;
                    refresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refresh() {
        // Assumes mCalendarSetting is set. Callers reach this only after onClick's null check,
        // init's load, or onActivityResult's fallback.
        mCheckBoxWeather.setChecked(mCalendarSetting.isWeatherEnabled());
        if (mCalendarSetting.isStartSunday()) {
            mCalendarFirstDayTextView.setText(R.string.calendar_setting_sunday);
        } else {
            mCalendarFirstDayTextView.setText(R.string.calendar_setting_monday);
        }
        // Holiday summary: both countries joined by the comma string, one country alone, or the
        // unset text when neither is on.
        if (mCalendarSetting.isHolidayJapanEnabled() && mCalendarSetting.isHolidayTaiwanEnabled()) {
            String japanAndTaiwan = getString(R.string.calendar_setting_japan)
                    + getString(R.string.calendar_setting_comma)
                    + getString(R.string.calendar_setting_taiwan);
            mCalendarShowHolidayTextView.setText(japanAndTaiwan);
        } else if (mCalendarSetting.isHolidayJapanEnabled() && !mCalendarSetting.isHolidayTaiwanEnabled()) {
            mCalendarShowHolidayTextView.setText(R.string.calendar_setting_japan);
        } else if (!mCalendarSetting.isHolidayJapanEnabled() && mCalendarSetting.isHolidayTaiwanEnabled()) {
            mCalendarShowHolidayTextView.setText(R.string.calendar_setting_taiwan);
        } else {
            mCalendarShowHolidayTextView.setText(R.string.unset);
        }
        // 「new」バッジの表示判定
        if (App.hasCalendarSettingNewBadge(getApplicationContext())) {
            mEventChannelNoticeNew.setVisibility(View.VISIBLE);
        } else {
            mEventChannelNoticeNew.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home acts like back: it saves only when something changed.
                if (mIsSettingUpdated) {
                    saveSettingAndFinish();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCalendarSetting == null) {
            // A result can come before init has loaded the settings, e.g. after a recreation.
            mCalendarSetting = new CalendarSetting(getApplicationContext());
        }
        // A cancelled result changes nothing but still refreshes. Missing extras default to true,
        // so a result without them turns the option on.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FIRST_DAY:
                    mCalendarSetting.setIsStartSunday(data.getBooleanExtra("is_start_sunday", true));
                    mIsSettingUpdated = true;
                    break;
                case REQUEST_CODE_HOLIDAY:
                    mCalendarSetting.setHolidayJapanEnabled(data.getBooleanExtra("show_holiday_japan", true));
                    mCalendarSetting.setHolidayTaiwanEnabled(data.getBooleanExtra("show_holiday_taiwan", true));
                    mIsSettingUpdated = true;
                    break;
            }
        }
        // Redraws in every case, including after the fallback load above.
        refresh();
    }

    private void saveSettingAndFinish() {
        // Does nothing until the settings have loaded, so the screen stays open in that case.
        if (mCalendarSetting != null) {
            // A visible progress bar marks a save in progress; another back or home press while it
            // shows starts no second save.
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
                mCalendarSetting.save(getApplicationContext(), new RequestListener.SuccessListener<Push>() {
                    @Override
                    public void onResponse(Push response) {
                        mProgressBar.setVisibility(View.GONE);
                        // Success reports RESULT_OK to the caller. Failure finishes without
                        // setting a result, so the caller gets the default RESULT_CANCELED.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 設定更新が行われていたら保存して finish する
        if (mIsSettingUpdated) {
            saveSettingAndFinish();
        } else {
            finish();
        }
    }
}
