/*
 * Shows a checkbox list for choosing which anniversary appears on the home screen, and saves the
 * choice. setAnniversarySelectListAdapter builds the rows: first a fixed entry with id 0 that
 * carries the associated date from Myself, then one row for each event passed in. Tapping a row
 * copies its id and date into two fields, and the adapter's getView reads the id field to decide
 * which rows show as checked. update() sends the chosen id and date to
 * Myself.updateHomeAnniversary and notifies mRequestStateListener whether the request succeeds or
 * fails.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Context;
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
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.CouplesError;

public class AnniversaryHomeSelectListFragment extends AbstractAnniversarySelectListFragment implements AdapterView.OnItemClickListener {
    private AnniversarySelectListAdapter mHomeAnniversaryAdapter;

    /**
     * The selected row's id. The value 0 stands for the fixed associated-date row, and the inner
     * adapter compares each row against this field.
     */
    private long mSelectEventId;
    private Date mSelectEventStartAt;

    public static AnniversaryHomeSelectListFragment newInstance() {
        return new AnniversaryHomeSelectListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(this);

        // The starting selection comes from the saved home anniversary, so the matching row shows
        // as checked when the list first binds.
        mSelectEventId = Myself.find().getHomeAnniversaryEventId();
        mSelectEventStartAt = Myself.find().getHomeAnniversaryStartAt();
    }

    @Override
    protected void update() {
        // When the id does not resolve to a non-recurring event, the stored date is replaced by
        // the start of the memorial child event. Otherwise the date picked from the row is kept.
        if (Event.findNotRecurringEvent(mSelectEventId) == null) {
            // 記念日の変更した場合は日付変更もする
            mSelectEventStartAt = Event.getMemorialChildEvent(mSelectEventId).getStartAt();
        }
        // The one-based-count flag is read back from Myself and passed on unchanged, so only the
        // event and date change.
        Myself.updateHomeAnniversary(getContext(), mSelectEventId, mSelectEventStartAt, Myself.find().isHomeAnniversaryOneBasedCount(),
                new RequestListener.SuccessListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> response) {
                        // Success and failure both notify the listener, which may be null.
                        if(mRequestStateListener != null) mRequestStateListener.onRequestFinished();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if(mRequestStateListener != null) mRequestStateListener.onRequestFinished();
                    }
                });
    }

    @Override
    protected void setAnniversarySelectListAdapter(List<Event> eventList) {
        List<EventItem> listItem = new ArrayList<>();

        // 基本の一件を登録する(主催提携日）
        listItem.add(new EventItem(getContext(), 0L, getString(R.string.event_default_associated), Myself.find().getAssociatedDate()));
        // Event rows show the child event's start date, which is also the date saved when that row
        // is picked.
        for (Event event :
                eventList) {
            listItem.add(
                    new EventItem(getContext(), event.getIdentity(), event.getEventTitle(), event.getChildEventStartAt())
            );
        }

        // 作成し直し
        if (mHomeAnniversaryAdapter != null) mHomeAnniversaryAdapter.clear();
        // A new adapter is built on every call, and the old one is cleared first.
        mHomeAnniversaryAdapter = new AnniversarySelectListAdapter(getContext(), listItem);
        setListAdapter(mHomeAnniversaryAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventItem eventItem = (EventItem) getListView().getItemAtPosition(position);
        // Tapping the row that is already selected does nothing. A new choice is held only in
        // memory here and is not sent until update() runs.
        if (mSelectEventId != eventItem.eventId) {
            mSelectEventId = eventItem.eventId;
            mSelectEventStartAt = eventItem.eventDate;

            // 再描画させる
            mHomeAnniversaryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getGAScreenName() {
        return "ホーム記念日選択画面";
    }

    /**
     * The date text is formatted once, when the item is built, so getView does not reformat it on
     * every bind.
     */
    private static class EventItem {
        private final long eventId;
        private final String eventName;
        private final Date eventDate;
        private final String eventDateStr;

        EventItem(Context context, long eventId, String name, Date startAt) {
            this.eventId = eventId;
            this.eventName = name;
            this.eventDate = startAt;
            this.eventDateStr = CalendarHelper.getStringFromDate(startAt, context.getString(R.string.date_yyyy_m_d_format));
        }
    }

    /**
     * Declared as an inner (non-static) class so that getView can read the enclosing fragment's
     * mSelectEventId.
     */
    public class AnniversarySelectListAdapter extends ArrayAdapter<EventItem> {
        private LayoutInflater mLayoutInflater;

        public AnniversarySelectListAdapter(Context context, List<EventItem> eventList) {
            super(context, 0, eventList);

            this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new view is inflated only when none is handed in, and its
            // ViewHolder is kept in the view's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_anniversary_select_list, null, false);

                holder = new ViewHolder();
                holder.anniversaryCheckBox = convertView.findViewById(R.id.item_anniversary_list_event_select_title);
                // The checkbox is disabled so that it only shows state; selection is handled by
                // onItemClick on the list.
                holder.anniversaryCheckBox.setEnabled(false);
                holder.anniversaryEventTitleValue = convertView.findViewById(R.id.item_anniversary_list_event_select_title_value);
                holder.anniversaryEventStartAt = convertView.findViewById(R.id.item_anniversary_list_event_select_startat);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // アイテムを取得
            EventItem eventItem = getItem(position);
            holder.anniversaryEventTitleValue.setText(eventItem.eventName);
            // The checked state is set on every bind, which clears any stale check left on a
            // recycled view.
            holder.anniversaryCheckBox.setChecked((mSelectEventId == eventItem.eventId));

            holder.anniversaryEventStartAt.setText(eventItem.eventDateStr);

            return convertView;
        }

        class ViewHolder {
            CheckBox anniversaryCheckBox;
            TextView anniversaryEventTitleValue;
            TextView anniversaryEventStartAt;
        }
    }
}
