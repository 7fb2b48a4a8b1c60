/*
 * Shows the weather tutorial layout with two buttons: the positive one notifies an optional
 * listener and closes the dialog, and the cancel one only closes it. Apart from the listener field
 * set through setListener, the dialog keeps no state.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class CalendarTutorialWeatherDialog extends BaseDialogFragment {

    public interface CalendarTutorialWeatherDialogListener {
        void onCalendarTutorialWeatherDialog();
    }

    public void setListener(CalendarTutorialWeatherDialogListener calendarTutorialWeatherDialogListener) {
        mCalendarTutorialWeatherDialogListener = calendarTutorialWeatherDialogListener;
    }

    /**
     * Held only in memory and never placed in the arguments.
     */
    private CalendarTutorialWeatherDialogListener mCalendarTutorialWeatherDialogListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CalendarTutorialWeatherDialog() {
    }

    public static CalendarTutorialWeatherDialog newInstance() {
        return new CalendarTutorialWeatherDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar_weather_tutorial, container, false);
        // The handler reads the field when clicked, so a listener set after the view is built is
        // still the one called.
        view.findViewById(R.id.calendar_weather_tutorial_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may not be set again after recreation, so it is only notified
                // when present.
                if (mCalendarTutorialWeatherDialogListener != null) {
                    mCalendarTutorialWeatherDialogListener.onCalendarTutorialWeatherDialog();
                }
                dismiss();
            }
        });
        // Cancel closes without any callback, so the listener hears only of the positive choice.
        view.findViewById(R.id.calendar_weather_tutorial_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
