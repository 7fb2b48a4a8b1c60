/*
 * Extends Caldroid's calendar with day marks built in onCreate and with hooks for a date pick and
 * for dismissal. Both enable flags must be set before onCreate runs, since they are read only
 * there and later changes do not redraw the marks. A pick reports the date to the listener and
 * then closes the calendar.
 */
package jp.garrator.couples.ui.history;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Photo;

/**
 * 履歴へ日付で飛ぶためのカレンダー。写真や予定のある日に印を付け、選んだ日を知らせる
 */
public class HistoryCalendarFragment extends CaldroidFragment {

    public interface OnDateClickListener {
        void onDateClick(Date date);
    }

    private boolean mEventEnabled;
    private boolean mPhotoEventEnabled;
    private OnDateClickListener mOnDateClickListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /** 予定のある日に印を付けるか */
    public void setEventEnabled(boolean enabled) {
        mEventEnabled = enabled;
    }

    /** 写真のある日に印を付けるか */
    public void setPhotoEventEnabled(boolean enabled) {
        mPhotoEventEnabled = enabled;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        mOnDateClickListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards the chosen date first, then dismisses even when no listener is set;
        // dismissAllowingStateLoss avoids a crash if state has already been saved.
        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                if (mOnDateClickListener != null) {
                    mOnDateClickListener.onDateClick(date);
                }
                dismissAllowingStateLoss();
            }
        });
        // One drawable instance per kind is shared by every marked day, and entries with a null
        // date are skipped.
        Map<Date, android.graphics.drawable.Drawable> marks = new HashMap<Date, android.graphics.drawable.Drawable>();
        if (mPhotoEventEnabled) {
            ColorDrawable mark = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.history_calendar_photo_day));
            for (Photo photo : Photo.findPhotos()) {
                if (photo.getTakenAt() != null) {
                    marks.put(photo.getTakenAt(), mark);
                }
            }
        }
        // Event marks are written after photo marks, so when a photo and an event share the same
        // Date key, put replaces the photo mark with the event mark.
        if (mEventEnabled) {
            ColorDrawable mark = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.history_calendar_event_day));
            for (Event event : Event.findAllValidEvents()) {
                if (event.getStartAt() != null) {
                    marks.put(event.getStartAt(), mark);
                }
            }
        }
        setBackgroundDrawableForDates(marks);
    }

    /**
     * Runs Caldroid's own dismiss handling before notifying the outside listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
