/*
 * Lets the user pick the weekdays on which an event repeats, as a checkable list whose row i
 * stands for RRuleUtils.DayOfWeek.values()[i]. The list passed through createIntent sets the
 * starting checks, and a click can never leave zero rows checked. Leaving by back or home rewrites
 * that same list in enum order and returns it as the RESULT_OK data under the same key.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.RRuleUtils;

public class EventRecurrenceDayOfWeekSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String KEY_DAY_OF_WEEK_ITEMS = "event_day_of_week_items";

    private ListView mListView;
    private SettingAdapter mAdapter;
    private List<RRuleUtils.DayOfWeek> mDayOfWeeks;

    public static Intent createIntent(Context context, List<RRuleUtils.DayOfWeek> dayOfWeeks) {

        Intent intent = new Intent(context, EventRecurrenceDayOfWeekSettingActivity.class);
        // The list must itself be Serializable, such as an ArrayList, or this cast throws.
        intent.putExtra(KEY_DAY_OF_WEEK_ITEMS, (Serializable) dayOfWeeks);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_alarm_setting);
        setTitle(getString(R.string.calendar_recurrence_every_custom));

        mListView = getLv(R.id.activity_event_alarm_setting_list_view);
        mListView.setDividerHeight(0);

        // The string array's order must match DayOfWeek.values(), because row index and enum
        // ordinal are used interchangeably.
        mAdapter = new SettingAdapter(this, null, 0,
                getResources().getStringArray(R.array.calendar_recurrence_day_of_week_list), true,
                null, true, SettingAdapter.SelectType.SELECT);

        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        initCheck();
    }

    private void initCheck() {

        // Keeps the list object read from the intent; finishWithSetResultData clears and refills
        // it.
        mDayOfWeeks = (List<RRuleUtils.DayOfWeek>) getIntent().getSerializableExtra(KEY_DAY_OF_WEEK_ITEMS);
        for (int i=0; i<RRuleUtils.DayOfWeek.values().length; i++) {
            RRuleUtils.DayOfWeek dayOfWeek = RRuleUtils.DayOfWeek.values()[i];
            if(mDayOfWeeks.contains(dayOfWeek)) {
                mListView.setItemChecked(i, true);
            }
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

        // keep at least one day checked
        int selectNum = 0;
        for (int i=0; i<mListView.getCount(); i++) {
            if(mListView.isItemChecked(i)) selectNum++;
        }

        if(selectNum == 0) mListView.setItemChecked(position, true);
    }

    @Override
    protected String getGAScreenName() {
        return "繰り返し曜日設定";
    }

    /**
     * The result is rebuilt from the rows in enum order, whatever order the taps came in.
     */
    private void finishWithSetResultData() {

        Intent intent = new Intent();
        mDayOfWeeks.clear();

        for (int i=0; i<mListView.getCount(); i++) {
            if(mListView.isItemChecked(i)){
                mDayOfWeeks.add(RRuleUtils.DayOfWeek.values()[i]);
            }
        }

        intent.putExtra(KEY_DAY_OF_WEEK_ITEMS, (Serializable) mDayOfWeeks);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSetResultData();
    }
}
