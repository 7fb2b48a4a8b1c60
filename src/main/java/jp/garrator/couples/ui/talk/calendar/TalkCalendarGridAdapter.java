/*
 * Turns one month into grid cells: dates come from Caldroid's whole-week list, and two optional
 * Boolean lists at the same positions mark talk days and holidays. getView derives each cell's
 * text, enabled state, color and weight from these fields. Switching months rebuilds the dates and
 * drops both mark lists.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.roomorama.caldroid.CalendarHelper;

import java.util.ArrayList;

import hirondelle.date4j.DateTime;
import jp.garrator.couples.R;

/**
 * 1か月分 (6週) の日付セル。トークのある日、祝日に印を付け、最大の日付より後のセルは押せない
 */
public class TalkCalendarGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final int mStartDayOfWeek;
    private final ArrayList<DateTime> mDatetimeList = new ArrayList<>();
    private int mMonth;
    private DateTime mMaxDateTime;
    /**
     * Index i matches position i of mDatetimeList; a shorter list leaves the later cells unmarked.
     */
    private ArrayList<Boolean> mHasItem = new ArrayList<>();
    private ArrayList<Boolean> mIsHolidays = new ArrayList<>();

    public TalkCalendarGridAdapter(Context context, DateTime current, DateTime maxDate, int startDayOfWeek) {
        mContext = context;
        mMaxDateTime = maxDate;
        mStartDayOfWeek = startDayOfWeek;
        setAdapterDateTime(current);
    }

    public ArrayList<DateTime> getDatetimeList() {
        return mDatetimeList;
    }

    /**
     * 表示する月を替える。印は次に setHasItem/setIsHolidays されるまで消える
     */
    public void setAdapterDateTime(DateTime dateTime) {
        mMonth = dateTime.getMonth();
        mDatetimeList.clear();
        // Includes the neighbouring months' days that fill the first and last week; getView greys
        // them by comparing with mMonth.
        mDatetimeList.addAll(CalendarHelper.getFullWeeks(dateTime.getMonth(), dateTime.getYear(), mStartDayOfWeek, true));
        // New lists rather than clear(), so a list a caller handed in earlier is left intact.
        mHasItem = new ArrayList<>();
        mIsHolidays = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * None of the setters notifies the grid; cells keep their old look until notifyDataSetChanged
     * is called.
     */
    public void setMaxDateTime(DateTime maxDateTime) {
        mMaxDateTime = maxDateTime;
    }

    public void setHasItem(ArrayList<Boolean> hasItem) {
        mHasItem = hasItem;
    }

    public void setIsHolidays(ArrayList<Boolean> isHolidays) {
        mIsHolidays = isHolidays;
    }

    @Override
    public int getCount() {
        return mDatetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_talk_calendar_day, parent, false));
        DateTime dateTime = mDatetimeList.get(position);
        boolean hasItem = position < mHasItem.size() && mHasItem.get(position);
        boolean isHoliday = position < mIsHolidays.size() && mIsHolidays.get(position);
        // Compares whole days: with a max of the 15th at 09:00, the 15th stays enabled and the
        // 16th does not; no max enables every cell.
        boolean enabled = mMaxDateTime == null
                || !dateTime.truncate(DateTime.Unit.DAY).gt(mMaxDateTime.truncate(DateTime.Unit.DAY));

        cell.setText(String.valueOf(dateTime.getDay()));
        cell.setEnabled(enabled);
        int color;
        // The first match wins: disabled or other-month days stay grey even on holidays, then
        // holidays and weekday 1 (Sunday in date4j) get the holiday color.
        if (!enabled || dateTime.getMonth() != mMonth) {
            color = R.color.talk_calendar_other_day;
        } else if (isHoliday || dateTime.getWeekDay() == 1) {
            color = R.color.talk_calendar_holiday;
        } else {
            color = R.color.talk_calendar_day;
        }
        cell.setTextColor(mContext.getResources().getColor(color));
        cell.setTypeface(null, hasItem ? Typeface.BOLD : Typeface.NORMAL);
        // Resource 0 clears a background that a recycled cell may still carry from a marked day.
        cell.setBackgroundResource(hasItem ? R.drawable.talk_calendar_has_item : 0);
        return cell;
    }
}
