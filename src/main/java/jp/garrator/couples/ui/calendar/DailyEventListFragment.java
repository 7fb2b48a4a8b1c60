/*
 * Shows the events of one selected day in a list, under a header that holds the date, holiday
 * names and weather; when no visible events remain, it shows a scrollable empty-day area that may
 * carry a promotional banner. The host activity supplies holidays, weather, event channels and
 * banners through the nested interfaces, which onAttach captures. After onActivityCreated calls
 * onReady, the host pushes data in with setEvents, setDateTime and refreshSettings. Calendar
 * settings load on a background thread, and holiday text appears only once they arrive. Tapping an
 * event opens its detail screen for a result, and an OK result is reported back through onEdit.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEventChannel;
import com.yuyakaido.android.couplescalendar.ui.CouplesCalendarFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.CalendarSetting;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventBanner;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.Weather;
import jp.garrator.couples.request.EventBannerActionRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.util.DateUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.joda.time.DateTime;

/**
 * Serves as the item-click listener for the event list and as the click listener for the three
 * banner layouts.
 */
public class DailyEventListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code for the event detail screen; onActivityResult matches on it to report edits.
     */
    private static final int REQUEST_EDIT_EVENT = 0;
    /**
     * Bundle key under which newInstance stores the day as a serialized DateTime, read back in
     * onActivityCreated.
     */
    private static final String ARGS_DATE_TIME = "ARGS_DATE_TIME";

    /**
     * Set only when the activity implements the interface, but onActivityCreated calls onReady on
     * it unconditionally, so the host must implement it.
     */
    private EditEventListener mEditEventListener;
    /**
     * setHoliday and setWeather call this holder directly, so the host is expected to implement it
     * too.
     */
    private HolidayAndWeatherHolder mHolidayAndWeatherHolder;
    /**
     * May stay null; setEventBanner then hides every banner layout and records no tracking.
     */
    private EventBannerHolder mEventBannerHolder;

    /**
     * Created in onActivityCreated; setEvents uses it, so events can only be pushed after onReady
     * has been signalled.
     */
    private CalendarScheduleAdapter mCalendarScheduleAdapter;

    private View mHeaderView;
    private TextView mDateTextView;
    private TextView mHolidayTextView;
    private TextView mWeatherTextView;
    /**
     * Added to the list only while events exist, and removed when the day is empty.
     */
    private View mFooterView;

    private ListView mListView;
    /**
     * Shown when no events remain after filtering; it contains the banner views.
     */
    private ScrollView mNoEventLayout;

    /**
     * Of the three banner layouts, setEventBanner makes at most one visible. The visible layout's
     * tag holds the EventBanner that onClick reads.
     */
    private View mBannerEventChannelLayout;
    private ImageView mBannerEventChannelImage;
    private TextView mBannerEventChannelTitle;
    private TextView mBannerEventChannelSubTitle;
    private View mBannerArticleDetailLayout;
    private ImageView mBannerArticleDetailImage;
    private TextView mBannerArticleDetailTitle;
    private TextView mBannerArticleDetailSubTitle;
    private View mBannerTrendLayout;
    private ImageView mBannerTrendImage;
    private TextView mBannerTrendTitle;
    private TextView mBannerTrendSubTitle;
    private TextView mBannerHeadline;

    /**
     * Stays null until refreshSettings finishes loading; until then, setHoliday does nothing.
     */
    private CalendarSetting mCalendarSetting;
    /**
     * Assigned by setDateTime. It is later passed to the adapter and reused by refreshSettings to
     * redraw the holiday.
     */
    private DateTime mSelectedDateTime;
    private CouplesCalendarFragment.EventChannelHolder mEventChannelHolder;
    /**
     * Gate for onItemClick, toggled by the host through setClickable.
     */
    private boolean mClickable = true;

    /**
     * Request codes for banner launches, which go through the activity's startActivityForResult.
     * The leading zeros make these octal literals, equal to 4, 5 and 6, so they never collide with
     * REQUEST_EDIT_EVENT (0).
     */
    private static final int REQUEST_GET_ACTIVITY = 004;
    private static final int REQUEST_GET_ARTICLE = 005;
    private static final int REQUEST_GET_TREND = 006;

    /**
     * The date travels in the arguments Bundle rather than a field, so the framework keeps it when
     * it recreates the fragment.
     */
    public static DailyEventListFragment newInstance(final DateTime dateTime) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_DATE_TIME, dateTime);

        DailyEventListFragment fragment = new DailyEventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each holder is captured independently; an activity that implements none of them leaves all
     * four fields null.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EditEventListener) {
            mEditEventListener = (EditEventListener) activity;
        }
        if (activity instanceof HolidayAndWeatherHolder) {
            mHolidayAndWeatherHolder = (HolidayAndWeatherHolder) activity;
        }
        if (activity instanceof CouplesCalendarFragment.EventChannelHolder) {
            mEventChannelHolder = (CouplesCalendarFragment.EventChannelHolder) activity;
        }
        if (activity instanceof EventBannerHolder) {
            mEventBannerHolder = (EventBannerHolder) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_event_list, container, false);
    }

    /**
     * refreshSettings starts first, but its onPostExecute is posted to the main thread and cannot
     * run until this method returns, so the header views bound below exist by then.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshSettings();

        mHeaderView = view.findViewById(R.id.header_daily_event);
        mDateTextView = (TextView) mHeaderView.findViewById(R.id.header_daily_event_list_date_text_view);
        mHolidayTextView = (TextView) mHeaderView.findViewById(R.id.header_daily_event_list_holiday_text_view);
        mWeatherTextView = (TextView) mHeaderView.findViewById(R.id.header_daily_event_list_weather_text_view);

        mListView = (ListView) view.findViewById(R.id.fragment_daily_event_list_list_view);
        // Inflated with no parent; the ListView supplies its layout params when the footer is
        // added.
        mFooterView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_schedule, null);

        mNoEventLayout = (ScrollView) view.findViewById(R.id.no_event_layout);
        // Each banner layout routes clicks to onClick, which dispatches on the view id.
        mBannerEventChannelLayout = getV(view, R.id.banner_event_channel_layout);
        mBannerEventChannelLayout.setOnClickListener(this);
        mBannerArticleDetailLayout = getV(view, R.id.banner_article_detail_layout);
        mBannerArticleDetailLayout.setOnClickListener(this);
        mBannerTrendLayout = getV(view, R.id.banner_trend_layout);
        mBannerTrendLayout.setOnClickListener(this);
        mBannerHeadline = getTv(view, R.id.banner_headline_text);
        mBannerEventChannelImage = getIv(view, R.id.banner_event_channel_image);
        mBannerEventChannelTitle = getTv(view, R.id.banner_event_channel_title);
        mBannerEventChannelSubTitle = getTv(view, R.id.banner_event_channel_sub_title);
        mBannerArticleDetailImage = getIv(view, R.id.banner_article_detail_image);
        mBannerArticleDetailTitle = getTv(view, R.id.banner_article_detail_title);
        mBannerArticleDetailSubTitle = getTv(view, R.id.banner_article_detail_sub_title);
        mBannerTrendImage = getIv(view, R.id.banner_trend_image);
        mBannerTrendTitle = getTv(view, R.id.banner_trend_title);
        mBannerTrendSubTitle = getTv(view, R.id.banner_trend_sub_title);

    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set date, weather
        DateTime dateTime = (DateTime) getArguments().getSerializable(ARGS_DATE_TIME);
        setDateTime(dateTime);
        setWeather(dateTime);

        // The adapter must exist before onReady, because the host's reaction is expected to be a
        // setEvents call.
        mCalendarScheduleAdapter = new CalendarScheduleAdapter(getActivity());
        mListView.setAdapter(mCalendarScheduleAdapter);
        mListView.setOnItemClickListener(this);

        mEditEventListener.onReady();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on; a cancelled detail screen triggers no reload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EDIT_EVENT:
                    if (mEditEventListener != null) {
                        mEditEventListener.onEdit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // While clicks are disabled, taps on rows do nothing. The footer was added as
        // non-selectable, so rows that reach here are events.
        if (mClickable) {
            Event event = (Event) parent.getItemAtPosition(position);
            startActivityForResult(EventDetailActivity.createIntent(getActivity(), event), REQUEST_EDIT_EVENT);
        }
    }

    @Override
    public void onClick(final View v) {
        // The tag read here is set by setEventBanner on whichever banner layout it shows.
        switch (v.getId()) {
            case R.id.banner_event_channel_layout:
            case R.id.banner_article_detail_layout:
            case R.id.banner_trend_layout:
                startActivityFromEventBanner((EventBanner) v.getTag());
                break;
            default:
                break;
        }
    }

    // setting情報更新
    public void refreshSettings() {
        new AsyncTask<Void, Void, CalendarSetting>() {

            @Override
            protected CalendarSetting doInBackground(final Void... params) {
                // Uses the application context, so the loaded settings hold no reference to the
                // activity.
                return new CalendarSetting(getFragmentActivity().getApplicationContext());
            }

            @Override
            protected void onPostExecute(final CalendarSetting calendarSetting) {
                super.onPostExecute(calendarSetting);
                // The fragment may have been detached during loading; in that case the result is
                // dropped and no views are touched.
                if (isAdded()) {
                    mCalendarSetting = calendarSetting;
                    setHoliday(mSelectedDateTime);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setClickable(final boolean isClickable) {
        mClickable = isClickable;
    }

    /**
     * Does nothing when the fragment is detached, and in that case mSelectedDateTime also stays at
     * its previous value.
     */
    public void setDateTime(final DateTime dateTime) {
        if (getActivity() != null) {
            mDateTextView.setText(DateUtils.getMonthDayWeek(getActivity(), dateTime.getMillis()));
            mSelectedDateTime = dateTime;
        }
    }

    /**
     * Mutates the caller's list in place: hidden events are removed and the rest are sorted. It
     * then fills the adapter and updates the header. Finally it switches between the list with its
     * footer and the empty-day layout with its banner.
     */
    public void setEvents(final List<Event> events, DateTime dateTime, CalendarActivity.TapType tapType) {
        List<CouplesCalendarEventChannel> eventChannels = null;

        if (mEventChannelHolder != null) {
            eventChannels = mEventChannelHolder.getAllEventChannels();
        }

        // 表示対象のEventを除外する
        List<Event> hideEventList = new ArrayList<>();
        for (Event event : events) {
            if ((event.getCalendarId() != 0) && eventChannels != null) {
                for (CouplesCalendarEventChannel eventChannel : eventChannels) {
                    if (event.getCalendarId() == eventChannel.getIdentity() && !eventChannel.isSubscribed()) {
                        hideEventList.add(event);
                        break;
                    }
                }
            }
        }
        // removeAll drops every element equal to any hidden event, so duplicates of a hidden event
        // go as well.
        if (!hideEventList.isEmpty()) {
            events.removeAll(hideEventList);
        }

        // 並び替え
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(final Event o1, final Event o2) {
                // Two nulls compare equal, and a null always sorts before a non-null event.
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }
                int result;
                // 1. "終日予定" > "通常の予定"の順
                result = compareBoolean(o1.isAllDay(), o2.isAllDay());
                if (result != 0) {
                    return result;
                }
                // 2. "開始時間の早い順"
                result = o1.getStartAt().compareTo(o2.getStartAt());
                if (result != 0) {
                    return result;
                }
                // 3. "イベント名での比較"
                result = o1.getEventTitle().compareTo(o2.getEventTitle());
                return result;
            }

            // true sorts before false
            private int compareBoolean(final boolean o1, final boolean o2) {
                return (o1 == o2) ? 0 : (o1 ? -1 : 1);
            }
        });

        // The adapter receives the filtered, sorted list. eventChannels may be null when no
        // channel holder is attached.
        mCalendarScheduleAdapter.clear();
        mCalendarScheduleAdapter.addAll(events);
        mCalendarScheduleAdapter.setEventChannel(eventChannels);
        // Passes the field set by setDateTime, not the dateTime argument of this call.
        mCalendarScheduleAdapter.setSelectedDateTime(mSelectedDateTime);
        mCalendarScheduleAdapter.notifyDataSetChanged();
        setHoliday(dateTime);
        setWeather(dateTime);
        // With no events left, the footer is removed, the empty-day area scrolls back to its top
        // and is shown, and the banner is shown or hidden according to I18nHelper.
        if (events.isEmpty()) {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterView);
            }
            mNoEventLayout.scrollTo(0, 0);
            mNoEventLayout.setVisibility(View.VISIBLE);
            if (I18nHelper.isEventBannerEnabled(getFragmentActivity())) {
                setEventBanner(dateTime, tapType);
            } else {
                hideEventBannerLayout();
            }
        } else {
            // The footer-count check keeps the footer from being added twice across repeated
            // calls.
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooterView, null, false);
            }
            mListView.setAdapter(mCalendarScheduleAdapter);
            mNoEventLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until settings have loaded. Otherwise it hides the label first, so a previous
     * day's holiday never lingers, then builds the label from the enabled regions.
     */
    public void setHoliday(final DateTime date) {
        if (mCalendarSetting == null) {
            return;
        }

        // 初期化
        mHolidayTextView.setVisibility(View.GONE);

        // 休日を取得
        String holidayName = "";
        // A null or empty list returns with the label already hidden.
        List<Holiday> holidays = mHolidayAndWeatherHolder.getHoliday(date);

        if (holidays == null || holidays.size() == 0) {
            return;
        }

        Holiday holidayJapan = null;
        Holiday holidayTaiwan = null;

        // When several holidays share a region, the last one in the list wins.
        for (Holiday holiday : holidays) {
            if (holiday.getRegion() == Holiday.Region.JAPAN) {
                holidayJapan = holiday;
            } else if (holiday.getRegion() == Holiday.Region.TAIWAN) {
                holidayTaiwan = holiday;
            }
        }

        // Under the Taiwan locale, the Taiwan name comes first and the Japan name is appended;
        // otherwise the order is reversed. The separator is added only when a first name exists.
        // Example: Taiwan locale, both regions enabled, both holidays present gives
        // "taiwanName，japanName".
        if (I18nHelper.isTaiwan(getActivity().getApplicationContext())) {
            if (mCalendarSetting.isHolidayTaiwanEnabled()) {  //台湾から表示
                if (holidayTaiwan != null) {
                    holidayName += holidayTaiwan.getName();
                }
            }

            if (mCalendarSetting.isHolidayJapanEnabled()) { //日本も表示
                if (holidayJapan != null) {
                    if (holidayName != "") {
                        holidayName += "，";
                    }
                    holidayName = holidayName + holidayJapan.getName();
                }
            }

        } else {
            if (mCalendarSetting.isHolidayJapanEnabled()) { // 日本から表示
                if (holidayJapan != null) {
                    holidayName += holidayJapan.getName();
                }
            }

            if (mCalendarSetting.isHolidayTaiwanEnabled()) { //台湾も表示
                if (holidayTaiwan != null) {
                    if (holidayName != "") {
                        holidayName += "，";
                    }
                    holidayName = holidayName + holidayTaiwan.getName();
                }
            }
        }

        // 休日がない場合は、ステイタス設定を省略
        if (holidayName.equals("")) {
            return;
        }

        // 休日を表示
        mHolidayTextView.setText(" - " + holidayName);
        mHolidayTextView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the label first and shows it again only when the holder has weather for the date and
     * the fragment is attached, since getResources needs the fragment to be attached.
     */
    public void setWeather(final DateTime date) {
        // 初期化
        mWeatherTextView.setVisibility(View.GONE);

        //forcast weather data =======
        Weather weather = mHolidayAndWeatherHolder.getWeather(date);
        if (weather != null && isAdded()) {
            // Builds an HTML string: the weather text, then the max temperature in one color, a
            // slash, the min temperature in blue, then the rain chance. Example: max 25, min 18,
            // rain 30 renders as "text 25℃ / 18℃ 30%", assuming unit_celsius is "℃". The resource
            // colors are inserted as integer text.
            Spanned weatherStatus = Html.fromHtml(weather.getWeatherStr() +
                    "　<font color=" + getResources().getColor(R.color.couples_number200) + ">" +
                    weather.getMaxTemperature() + getResources().getString(R.string.unit_celsius) + "</font>" +
                    " / " +
                    "<font color=" + getResources().getColor(R.color.calender_weather_blue) + ">" +
                    weather.getMinTemperature() + getResources().getString(R.string.unit_celsius) + "</font>　" +
                    String.valueOf(weather.getRainFallChance()) + "%"
            );
            mWeatherTextView.setText(weatherStatus);
            // Puts the weather type's icon on the left of the text.
            mWeatherTextView.setCompoundDrawablesWithIntrinsicBounds(weather.getWeatherType().getCalendarIconId(), 0, 0, 0);
            mWeatherTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First records how the empty day was reached, date tap or today button, with the date as unix
     * time; other tap types record nothing. It then fetches the banner and shows the layout
     * matching its target. This tracking happens even when no banner is available.
     */
    private void setEventBanner(DateTime dateTime, CalendarActivity.TapType tapType) {
        if (mEventBannerHolder != null) {

            switch (tapType) {
                case DATE_CLICK:
                    mEventBannerHolder.saveTrackingData(EventBannerActionRequest.EventBannerAction.TAP_NO_EVENT_DATE, Base.dateToUnixTime(dateTime.toDate()));
                    break;
                case TODAY_CLICK:
                    mEventBannerHolder.saveTrackingData(
                            EventBannerActionRequest.EventBannerAction.VIEW_NO_EVENT_DATE_FROM_TODAY_BUTTON, Base.dateToUnixTime(dateTime.toDate()));
                    break;
                default:
                    break;
            }

            EventBanner eventBanner = mEventBannerHolder.getEventBanner(dateTime);

            // A banner is shown only when it is non-null and has a known target; anything else
            // hides all banner views.
            if (eventBanner != null && eventBanner.getTargetType() != EventBanner.Target.UNKNOWN) {
                //　バナー表示OK
                mNoEventLayout.setVisibility(View.VISIBLE);
                // The headline is shown only when the banner has non-empty headline text.
                if (!TextUtils.isEmpty(eventBanner.getHeadline())) {
                    mBannerHeadline.setVisibility(View.VISIBLE);
                } else {
                    mBannerHeadline.setVisibility(View.GONE);
                }
                EventBanner.Target eventTarget = eventBanner.getTargetType();
                // For each target, the switch shows exactly one layout and tags it with the banner
                // so a click can launch it.
                switch (eventTarget) {
                    case EVENT_CHANNEL:
                        mBannerEventChannelLayout.setVisibility(View.VISIBLE);
                        mBannerArticleDetailLayout.setVisibility(View.GONE);
                        mBannerTrendLayout.setVisibility(View.GONE);
                        mBannerEventChannelLayout.setTag(eventBanner);

                        mBannerHeadline.setText(eventBanner.getHeadline());
                        // The event-channel thumbnail is cropped to a circle and requested with
                        // 100 as height and width. The article and trend thumbnails use 140 and no
                        // circular crop.
                        Glide.with(getFragmentActivity())
                                .load(getLoadImageUrl(eventBanner.getThumbnailImageUrl(), 100, 100))
                                .placeholder(R.color.image_placeholder_date)
                                .error(R.drawable.image_placeholder)
                                .centerCrop()
                                .bitmapTransform(new CropCircleTransformation(getFragmentActivity()))
                                .into(mBannerEventChannelImage);
                        mBannerEventChannelTitle.setText(eventBanner.getTitle());
                        mBannerEventChannelSubTitle.setText(eventBanner.getSubTitle());
                        break;
                    case ARTICLE_DETAIL:
                        mBannerEventChannelLayout.setVisibility(View.GONE);
                        mBannerArticleDetailLayout.setVisibility(View.VISIBLE);
                        mBannerTrendLayout.setVisibility(View.GONE);
                        mBannerArticleDetailLayout.setTag(eventBanner);

                        mBannerHeadline.setText(eventBanner.getHeadline());
                        Glide.with(getFragmentActivity())
                                .load(getLoadImageUrl(eventBanner.getThumbnailImageUrl(), 140, 140))
                                .placeholder(R.color.image_placeholder_date)
                                .error(R.drawable.image_placeholder)
                                .centerCrop()
                                .into(mBannerArticleDetailImage);
                        mBannerArticleDetailTitle.setText(eventBanner.getTitle());
                        mBannerArticleDetailSubTitle.setText(eventBanner.getSubTitle());
                        break;
                    case TREND_CATEGRY:
                        mBannerEventChannelLayout.setVisibility(View.GONE);
                        mBannerArticleDetailLayout.setVisibility(View.GONE);
                        mBannerTrendLayout.setVisibility(View.VISIBLE);
                        mBannerTrendLayout.setTag(eventBanner);

                        mBannerHeadline.setText(eventBanner.getHeadline());
                        Glide.with(getFragmentActivity())
                                .load(getLoadImageUrl(eventBanner.getThumbnailImageUrl(), 140, 140))
                                .placeholder(R.color.image_placeholder_date)
                                .error(R.drawable.image_placeholder)
                                .centerCrop()
                                .into(mBannerTrendImage);
                        mBannerTrendTitle.setText(eventBanner.getTitle());
                        mBannerTrendSubTitle.setText(eventBanner.getSubTitle());
                        break;
                    case UNKNOWN:
                        mBannerHeadline.setVisibility(View.GONE);
                        mBannerEventChannelLayout.setVisibility(View.GONE);
                        mBannerArticleDetailLayout.setVisibility(View.GONE);
                        mBannerTrendLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                // Tracking
                if (tapType != CalendarActivity.TapType.UNKNOWN) {
                    mEventBannerHolder.saveTrackingData(EventBannerActionRequest.EventBannerAction.VIEW_EVENT_BANNER, eventBanner.getIdentity());
                }
            } else {
                hideEventBannerLayout();
            }
        } else {
            hideEventBannerLayout();
        }
    }

    /**
     * Returns null for a null or empty URL. Otherwise it URL-encodes the thumbnail URL as UTF-8
     * and passes it, with height and width, to UrlHelper; if encoding throws, the raw URL is
     * returned.
     */
    private String getLoadImageUrl(String thumbUrl, int height, int width) {
        String imageFullUrl = null;
        if (TextUtils.isEmpty(thumbUrl)) {
            return imageFullUrl;
        } else {
            try {
                //urlのenoding
                String encodedUrl = URLEncoder.encode(thumbUrl, "UTF-8");
                //画像リサイズ取得
                imageFullUrl = UrlHelper.Image.getUrlWithCdn(encodedUrl, height, width);
            } catch (UnsupportedEncodingException e) {
                imageFullUrl = thumbUrl;
            }
        }
        return imageFullUrl;
    }

    /**
     * Maps the banner target to a request code; any other target leaves it at -1, and nothing is
     * launched. The ACTION_VIEW intent goes through the activity, so its result reaches the
     * activity rather than this fragment.
     */
    private void startActivityFromEventBanner(EventBanner eventBanner) {
        int requestCode = -1;
        switch (eventBanner.getTargetType()) {
            case EVENT_CHANNEL:
                requestCode = REQUEST_GET_ACTIVITY;
                break;
            case ARTICLE_DETAIL:
                requestCode = REQUEST_GET_ARTICLE;
                break;
            case TREND_CATEGRY:
                requestCode = REQUEST_GET_TREND;
                break;
            default:
                break;
        }
        if (requestCode != -1) {
            try {
                getFragmentActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(eventBanner.getTarget())), requestCode);
                // Tap tracking is saved only after the launch succeeds. When no app can handle the
                // URI, a toast is shown and nothing is tracked.
                if (mEventBannerHolder != null) {
                    mEventBannerHolder.saveTrackingData(EventBannerActionRequest.EventBannerAction.TAP_EVENT_BANNER, eventBanner.getIdentity());
                }
            } catch (ActivityNotFoundException e) {
                ToastHelper.shortMessage(getContext(), getString(R.string.application_not_found));
            }
        }
    }

    /**
     * Hides the headline and all three banner layouts, but leaves the visibility of the empty-day
     * area unchanged.
     */
    private void hideEventBannerLayout() {
        mBannerHeadline.setVisibility(View.GONE);
        mBannerEventChannelLayout.setVisibility(View.GONE);
        mBannerArticleDetailLayout.setVisibility(View.GONE);
        mBannerTrendLayout.setVisibility(View.GONE);
    }

    /**
     * onReady fires once the list adapter exists; onEdit fires when the event detail screen
     * returns RESULT_OK.
     */
    public interface EditEventListener {

        void onReady();

        void onEdit();
    }

    /**
     * The fragment calls only getWeather and getHoliday; hasWeather and isHoliday are part of the
     * contract but are not used here.
     */
    public interface HolidayAndWeatherHolder {

        Weather getWeather(final DateTime dateTime);

        boolean hasWeather(final Date date);

        List<Holiday> getHoliday(final DateTime date);

        boolean isHoliday(final Date date);
    }

    public interface EventBannerHolder {

        EventBanner getEventBanner(final DateTime dateTime);

        /**
         * optionValue holds the date as unix time for the no-event-date actions, or the banner
         * identity for banner view and tap actions.
         */
        void saveTrackingData(EventBannerActionRequest.EventBannerAction action, long optionValue);
    }
}
