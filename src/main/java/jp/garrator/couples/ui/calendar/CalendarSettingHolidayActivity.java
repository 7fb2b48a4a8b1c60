/*
 * Lets the user turn Japanese and Taiwanese holidays on or off independently and returns both
 * flags as the "show_holiday_japan" and "show_holiday_taiwan" extras. Starting values come from
 * the launching intent and are off when absent. Each tap on a row flips its flag and shows or
 * hides its check. Back and home both finish with RESULT_OK carrying the current flags, so the
 * calling screen counts every exit as an edit.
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

public class CalendarSettingHolidayActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The two flags are independent; both, one or neither may be on, and each combination is
     * returned as it stands.
     */
    private boolean mShowHolidayJapan;
    private boolean mShowHolidayTaiwan;
    private View mCheckJapan;
    private View mCheckTaiwan;

    public static Intent createIntent(Context context) {
        return new Intent(context, CalendarSettingHolidayActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_setting_holiday);
        setTitle(R.string.calendar_setting_show_holiday);

        RelativeLayout mLayoutJapan = (RelativeLayout) findViewById(R.id.calendar_setting_holiday_japan);
        mLayoutJapan.setOnClickListener(this);
        mCheckJapan = findViewById(R.id.calendar_setting_show_holiday_japan_check);

        RelativeLayout mLayoutTaiwan = (RelativeLayout) findViewById(R.id.calendar_setting_holiday_taiwan);
        mLayoutTaiwan.setOnClickListener(this);
        mCheckTaiwan = findViewById(R.id.calendar_setting_show_holiday_taiwan_check);

        Intent intent = getIntent();
        if (intent != null) {
            mShowHolidayJapan = intent.getBooleanExtra("show_holiday_japan", false);
            mShowHolidayTaiwan = intent.getBooleanExtra("show_holiday_taiwan", false);
        }

        // Here only true flags touch the check views; for a false flag the check keeps whatever
        // visibility the layout gives it.
        if (mShowHolidayJapan) {
            mCheckJapan.setVisibility(View.VISIBLE);
        }
        if (mShowHolidayTaiwan) {
            mCheckTaiwan.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.calendar_setting_holiday_japan:
                // Toggles rather than sets, so a second tap on the same row undoes the first.
                mShowHolidayJapan = !mShowHolidayJapan;
                if (mShowHolidayJapan) {
                    mCheckJapan.setVisibility(View.VISIBLE);
                }else {
                    mCheckJapan.setVisibility(View.GONE);
                }
                break;
            case R.id.calendar_setting_holiday_taiwan:
                mShowHolidayTaiwan = !mShowHolidayTaiwan;
                if (mShowHolidayTaiwan) {
                    mCheckTaiwan.setVisibility(View.VISIBLE);
                }else {
                    mCheckTaiwan.setVisibility(View.GONE);
                }
                break;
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
        // Back finishes through saveSettingAndFinish instead of super, so the flags are returned.
        saveSettingAndFinish();
    }

    /**
     * Always RESULT_OK, even when nothing changed.
     */
    private void saveSettingAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("show_holiday_japan", mShowHolidayJapan);
        intent.putExtra("show_holiday_taiwan", mShowHolidayTaiwan);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
