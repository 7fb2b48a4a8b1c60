/*
 * Lists past memorial events for the user to pick from, with subclasses supplying the adapter and
 * the save action. Once the activity exists, it adds an add-anniversary footer and builds the
 * past-anniversary cache on a pool thread. It then loads events through fetchEvents and hands them
 * to setAnniversarySelectListAdapter on the UI thread. Tapping the footer opens event creation; a
 * returned event id triggers a cache rebuild when the event recurs, followed by a list reload. The
 * done button disables itself through mRequestStateListener and calls update, and that listener's
 * onRequestFinished re-enables it and closes the activity.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.cache.PastAnniversaryEventCache;

public abstract class AbstractAnniversarySelectListFragment extends BaseListFragment implements OnBackPressedListener, View.OnClickListener {
    /**
     * Set only in onCreateOptionsMenu, so it is null until the options menu has been built.
     */
    protected TextView mDoneText;

    /**
     * Created with the done button: onRequestStarted runs just before update, and
     * onRequestFinished re-enables the button and finishes the host activity.
     */
    protected RequestStateListener mRequestStateListener;
    /**
     * Request code matched in onActivityResult to recognise the return from event creation.
     */
    protected static final int REQUEST_CREATE_EVENT  = 1001;

    /**
     * Extra key read from the result Intent; a missing extra yields an event id of 0.
     */
    public static final String REQUEST_RESULT_EVENT_ID = "eventId";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.anniversary_select_list_title);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.couples_number104)));
        // Divider height is given in dp and converted to pixels, so 0.5dp stays a hairline on
        // every density.
        getListView().setDividerHeight(Utils.dp2px(getContext(), 0.5f));

        // onClick reacts only to R.id.item_add_anniversary, so a tap on this footer acts only if
        // its inflated root carries that id.
        TextView textView = (TextView)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_anniversary_select_footer, null, false);
        textView.setText("+ " + getContext().getString(R.string.anniversary_add_title));
        textView.setOnClickListener(this);
        getListView().addFooterView(textView);

        // キャッシュデータをもとにアダプタセット
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... params) {
                // init and then createCacheIn run in that order on a pool thread, and the events
                // are read only after the cache step has finished.
                PastAnniversaryEventCache eventCache = new PastAnniversaryEventCache();
                eventCache.init();
                eventCache.createCacheIn();
                return fetchEvents();
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                super.onPostExecute(events);
                // onPostExecute runs on the UI thread, which is where the adapter has to be set.
                setAnniversarySelectListAdapter(events);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Back closes the whole host activity instead of popping a fragment.
     */
    public void onBackPressed() {
        getFragmentActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_bar, menu);
        MenuItem badge = menu.findItem(R.id.badge);
        View target = badge.getActionView();
        mDoneText = (TextView) target.findViewById(R.id.item_save);
        mDoneText.setText(getString(R.string.positive_label));
        mRequestStateListener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                mDoneText.setEnabled(false);
            }

            @Override
            public void onRequestFinished() {
                mDoneText.setEnabled(true);
                getFragmentActivity().finish();
            }
        };

        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener exists only after the menu is built, hence the null check before
                // disabling the button.
                if(mRequestStateListener != null) mRequestStateListener.onRequestStarted();
                update();
            }
        });
    }

    @Override
    public void onClick(View view){
        int id = view.getId();
        switch (id) {
            case R.id.item_add_anniversary:
                Date date = new Date();
                // The current time becomes the preset date of the new event; the 1 is passed
                // through to createIntent unchanged.
                long selectedUnixTime = date.getTime();

                Intent intent = EventCreateActivity.createIntent(getFragmentActivity(), 1, selectedUnixTime);
                startActivityForResult(intent, REQUEST_CREATE_EVENT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CREATE_EVENT:
                // Any result with data is handled, because resultCode is not checked here.
                if(data != null) {
                    final long eventId = data.getLongExtra(REQUEST_RESULT_EVENT_ID, 0);
                    new AsyncTask<Void, Void, List<Event>>() {
                        @Override
                        protected List<Event> doInBackground(Void... params) {

                            // The created event is loaded only to decide whether its recurrence
                            // needs a cache; non-recurring events just trigger a reload.
                            Event event = Event.findByIdentity(eventId);
                            if(event.isRecurringEvent()) {
                                // キャッシュを生成し、リストを取得
                                PastAnniversaryEventCache anniversaryEventCache = new PastAnniversaryEventCache(eventId);
                                anniversaryEventCache.createCacheIn();
                            }
                            return fetchEvents();
                        }
                        @Override
                        protected void onPostExecute(List<Event> eventList) {
                            super.onPostExecute(eventList);
                            setAnniversarySelectListAdapter(eventList);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    /**
     * A null result from the store becomes an empty list, so callers always get a list. A
     * recurring event is kept only if it has no until date or starts before it, and only if a
     * memorial child exists; the child's start becomes childEventStartAt. For example, a recurring
     * event whose until date is earlier than its start is dropped. Non-recurring events copy their
     * own start into childEventStartAt.
     */
    protected List<Event> fetchEvents() {
        List<Event> eventDBList = Event.findPastMemorialEvent();
        if (eventDBList == null) eventDBList = new ArrayList<>();
        List<Event> eventList = new ArrayList<>();

        for (Event event : eventDBList) {
            if (event.isRecurringEvent()) {
                if (event.getRecurrenceUntil() == null || event.getStartAt().before(event.getRecurrenceUntil())) {
                    Event childEvent = Event.getMemorialChildEvent(event.getIdentity());
                    if (childEvent != null) {
                        event.setChildEventStartAt(childEvent.getStartAt());
                        eventList.add(event);
                    }
                }
            } else {
                event.setChildEventStartAt(event.getStartAt());
                eventList.add(event);
            }
        }
        return eventList;
    }

    /**
     * Called from the done button right after onRequestStarted.
     */
    protected abstract void update();
    /**
     * Receives the list from fetchEvents on the UI thread; it may be empty but is never null.
     */
    protected abstract void setAnniversarySelectListAdapter(List<Event> eventList);
}
