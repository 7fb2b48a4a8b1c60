/*
 * Chooses how a recurring event ends: row 0 means no end date, and any other row opens a date
 * dialog. The start time and the current end time arrive through createIntent, where an end time
 * of 0 means none. The dialog opens on the current end date, or on one month after the start, and
 * accepts only dates later than the start. Back or home returns the end date in millis, or 0 for
 * none, under SELECTED_RECURRENCE_END_DATE.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.RRuleUtils.RecurrenceEndItem;

public class EventRecurrenceEndSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String KEY_RECURRENCE_END_TIME = "recurrence_end_time";
    public static final String KEY_START_TIME = "start_time";
    public static final String SELECTED_RECURRENCE_END_DATE = "event_recurrence_end_date";

    private ListView mListView;
    private RecurrenceEndSettingAdapter mAdapter;
    /**
     * Null means the recurrence has no end date.
     */
    private Date mRecurrenceEndDate;
    private Date mStartDate;

    public static Intent createIntent(Context context, long startTime, long recurrenceEndTime) {

        Intent intent = new Intent(context, EventRecurrenceEndSettingActivity.class);
        intent.putExtra(KEY_START_TIME, startTime);
        intent.putExtra(KEY_RECURRENCE_END_TIME, recurrenceEndTime);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_alarm_setting);
        setTitle(getString(R.string.calendar_recurrence_end_setting));

        mListView = getLv(R.id.activity_event_alarm_setting_list_view);

        // The adapter starts empty; the enum items are added after the initial row is checked.
        List<RRuleUtils.RecurrenceEndItem> recurrenceEndItems = new ArrayList<>();

        mAdapter = new RecurrenceEndSettingAdapter(this, recurrenceEndItems);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        Date date = new Date();
        // Falls back to the current time if no start time was passed.
        mStartDate = new Date(getIntent().getLongExtra(KEY_START_TIME, date.getTime()));

        int select = 0;
        // A nonzero end time restores the date and pre-checks row 1, so the default in the next
        // read is never used.
        if(getIntent().getLongExtra(KEY_RECURRENCE_END_TIME, 0) != 0) {
            mRecurrenceEndDate = new Date(getIntent().getLongExtra(KEY_RECURRENCE_END_TIME, date.getTime()));
            select = 1;
        }
        mListView.setItemChecked(select, true);

        for(int i =0; i<RecurrenceEndItem.values().length; i++) {
            RecurrenceEndItem recurrenceEndItem = RecurrenceEndItem.values()[i];
            mAdapter.add(recurrenceEndItem);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finishWithSetResultData();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clears every row before checking the tapped one, keeping a single selection by hand.
        for (int i=0; i<mListView.getCount(); i++) {
            mListView.setItemChecked(i, false);
        }
        mListView.setItemChecked(position, true);

        if(position == 0) {
            mRecurrenceEndDate = null;
            return;
        } else {

            Calendar calendar = Calendar.getInstance();

            // With no end date yet, the default of start plus one month is stored at once, so it
            // stays even if the dialog is dismissed. Calendar clamps the day, so the 31st before a
            // 30-day month becomes the 30th.
            if(mRecurrenceEndDate != null) {
                calendar.setTime(mRecurrenceEndDate);
            } else {
                calendar.setTime(mStartDate);
                calendar.add(Calendar.MONTH, 1);
                mRecurrenceEndDate = calendar.getTime();
            }

            FragmentManager fm = getSupportFragmentManager();
            DateDialogFragment dateDialogFragment = DateDialogFragment.newInstance(calendar);
            dateDialogFragment.setListener(new DateDialogFragment.DateDialogListener() {
                @Override
                public void updateChangedDate(int year, int month, int day) {

                    Date date = TimeHelper.getDateOf(year, month, day);
                    // Dates at or before the start are ignored, leaving the previous end date in
                    // place.
                    if(date.getTime() > mStartDate.getTime()) {
                        mRecurrenceEndDate = TimeHelper.getDateOf(year, month, day);
                    }
                }
            });
            dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
        }
    }

    @Override
    protected String getGAScreenName() {
        return "繰り返し終了";
    }

    /**
     * A null end date is sent as 0, the same value createIntent treats as no end.
     */
    private void finishWithSetResultData() {
        long time = 0;
        if (mRecurrenceEndDate != null) {
            time = mRecurrenceEndDate.getTime();
        }

        Intent intent = new Intent();
        intent.putExtra(SELECTED_RECURRENCE_END_DATE, time);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        finishWithSetResultData();
    }

    /**
     * Shows each RecurrenceEndItem's string resource; the checked state is held by the ListView,
     * not by the adapter.
     */
    public static class RecurrenceEndSettingAdapter extends ArrayAdapter<RecurrenceEndItem> {

        private static class ViewHolder {
            public CheckedTextView checkedTextView;
        }

        private LayoutInflater mLayoutInflater;

        public RecurrenceEndSettingAdapter(Context context, List<RecurrenceEndItem> recurrences) {
            super(context, 0, recurrences);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecurrenceEndSettingAdapter.ViewHolder holder;
            // Inflates a row only when there is no recycled view, and caches its CheckedTextView
            // in the tag for reuse.
            if(convertView == null)  {
                convertView = mLayoutInflater
                        .inflate(R.layout.item_setting_select_content, parent, false);
                holder = new RecurrenceEndSettingAdapter.ViewHolder();
                holder.checkedTextView = (CheckedTextView)
                        convertView.findViewById(R.id.setting_check_content);
                convertView.setTag(holder);
            } else {
                holder = (RecurrenceEndSettingAdapter.ViewHolder)
                        convertView.getTag();
            }

            RecurrenceEndItem recurrenceEndItem = getItem(position);
            holder.checkedTextView.setText(recurrenceEndItem.getStringResId());

            return convertView;
        }
    }
}
