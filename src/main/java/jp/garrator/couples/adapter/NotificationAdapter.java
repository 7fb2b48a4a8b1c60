/*
 * Shows Notification rows, each with an icon, its body, how long ago it was updated, and read or
 * unread styling. The icon comes from the notification's image URL or from a keyword in its
 * target, and profile notifications show the partner's image. The current user and their partner
 * are looked up once in the constructor. setNotifications replaces the whole list.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.view.RoundedImageView;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    private LayoutInflater mLayoutInflater;
    private Myself mMyself;
    private User mPartner;

    private Context mContext;

    public NotificationAdapter(Context context, List<Notification> notifications) {
        super(context, 0, notifications);

        mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The partner is looked up once here, so profile rows show the partner image as it was
        // when the adapter was built.
        mMyself = Myself.find();
        mPartner = User.findByIdentity(mMyself.getPartnerId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_notification, parent, false);
            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Notification notification = getItem(position);

        // Notification image
        holder.notifyImage.setVisibility(View.INVISIBLE);
        // The checks run in order, so an image URL wins, and otherwise the first keyword found in
        // the target decides. A target containing both "chats" and "events" gets the comment icon.
        // Settings, modal and unmatched targets all get the news icon.
        if (notification.hasImageUrl()) {
            // Case Image Url
            Glide.with(getContext()).load(notification.getImageUrl()).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("chats")) {
            // Case Chats
            Glide.with(getContext()).load(R.drawable.icon_notice_comment).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("questions")) {
            // Case Questions
            Glide.with(getContext()).load(R.drawable.icon_notice_qanda).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("events")) {
            // Case Events
            Glide.with(getContext()).load(R.drawable.icon_notice_calendar).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("profile")) {
            // Case Profile
            Glide.with(getContext()).load(mPartner.getImageUrl()).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("settings")) {
            // Case Settings
            Glide.with(getContext()).load(R.drawable.icon_notice_news).centerCrop().into(holder.notifyImage);
        } else if (notification.getTarget().contains("modal")) {
            // Case Modal
            Glide.with(getContext()).load(R.drawable.icon_notice_news).centerCrop().into(holder.notifyImage);
        } else {
            Glide.with(getContext()).load(R.drawable.icon_notice_news).centerCrop().into(holder.notifyImage);
        }
        // The image is hidden before the load starts and shown again once the Glide request is
        // set.
        holder.notifyImage.setVisibility(View.VISIBLE);

        holder.notifyBody.setText(notification.getBody());

        // Both branches restyle the row because a recycled view may carry the other state.
        if (notification.isRead()) {
            holder.showReadView(mContext);
        } else {
            holder.showUnreadView(mContext);
        }

        // The relative time shown is computed from the update time.
        Date createdAt = notification.getUpdatedAt();
        String createdAtStr = DateUtils.howMuchTimeAgoFromNowText(getContext(), createdAt);
        holder.notifyDate.setText(createdAtStr);

        return view;
    }

    /**
     * Replaces the current rows with the given list.
     */
    public void setNotifications(List<Notification> notifications) {
        clear();
        addAll(notifications);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public View            notifyView;
        public RoundedImageView notifyImage;
        public TextView        notifyBody;
        public TextView        notifyDate;
        public TextView        notifyUnread;

        public ViewHolder(View view) {
            notifyView = view;
            notifyImage = (RoundedImageView)view.findViewById(R.id.item_notify_img);
            notifyBody = (TextView)view.findViewById(R.id.item_notify_body);
            notifyDate = (TextView)view.findViewById(R.id.item_notify_date);
            notifyUnread = (TextView)view.findViewById(R.id.item_notify_unread);
        }

        /**
         * Read rows hide the unread marker, use the white list background and show the body in
         * normal weight.
         */
        public void showReadView(Context context) {
            notifyUnread.setVisibility(View.GONE);
            notifyView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.drw_btn_list_white));
            notifyBody.setTypeface(Typeface.DEFAULT);
        }

        public void showUnreadView(Context context) {
            notifyUnread.setVisibility(View.VISIBLE);

            // The marker takes the theme color unless the theme is talk-only, in which case it
            // uses couples_number200. Unread rows also get a tinted background and a bold body.
            if (!ThemeColorHelper.isThemeColorTalkOnly(context)) {
                ThemeColorItem themeColor = ThemeColorHelper.getTheme(context);
                notifyUnread.setTextColor(context.getResources().getColor(themeColor.getColorResId()));
            } else {
                notifyUnread.setTextColor(context.getResources().getColor(R.color.couples_number200));
            }
            notifyView.setBackgroundDrawable(context.getResources().getDrawable(R.color.couples_number008));
            notifyBody.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
