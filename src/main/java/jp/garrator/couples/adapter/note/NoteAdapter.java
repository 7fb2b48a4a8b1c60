package jp.garrator.couples.adapter.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.DateUtils;

/**
 * List adapter for notes. The constructor passes no items, so rows come from items added later
 * through ArrayAdapter.
 */
public class NoteAdapter extends ArrayAdapter<Note> {
    private LayoutInflater mInflater;
    private Myself mMyself;
    private User mPartner;

    private static class ViewHolder {
        public TextView count;
        public TextView date;
        public ImageView icon;
        public ImageView isNew;
        public TextView title;
        public View view;
        public View countContainer;
    }

    /**
     * This adapter would show notes to user.
     * @param context
     */
    public NoteAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Myself and the partner are read once here, so later changes are not seen. If Myself is
        // null, the partner stays null too.
        mMyself = Myself.find();
        if (mMyself != null) {
            mPartner = User.findByIdentity(mMyself.getPartnerId());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View targetView = convertView;
        ViewHolder holder;
        // A new row looks up its child views once and keeps them in a ViewHolder stored as the
        // tag. Recycled rows reuse that holder.
        if (targetView == null) {
            targetView = mInflater.inflate(R.layout.item_note_list, null, false);
            TextView title = (TextView)targetView.findViewById(R.id.item_note_list_title);
            TextView date = (TextView)targetView.findViewById(R.id.item_note_list_date);
            ImageView icon = (ImageView)targetView.findViewById(R.id.item_note_list_icon);
            ImageView isNew = (ImageView)targetView.findViewById(R.id.item_note_list_is_new);
            TextView count = (TextView)targetView.findViewById(R.id.item_note_list_count);
            View countContainer = targetView.findViewById(R.id.item_note_list_count_container);

            // For performance.
            holder = new ViewHolder();
            holder.view = targetView;
            holder.title = title;
            holder.date = date;
            holder.icon = icon;
            holder.isNew = isNew;
            holder.count = count;
            holder.countContainer = countContainer;
            targetView.setTag(holder);
        } else {    // use cache
            holder = (ViewHolder)targetView.getTag();
        }

        // The row may be recycled from another note, so every field below is set on every branch.
        Note note = getItem(position);
        holder.title.setText(note.getTitle());
        holder.date.setText(
                DateUtils.getYearMonthDayHourSecond(
                        getContext(),
                        note.getUpdatedAt().getTime()
                )
        );

        // Sets icon
        String url;
        // The icon is the sender's image: your own for notes from you, the partner's otherwise.
        if (note.isFromMe()) {
            url = mMyself.getImageUrl();
        } else {
            url = mPartner.getImageUrl();
        }
        Glide.with(getContext())
            .load(url)
            .centerCrop()
            .placeholder(R.color.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(holder.icon);

        // isNew icon
        if (note.isRead()) {
            // Only unread notes from the partner get the highlighted background and the new mark.
            // Read notes and your own notes get white with no mark.
            holder.view.setBackgroundDrawable(
                    getContext().getResources().
                            getDrawable(R.drawable.drw_btn_list_white)
            );
            holder.isNew.setVisibility(View.GONE);
        } else {
            if (note.isFromMe()) {
                holder.view.setBackgroundDrawable(
                        getContext().getResources().
                                getDrawable(R.drawable.drw_btn_list_white)
                );
                holder.isNew.setVisibility(View.GONE);
            } else {
                holder.view.setBackgroundDrawable(
                        getContext().getResources().
                                getDrawable(R.drawable.drw_btn_list_default_color)
                );
                holder.isNew.setVisibility(View.VISIBLE);
            }
        }

        // Sets Count
        if (note.hasPosts()) {
            holder.countContainer.setVisibility(View.VISIBLE);
            // The count is followed by the status_count string, e.g. 3 becomes "3" plus that
            // suffix.
            holder.count.setText(note.getCount() + getContext().getString(R.string.status_count));
        } else {
            holder.countContainer.setVisibility(View.GONE);
        }
        return targetView;
    }
}
