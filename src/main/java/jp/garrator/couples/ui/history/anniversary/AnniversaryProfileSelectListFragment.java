/*
 * Lets the user choose which anniversary events are shown on the profile, and sends only the
 * choices that changed once the screen asks to update. Each time the list is set, the adapter is
 * refilled. The first list's flags are kept as the baseline that update compares against. Tapping
 * a row flips the event's flag in memory. Before opening the event-creation screen, the current
 * flags are saved so they can be put back on the events when the list is set again. update sends
 * one request per changed event and calls onRequestFinished on the request-state listener when
 * they are done.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;

public class AnniversaryProfileSelectListFragment
        extends AbstractAnniversarySelectListFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Becomes true after the first list has filled the baseline map, so later lists never
     * overwrite it.
     */
    private boolean isInitSetting = false;
    private ProfileAnniversaryAdapter mProfileAnniversaryAdapter;

    /**
     * Event identity to its showInProfile flag as first loaded. Written once and read by update to
     * find changes.
     */
    private Map<Long, Boolean> mInitShowInProfileEventMap = new HashMap <Long, Boolean>();
    /**
     * Event identity to the flag the user had set before leaving for the event-creation screen.
     * Cleared and refilled on each add-button press.
     */
    private Map<Long, Boolean> mShowInProfileCheckMap = new HashMap <Long, Boolean>();

    /**
     * プロフィール記念日選択画面のFragmentを使うときはこのメソッドを呼ぶ
     */
    public static AnniversaryProfileSelectListFragment newInstance() {
        return new AnniversaryProfileSelectListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Row taps come to onItemClick below, which is the only place a flag is toggled.
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
        // 記念日追加ボタンを押した時の処理
            case R.id.item_add_anniversary: {
                // Saves every row's current flag, because setting the list again can bring in
                // event objects with the flags they were loaded with.
                if (mProfileAnniversaryAdapter != null) {
                    mShowInProfileCheckMap.clear();
                    for (int i = 0; i < mProfileAnniversaryAdapter.getCount(); i++) {
                        Event event = mProfileAnniversaryAdapter.getItem(i);
                        mShowInProfileCheckMap.put(event.getIdentity(), event.showInProfile());
                    }
                }
                // The new event defaults to the current time in epoch milliseconds.
                Date today = new Date();
                long selectedUnixTime = today.getTime();
                Intent intent = EventCreateActivity.createIntent(
                        getFragmentActivity(),
                        1,
                        selectedUnixTime);
                startActivityForResult(intent, 1001);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void update() {
        // Collects events whose flag differs from the baseline. For example, an event first false
        // and now true is included, and one still false is not. An event missing from the baseline
        // is included only if it is now flagged.
        final List<Event> updateEvents = new ArrayList<>();
        if (mProfileAnniversaryAdapter != null) {
            for (int i = 0; i < mProfileAnniversaryAdapter.getCount(); i++) {
                Event event = mProfileAnniversaryAdapter.getItem(i);
                if (mInitShowInProfileEventMap.containsKey(event.getIdentity())) {
                    if (event.showInProfile() != mInitShowInProfileEventMap.get(event.getIdentity())) {
                        updateEvents.add(event);
                    }
                } else {
                    if (event.showInProfile()) {
                        updateEvents.add(event);
                    }
                }
            }
        }

        if (updateEvents.size() > 0) {
            // Holds one identity per pending request. For three changed events the queue starts at
            // size 3, each success removes one, and the third success empties it and reports the
            // finish.
            final LinkedBlockingQueue<Long> eventUpdateQueue = new LinkedBlockingQueue<Long>();
            for (Event updateEvent: updateEvents) {
                try {
                    eventUpdateQueue.put(updateEvent.getIdentity());
                } catch (InterruptedException e) {
                }
                updateEvent.update(getFragmentActivity(), null,
                        new RequestListener.SuccessListener<List<Event>>() {
                            @Override
                            public void onResponse(final List<Event> response) {
                                // poll removes any one entry, not the event's own identity. Only
                                // the count matters.
                                eventUpdateQueue.poll();
                                if (eventUpdateQueue.size() == 0 && mRequestStateListener != null) {
                                    mRequestStateListener.onRequestFinished();
                                }
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(final CouplesError error) {
                                // A failure reports the finish at once, whatever is still in the
                                // queue.
                                if (mRequestStateListener != null) {
                                    mRequestStateListener.onRequestFinished();
                                }
                            }
                        });

            }
        } else {
            // With nothing to send, the finish is reported right away so callers are not left
            // waiting.
            if (mRequestStateListener != null) {
                mRequestStateListener.onRequestFinished();
            }
        }
    }

    @Override
    protected void setAnniversarySelectListAdapter(final List<Event> eventList) {

        // The adapter is created once and then reused, so later calls only clear and refill it.
        if (mProfileAnniversaryAdapter != null) {
            mProfileAnniversaryAdapter.clear();
        } else {
            mProfileAnniversaryAdapter = new ProfileAnniversaryAdapter(getContext(),
                    new ArrayList <Event>());
        }

        // The baseline is taken from the first list only, before any saved check states are
        // applied below.
        if (isInitSetting == false) {
            for (Event event: eventList) {
                mInitShowInProfileEventMap.put(event.getIdentity(), event.showInProfile());
            }
            isInitSetting = true;
        }

        // リストを再設定したときに現在チェックしている状態を保持する
        if (mShowInProfileCheckMap.size() > 0) {
            // Events that were not in the list when the flags were saved keep their loaded flag.
            for (Event event: eventList) {
                if (mShowInProfileCheckMap.containsKey(event.getIdentity())) {
                    event.setShowInProfile(mShowInProfileCheckMap.get(event.getIdentity()));
                }
            }
        }

        // The adapter's backing list is the new ArrayList made above, so eventList itself is only
        // read.
        mProfileAnniversaryAdapter.addAll(eventList);
        setListAdapter(mProfileAnniversaryAdapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {

        // Toggles the flag on the event object itself, so update and the saved map both see the
        // change. notifyDataSetChanged redraws the checkbox.
        Event event = (Event) getListView().getItemAtPosition(position);
        event.setShowInProfile(!event.showInProfile());
        mProfileAnniversaryAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getGAScreenName() {
        // Screen name reported to analytics.
        return "プロフィール記念日選択画面";
    }

    /**
     * Renders one row per event: a checkbox that mirrors showInProfile, the title and the start
     * date.
     */
    public static class ProfileAnniversaryAdapter extends ArrayAdapter<Event> {
        private LayoutInflater mInflater;

        public ProfileAnniversaryAdapter(final Context context, final List<Event> eventList) {
            super(context, 0, eventList);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_anniversary_select_list,
                        null, false);

                holder = new ViewHolder();
                holder.anniversaryCheckBox =
                        (CheckBox) convertView.findViewById(R.id.item_anniversary_list_event_select_title);
                // Display-only: the checked state comes from the event in getView, and toggling
                // happens through the list's item click.
                holder.anniversaryCheckBox.setEnabled(false);
                holder.anniversaryEventTitleValue =
                        (TextView) convertView.findViewById(R.id.item_anniversary_list_event_select_title_value);
                holder.anniversaryEventStartAt =
                        (TextView) convertView.findViewById(R.id.item_anniversary_list_event_select_startat);
                convertView.setTag(holder);

            } else {
                // A recycled row reuses the holder stored in its tag, so findViewById runs only
                // when a row is first inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            final Event event  = getItem(position);

            holder.anniversaryEventTitleValue.setText(event.getEventTitle());
            holder.anniversaryCheckBox.setChecked(event.showInProfile());
            // The date is taken from getChildEventStartAt and formatted as year, month and day
            // through DateUtils.
            holder.anniversaryEventStartAt.setText(DateUtils.getYearMonthDay(event.getChildEventStartAt().getTime()));

            return convertView;
        }

        class ViewHolder {
            CheckBox anniversaryCheckBox;
            TextView anniversaryEventTitleValue;
            TextView anniversaryEventStartAt;
        }
    }
}
