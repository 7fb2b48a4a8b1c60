/*
 * Static helpers that bind an event row through a ViewHolderDelegate. init looks up the four views
 * and must run before setLastDay, which then shows either a today icon or a coloured day count.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.model.Event;

public class EventListAdapterDelegate {
    public static void init(ViewHolderDelegate holder, View convertView){
        holder.today = (ImageView) convertView.findViewById(R.id.item_event_list_today);
        holder.notToday = convertView.findViewById(R.id.item_event_list_not_today);
        holder.lastDate = (TextView) convertView.findViewById(R.id.item_event_list_last_date);
        holder.day = (TextView) convertView.findViewById(R.id.item_event_list_day);
    }

    public static void setLastDay(ViewHolderDelegate holder, Event event, Context context) {

        // This is the negated result of TimeHelper.getPassedDays for the start date, and the label
        // shows this value plus one.
        int lastDate = -TimeHelper.getPassedDays(event.getStartAt());

        String dateText = null;

        // Both views are reset first because the holder's views may have shown another event and
        // must not keep its visibility.
        holder.today.setVisibility(View.GONE);
        holder.notToday.setVisibility(View.VISIBLE);

        Date startAt = event.getStartAt();
        if  (DateUtils.isToday(startAt.getTime())) {
            holder.notToday.setVisibility(View.GONE);

            if (event.isMemorial()) {
                holder.today.setImageResource(R.drawable.icon_schedule_today_memory);
            } else {
                holder.today.setImageResource(R.drawable.icon_schedule_today_date);
            }

            holder.today.setVisibility(View.VISIBLE);
        } else {
            // Example: lastDate 3 shows "4" in couples_number200, while lastDate 7 shows "8" in
            // couples_number401.
            if (lastDate < 7) {
                holder.lastDate.setTextColor(context.getResources().getColor(R.color.couples_number200));
                holder.day.setTextColor(context.getResources().getColor(R.color.couples_number200));
            } else {
                holder.lastDate.setTextColor(context.getResources().getColor(R.color.couples_number401));
                holder.day.setTextColor(context.getResources().getColor(R.color.couples_number401));
            }

            dateText = String.valueOf(lastDate + 1);
        }

        // On the today branch dateText is still null, so the text is cleared while the icon is
        // shown.
        holder.lastDate.setText(dateText);
    }
}
