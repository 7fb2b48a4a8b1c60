/*
 * Lists a photo's comments, leaving out deleted ones, with the body linkified, a relative creation
 * time and an avatar of either the current user or their partner. The visible rows come from the
 * private filtered list mComments, which getItem and getCount read instead of ArrayAdapter's own
 * storage. setItems refilters, and add appends to the same list.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.DateUtils;

public class PhotoCommentAdapter extends ArrayAdapter<Comment> {

    private class ViewHolder {
        TextView text;
        TextView date;
        ImageView image;
    }

    private List<Comment> mComments;
    private LayoutInflater mLayoutInflater;

    private Myself mMyself;
    private User mPartner;

    public PhotoCommentAdapter(Context context, List<Comment> comments) {
        super(context, 0, comments);

        // The list given to super still includes deleted comments, but rows are drawn only from
        // this filtered copy.
        this.mComments = getEnableComment(comments);

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMyself = Myself.find();
        mPartner = User.findByIdentity(mMyself.getPartnerId());
    }

    /**
     * Builds a new list that keeps the original order; an empty input gives an empty list.
     */
    private List<Comment> getEnableComment(List<Comment> comments) {
        List<Comment> result = new ArrayList<Comment>();
        for ( Comment comment :  comments) {
            if ( !comment.isDeleted() ) {
                result.add(comment);
            }
        }

        return result;
    }

    public void setItems(List<Comment> comments) {
        this.mComments = getEnableComment(comments);
        notifyDataSetChanged();
    }

    @Override
    public Comment getItem(int position) {
        // Both this and getCount are overridden so that the position and count match the filtered
        // list.
        return mComments.get(position);
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if ( convertView == null ) {
            convertView = mLayoutInflater.inflate(R.layout.item_photo_comment, null, false);
            holder = new ViewHolder();

            holder.text = (TextView) convertView.findViewById(R.id.item_photo_comment_text);
            holder.date = (TextView) convertView.findViewById(R.id.item_photo_comment_date);
            holder.image = (ImageView) convertView.findViewById(R.id.item_photo_comment_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = getItem(position);

        holder.text.setText(comment.getBody());

        // Turns web URLs in the body into links tagged with the PHOTO_COMMENT source.
        ArticleLinkify.addLinks(LinkRequest.ActionFrom.PHOTO_COMMENT, holder.text, Linkify.WEB_URLS);

        Date commentCreatedAt = comment.getCreatedAt();
        String commentCreatedAtStr = DateUtils.howMuchTimeAgoFromNowText(getContext(), commentCreatedAt);
        holder.date.setText(commentCreatedAtStr);

        // Own comments show the current user's image and others show the partner's, both read from
        // the objects loaded in the constructor.
        if (comment.isFromMe()) {
            Glide.with(getContext()).load(mMyself.getImageUrl()).error(R.drawable.image_placeholder).centerCrop().into(holder.image);
        } else {
            Glide.with(getContext()).load(mPartner.getImageUrl()).error(R.drawable.image_placeholder).centerCrop().into(holder.image);
        }

        return convertView;
    }

    /**
     * Appends the comment to the displayed list as given, with no deleted check, and refreshes.
     */
    @Override
    public void add(Comment comment) {
        mComments.add(comment);
        notifyDataSetChanged();
    }
}
