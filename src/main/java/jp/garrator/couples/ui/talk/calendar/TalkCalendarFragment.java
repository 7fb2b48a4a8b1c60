/*
 * Shows a pop-up month calendar in which the user picks a day, with days that have talk message
 * groups or holidays marked, and hands the chosen day to a listener. The starting month and
 * optional maximum date are set before the view is built. onCreateView wires the arrow buttons and
 * the weekday header, then setupDateGridPages builds four month-grid adapters that the pager
 * reuses as a ring. DatePageChangeListener tracks the pager position and the shown month, moves
 * the adapter next to the new page to the right month, and updates mMonth, mYear, the title and
 * the shared date list. Each selected page posts an UpdateItem that loads that grid's marks off
 * the main thread.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.CalendarSetting;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.TalkMessageGroup;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.CouplesError;

/**
 * Before it is shown, callers set the start month (setMaxDate or setCalendarDateTime) and an
 * OnDateClickListener; both are read without being set anywhere in this class.
 */
public class TalkCalendarFragment extends BaseDialogFragment {
    /**
     * One of these is stored in mStartDayOfWeek from the calendar setting and passed to the
     * weekday header adapter and to every grid adapter.
     */
    public static final int SUNDAY = 1;
    public static final int MONDAY = 2;
    /**
     * Size of the adapter and fragment ring: pager position p uses entry p % 4, so only four month
     * grids exist however far the user pages.
     */
    public static final int NUMBER_OF_PAGES = 4;

    private TextView mMonthTitleTextView;
    private View mRightArrowButton;
    private View mDoubleRightArrowButton;

    /**
     * Days of the grid on the current page, indexed by the clicked grid position; onPageSelected
     * refills this same object in place rather than assigning a new list.
     */
    protected ArrayList<DateTime> mDateInMonthsList;
    protected DateTime mMaxDateTime;
    private Time mFirstMonthTime = new Time();
    /**
     * Formats a month and year with no day of month, in the device locale.
     */
    private static final int MONTH_YEAR_FLAG = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;

    private TalkCalenderViewPager mDateViewPager;
    private int mStartDayOfWeek;

    private ArrayList<TalkDateGridFragment> mFragments;
    /**
     * Output buffer of mMonthYearFormatter; Formatter appends, so the buffer is cleared before
     * each title is formatted.
     */
    private final StringBuilder mMonthYearStringBuilder = new StringBuilder(50);
    private Formatter mMonthYearFormatter =
            new Formatter(mMonthYearStringBuilder, Locale.getDefault());
    /**
     * mMonth is 1-based, as date4j uses; -1 in either field means no month has been set, and
     * refreshView then does nothing.
     */
    protected int mMonth = -1;
    protected int mYear = -1;
    /**
     * Filled by setupDateGridPages in the order current, next, next-but-one, previous month, so
     * that index p % 4 matches pager position p when paging starts at 1000.
     */
    protected ArrayList<TalkCalendarGridAdapter> mDatePagerAdapters = new ArrayList<>(NUMBER_OF_PAGES);
    /**
     * Reads mMaxDateTime and mStartDayOfWeek at call time, so both must be set before the adapters
     * are built.
     */
    public TalkCalendarGridAdapter getNewDatesGridAdapter(DateTime currentDate) {
        return new TalkCalendarGridAdapter(getActivity(), currentDate, mMaxDateTime, mStartDayOfWeek);
    }

    public ArrayList<TalkDateGridFragment> getFragments() {
        return mFragments;
    }

    private AdapterView.OnItemClickListener mDateItemClickListener;
    private TalkCalendarFragment.OnDateClickListener mOnDateClickListener;private CalendarSetting mCalendarSetting;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Runs the dialog's own dismiss handling first, then forwards to the optional outside
     * listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Jumps to the month of currentDate by reseeding the adapters near it and then paging, so the
     * pager still animates. Only the month matters; a date inside the shown month does nothing.
     * Example: showing March 2020, target March 2019: the shown month is set to May 2019, then two
     * steps back land on April and March 2019.
     */
    public void moveToDateTime(DateTime currentDate) {
        DateTime focusDateTime = new DateTime(Integer.valueOf(mYear), Integer.valueOf(mMonth), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        DateTime lastDate = focusDateTime.getEndOfMonth();



        if (currentDate.lt(focusDateTime)) {
            // Seed two months past the target, then two prevMonth calls step back to it. The
            // second call relies on the first page selection having already updated the listener's
            // current page.
            DateTime onNext = currentDate.plus(0, 2, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
            mPageChangeListener.setCurrentDateTime(onNext);
            int newPosition = this.mDateViewPager.getCurrentItem();
            this.mPageChangeListener.refreshAdapters(newPosition);
            prevMonth();
            prevMonth();

        } else if (currentDate.gt(lastDate)) {
            // For a later month, seed one month before the target and take one step forward.
            DateTime onPrevious = currentDate.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
            mPageChangeListener.setCurrentDateTime(onPrevious);
            int newPosition = this.mDateViewPager.getCurrentItem();
            this.mPageChangeListener.refreshAdapters(newPosition);
            nextMonth();
        }
    }

    /**
     * Updates the shown month and year, then redraws the title, the arrow states and the adapters'
     * maximum date.
     */
    public void setCalendarDateTime(DateTime dateTime) {
        mMonth = dateTime.getMonth();
        mYear = dateTime.getYear();
        refreshView();
    }

    /**
     * Uses the listener's page rather than the pager's item, so it stays correct right after
     * moveToDateTime reseeds the adapters.
     */
    public void prevMonth() {
        this.mDateViewPager.setCurrentItem(this.mPageChangeListener.getCurrentPage() - 1);
    }

    public void nextMonth() {
        this.mDateViewPager.setCurrentItem(this.mPageChangeListener.getCurrentPage() + 1);
    }

    /**
     * A non-null maximum also makes its month the starting month. A null maximum leaves mMonth and
     * mYear unchanged.
     */
    public void setMaxDate(Date maxDate) {
        if (maxDate == null) {
            this.mMaxDateTime = null;
        } else {
            this.mMaxDateTime = CalendarHelper.convertDateToDateTime(maxDate);
            this.mMonth = this.mMaxDateTime.getMonth();
            this.mYear = this.mMaxDateTime.getYear();
        }
    }

    /**
     * Created once and shared by all four grid fragments; it reads mDateInMonthsList, so it always
     * resolves positions against the page currently shown.
     */
    private AdapterView.OnItemClickListener getDateItemClickListener() {
        if (mDateItemClickListener == null) {
            mDateItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Disabled day cells ignore taps.
                    if (!view.isEnabled())
                        return;
                    // Non-plus members get their date-search count updated; both callbacks are
                    // empty, so the selection goes ahead whatever the request returns.
                    if (!App.find().isPlusMember()) {
                        FeatureRequest.getInstance(TalkCalendarFragment.this.getContext()).updateTalkDateSearchCount(true, new RequestListener.SuccessListener() {

                            @Override
                            public void onResponse(Object response) {

                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {

                            }
                        });
                    }
                    // mOnDateClickListener is called with no null check, so it must be set before
                    // the user can tap a day.
                    DateTime item = mDateInMonthsList.get(position);
                    Date date = CalendarHelper.convertDateTimeToDate(item);
                    mOnDateClickListener.onDateClick(date);
                    // Allowing state loss keeps the dismiss from failing if the tap arrives after
                    // the activity state has been saved.
                    TalkCalendarFragment.this.dismissAllowingStateLoss();
                }
            };
        }
        return mDateItemClickListener;
    }

    /**
     * Builds the title from mYear and mMonth and enables or disables the forward arrows against
     * mMaxDateTime.
     */
    protected void refreshMonthTitleTextView() {
        this.mFirstMonthTime.year = this.mYear;
        // android.text.format.Time months are 0-based, hence the minus one.
        this.mFirstMonthTime.month = this.mMonth - 1;
        this.mFirstMonthTime.monthDay = 1;
        long currentMonthMillis = this.mFirstMonthTime.toMillis(true);
        this.mMonthYearStringBuilder.setLength(0);
        String newMonthTitle = DateUtils.formatDateRange(this.getActivity(), this.mMonthYearFormatter, currentMonthMillis, currentMonthMillis, MONTH_YEAR_FLAG).toString();
        this.mMonthTitleTextView.setText(newMonthTitle);


        // Disabled once the shown month reaches the maximum month. Example: maximum May 2020,
        // shown May 2020: month field 4, and 5 - 1 = 4 <= 4, so the button is disabled.
        if (this.mMaxDateTime != null && this.mMaxDateTime.getYear() <= this.mFirstMonthTime.year && this.mMaxDateTime.getMonth() - 1 <= this.mFirstMonthTime.month) {
            this.mRightArrowButton.setEnabled(false);
        } else {
            this.mRightArrowButton.setEnabled(true);
        }

        // Disabled when a one-year jump would pass the maximum. Example: shown May 2020 (field 4):
        // a maximum of April 2021 disables it (4 <= 4), while a maximum of May 2021 leaves it
        // enabled.
        if (this.mMaxDateTime != null && this.mMaxDateTime.getYear() <= this.mFirstMonthTime.year + 1 && (this.mMaxDateTime.getMonth() <= this.mFirstMonthTime.month || this.mMaxDateTime.getYear() <= this.mFirstMonthTime.year)) {
            this.mDoubleRightArrowButton.setEnabled(false);
        } else {
            this.mDoubleRightArrowButton.setEnabled(true);
        }
    }

    public void refreshView() {
        // Skips all work until a month has been set, so nothing is read from an unset state.
        if (this.mMonth != -1 && this.mYear != -1) {
            this.refreshMonthTitleTextView();

            for (TalkCalendarGridAdapter adapter : this.mDatePagerAdapters) {
                adapter.setMaxDateTime(this.mMaxDateTime);
            }
        }
    }

    public Handler handler;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach, before onCreateView, so setupDateGridPages can post the first load.
        // UpdateItem runs the AsyncTask from posts on this handler.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talk_calendar, container, false);

        this.mMonthTitleTextView = (TextView) rootView.findViewById(R.id.talk_calendar_month_year_text);
        View leftArrowButton = rootView.findViewById(R.id.talk_calendar_left_arrow);
        View doubleLeftArrowButton = rootView.findViewById(R.id.talk_calendar_double_left_arrow);
        this.mRightArrowButton = rootView.findViewById(R.id.talk_calendar_right_arrow);
        this.mDoubleRightArrowButton = rootView.findViewById(R.id.talk_calendar_double_right_arrow);
        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prevMonth();
            }
        });
        doubleLeftArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Double arrows move by exactly one year from the first day of the shown month, so
                // moveToDateTime always receives a date outside the current month.
                DateTime currentDate = new DateTime(Integer.valueOf(mYear), Integer.valueOf(mMonth), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                moveToDateTime(currentDate.minus(1, 0, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
            }
        });
        this.mRightArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextMonth();
            }
        });
        this.mDoubleRightArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DateTime currentDate = new DateTime(Integer.valueOf(mYear), Integer.valueOf(mMonth), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                moveToDateTime(currentDate.plus(1, 0, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
            }
        });

        // The start weekday must be known before setupDateGridPages, because
        // getNewDatesGridAdapter reads it.
        mCalendarSetting = new CalendarSetting(getActivity());
        if (mCalendarSetting.isStartSunday()) {
            mStartDayOfWeek = SUNDAY;
        } else {
            mStartDayOfWeek = MONDAY;
        }
        GridView weekdayGridView = (GridView) rootView.findViewById(R.id.talk_weekday_grid);
        TalkWeekdayArrayAdapter weekdaysAdapter = new TalkWeekdayArrayAdapter(this.getActivity(), R.layout.item_talk_calendar_weekday, this.getDaysOfWeek(), this.mStartDayOfWeek);
        weekdayGridView.setAdapter(weekdaysAdapter);

        setupDateGridPages(rootView);


        return rootView;
    }

    private void setupDateGridPages(View rootView) {
        // Needs mYear and mMonth to hold a real month at this point.
        DateTime currentDate = new DateTime(Integer.valueOf(mYear), Integer.valueOf(mMonth), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

        mPageChangeListener = new DatePageChangeListener();
        // Also sets mMonth and mYear and refreshes the title before any adapter exists.
        mPageChangeListener.setCurrentDateTime(currentDate);

        TalkCalendarGridAdapter currentAdapter = getNewDatesGridAdapter(currentDate);
        if (handler != null) {
            // Posted rather than run directly, so the marks load only after view creation has
            // returned.
            handler.post(new UpdateItem (currentAdapter));
        }
        // Shares the current adapter's day list; the same object is handed to the pager and later
        // refilled by onPageSelected.
        mDateInMonthsList = currentAdapter.getDatetimeList();
        DateTime nextDate = currentDate.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
        TalkCalendarGridAdapter nextAdapter = getNewDatesGridAdapter(nextDate);
        DateTime next2Date = nextDate.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
        TalkCalendarGridAdapter next2Adapter = getNewDatesGridAdapter(next2Date);
        DateTime prevDate = currentDate.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
        TalkCalendarGridAdapter prevAdapter = getNewDatesGridAdapter(prevDate);

        // Ring order: with the listener starting at position 1000, 1000 % 4 = 0 shows March (if
        // current), 1 holds April, 2 holds May and 3 holds February.
        mDatePagerAdapters.add(currentAdapter);
        mDatePagerAdapters.add(nextAdapter);
        mDatePagerAdapters.add(next2Adapter);
        mDatePagerAdapters.add(prevAdapter);
        mPageChangeListener.setCalendarGridAdapters(mDatePagerAdapters);


        mDateViewPager = (TalkCalenderViewPager) rootView.findViewById(R.id.talk_months_infinite_pager);

        mDateViewPager.setDatesInMonth(mDateInMonthsList);

        TalkMonthPagerAdapter pagerAdapter = new TalkMonthPagerAdapter(getChildFragmentManager());
        // The pager adapter must supply at least NUMBER_OF_PAGES fragments, since the loop below
        // reads indices 0 to 3.
        mFragments = pagerAdapter.getFragments();

        for (int i = 0; i < NUMBER_OF_PAGES; i++) {
            TalkDateGridFragment gridFragment = mFragments.get(i);
            TalkCalendarGridAdapter calendarGridAdapter = mDatePagerAdapters.get(i);
            gridFragment.setGridAdapter(calendarGridAdapter);
            gridFragment.setOnItemClickListener(getDateItemClickListener());
        }
        // Wraps the four-page adapter so that page positions can keep growing or shrinking while
        // reusing the same fragments.
        TalkInfinitePagerAdapter infinitePagerAdapter = new TalkInfinitePagerAdapter(pagerAdapter);

        mDateViewPager.setAdapter(infinitePagerAdapter);
        mDateViewPager.setOnPageChangeListener(mPageChangeListener);
        // Gives the pager the maximum date and the same Time object the title code updates.
        this.mDateViewPager.setMaxDate(this.mMaxDateTime);
        this.mDateViewPager.setFirstMonthTime(this.mFirstMonthTime);
    }

    private List<String> getDaysOfWeek() {
        // Weekday labels from resources, in resource order; the weekday adapter receives the start
        // day and works out the order it shows.
        String[] weekdays = getResources().getStringArray(R.array.weekday);
        return Arrays.asList(weekdays);
    }

    /**
     * Loads, for one adapter's grid, whether each day has a message group and whether it is a
     * holiday, then applies both lists on the main thread.
     */
    public class UpdateItem implements Runnable {
        private TalkCalendarGridAdapter mAdapter;

        UpdateItem(TalkCalendarGridAdapter adapter) {
            this.mAdapter = adapter;
        }

        @Override
        public void run() {
            // Runs on the thread-pool executor, so loads posted for different pages can run in
            // parallel instead of queueing behind each other.
            new AsyncTask<Void, Void, Void>() {
                // hasItems and isHolidays stay parallel to the adapter's day list: one entry per
                // cell, in the same order.
                ArrayList<Boolean> hasItems = new ArrayList<>(mAdapter.getDatetimeList().size());
                ArrayList<Boolean> isHolidays = new ArrayList<>(mAdapter.getDatetimeList().size());
                // First grid cell the marks were computed for.
                DateTime firstCell;

                @Override
                protected Void doInBackground(Void... voids) {
                    firstCell = mAdapter.getDatetimeList().get(0);
                    Date firstDate = CalendarHelper.convertDateTimeToDate(firstCell);
                    Date lastDate = CalendarHelper.convertDateTimeToDate(mAdapter.getDatetimeList().get(mAdapter.getDatetimeList().size() - 1));
                    // The range runs from the first to the last grid cell, so it includes the
                    // spill-over days from the neighbouring months.
                    List<TalkMessageGroup> messageGroups = TalkMessageGroup.findWithRange(firstDate, lastDate);
                    List<Holiday> holidays = new ArrayList<>();
                    // Both regions enabled: query with no region filter. Only one enabled: that
                    // region. Neither: the list stays empty and no day is marked.
                    if (mCalendarSetting.isHolidayJapanEnabled() && mCalendarSetting.isHolidayTaiwanEnabled()) {
                        holidays = Holiday.findByStartAtAndEndtAt(firstDate.getTime(), lastDate.getTime());
                    } else if (mCalendarSetting.isHolidayJapanEnabled()) {
                        holidays = Holiday.findByStartAtAndEndtAt(firstDate.getTime(), lastDate.getTime(), Holiday.Region.JAPAN);
                    } else if (mCalendarSetting.isHolidayTaiwanEnabled()) {
                        holidays = Holiday.findByStartAtAndEndtAt(firstDate.getTime(), lastDate.getTime(), Holiday.Region.TAIWAN);
                    }
                    for (DateTime calDate : mAdapter.getDatetimeList()) {
                        boolean hasItem = false;
                        boolean isHoliday = false;
                        if (messageGroups.size() > 0) {
                            // Matches groups by a zero-padded date string. Example: 7 March 2020
                            // becomes "2020-03-07" and is compared with each group's getDate().
                            String date = String.format("%1$04d-%2$02d-%3$02d", calDate.getYear(), calDate.getMonth(), calDate.getDay());
                            for (TalkMessageGroup group : messageGroups) {
                                if (date.equals(group.getDate())) {
                                    hasItem = true;
                                    break;
                                }
                            }
                        }
                        // Only a holiday's start day is compared with the cell, so only that day
                        // is marked.
                        for (Holiday holiday : holidays) {
                            if (isSameDay(calDate, holiday.getStartAt())) {
                                isHoliday = true;
                                break;
                            }
                        }
                        hasItems.add(hasItem);
                        isHolidays.add(isHoliday);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The fragment may be gone, or the adapter may show another month, by the
                    // time loading ends; the results are then dropped.
                    if (getActivity() != null && !isDetached() && firstCell.equals(mAdapter.getDatetimeList().get(0))) {
                        mAdapter.setHasItem(hasItems);
                        mAdapter.setIsHolidays(isHolidays);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's child fragment manager through reflection.
        try {
            // Nulling the support Fragment's private child manager makes a later attach create a
            // fresh one. If the field cannot be found or set, the failure is rethrown unchecked
            // and detaching crashes.
            Field mChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            mChildFragmentManager.setAccessible(true);
            mChildFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog must be non-null here, so the fragment has to be shown as a dialog rather than
        // embedded in a layout.
        Dialog dialog = this.getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int dialogWidth = metrics.widthPixels * 1;
        lp.width = dialogWidth;
        // The width is the full screen width.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the calendar dialog theme and is pinned to the top of the screen,
        // centred horizontally.
        Dialog dialog = new Dialog(this.getActivity(), R.style.Theme_TimeLineCalendarDialog);
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return dialog;
    }

    public void setOnDateClickListener(TalkCalendarFragment.OnDateClickListener onDateClickListener) {
        this.mOnDateClickListener = onDateClickListener;
    }

    /**
     * Compares dates with the deprecated Date getters in the default time zone. Example: 7 March
     * 2020 gives getYear 120 (so 2020), getMonth 2 (so 3) and getDate 7.
     */
    private boolean isSameDay(DateTime calDatetime, Date date) {
        return calDatetime.getYear() == date.getYear() + 1900 &&
                calDatetime.getMonth() == date.getMonth() + 1 &&
                calDatetime.getDay() == date.getDate();
    }

    public interface OnDateClickListener {
        void onDateClick(Date date);
    }
    /**
     * Created in setupDateGridPages; moveToDateTime, prevMonth and nextMonth need it, so they only
     * work after the view exists.
     */
    private DatePageChangeListener mPageChangeListener;

    public class DatePageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 1000, which leaves room to page backward and, because 1000 % 4 == 0, lines up
         * with adapter 0 holding the current month.
         */
        private int mCurrentPage = 1000;
        private DateTime mCurrentDateTime;
        private ArrayList<TalkCalendarGridAdapter> mCalendarGridAdapters;

        public int getCurrentPage() {
            return this.mCurrentPage;
        }

        public void setCurrentDateTime(DateTime calendarDateTime) {
            this.mCurrentDateTime = calendarDateTime;
            // Also pushes the month into the fragment, which updates the title and arrows.
            TalkCalendarFragment.this.setCalendarDateTime(this.mCurrentDateTime);
        }

        public void setCalendarGridAdapters(ArrayList<TalkCalendarGridAdapter> calendarGridAdapters) {
            this.mCalendarGridAdapters = calendarGridAdapters;
        }

        private int getNext(int position) {
            return (position + 1) % NUMBER_OF_PAGES;
        }

        private int getPrevious(int position) {
            // Adds NUMBER_OF_PAGES before subtracting so the result is never negative. Example:
            // position 0 gives (0 + 4 - 1) % 4 = 3.
            return (position + NUMBER_OF_PAGES - 1) % NUMBER_OF_PAGES;
        }

        public int getCurrent(int position) {
            return position % NUMBER_OF_PAGES;
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Moves the shown month by exactly one step per call, so the pager is expected to change
         * by one page at a time. Only the adapter beyond the new page is retargeted; the others
         * already hold their months.
         */
        public void refreshAdapters(int position) {
            TalkCalendarGridAdapter currentAdapter = mCalendarGridAdapters.get(getCurrent(position));
            TalkCalendarGridAdapter prevAdapter = mCalendarGridAdapters.get(getPrevious(position));
            TalkCalendarGridAdapter nextAdapter = mCalendarGridAdapters.get(getNext(position));
            if (position == this.mCurrentPage) {
                // Same position means the month was reseeded, as by moveToDateTime, so all three
                // neighbouring adapters are set around it.
                currentAdapter.setAdapterDateTime(mCurrentDateTime);
                prevAdapter.setAdapterDateTime(mCurrentDateTime.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
                nextAdapter.setAdapterDateTime(mCurrentDateTime.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));

            } else if (position > this.mCurrentPage) {
                // Example: at 1001 showing April, moving to 1002 gives May and sets adapter 3
                // (1003 % 4) to June, replacing February.
                mCurrentDateTime = mCurrentDateTime.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
                nextAdapter.setAdapterDateTime(mCurrentDateTime.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));

            } else {
                // Backward case mirrors the forward one: the shown month goes back by one and the
                // adapter before the new page gets the month before that.
                mCurrentDateTime = mCurrentDateTime.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
                prevAdapter.setAdapterDateTime(mCurrentDateTime.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));

            }
            this.mCurrentPage = position;
        }

        /**
         * Keeps the adapters, the title, the shared day list and the marks in step with the
         * selected page, in that order.
         */
        public void onPageSelected(int position) {
            refreshAdapters(position);
            TalkCalendarFragment.this.setCalendarDateTime(this.mCurrentDateTime);
            TalkCalendarGridAdapter currentAdapter = mCalendarGridAdapters.get(position % NUMBER_OF_PAGES);
            // Cleared and refilled in place so every holder of this list object, including the
            // click listener, indexes the new page's days.
            mDateInMonthsList.clear();
            mDateInMonthsList.addAll(currentAdapter.getDatetimeList());
            if (handler != null) {
                // Each page visit starts a fresh load, so marks reflect the stored data at the
                // time the page is shown.
                handler.post(new UpdateItem(currentAdapter));
            }
        }
    }

    /**
     * Overrides the base class hook with a fixed screen label.
     */
    @Override
    protected String getGAScreenName() {
        return "日付検索";
    }
}
