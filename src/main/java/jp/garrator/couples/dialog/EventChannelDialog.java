/*
 * Shows one event channel in a dialog: its images, title, description, a subscribe-or-open button
 * and a short list of its events. The id read in onCreate selects the EventChannel that every
 * later step uses. onCreateView builds the views and an empty adapter, and onActivityCreated then
 * starts a background load whose result is appended to that adapter. Clicks go to onClick, which
 * either opens another activity or reports a subscription through the listener found in onAttach,
 * and each handled click dismisses the dialog.
 */
package jp.garrator.couples.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.ui.calendar.CalendarActivity;
import jp.garrator.couples.ui.calendar.EventChannelDetailActivity;
import jp.garrator.couples.util.DateUtils;

public class EventChannelDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Channel id taken from the arguments; it is passed both to the event query and to the
     * subscribe callback.
     */
    private long     mEventChannelId;
    private ListView mListView;


    public interface EventChannelDialogListener {
        void onSubscribeEventChannel(long channelId);
    }


    /**
     * With no target fragment, onAttach requires the hosting activity to implement
     * EventChannelDialogListener.
     */
    public static EventChannelDialog newInstance(long calendarId) {
        EventChannelDialog fragment = new EventChannelDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("jp.garrator.couples.CALENDAR_ID", calendarId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The target fragment takes precedence over the activity as the listener; request code 0 is
     * stored but not read here.
     */
    public static EventChannelDialog newInstance(long calendarId, Fragment targetFragment) {
        EventChannelDialog fragment = new EventChannelDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("jp.garrator.couples.CALENDAR_ID", calendarId);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    private EventChannelDialogListener mListener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is checked first, so a dialog built with one never falls back to the
        // activity.
        Fragment targetFragment = getTargetFragment();
        try {
            if (targetFragment != null) {
                mListener = (EventChannelDialogListener) targetFragment;
            } else {
                mListener = (EventChannelDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // Rethrows with a message naming the required interface; the original exception is not
            // attached as the cause.
            throw new ClassCastException("must be implemented EventChannelDialogListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventChannelId = getArguments().getLong("jp.garrator.couples.CALENDAR_ID");
        // mEventChannel is dereferenced in onCreateView and onClick without a check, so the id
        // must resolve to a stored channel.
        mEventChannel = EventChannel.findByIdentity(mEventChannelId);
    }

    private EventChannel        mEventChannel;
    private EventContentAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_eventchannel, container, false);

        ImageView coverImg = (ImageView)view.findViewById(R.id.dialog_fragment_eventchannel_cover);
        Glide.with(getActivity())
                .load(mEventChannel.getCoverImageUrl())
                .into(coverImg);

        ImageView iconImg = (ImageView)view.findViewById(R.id.dialog_fragment_eventchannel_icon);
        Glide.with(getActivity())
                .load(mEventChannel.getMediumIconImageUrl())
                .into(iconImg);

        ((TextView)view.findViewById(R.id.dialog_fragment_eventchannel_title)).setText(mEventChannel.getTitle());
        ((TextView)view.findViewById(R.id.dialog_fragment_eventchannel_description)).setText(mEventChannel.getDescription1());


        TextView addCalendarButton = (TextView)view.findViewById(R.id.dialog_fragment_eventchannel_calendar_button);
        // A subscribed channel gets a calendar icon and the show label; otherwise it gets an add
        // icon and the add label. Passing 0 for a side of setCompoundDrawablesWithIntrinsicBounds
        // leaves that side empty, so only the top icon appears.
        if (mEventChannel.isSubscribed()) {
            addCalendarButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_channel_calendar, 0, 0);
            addCalendarButton.setText(R.string.show_calendar);
        } else {
            addCalendarButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_channel_add, 0, 0);
            addCalendarButton.setText(R.string.add_calendar);
        }
        addCalendarButton.setOnClickListener(this);

        view.findViewById(R.id.dialog_fragment_eventchannel_description_button).setOnClickListener(this);

        // The adapter starts empty; rows appear only after fetchEvents finishes.
        mAdapter = new EventContentAdapter(getActivity(), new ArrayList<Event>());
        mListView = (ListView)view.findViewById(R.id.dialog_fragment_eventchannel_list);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mAdapter already exists when the load's onPostExecute
        // appends to it.
        fetchEvents(mEventChannelId);
    }

    private List<Event> mEvents;
    private void fetchEvents(final long calendarId) {
        // The query runs on a background thread, and onPostExecute runs on the main thread, where
        // the adapter may be changed. THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of waiting behind them.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The result goes through the field rather than the task's return value; 4 is
                // passed as the query's second argument.
                mEvents = Event.findExampleEvent(calendarId, 4);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null or empty result leaves the list empty. Otherwise addAll appends to what
                // the adapter already holds rather than replacing it.
                if (mEvents != null && !mEvents.isEmpty()) {
                    mAdapter.addAll(mEvents);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_fragment_eventchannel_calendar_button:
            {
                // isSubscribed is read again at click time. A subscribed channel opens the
                // calendar screen; otherwise the listener is asked to subscribe. Both branches
                // dismiss.
                if (mEventChannel.isSubscribed()) {
                    startActivity(CalendarActivity.createIntent(getActivity()));
                    dismiss();
                } else {
                    if (null != mListener) mListener.onSubscribeEventChannel(mEventChannelId);
                    dismiss();
                }
            }
            break;
        case R.id.dialog_fragment_eventchannel_description_button:
            {
                Intent intent = EventChannelDetailActivity.createIntent(getActivity(), mEventChannel.getIdentity());
                startActivity(intent);
                dismiss();
            }
            break;
        }
    }

    /**
     * Renders each Event as a date text and a title text. It passes layout id 0 to the superclass
     * because getView inflates its own layout.
     */
    private static class EventContentAdapter extends ArrayAdapter<Event> {

        public EventContentAdapter(Context context, List<Event> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventContentAdapter.ViewHolder viewHolder;
            // Each row is inflated once and then reused. The ViewHolder stored as its tag saves
            // repeating findViewById on recycled rows.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_eventchannel_dialog_list, null);
                viewHolder = new EventContentAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EventContentAdapter.ViewHolder) convertView.getTag();
            }
            Event event = getItem(position);
            // The start time in milliseconds is formatted by DateUtils.getMonthDay.
            String dateTime = DateUtils.getMonthDay(getContext(), event.getStartAt().getTime());
            viewHolder.date.setText(dateTime);
            viewHolder.title.setText(event.getEventTitle());
            return convertView;
        }

        private class ViewHolder {
            TextView date;
            TextView title;

            public ViewHolder(View view) {
                date = (TextView) view.findViewById(R.id.item_eventchannel_detail_list_date);
                title = (TextView) view.findViewById(R.id.item_eventchannel_detail_list_title);
            }
        }
    }
}
