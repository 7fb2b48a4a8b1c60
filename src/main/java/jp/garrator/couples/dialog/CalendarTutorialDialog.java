/*
 * Two-button calendar tutorial: the positive button notifies an optional listener and then closes,
 * while the cancel button only closes.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * カレンダーのチュートリアル
 */
public class CalendarTutorialDialog extends BaseDialogFragment {

    /**
     * Set through setListener and not restored from arguments. The positive button calls it
     * directly, before dismissing; when it is not set, that button only dismisses.
     */
    private CalendarTutorialDialogListener mCalendarTutorialDialogListener;

    public interface CalendarTutorialDialogListener {
        void onCalendarTutorialDialogSetting();
    }

    /**
     * Not kept in the arguments, so it must be set again after the fragment is recreated.
     */
    public void setListener(CalendarTutorialDialogListener calendarTutorialDialogListener) {
        mCalendarTutorialDialogListener = calendarTutorialDialogListener;
    }

    public static CalendarTutorialDialog newInstance() {
        return new CalendarTutorialDialog();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_calendar_tutorial, container, false);
        view.findViewById(R.id.dialog_fragment_calendar_tutorial_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the fragment is still attached.
                if (mCalendarTutorialDialogListener != null) {
                    mCalendarTutorialDialogListener.onCalendarTutorialDialogSetting();
                }
                dismiss();
            }
        });
        // Closes without notifying the listener, whether or not one is set.
        view.findViewById(R.id.dialog_fragment_calendar_tutorial_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
