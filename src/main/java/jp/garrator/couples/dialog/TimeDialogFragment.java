/*
 * Wraps a 24-hour TimePickerDialog in a DialogFragment: newInstance stores the starting hour and
 * minute from a Calendar, onCreateDialog opens the picker at that time, and onTimeSet records the
 * choice and hands it to the listener given by setListener.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeDialogFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    private TimePickedListener mListener;

    public interface TimePickedListener {
        void onTimePicked(int hourOfDay, int minute);
    }

    public void setListener(TimePickedListener listener) {
        mListener = listener;
    }

    /**
     * The time fields are static, so every instance shares them. Each newInstance call overwrites
     * the time for dialogs already created.
     */
    private static int mHourOfDay;
    private static int mMinute;

    public static TimeDialogFragment newInstance(Context context, Calendar calendar) {
        TimeDialogFragment f = new TimeDialogFragment();
        // For a Calendar at 14:05 the picker opens at hour 14, minute 5.
        mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        Bundle args = new Bundle();
        args.putString("title", "Set Time");
        f.setArguments(args);
        return f;
    }

    //時刻選択ダイアログ作成
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                this, mHourOfDay, mMinute, true);
        // Overrides the picker's title with an empty string.
        timePickerDialog.setTitle("");
        // 生成したTimePickerDialogを戻り値にします。
        return timePickerDialog;
    }

    //時刻選択後の反映
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Storing the choice means the next dialog built without a new newInstance call opens at
        // the last picked time.
        mHourOfDay = hourOfDay;
        mMinute = minute;

        if (mListener != null) {
            mListener.onTimePicked(mHourOfDay, mMinute);
        }
    }
}
