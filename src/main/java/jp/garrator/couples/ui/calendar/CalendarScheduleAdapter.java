/*
 * Fills each row of a day's schedule list from an Event: the title, a time label based on the
 * selected date, a colour swatch or channel icon, and profile icons showing who gets a reminder.
 * Rows are reused through a ViewHolder kept in the view's tag, so every bind sets each optional
 * view's visibility again instead of relying on what a previous row left. The time label compares
 * the event's start and end days with the date given to setSelectedDateTime; without that date, a
 * timed event shows the all-day text. Channel events find their icon through the list passed to
 * setEventChannel. The user's and partner's icon URLs are read once, when the adapter is built.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEventChannel;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.DateUtils;

import org.joda.time.DateTime;

public class CalendarScheduleAdapter extends ArrayAdapter<Event> {
    private LayoutInflater mLayoutInflater;
    /**
     * Day the list is showing. isStartDay and isEndDay compare against it and return false while
     * it is null.
     */
    private DateTime mSelectedDateTime;
    /**
     * Channels searched for the icon of an event whose calendar id is not 0. While this is null,
     * no channel icon is shown.
     */
    private List<CouplesCalendarEventChannel> mEventChannelList;

    /**
     * Profile image URLs, fixed at construction. Both stay null if no Myself is stored, and
     * partnerIconUrl also stays null when the partner's User is not found.
     */
    private String myIconUrl;
    private String partnerIconUrl;

    public CalendarScheduleAdapter(Context context) {
        // Starts with an empty list, so rows appear only once items are added through the
        // ArrayAdapter methods.
        super(context, 0, new ArrayList<Event>());

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Myself myself = Myself.find();
        if (myself != null) {
            final User partner = User.findByIdentity(myself.getPartnerId());
            myIconUrl = myself.getImageUrl();
            if (partner != null) {
                partnerIconUrl = partner.getImageUrl();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and looks up child views only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_calendar_schedule, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.schedule_item_event_start_time);
            viewHolder.endTime = (TextView) convertView.findViewById(R.id.schedule_item_event_end_time);
            viewHolder.title = (TextView) convertView.findViewById(R.id.schedule_item_text);
            viewHolder.eventColor = (ImageView) convertView.findViewById(R.id.schedule_item_event_color);
            viewHolder.eventChannelIcon = (ImageView) convertView.findViewById(R.id.schedule_item_event_channel_icon);
            viewHolder.iconRight = (ImageView) convertView.findViewById(R.id.schedule_icon_right);
            viewHolder.iconLeft = (ImageView) convertView.findViewById(R.id.schedule_icon_left);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Event item = getItem(position);
        viewHolder.title.setText(item.getEventTitle());

        // An event without a start time shows neither time label.
        if (item.getStartAt() != null) {
            if (item.isAllDay()) {
                viewHolder.startTime.setVisibility(View.VISIBLE);
                viewHolder.endTime.setVisibility(View.GONE);
                viewHolder.startTime.setText(R.string.event_all_day);
            } else {
                viewHolder.startTime.setVisibility(View.VISIBLE);
                viewHolder.endTime.setVisibility(View.VISIBLE);
                // Timed events are labelled relative to the selected day. Starting that day but
                // ending later gives "start~". Neither starting nor ending that day, as on a
                // middle day of a multi-day event, shows the all-day text. Ending that day gives
                // "~end". Otherwise the start and "~end" go in the two labels.
                if (isStartDay(item) && !isEndDay(item)) {
                    viewHolder.startTime.setText(TimeHelper.getCalendarScheduleTime(item.getStartAt()) + "~");
                    viewHolder.endTime.setVisibility(View.GONE);
                } else if (!isStartDay(item) && !isEndDay(item)) {
                    viewHolder.startTime.setText(R.string.event_all_day);
                    viewHolder.endTime.setVisibility(View.GONE);
                } else if (!isStartDay(item) && isEndDay(item)) {
                    viewHolder.startTime.setText("~" + TimeHelper.getCalendarScheduleTime(item.getEndAt()));
                    viewHolder.endTime.setVisibility(View.GONE);
                } else {
                    viewHolder.startTime.setText(TimeHelper.getCalendarScheduleTime(item.getStartAt()));
                    viewHolder.endTime.setText("~" + TimeHelper.getCalendarScheduleTime(item.getEndAt()));
                }
            }
        } else {
            viewHolder.startTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
        }

        setEventIcon(viewHolder, item);
        setProfIcon(viewHolder, item);

        return convertView;
    }

    public void setEventChannel(List<CouplesCalendarEventChannel> eventChannelList) {
        mEventChannelList = eventChannelList;
    }

    public void setSelectedDateTime(DateTime dateTime) {
        mSelectedDateTime = dateTime;
    }

    private void setEventIcon(ViewHolder viewHolder, Event item) {
        // Both indicators are hidden first, so a recycled row never keeps the other kind's view.
        viewHolder.eventColor.setVisibility(View.GONE);
        viewHolder.eventChannelIcon.setVisibility(View.GONE);
        // Events with calendar id 0 get a colour swatch from their colour id; any other id is
        // looked up among the event channels.
        if (item.getCalendarId() == 0) {
            final CalendarColorItem colorItem = CalendarColorItem.valueOf(item.getEventColorId());
            // When valueOf gives null for the colour id, the fallback goes by kind: memorial days
            // are light green and other schedules orange.
            if (colorItem != null) {
                viewHolder.eventColor.setImageResource(colorItem.getDrawableResId());
            } else {
                if (item.isMemorial()) {
                    //記念日
                    viewHolder.eventColor.setImageResource(CalendarColorItem.LIGHT_GREEN.getDrawableResId());
                } else {
                    //スケジュール
                    viewHolder.eventColor.setImageResource(CalendarColorItem.ORANGE.getDrawableResId());
                }
            }
            viewHolder.eventColor.setVisibility(View.VISIBLE);
        } else {
            //イベントアイコン
            String eventIconUrl = null;
            if (mEventChannelList != null) {
                // The loop does not stop at a match, so if several channels share the id, the URL
                // of the last one is used.
                for (CouplesCalendarEventChannel eventChannel : mEventChannelList) {
                    if (eventChannel.getIdentity() == item.getCalendarId()) {
                        eventIconUrl = eventChannel.getMediumIconImageUrl();
                    }
                }
            }
            // With no matching channel, both indicators stay hidden.
            if (eventIconUrl != null) {
                Glide.with(getContext())
                        .load(eventIconUrl)
                        .error(R.drawable.image_placeholder)
                        .fitCenter()
                        .into(viewHolder.eventChannelIcon);
                viewHolder.eventChannelIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setProfIcon(ViewHolder viewHolder, Event item) {
        // INVISIBLE keeps the space the icons take, unlike GONE.
        viewHolder.iconLeft.setVisibility(View.INVISIBLE);
        viewHolder.iconRight.setVisibility(View.INVISIBLE);
        // If only one person gets a reminder, that person's icon goes in the right slot. If both
        // do, the user's icon is on the left and the partner's on the right. If neither does, both
        // slots stay hidden.
        if (item.isEventReminderToMe() && !item.isEventReminderToPartner()) {
            //自分
            Glide.with(getContext())
                    .load(myIconUrl)
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.iconRight);
            viewHolder.iconRight.setVisibility(View.VISIBLE);
        } else if (!item.isEventReminderToMe() && item.isEventReminderToPartner()) {
            //パートナー
            Glide.with(getContext())
                    .load(partnerIconUrl)
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.iconRight);
            viewHolder.iconRight.setVisibility(View.VISIBLE);
        } else if (item.isEventReminderToMe() && item.isEventReminderToPartner()) {
            Glide.with(getContext())
                    .load(myIconUrl)
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.iconLeft);
            Glide.with(getContext())
                    .load(partnerIconUrl)
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.iconRight);
            viewHolder.iconLeft.setVisibility(View.VISIBLE);
            viewHolder.iconRight.setVisibility(View.VISIBLE);
        }
    }

    private boolean isStartDay(Event item) {
        // Returns false when the item or the selected date is missing; otherwise it compares the
        // start with the selected date.
        return item != null && mSelectedDateTime != null
                ? DateUtils.isSameDay(item.getStartAt(), mSelectedDateTime.toDate()) : false;//選択中の開始日時と同じ日かどうか
    }

    private boolean isEndDay(Event item) {
        return item != null && mSelectedDateTime != null
                ? DateUtils.isSameDay(item.getEndAt(), mSelectedDateTime.toDate()) : false;// 選択中の終了日時と同じ日かどうか

    }

    /**
     * Cached child views of one row, stored in the row's tag.
     */
    private static class ViewHolder {
        public TextView startTime;
        public TextView endTime;
        public TextView title;
        public ImageView eventColor;
        public ImageView eventChannelIcon;
        public ImageView iconRight;
        public ImageView iconLeft;
    }
}
