/*
 * Shows a single-choice list of alarm timings and returns the index of the checked row to the
 * caller. The incoming AlarmSettingItem decides which row starts checked. Leaving by the home
 * button or by back always ends with RESULT_OK and the checked row index. List row i is treated as
 * the enum entry whose position is i, so the calendar_alarm_list array order has to follow the
 * enum positions 0 to 6. Callers turn the returned index back into an entry with getItemPosition.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.ui.BaseActivity;

public class EventAlarmSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Result extra key; its value is the checked row index, or 0 when no row is checked.
     */
    public static final String SELECTED_ITEM_POSITION = "event_alarm_selected_item_position";
    /**
     * Request extra key; the enum is stored as a Serializable extra, which every Java enum is.
     */
    public static final String KEY_ITEM = "event_alarm_item";

    private ListView mListView;
    private SettingAdapter mAdapter;

    public static Intent createIntent(Context context, AlarmSettingItem item) {
        Intent intent = new Intent(context, EventAlarmSettingActivity.class);
        intent.putExtra(KEY_ITEM, item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_alarm_setting);
        setTitle(getString(R.string.calendar_alarm_title));
        mListView = getLv(R.id.activity_event_alarm_setting_list_view);
        mListView.setDividerHeight(0);
        // The adapter lists calendar_alarm_list in SELECT mode, and the list row index doubles as
        // the enum position.
        mAdapter = new SettingAdapter(this, null, 0, getResources().getStringArray(R.array.calendar_alarm_list), true, null,
                true, SettingAdapter.SelectType.SELECT);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        initCheck();
    }

    /**
     * Expects the KEY_ITEM extra from createIntent; the checked row is the entry's position, and
     * notifyDataSetChanged redraws rows so the adapter can show the check.
     */
    private void initCheck() {
        AlarmSettingItem alarmSetting = (AlarmSettingItem) getIntent().getSerializableExtra(KEY_ITEM);
        mListView.setItemChecked(alarmSetting.getPosition(), true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through the same result path as back, so the caller gets the selection
        // whichever way the user leaves.
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithSetResultData();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Every row is unchecked before the tapped one is checked, so at most one row ends up
        // checked.
        for (int j = 0; j < mListView.getCount(); j++) {
            mListView.setItemChecked(j, false);
        }
        mListView.setItemChecked(position, true);
    }

    private void finishWithSetResultData() {
        // The first checked row wins, and 0 (ALARM_NONE) is the fallback; for example, with row 3
        // checked the caller receives 3, which getItemPosition maps to ALARM_30MINUTES_BEFORE.
        int position = 0;
        for (int i = 0; i < mListView.getCount(); i++) {
            if (mListView.isItemChecked(i)) {
                position = i;
                break;
            }
        }

        Intent intent = new Intent();
        intent.putExtra(SELECTED_ITEM_POSITION, position);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSetResultData();
    }

    @Override
    protected String getGAScreenName() {
        return "アラーム";
    }

    /**
     * Each entry holds a list position, a reminder offset in minutes and a label resource; -1
     * marks no alarm, 1440 is 24 × 60 and 10080 is 7 × 1440.
     */
    public enum AlarmSettingItem {
        ALARM_NONE(0, -1, R.string.calendar_alarm_none),
        ALARM_STARTING_TIME(1, 0, R.string.calendar_alarm_starting_time),
        ALARM_10MINUTES_BEFORE(2, 10, R.string.calendar_alarm_10minutes_before),
        ALARM_30MINUTES_BEFORE(3, 30, R.string.calendar_alarm_30minutes_before),
        ALARM_1HOUR_BEFORE(4, 60, R.string.calendar_alarm_1hour_before),
        ALARM_1DAY_BEFORE(5, 1440, R.string.calendar_alarm_1day_before),
        ALARM_1WEEK_BEFORE(6, 10080, R.string.calendar_alarm_1week_before);

        private int mPosition;
        private int mReminderMinutes;
        private int mResId;

        AlarmSettingItem(int position, int reminderMinutes, int resId) {
            mPosition = position;
            mReminderMinutes = reminderMinutes;
            mResId = resId;
        }

        public int getPosition() {
            return mPosition;
        }

        public int getReminderMinutes() {
            return mReminderMinutes;
        }

        public int getResId() {
            return mResId;
        }

        /**
         * Linear search over values(); an unknown position such as 9 falls back to ALARM_NONE
         * instead of returning null.
         */
        public static AlarmSettingItem getItemPosition(int position) {
            AlarmSettingItem result = ALARM_NONE;
            for (AlarmSettingItem item : AlarmSettingItem.values()) {
                if (item.getPosition() == position) {
                    result = item;
                    break;
                }
            }
            return result;
        }

        /**
         * Reverse lookup from stored minutes; 60 gives ALARM_1HOUR_BEFORE, while an unlisted value
         * such as 45 gives ALARM_NONE.
         */
        public static AlarmSettingItem getItemReminderMinutes(int reminderMinutes) {
            AlarmSettingItem result = ALARM_NONE;
            for (AlarmSettingItem item : AlarmSettingItem.values()) {
                if (item.getReminderMinutes() == reminderMinutes) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }
}
