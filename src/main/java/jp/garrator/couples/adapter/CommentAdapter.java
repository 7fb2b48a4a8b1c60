/*
 * Lists the comments on an item, hiding deleted ones, with each row showing the body with links, a
 * relative time, the author's profile image and an optional thumbnail for the first link. The
 * superclass gets the raw list, but getItem, getCount and add all use the filtered mComments, so
 * display goes only through that list. The current user and partner are looked up once at
 * construction, and their image URLs pick each row's picture. setItems replaces the list, filters
 * and sorts it by creation time, then refreshes the view.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.view.ListCommentWithURLThumbView;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private List<Comment> mComments;
    private LayoutInflater mLayoutInflater;
    private Myself mMyself;
    private User mPartner;
    private ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener mListCommentURLThumbTextViewListener;
    /**
     * Passed to ArticleLinkify so that links tapped in comment text are tagged with the screen
     * they came from.
     */
    private final LinkRequest.ActionFrom mActionFrom;

    public CommentAdapter(Context context, List<Comment> items, LinkRequest.ActionFrom actionFrom) {
        super(context, 0, items);
        // The constructor filters but does not sort, so the initial order is the caller's. Only
        // setItems sorts.
        mComments = getEnableComment(items);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMyself = Myself.find();
        // Resolved once here, so a partner change after construction is not reflected until a new
        // adapter is made.
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        mActionFrom = actionFrom;
    }

    /**
     * Builds a new list, so later adds to mComments never touch the caller's list. An empty input
     * gives an empty list.
     */
    private List<Comment> getEnableComment(List<Comment> comments) {
        List<Comment> result = new ArrayList<>();
        for (Comment comment : comments) {
            if (!comment.isDeleted()) {
                result.add(comment);
            }
        }
        return result;
    }

    public void setItems(List<Comment> items) {
        mComments = getEnableComment(items);
        // Oldest first. For example, creation times 100 and 200 compare to -1, so the comment at
        // 100 comes before the one at 200.
        Collections.sort(mComments, new Comparator<Comment>() {
            @Override
            public int compare(Comment lhs, Comment rhs) {
                long l = lhs.getCreatedAt().getTime();
                long r = rhs.getCreatedAt().getTime();
                if (l > r) {
                    return 1;
                } else if (l == r) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        notifyDataSetChanged();
    }

    public void setListener(ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener listener) {
        mListCommentURLThumbTextViewListener = listener;
    }

    @Override
    public Comment getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.item_comment, null, false);
            holder = new ViewHolder();
            holder.commentText = (TextView) convertView.findViewById(R.id.item_comment_text);
            holder.commentDate = (TextView) convertView.findViewById(R.id.item_comment_date);
            holder.commentImage = (ImageView) convertView.findViewById(R.id.item_comment_image);
            holder.commentUrlThumb = (ListCommentWithURLThumbView) convertView.findViewById(R.id.list_comment_url_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Comment comment = getItem(position);
        holder.commentText.setText(comment.getBody());
        ArticleLinkify.addLinks(mActionFrom, holder.commentText, 1);
        holder.commentDate.setText(DateUtils.howMuchTimeAgoFromNowText(getContext(), comment.getCreatedAt()));
        if (comment.isFromMe()) {
            displayProfileImage(mMyself.getImageUrl(), holder.commentImage);
        } else {
            displayProfileImage(mPartner.getImageUrl(), holder.commentImage);
        }
        // Hidden on every bind so that a recycled row does not keep the previous comment's
        // thumbnail. Only the first link is shown, and only when Link.canDisplayLink accepts it.
        holder.commentUrlThumb.setVisibility(View.GONE);
        List<Link> linkList = comment.getLinkList();
        if (null != linkList && 0 < linkList.size()) {
            final Link link = linkList.get(0);
            if (null != link && Link.canDisplayLink(link)) {
                holder.commentUrlThumb.setLink(link);
                holder.commentUrlThumb.setVisibility(View.VISIBLE);
                holder.commentUrlThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListCommentURLThumbTextViewListener) {
                            mListCommentURLThumbTextViewListener.onLinkClick(link);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public void add(Comment object) {
        mComments.add(object);
        notifyDataSetChanged();
    }

    private void displayProfileImage(String url, ImageView profileImage) {
        // A placeholder colour shows while the image loads, and a placeholder drawable shows if
        // loading fails.
        Glide.with(getContext())
                .load(url)
                .centerCrop()
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(profileImage);
    }

    private class ViewHolder {
        TextView commentDate;
        ImageView commentImage;
        TextView commentText;
        ListCommentWithURLThumbView commentUrlThumb;
    }
}
