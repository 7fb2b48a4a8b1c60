/*
 * Lets the user pick Sunday or Monday as the calendar's first day and returns the choice as the
 * "is_start_sunday" extra. The starting value comes from the launching intent and is Monday when
 * the extra is absent. Each tap updates the flag and moves the check mark. Leaving by back or home
 * always returns RESULT_OK with the current flag, even if nothing changed.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class CalendarSettingFirstDayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True for Sunday. Both check marks and the returned extra are taken from this one flag.
     */
    private boolean mIsStartSunday;
    private View mCheckSunday;
    private View mCheckMonday;

    public static Intent createIntent(Context context) {
        return new Intent(context, CalendarSettingFirstDayActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_setting_first_day);
        setTitle(R.string.calendar_setting_first_day);

        RelativeLayout mLayoutSunday = (RelativeLayout) findViewById(R.id.calendar_setting_first_day_sunday);
        mLayoutSunday.setOnClickListener(this);
        mCheckSunday = findViewById(R.id.calendar_setting_first_day_sunday_check);

        RelativeLayout mLayoutMonday = (RelativeLayout) findViewById(R.id.calendar_setting_first_day_monday);
        mLayoutMonday.setOnClickListener(this);
        mCheckMonday = findViewById(R.id.calendar_setting_first_day_monday_check);

        Intent intent = getIntent();
        if (intent != null) {
            mIsStartSunday = intent.getBooleanExtra("is_start_sunday", false);
        }

        // Exactly one of the two check views is visible at a time.
        if (mIsStartSunday) {
            mCheckMonday.setVisibility(View.GONE);
            mCheckSunday.setVisibility(View.VISIBLE);
        } else {
            mCheckMonday.setVisibility(View.VISIBLE);
            mCheckSunday.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.calendar_setting_first_day_sunday:
                mIsStartSunday = true;
                break;
            case R.id.calendar_setting_first_day_monday:
                mIsStartSunday = false;
                break;
        }
        // Applies the same visibility rule as onCreate again after each tap.
        if (mIsStartSunday) {
            mCheckMonday.setVisibility(View.GONE);
            mCheckSunday.setVisibility(View.VISIBLE);
        } else {
            mCheckMonday.setVisibility(View.VISIBLE);
            mCheckSunday.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                saveSettingAndFinish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through saveSettingAndFinish instead of super, so the result is set before the
        // activity finishes.
        saveSettingAndFinish();
    }

    private void saveSettingAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("is_start_sunday", mIsStartSunday);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
