/*
 * Wraps the platform DatePickerDialog, which opens at a given date and can be capped by either a
 * maximum or a minimum date. Each factory writes the start year, month and day, plus the limit
 * settings, into the arguments. onCreateDialog reads them back to build the picker, so every
 * option is carried through the Bundle. The talk calendar variant caps the date at the moment the
 * factory runs and hides one inner picker view and the title. A chosen date reaches the listener
 * given to setListener at most once per fragment instance, with the month converted to start at 1.
 */
package jp.garrator.couples.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DateDialogFragment extends UnDuplicateDialogFragment {

    // 日の選択を使わないか
    private static final String NO_USE_DAY = "NO_USE_DAY";

    // 日付け範囲指定したい場合
    private static final String KEY_HAS_LIMIT = "KEY_HAS_LIMIT";

    // 現在日付
    private static final String KEY_YEAR = "KEY_YEAR";
    private static final String KEY_MONTH = "KEY_MONTH";
    private static final String KEY_DATE = "KEY_DATE";

    // 指定最大
    private static final String KEY_MAX = "KEY_MAX";
    private static final String KEY_IS_MAX = "KEY_IS_MAX";

    // 指定最小
    private static final String KEY_MIN = "KEY_MIN";

    /**
     * Set on the first delivery; any later onDateSet call on this instance is ignored.
     */
    private boolean isCalled = false;
    private DateDialogListener mDateDialogListener;

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

            if (mDateDialogListener != null && !isCalled) {
                isCalled = true;

                // Calendar months start at 0, but the listener gets 1 to 12: picking March arrives
                // here as monthOfYear 2 and is passed on as 3.
                mDateDialogListener.updateChangedDate(year, monthOfYear + 1, dayOfMonth);
            }
        }
    };

    public interface DateDialogListener {
        public void updateChangedDate(int year, int month, int date);
    }

    public void setListener(DateDialogListener dateDialogListener) {
        this.mDateDialogListener = dateDialogListener;
    }

    public static DateDialogFragment newInstance(final Calendar now) {
        DateDialogFragment dateDialogFragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, now.get(Calendar.YEAR));
        // Stored zero-based as Calendar returns it, which is also the form DatePickerDialog takes.
        args.putInt(KEY_MONTH, now.get(Calendar.MONTH));
        args.putInt(KEY_DATE, now.get(Calendar.DATE));
        args.putBoolean(KEY_HAS_LIMIT, false);
        args.putBoolean(KEY_IS_MAX, false);
        dateDialogFragment.setArguments(args);
        return dateDialogFragment;
    }

    // 最大値
    public static DateDialogFragment newInstanceWithMax(final Calendar now, final Calendar max) {
        DateDialogFragment dateDialogFragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, now.get(Calendar.YEAR));
        args.putInt(KEY_MONTH, now.get(Calendar.MONTH));
        args.putInt(KEY_DATE, now.get(Calendar.DATE));
        args.putBoolean(KEY_HAS_LIMIT, true);
        args.putBoolean(KEY_IS_MAX, true);
        // Stored as epoch milliseconds, the unit setMaxDate takes.
        args.putLong(KEY_MAX, max.getTimeInMillis());
        dateDialogFragment.setArguments(args);
        return dateDialogFragment;
    }

    // 最小値
    public static DateDialogFragment newInstanceWithMin(final Calendar now, final Calendar min) {
        DateDialogFragment dateDialogFragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, now.get(Calendar.YEAR));
        args.putInt(KEY_MONTH, now.get(Calendar.MONTH));
        args.putInt(KEY_DATE, now.get(Calendar.DATE));
        args.putBoolean(KEY_HAS_LIMIT, true);
        args.putBoolean(KEY_IS_MAX, false);
        args.putLong(KEY_MIN, min.getTimeInMillis());
        dateDialogFragment.setArguments(args);
        return dateDialogFragment;
    }

    // トークカレンダーの場合
    public static DateDialogFragment newInstanceTalkCalendar(final Calendar now) {
        DateDialogFragment dateDialogFragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, now.get(Calendar.YEAR));
        args.putInt(KEY_MONTH, now.get(Calendar.MONTH));
        args.putInt(KEY_DATE, now.get(Calendar.DATE));
        args.putBoolean(KEY_HAS_LIMIT, true);
        args.putBoolean(KEY_IS_MAX, true);
        // The cap is the current time when the factory runs, not the date passed in.
        args.putLong(KEY_MAX, Calendar.getInstance().getTimeInMillis());
        args.putBoolean(NO_USE_DAY, true);
        dateDialogFragment.setArguments(args);
        return dateDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        int year = args.getInt(KEY_YEAR);
        int month = args.getInt(KEY_MONTH);
        int date = args.getInt(KEY_DATE);
        // Only one limit applies: KEY_IS_MAX selects the maximum, otherwise the minimum is used,
        // so a fragment never has both.
        boolean hasLimit = args.getBoolean(KEY_HAS_LIMIT, false);

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), mDateSetListener, year, month, date);

        // 制限する場合
        if (hasLimit) {
            boolean isMax = args.getBoolean(KEY_IS_MAX);

            if (isMax) {
                long max = args.getLong(KEY_MAX);
                datePicker.getDatePicker().setMaxDate(max);
            } else {
                long min = args.getLong(KEY_MIN);
                datePicker.getDatePicker().setMinDate(min);
            }
        }

        // 日付けを非表示にする
        if (args.getBoolean(NO_USE_DAY, false)) {
            // Reaches into the picker's internal views by position: the first child, then its
            // first child, then that view's third child, which is hidden. The casts depend on the
            // picker's view tree having this shape.
            LinearLayout rootView = (LinearLayout) datePicker.getDatePicker().getChildAt(0);
            ViewGroup hiddenView1 = (ViewGroup) rootView.getChildAt(0);
            View hiddenView2 = hiddenView1.getChildAt(2);

            hiddenView2.setVisibility(View.GONE);

            // タイトルも取り除く
            View customeTitle = new View(getActivity());
            customeTitle.setVisibility(View.GONE);
            datePicker.setCustomTitle(customeTitle);
        }

        // Returned as is; mDateSetListener receives the date when the user confirms.
        return datePicker;
    }
}
