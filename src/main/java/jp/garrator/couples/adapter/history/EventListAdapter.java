/*
 * Shows events as list rows with an icon, a new-label marker, a title, a start date and a last-day
 * part filled by EventListAdapterDelegate. Rows are read from the adapter's own mEvents reference,
 * and getCount and getItem are overridden so that setItems can swap that reference.
 * setEventChannel supplies the channels whose icon URLs are used for events tied to a calendar id.
 * Each row's background and label depend on whether the event is a reference and whether it is
 * from me.
 */
package jp.garrator.couples.adapter.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.EventListAdapterDelegate;
import jp.garrator.couples.adapter.ViewHolderDelegate;
import jp.garrator.couples.item.EventType;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.util.DateUtils;

public class EventListAdapter extends ArrayAdapter<Event> {

    /**
     * getCount and getItem read this list rather than the superclass's storage; at first it is the
     * very list passed to super.
     */
    private List<Event> mEvents;
    private LayoutInflater mInflater;
    /**
     * Null until setEventChannel is called; the channel lookup in getView is then skipped.
     */
    private List<EventChannel> mEventChannelList;

    public EventListAdapter(Context context, List<Event> events) {
        super(context, 0, events);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEvents = events;
    }

    public void setItems(List<Event> items) {
        // clear() empties the list the superclass holds, which is the one given to the
        // constructor. Afterward only a copy of the new items, taken before clear(), is read.
        List<Event> newItems = new ArrayList<>(items);
        clear();
        mEvents = newItems;
        notifyDataSetChanged();
    }

    /**
     * Stored without calling notifyDataSetChanged, so rows already on screen pick up the new icons
     * only when they are rebound.
     */
    public void setEventChannel(List<EventChannel> eventChannelList) {
        mEventChannelList = eventChannelList;
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Event getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Event event = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_event_list, null, false);
            holder = new ViewHolder();
            holder.userIcon = (ImageView) convertView.findViewById(R.id.item_event_list_icon);
            holder.newLabel = (ImageView) convertView.findViewById(R.id.item_event_list_new);
            holder.eventTitle = (TextView) convertView.findViewById(R.id.item_event_list_event_title);
            holder.eventDate = (TextView) convertView.findViewById(R.id.item_event_list_event_date);
            // The same holder is later passed to setLastDay, so it is handed to the delegate
            // before being stored in the tag.
            EventListAdapterDelegate.init(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView userIcon = holder.userIcon;
        ImageView newLabel = holder.newLabel;

        // Non-reference events get the colored background, with the label shown only when not from
        // me; reference events get the white background and no label. Both branches set visibility
        // and background because recycled rows keep the previous row's state.
        if (!event.isReference()) {
            if (event.isFromMe()) {
                newLabel.setVisibility(View.GONE);
            } else {
                newLabel.setVisibility(View.VISIBLE);
            }
            convertView.setBackgroundResource(R.drawable.drw_btn_list_couples_number14);
        } else {
            newLabel.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.drw_btn_list_white);
        }

        // Calendar id 0 selects a bundled drawable, the memorial icon or the default event-type
        // icon; any other id takes the icon URL of the channel with that identity.
        if (event.getCalendarId() == 0) {
            if (event.isMemorial()) {
                Glide.with(getContext()).load(R.drawable.icon_schedule_memory)
                        .error(R.drawable.image_placeholder)
                        .fitCenter()
                        .into(userIcon);
            } else {
                Glide.with(getContext()).load(EventType.DEFAULT.getIcon60Id())
                        .error(R.drawable.image_placeholder)
                        .fitCenter()
                        .into(userIcon);
            }
        } else {
            String mediumIconImageUrl = null;
            if (mEventChannelList != null) {
                // The loop does not stop at a match, so if several channels share the id the last
                // one wins; with no match the URL stays null.
                for (EventChannel eventChannel : mEventChannelList) {
                    if (eventChannel.getIdentity() == event.getCalendarId()) {
                        mediumIconImageUrl = eventChannel.getMediumIconImageUrl();
                    }
                }
            }
            Glide.with(getContext()).load(mediumIconImageUrl)
                    .error(R.drawable.image_placeholder)
                    .fitCenter()
                    .into(userIcon);
        }

        holder.eventTitle.setText(event.getEventTitle());
        // getStartAt must not return null here, since getTime is called on it.
        holder.eventDate.setText(DateUtils.getYearMonthDay(event.getStartAt().getTime()));

        EventListAdapterDelegate.setLastDay(holder, event, getContext());

        return convertView;
    }

    private class ViewHolder extends ViewHolderDelegate {
        ImageView userIcon;
        ImageView newLabel;
        TextView eventTitle;
        TextView eventDate;
    }
}
