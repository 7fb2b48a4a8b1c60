/*
 * Lists upcoming events with a footer, an empty view that offers to add an event, and menu actions
 * for adding an event or opening the calendar. Data loads in two stages. initAdapter reads future
 * events and event channels from local storage on a background thread. fetchEvents then requests
 * fresh events and, when the request finishes, reads and filters the local data again.
 * excludedEvent drops events that start before today and events whose calendar is unsubscribed or
 * hides future plans. fetchEvents also runs on an events update broadcast while resumed, and
 * whenever a screen started with REQUEST_EVENT_LIST returns. mEvents, mEventChannelList,
 * mSelectedEvent and mIsListItemClickable are written by background tasks and read on the UI
 * thread.
 */
package jp.garrator.couples.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.history.EventListAdapter;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.calendar.CalendarActivity;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

public class EventListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared by the detail and create screens, so returning from either one triggers a refetch in
     * onActivityResult.
     */
    private static final int REQUEST_EVENT_LIST = 1001;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so broadcasts refresh
     * the list only while the fragment is resumed.
     */
    private GcmUpdateReceiver mGcmUpdateReceiver;
    private List<Event> mEvents;
    private EventListAdapter mAdapter;
    /**
     * The last tapped event; it is never cleared, so after the first tap every refresh calls
     * deleteTransientEventsIfNeeded on it.
     */
    private Event mSelectedEvent;
    private List<EventChannel> mEventChannelList;
    /**
     * Set false on a background thread during a refresh that follows a tap, and back to true in
     * onPostExecute; taps in between are ignored.
     */
    private boolean mIsListItemClickable = true;

    public static Fragment newInstance() { return new EventListFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.schedule_title);
        setHasOptionsMenu(true);
        // Any broadcast matching the filter set in onResume runs a full refetch.
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchEvents();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundResource(R.color.event_bg_color);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // footerの追加
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before setListAdapter, which ListView requires on older platform
        // versions; it also occupies the position after the last event, which onItemClick treats
        // as "add event".
        View footer = layoutInflater.inflate(R.layout.footer_event_list, null, false);
        getListView().addFooterView(footer);
        getListView().setFooterDividersEnabled(false);

        // The adapter is created once per fragment instance and reattached when the view is
        // recreated.
        if (mAdapter == null) {
            mAdapter = new EventListAdapter(getFragmentActivity(), new ArrayList<Event>());
        }
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setDivider(getResources().getDrawable(R.drawable.shape_list_bg_number14_divider));

        // The override below ignores the text and installs the no-schedule view as the list's
        // empty view.
        setEmptyText(null);

        // Loading starts only once the adapter is attached, because the async callbacks write into
        // mAdapter.
        initAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.EVENTS.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mGcmUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(mGcmUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_list_bar, menu);

        RelativeLayout toCalendarRelative = (RelativeLayout) menu.findItem(R.id.action_return_to_calendar).
                getActionView().findViewById(R.id.item_calendar_relative); // カレンダーボタンはtalk用にカスタマイズするがtalkプラン以外はアクションバーの背景色とおんなじにするが必要
        if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
            ThemeColorItem theme = ThemeColorHelper.getTheme(getFragmentActivity());
            toCalendarRelative.setBackgroundResource(theme.getDarkColorResId());
        }
        toCalendarRelative.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EVENT_LIST:
                // RESULT_OK is passed on as the host activity's result so its caller also sees a
                // change; the list is refetched whatever the result.
                if (resultCode == Activity.RESULT_OK) {
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                }
                fetchEvents();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentActivity().finish();//ホームが押された時だけ単体でActivityが離脱
                break;
            case R.id.action_plus_event:
                // A quick second tap is dropped and reported as unhandled.
                if (Utils.isDoubleClickEvent()) {
                    return false;
                }
                createNewEvent();
                break;
        }
        // Even after home finishes the activity, the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsListItemClickable) {
            // With 3 events the footer is position 3; 3 > 3 is false, so tapping the footer opens
            // the create screen instead of a detail.
            if (mAdapter.getCount() > position) {
                mSelectedEvent = mAdapter.getItem(position);
                Intent intent = EventDetailActivity.createIntent(getFragmentActivity(), mSelectedEvent);
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_EVENT_LIST);
            } else {
                createNewEvent();
            }
        }
    }

    /**
     * 非同期でDBから予定を取得し、画面上に表示する.<br />
     * 表示が完了した時点で非同期でWebAPIから最新の予定を取得する.
     */
    private void initAdapter() {
        // The list stays hidden until local data or the network result is ready.
        setListShown(false);
        // DBからの取得を非同期で行う
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mEvents = Event.findAllFutureEvent();//過去のイベントは除外して取ってくる
                mEventChannelList = EventChannel.findAll();
                excludedEvent();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The view can be gone by the time the background read finishes.
                if (getView() == null) {
                    return;
                }
                mAdapter.setEventChannel(mEventChannelList);
                // With no local events the list stays hidden until fetchEvents completes, so the
                // empty view is not shown before the network result.
                if (mEvents != null && !mEvents.isEmpty()) {
                    mAdapter.setItems(mEvents);
                    setListShown(true);
                }
                // イベントを取得する
                fetchEvents();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 新しい予定を取得する.
     */
    private void fetchEvents() {
        // Only completion matters here; partial results are ignored.
        Event.fetchEvents(getFragmentActivity(), new RequestHelper.OnFinishListener() {
            @Override
            public void onFinishPart(Object result) {
            }

            @Override
            public void onFinish() {
                // The request can finish after the fragment has left its activity.
                if (isDetached() || getActivity() == null) {
                    return;
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Transient events tied to the tapped event are deleted before the list is
                        // read again, and taps are blocked until onPostExecute.
                        if (mSelectedEvent != null) {
                            mIsListItemClickable = false;
                            // transient eventをDBから削除
                            mSelectedEvent.deleteTransientEventsIfNeeded();
                        }
                        mEvents = Event.findAllFutureEvent();//過去のイベントは除外して取ってくる。
                        mEventChannelList = EventChannel.findAll();
                        excludedEvent();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        if (getView() == null) {
                            return;
                        }
                        mAdapter.setEventChannel(mEventChannelList);
                        // A null result becomes an empty list, so the empty view appears rather
                        // than stale rows.
                        mAdapter.setItems(mEvents != null ? mEvents : new ArrayList<Event>());
                        setListShown(true);
                        mIsListItemClickable = true;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void error(CouplesError error) {
                // On failure the list is shown with whatever it already holds, which ends the
                // progress state.
                if (isDetached() || getActivity() == null) {
                    return;
                }
                // Leaves mIsListItemClickable unchanged.
                setListShown(true);
            }
        });
    }

    /**
     * Each call inflates a new no-schedule view and adds it to the list's parent, because
     * ListView's empty view must be in the hierarchy to be shown.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.include_no_schedule, null);
        TextView addEvent = getTv(v, R.id.include_no_schedule_add_event);
        addEvent.setOnClickListener(this);

        ViewParent p = getListView().getParent();
        if (p instanceof ViewGroup) {
            ((ViewGroup) p).addView(v);
        }
        getListView().setEmptyView(v);
    }

    /**
     * 新規のイベント作成画面へ遷移する.
     */
    private void createNewEvent() {
        // Passes the current time in milliseconds and uses the same request code as the detail
        // screen, so the list refetches on return.
        Intent intent = EventCreateActivity.createIntent(getFragmentActivity(), 0, new Date().getTime());
        getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_EVENT_LIST);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the calendar and finishes the host activity, so the calendar replaces this
            // list rather than stacking on it.
            case R.id.item_calendar_relative:
                startActivity(CalendarActivity.createIntent(getFragmentActivity()));
                getActivity().finish();
                break;
            case R.id.include_no_schedule_add_event:
                // Same action as createNewEvent, guarded against double taps.
                if (!Utils.isDoubleClickEvent()) {
                    Intent intentAddEvent = EventCreateActivity.createIntent(getFragmentActivity(), 0, new Date().getTime());
                    getFragmentActivity().startActivityFromFragment(this, intentAddEvent, REQUEST_EVENT_LIST);
                }
                break;
            default:
                break;
        }
    }

    /**
     * すでに終了済みのイベント(日付)と、表示しないカレンダーのイベントを排除する.
     */
    private void excludedEvent() {
        // If either list is missing, no events are filtered.
        if (mEvents == null || mEventChannelList == null) {
            return;
        }
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<Event> deleteEventList = new ArrayList<>();
        // 削除イベントを抽出
        for (Event mEvent : mEvents) {
            // ①現在日時よりも予定開始日(日単位)が過去の場合は削除イベントに格納。
            if (TimeHelper.getRoundedDay(new Date()) > TimeHelper.getRoundedDay(mEvent.getStartAt())) {
                deleteEventList.add(mEvent);
            // ②現在日時と予定開始日(日単位)の比較が予定中or未来の場合
                // ・カレンダーが購読中の場合、「未来の予定をカレンダーに表示する」がtrueであれば表示、falseならば削除
                // ・カレンダーが非購読の場合は表示しない
            } else if (mEvent.getCalendarId() != 0) {
                for (EventChannel eventChannel : mEventChannelList) {
                    if (mEvent.getCalendarId() == eventChannel.getIdentity()) {
                        if (eventChannel.isSubscribed()) {
                            if (!eventChannel.isDisplayFuturePlans()) {
                                deleteEventList.add(mEvent);
                            }
                        } else {
                            deleteEventList.add(mEvent);
                        }
                        // Only the first channel with a matching identity is considered.
                        break;
                    }
                }
            }
        }
        // 抽出されたイベントを除外する
        if (!deleteEventList.isEmpty()) {
            // removeAll matches through Event.equals, so every element equal to a collected event
            // is removed.
            mEvents.removeAll(deleteEventList);
        }
    }

    @Override
    protected String getGAScreenName() { return "予定一覧"; }

}
