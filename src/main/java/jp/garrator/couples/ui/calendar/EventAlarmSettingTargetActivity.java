/*
 * Lets the user pick who gets an event alarm, the user, the partner or both, from a two-row
 * multi-check list. The initial checks come from two boolean extras. The partner row is forced off
 * when the stored Myself record has no partner id above zero. On home or back the checked state of
 * both rows is returned as the same two keys with RESULT_OK.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.BaseActivity;

public class EventAlarmSettingTargetActivity extends BaseActivity {

    /**
     * Both keys are used for the request extras and for the result extras.
     */
    public static final String KEY_TO_ME = "event_alarm_target_to_me";
    public static final String KEY_TO_PARTNER = "event_alarm_target_to_partner";

    private ListView mListView;
    private SettingAdapter mAdapter;

    private Myself mMyself;

    public static Intent createIntent(Context context, boolean toMe, boolean toPartner) {
        Intent intent = new Intent(context, EventAlarmSettingTargetActivity.class);
        intent.putExtra(KEY_TO_ME, toMe);
        intent.putExtra(KEY_TO_PARTNER, toPartner);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_alarm_setting);
        setTitle(getString(R.string.calendar_alarm_target));
        mListView = getLv(R.id.activity_event_alarm_setting_list_view);
        mListView.setDividerHeight(0);
        // CHECK mode lets the two rows be checked independently; no item click listener is
        // attached here, and the result is read straight from the ListView's checked state.
        mAdapter = new SettingAdapter(this, null, 0, getResources().getStringArray(R.array.calendar_target_list), true, null,
                true, SettingAdapter.SelectType.CHECK);
        mListView.setAdapter(mAdapter);
        // Must be loaded before initCheck, which reads the partner id from it.
        mMyself = Myself.find();
        initCheck();
    }

    private void initCheck() {
        // Missing extras default to false, so a bare intent starts with both rows unchecked.
        boolean toMe = getIntent().getBooleanExtra(KEY_TO_ME, false);
        boolean toPartner = getIntent().getBooleanExtra(KEY_TO_PARTNER, false);
        if (toMe) {
            mListView.setItemChecked(EventAlarmSettingTargetActivity.AlarmTargetSettingItem.TO_ME.getPosition(), true);
        }
        // A requested partner alarm is kept only if a partner exists; for example, toPartner true
        // with partner id 0 leaves the row unchecked, and the result reports false unless the user
        // checks it.
        if (toPartner && mMyself.getPartnerId() > 0) {
            mListView.setItemChecked(EventAlarmSettingTargetActivity.AlarmTargetSettingItem.TO_PARTNER.getPosition(), true);
        } else {
            mListView.setItemChecked(EventAlarmSettingTargetActivity.AlarmTargetSettingItem.TO_PARTNER.getPosition(), false);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithSetResultData();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishWithSetResultData() {
        Intent intent = new Intent();
        // Row indices come from AlarmTargetSettingItem, so the result stays in step with the rows
        // used by initCheck.
        intent.putExtra(KEY_TO_ME, mListView.isItemChecked(AlarmTargetSettingItem.TO_ME.getPosition()));
        intent.putExtra(KEY_TO_PARTNER, mListView.isItemChecked(AlarmTargetSettingItem.TO_PARTNER.getPosition()));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSetResultData();
    }

    @Override
    protected String getGAScreenName() {
        return "アラーム設定";
    }

    /**
     * Maps each target to its row index in calendar_target_list: 0 for the user, 1 for the
     * partner.
     */
    public enum AlarmTargetSettingItem {
        TO_ME(0),
        TO_PARTNER(1);

        private int mPosition;

        AlarmTargetSettingItem(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

    }
}
