/*
 * Shows anniversary events in a list, one recycled row per Event, with a "new" label on events the
 * user has not yet seen as reference and did not create. The field and body layout are set up
 * here, and the shared countdown part is handed to EventListAdapterDelegate through the
 * ViewHolderDelegate subclass.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.util.DateUtils;

public class AnniversaryListAdapter extends ArrayAdapter<Event> {

    private LayoutInflater mLayoutInflater;
    /**
     * The same list object passed to the superclass, so getEvents reflects items added or removed
     * through the adapter.
     */
    private List<Event> events;

    public AnniversaryListAdapter(Context context, List<Event> items) {
        // The resource id 0 is never inflated by the superclass because getView is overridden.
        super(context, 0, items);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.events = items;
    }

    public List<Event> getEvents() {
        return events;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Event event = getItem(position);
        ViewHolder holder;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.item_anniversary_list, null, false);
            holder = new ViewHolder();
            holder.newLabel = (ImageView) convertView.findViewById(R.id.item_anniversary_list_new);
            holder.eventTitle = (TextView) convertView.findViewById(R.id.item_anniversary_list_event_title);
            holder.eventDate = (TextView) convertView.findViewById(R.id.item_anniversary_list_event_date);
            // Lets the delegate bind its own views into the holder before the holder is stored as
            // the row's tag.
            EventListAdapterDelegate.init(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Referenced or self-created events hide the "new" label and use the white background. All
        // others show the label with the highlight background. Both branches run on every bind so
        // that a recycled row never keeps the previous event's state.
        if (event.isReference() || event.isFromMe()) {
            holder.newLabel.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.drw_btn_list_white);
        } else {
            holder.newLabel.setVisibility(View.VISIBLE);
            convertView.setBackgroundResource(R.drawable.drw_btn_list_couples_number14);
        }
        holder.eventTitle.setText(event.getEventTitle());
        holder.eventDate.setText(DateUtils.getYearMonthDay(event.getStartAt().getTime()));

        EventListAdapterDelegate.setLastDay(holder, event, getContext());
        return convertView;
    }

    public class ViewHolder extends ViewHolderDelegate {
        ImageView newLabel;
        TextView eventDate;
        TextView eventTitle;
    }
}
