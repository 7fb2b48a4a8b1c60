/*
 * Shows the calendar tutorial layout with the renewal message as its only text. Its one button
 * notifies an optional listener and then closes the dialog, and the listener lives in a plain
 * field set through setListener.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class CalendarTutorialRenewalDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface CalendarTutorialRenewalDialogListener {
        void onCalendarTutorialRenewalDialog();
    }

    /**
     * Held only in memory, so a dialog the framework recreates starts with this null until
     * setListener runs again.
     */
    private CalendarTutorialRenewalDialogListener mListener;

    public static CalendarTutorialRenewalDialog newInstance() {
        return new CalendarTutorialRenewalDialog();
    }

    public void setListener(CalendarTutorialRenewalDialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar_tutorial, container, false);
        ((TextView) view.findViewById(R.id.dialog_calendar_tutorial_message_main)).setText(R.string.calendar_tutorial_renewal_message);
        // Only the main message is shown here; the sub message view is hidden.
        view.findViewById(R.id.dialog_calendar_tutorial_message_sub).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_calendar_tutorial_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_calendar_tutorial_button:
                // The listener is told before dismiss. A missing listener still lets the button
                // close the dialog.
                if (mListener != null) mListener.onCalendarTutorialRenewalDialog();
                dismiss();
                break;
        }
    }
}
