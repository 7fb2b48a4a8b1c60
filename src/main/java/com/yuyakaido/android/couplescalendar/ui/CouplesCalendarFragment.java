/*
 * Shows months as ViewPager pages, page n being n months after January 1970, and draws each page
 * as a 6×7 grid of day cells. indexEvents turns the host's events into a per-day map and gives
 * each multi-day bar a row; bindCell reads that map, the selection and the host's holiday and
 * weather data. Every page that exists is kept in mPages, so select and refresh can rebind all of
 * them at once. The host interfaces are found in onAttach, the theme and week start are read in
 * onCreateView, and onViewCreated selects today, which gives the host its first onMonthChanged and
 * onDateSelected.
 */
package com.yuyakaido.android.couplescalendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent.DurationType;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent.LinePosition;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEventChannel;
import com.yuyakaido.android.couplescalendar.model.Theme;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.garrator.couples.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.Months;

/**
 * Month calendar: a swipeable page per month with six weeks of day cells. A cell shows the day
 * (red on holidays and Sundays), a weather icon, bars for multi-day events and a mark per
 * one-day event (a channel's icon for channel events). Days are dates in the device zone
 * (CalendarUtils.getZone()). The host (activity or parent fragment) implements the interfaces
 * below; it hands in events with setEvents and hears of selected days and shown months.
 */
public class CouplesCalendarFragment extends Fragment {

    private static final String ARGS_THEME = "ARGS_THEME";
    private static final String ARGS_START_SUNDAY = "ARGS_START_SUNDAY";
    /**
     * Page 0 is this month; every position and month is counted from it.
     */
    private static final LocalDate FIRST_MONTH = new LocalDate(1970, 1, 1);
    /**
     * Six rows always cover a month: 31 days starting in the last column span parts of six weeks.
     */
    private static final int WEEKS = 6;
    /**
     * Limit on dots and channel icons together in one cell.
     */
    private static final int MAX_MARKS = 4;
    private static final LinePosition[] LINES = {LinePosition.FIRST, LinePosition.SECOND, LinePosition.THIRD};
    /**
     * Layout ids of the three bar rows, matched by index with LINES.
     */
    private static final int[] LINE_IDS = {R.id.couplescalendar_line_first, R.id.couplescalendar_line_second, R.id.couplescalendar_line_third};

    /** How a day came to be selected; the same names as the app's own TapType. */
    public enum TapType {
        DATE_CLICK, TODAY_CLICK, UNKNOWN
    }

    public interface EventChannelHolder {
        List<CouplesCalendarEventChannel> getAllEventChannels();
    }

    /** Dates are the day's 00:00 in the device zone. */
    public interface HolidayAndWeatherHolder {

        boolean isHoliday(final Date date);

        boolean hasWeather(final Date date);

        int getWeatherIconResId(final Date date);
    }

    public interface OnCalendarListener {

        /**
         * A day was selected, by a tap, the today button, or (UNKNOWN) by the calendar itself:
         * on start, on a swipe and after setEvents. events are that day's shown events.
         */
        void onDateSelected(DateTime date, List<CouplesCalendarEvent> events, TapType tapType);

        /** Another month is shown; the host may load its events and call setEvents. */
        void onMonthChanged(DateTime month);
    }

    private Theme mTheme;
    private boolean mStartSunday;
    private EventChannelHolder mEventChannelHolder;
    private HolidayAndWeatherHolder mHolidayAndWeatherHolder;
    private OnCalendarListener mOnCalendarListener;

    private List<CouplesCalendarEvent> mEvents = new ArrayList<>();
    /**
     * Built by indexEvents from mEvents: each shown event is filed under every date it covers, in
     * the device zone.
     */
    private Map<LocalDate, List<CouplesCalendarEvent>> mEventsByDay = new HashMap<>();
    /**
     * Host channels by identity, refilled on each refresh; isShown and bindCell read it.
     */
    private Map<Long, CouplesCalendarEventChannel> mChannels = new HashMap<>();
    private LocalDate mSelectedDate;
    /**
     * First day of the month last reported through onMonthChanged, so the same month is not
     * reported twice.
     */
    private LocalDate mShownMonth;

    private ViewPager mPager;
    private TextView mMonthText;
    /**
     * Pages alive in the pager, by position: added in instantiateItem, removed in destroyItem and
     * cleared when the view goes.
     */
    private final SparseArray<ViewGroup> mPages = new SparseArray<>();

    public static CouplesCalendarFragment newInstance(Theme theme, boolean isStartSunday) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_THEME, theme);
        args.putBoolean(ARGS_START_SUNDAY, isStartSunday);
        CouplesCalendarFragment fragment = new CouplesCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A nested calendar talks to its parent fragment, otherwise to the activity; each
        // interface is optional, and a null holder just skips that data or callback.
        Object host = getParentFragment() != null ? getParentFragment() : context;
        if (host instanceof EventChannelHolder) {
            mEventChannelHolder = (EventChannelHolder) host;
        }
        if (host instanceof HolidayAndWeatherHolder) {
            mHolidayAndWeatherHolder = (HolidayAndWeatherHolder) host;
        }
        if (host instanceof OnCalendarListener) {
            mOnCalendarListener = (OnCalendarListener) host;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the theme falls back to RED and the week starts on Sunday.
        mTheme = args != null && args.getSerializable(ARGS_THEME) != null ? (Theme) args.getSerializable(ARGS_THEME) : Theme.RED;
        mStartSunday = args == null || args.getBoolean(ARGS_START_SUNDAY, true);

        View view = inflater.inflate(R.layout.couplescalendar_fragment, container, false);
        view.findViewById(R.id.couplescalendar_header).setBackgroundColor(mTheme.getMainColor());
        mMonthText = (TextView) view.findViewById(R.id.couplescalendar_month_text);
        view.findViewById(R.id.couplescalendar_today_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToday();
            }
        });

        LinearLayout weekLayout = (LinearLayout) view.findViewById(R.id.couplescalendar_week_layout);
        // The first seven grid days of any month give the weekday order of the columns. 1970-01-01
        // is a Thursday (Joda 4), so with a Sunday start the grid opens on 1969-12-28, a Sunday,
        // and with a Monday start on 1969-12-29.
        LocalDate day = firstDayOfGrid(FIRST_MONTH);
        for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
            TextView weekText = new TextView(getActivity());
            weekText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            weekText.setGravity(android.view.Gravity.CENTER);
            weekText.setTextSize(11);
            weekText.setText(day.dayOfWeek().getAsShortText(Locale.getDefault()));
            weekText.setTextColor(dayColor(day, false, true));
            weekLayout.addView(weekText);
        }

        mPager = (ViewPager) view.findViewById(R.id.couplescalendar_pager);
        mPager.setAdapter(new MonthAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe to a month that does not hold the selected day selects today in the
                // current month, else the month's 1st. When the pager is moved by showToday or
                // onViewCreated the selection is already in the target month, so no UNKNOWN
                // selection follows.
                LocalDate month = FIRST_MONTH.plusMonths(position);
                LocalDate today = today();
                boolean thisMonth = month.getYear() == today.getYear() && month.getMonthOfYear() == today.getMonthOfYear();
                onMonthShown(month);
                if (mSelectedDate == null || monthIndex(mSelectedDate) != position) {
                    select(thisMonth ? today : month, TapType.UNKNOWN);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocalDate today = today();
        mSelectedDate = today;
        // mSelectedDate is set before the pager moves so the page-change callback finds the
        // selection in this month and selects nothing; the equality check in onMonthShown keeps
        // the month report to one.
        mPager.setCurrentItem(monthIndex(today), false);
        onMonthShown(today.withDayOfMonth(1));
        select(today, TapType.UNKNOWN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the views so that select and refresh do not bind detached pages; the next
        // onCreateView makes a new adapter that fills this again.
        mPages.clear();
    }

    /**
     * The events to show, replacing the earlier ones (those of every loaded month). Channel events
     * are shown when the channel is subscribed and displays its plans. Sends the selected day's
     * events again (UNKNOWN), so don't call this from onDateSelected.
     */
    public void setEvents(List<? extends CouplesCalendarEvent> events) {
        // Copied so that later changes to the caller's list don't change what is shown.
        mEvents = new ArrayList<>(events);
        refresh();
        // Null only before onViewCreated; the selection's events are sent again because the new
        // events may change them.
        if (mSelectedDate != null) {
            select(mSelectedDate, TapType.UNKNOWN);
        }
    }

    /** Reads channels, holidays and weather again from the host and redraws. */
    public void refresh() {
        // Channels are read before indexEvents, since isShown decides with them.
        mChannels.clear();
        List<CouplesCalendarEventChannel> channels = mEventChannelHolder != null ? mEventChannelHolder.getAllEventChannels() : null;
        if (channels != null) {
            for (CouplesCalendarEventChannel channel : channels) {
                mChannels.put(channel.getIdentity(), channel);
            }
        }
        indexEvents();
        // Only live pages are rebound; others are bound when the pager makes them.
        for (int i = 0; i < mPages.size(); i++) {
            bindPage(mPages.valueAt(i), FIRST_MONTH.plusMonths(mPages.keyAt(i)));
        }
    }

    /** Selects today and shows its month, as the today button does. */
    public void showToday() {
        LocalDate today = today();
        // Set before the pager moves so the page-change callback does not select the 1st or send
        // UNKNOWN; the day is reported as TODAY_CLICK even before the view exists.
        mSelectedDate = today;
        if (mPager != null) {
            mPager.setCurrentItem(monthIndex(today), true);
        }
        select(today, TapType.TODAY_CLICK);
    }

    private void select(LocalDate day, TapType tapType) {
        mSelectedDate = day;
        // Rebinding every live page moves the highlight off the old day, wherever it was.
        for (int i = 0; i < mPages.size(); i++) {
            bindPage(mPages.valueAt(i), FIRST_MONTH.plusMonths(mPages.keyAt(i)));
        }
        if (mOnCalendarListener != null) {
            // The listener gets a copy, so it cannot change the per-day map.
            mOnCalendarListener.onDateSelected(toDateTime(day), new ArrayList<>(eventsOf(day)), tapType);
        }
    }

    /** Titles the header (a view made again too) and tells the host once per newly shown month. */
    private void onMonthShown(LocalDate month) {
        // The text is set on every call because a view made again starts with an empty header,
        // while the report below still happens once per month.
        mMonthText.setText(month.toString("yyyy / M"));
        if (month.equals(mShownMonth)) {
            return;
        }
        mShownMonth = month;
        if (mOnCalendarListener != null) {
            mOnCalendarListener.onMonthChanged(toDateTime(month));
        }
    }

    /** Files the shown events under each day they cover and gives multi-day bars their rows. */
    private void indexEvents() {
        // An event covers each date from its zoned start to its zoned end, both included; one from
        // Monday 10:00 to Wednesday 18:00 is filed under Monday, Tuesday and Wednesday.
        mEventsByDay.clear();
        List<CouplesCalendarEvent> bars = new ArrayList<>();
        for (CouplesCalendarEvent event : mEvents) {
            if (!isShown(event)) {
                continue;
            }
            LocalDate end = event.getZonedEndAt().toLocalDate();
            for (LocalDate day = event.getZonedStartAt().toLocalDate(); !day.isAfter(end); day = day.plusDays(1)) {
                List<CouplesCalendarEvent> dayEvents = mEventsByDay.get(day);
                if (dayEvents == null) {
                    dayEvents = new ArrayList<>();
                    mEventsByDay.put(day, dayEvents);
                }
                dayEvents.add(event);
            }
            if (event.getDurationType() == DurationType.MULTIPLE_DAYS) {
                bars.add(event);
            } else {
                // One-day events never take a bar row.
                event.setLinePosition(LinePosition.NONE);
            }
        }

        // Earlier starts first, longer ones first on a tie; each takes the first row free on all
        // of its days.
        Collections.sort(bars, new Comparator<CouplesCalendarEvent>() {
            @Override
            public int compare(CouplesCalendarEvent e1, CouplesCalendarEvent e2) {
                int result = e1.getZonedStartAt().compareTo(e2.getZonedStartAt());
                return result != 0 ? result : e2.getZonedEndAt().compareTo(e1.getZonedEndAt());
            }
        });
        // Rows already taken, per date, as flags indexed like LINES.
        Map<LocalDate, boolean[]> taken = new HashMap<>();
        for (CouplesCalendarEvent bar : bars) {
            LocalDate start = bar.getZonedStartAt().toLocalDate();
            LocalDate end = bar.getZonedEndAt().toLocalDate();
            LinePosition position = LinePosition.OVER;
            // Example, sorted as above: A (1st–3rd) takes FIRST, B (2nd–4th) SECOND, D (3rd–5th)
            // THIRD since the 3rd has FIRST and SECOND taken; C (3rd–4th) sorts after the longer
            // D, finds all three rows taken on the 3rd and stays OVER.
            for (int line = 0; line < LINES.length && position == LinePosition.OVER; line++) {
                boolean free = true;
                for (LocalDate day = start; free && !day.isAfter(end); day = day.plusDays(1)) {
                    boolean[] lines = taken.get(day);
                    free = lines == null || !lines[line];
                }
                if (free) {
                    position = LINES[line];
                    for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
                        if (!taken.containsKey(day)) {
                            taken.put(day, new boolean[LINES.length]);
                        }
                        taken.get(day)[line] = true;
                    }
                }
            }
            bar.setLinePosition(position);
        }
    }

    private boolean isShown(CouplesCalendarEvent event) {
        CouplesCalendarEventChannel channel = mChannels.get(event.getCalendarId());
        // Own events (id 0) and events of channels the host did not list are always shown.
        return event.getCalendarId() == 0 || channel == null || (channel.isSubscribed() && channel.isDisplayFuturePlans());
    }

    private List<CouplesCalendarEvent> eventsOf(LocalDate day) {
        List<CouplesCalendarEvent> events = mEventsByDay.get(day);
        // An empty list for days without events, so callers need no null check.
        return events != null ? events : Collections.<CouplesCalendarEvent>emptyList();
    }

    private ViewGroup createPage(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        LinearLayout page = new LinearLayout(container.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(container.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 7; i++) {
                // The click listener reads the day from the cell's tag, which bindCell sets; pages
                // are bound right after they are made.
                View cell = inflater.inflate(R.layout.couplescalendar_day_cell, row, false);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select((LocalDate) v.getTag(), TapType.DATE_CLICK);
                    }
                });
                row.addView(cell);
            }
            page.addView(row);
        }
        return page;
    }

    private void bindPage(ViewGroup page, LocalDate month) {
        // Cells run from the grid start; a day counts as in the month when its month of year
        // matches, which is enough because the grid touches only the neighbouring months.
        LocalDate day = firstDayOfGrid(month);
        for (int week = 0; week < WEEKS; week++) {
            ViewGroup row = (ViewGroup) page.getChildAt(week);
            for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
                bindCell(row.getChildAt(i), day, day.getMonthOfYear() == month.getMonthOfYear());
            }
        }
    }

    private void bindCell(View cell, LocalDate day, boolean inMonth) {
        Context context = cell.getContext();
        // Holiday and weather lookups receive the day's 00:00 in the device zone.
        Date date = toDateTime(day).toDate();
        boolean holiday = mHolidayAndWeatherHolder != null && mHolidayAndWeatherHolder.isHoliday(date);
        cell.setTag(day);
        cell.setBackgroundColor(day.equals(mSelectedDate) ? mTheme.getLightColor() : Color.TRANSPARENT);

        TextView dayText = (TextView) cell.findViewById(R.id.couplescalendar_day_text);
        dayText.setText(String.valueOf(day.getDayOfMonth()));
        // Today's circle overrides the holiday, weekend and outside-month colours.
        if (day.equals(today())) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(mTheme.getMainColor());
            dayText.setBackground(circle);
            dayText.setTextColor(Color.WHITE);
            dayText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            dayText.setBackground(null);
            dayText.setTextColor(dayColor(day, holiday, inMonth));
            dayText.setTypeface(Typeface.DEFAULT);
        }

        ImageView weatherImage = (ImageView) cell.findViewById(R.id.couplescalendar_weather_image);
        // Icon 0 or no weather data hides the image.
        int weatherIcon = mHolidayAndWeatherHolder != null && mHolidayAndWeatherHolder.hasWeather(date)
                ? mHolidayAndWeatherHolder.getWeatherIconResId(date) : 0;
        weatherImage.setVisibility(weatherIcon != 0 ? View.VISIBLE : View.GONE);
        if (weatherIcon != 0) {
            weatherImage.setImageResource(weatherIcon);
        }

        List<CouplesCalendarEvent> events = eventsOf(day);
        for (int line = 0; line < LINES.length; line++) {
            View lineView = cell.findViewById(LINE_IDS[line]);
            // INVISIBLE rather than GONE keeps the row's space, so a bar stays on the same height
            // in every cell it crosses; the first event on this day holding the row gives its
            // colour.
            lineView.setVisibility(View.INVISIBLE);
            for (CouplesCalendarEvent event : events) {
                if (event.getLinePosition() == LINES[line]) {
                    lineView.setBackgroundColor(event.getEventColor(context));
                    lineView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // Own one-day events as dots, then each channel's icon once, by the user's channel order.
        LinearLayout markLayout = (LinearLayout) cell.findViewById(R.id.couplescalendar_mark_layout);
        // Cells are bound again on each select and refresh, so old marks are removed first.
        markLayout.removeAllViews();
        List<CouplesCalendarEventChannel> channels = new ArrayList<>();
        for (CouplesCalendarEvent event : events) {
            // Bars drawn in a row get no mark; one-day events and bars that found no row (OVER)
            // do.
            if (event.getDurationType() == DurationType.MULTIPLE_DAYS && event.getLinePosition() != LinePosition.OVER) {
                continue;
            }
            CouplesCalendarEventChannel channel = mChannels.get(event.getCalendarId());
            // A channel event with an icon adds its channel once; own events, events of unlisted
            // channels and channels without an icon get a dot in the event's colour.
            if (event.getCalendarId() != 0 && channel != null && !TextUtils.isEmpty(channel.getSmallIconImageUrl())) {
                if (!channels.contains(channel)) {
                    channels.add(channel);
                }
            } else if (markLayout.getChildCount() < MAX_MARKS) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(event.getEventColor(context));
                View mark = new View(context);
                mark.setLayoutParams(markParams(context, R.dimen.couplescalendar_mark_size));
                mark.setBackground(dot);
                markLayout.addView(mark);
            }
        }
        // Icons come in ascending getMyChannelIndex order and fill only the slots dots left: three
        // dots and two channels give one icon.
        Collections.sort(channels, new Comparator<CouplesCalendarEventChannel>() {
            @Override
            public int compare(CouplesCalendarEventChannel c1, CouplesCalendarEventChannel c2) {
                return c1.getMyChannelIndex() - c2.getMyChannelIndex();
            }
        });
        for (CouplesCalendarEventChannel channel : channels) {
            if (markLayout.getChildCount() < MAX_MARKS) {
                ImageView icon = new ImageView(context);
                icon.setLayoutParams(markParams(context, R.dimen.couplescalendar_icon_size));
                markLayout.addView(icon);
                // Glide.with(this) ties the image load to this fragment's lifecycle.
                Glide.with(this).load(channel.getSmallIconImageUrl()).into(icon);
            }
        }
    }

    private LinearLayout.LayoutParams markParams(Context context, int sizeResId) {
        int size = context.getResources().getDimensionPixelSize(sizeResId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Margins are in pixels.
        params.setMargins(1, 0, 1, 0);
        return params;
    }

    private static int dayColor(LocalDate day, boolean holiday, boolean inMonth) {
        if (!inMonth) {
            // Days outside the month are grey whatever their weekday or holiday status.
            return 0xFFBBBBBB;
        }
        if (holiday || day.getDayOfWeek() == DateTimeConstants.SUNDAY) {
            return 0xFFE53935;
        }
        return day.getDayOfWeek() == DateTimeConstants.SATURDAY ? 0xFF1E88E5 : 0xFF333333;
    }

    private LocalDate firstDayOfGrid(LocalDate month) {
        LocalDate first = month.withDayOfMonth(1);
        // Joda counts Monday as 1 to Sunday as 7. A month beginning on a Sunday gets offset 7 % 7
        // = 0 with a Sunday start and 7 − 1 = 6 with a Monday start.
        int offset = mStartSunday ? first.getDayOfWeek() % 7 : first.getDayOfWeek() - 1;
        return first.minusDays(offset);
    }

    private static LocalDate today() {
        // Today is the date of the current moment in the device zone.
        return CalendarUtils.getZonedDateTime().toLocalDate();
    }

    private static DateTime toDateTime(LocalDate day) {
        return day.toDateTimeAtStartOfDay(CalendarUtils.getZone());
    }

    private static int monthIndex(LocalDate day) {
        // Whole months between January 1970 and the day's month: any day in March 1971 gives 14.
        return Months.monthsBetween(FIRST_MONTH, day.withDayOfMonth(1)).getMonths();
    }

    private class MonthAdapter extends PagerAdapter {

        /**
         * The last page is the month of CalendarUtils.getMaxDateTime(), computed once when the
         * adapter is made.
         */
        private final int mCount = monthIndex(CalendarUtils.getMaxDateTime().toLocalDate()) + 1;

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page is bound as soon as it is made and registered in mPages so later selections
            // rebind it.
            ViewGroup page = createPage(container);
            bindPage(page, FIRST_MONTH.plusMonths(position));
            container.addView(page);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removed so that select and refresh skip the page once the pager drops it.
            mPages.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }
    }
}
