/*
 * Feeds the weekday header row; the names are reordered once in the constructor, before
 * ArrayAdapter stores them, and each header is a plain TextView that cannot be tapped.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 曜日の見出し。日曜始まりの曜日名を週の始まり (startDayOfWeek) から並べ直す
 */
public class TalkWeekdayArrayAdapter extends ArrayAdapter<String> {

    private final int mResource;

    public TalkWeekdayArrayAdapter(Context context, int resource, List<String> sundayFirstDays, int startDayOfWeek) {
        super(context, resource, rotate(sundayFirstDays, startDayOfWeek));
        mResource = resource;
    }

    private static List<String> rotate(List<String> days, int startDayOfWeek) {
        List<String> rotated = new ArrayList<>(days.size());
        for (int i = 0; i < days.size(); i++) {
            // Shifts by the start day's offset from SUNDAY and wraps: with an offset of 1 and
            // seven names, slot 0 gets index 1 and slot 6 gets index 0, so Monday comes first.
            rotated.add(days.get((i + startDayOfWeek - TalkCalendarFragment.SUNDAY) % days.size()));
        }
        return rotated;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the header cells from reacting to taps.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false));
        textView.setText(getItem(position));
        return textView;
    }
}
