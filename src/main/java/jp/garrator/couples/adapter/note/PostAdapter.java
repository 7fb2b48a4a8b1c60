/*
 * Fills the rows of a note's post list, reusing row views through a ViewHolder kept in each view's
 * tag. Each row shows the author's icon, a relative time, the body with links added, and, when the
 * post has a displayable link, a thumbnail that opens DateDetailAnotherPageActivity. The current
 * user and the partner are looked up once in the constructor, and every row reads its icon URL
 * from them. A long press on one of the user's own posts is passed to the listener given through
 * setOnEditClickListener.
 */
package jp.garrator.couples.adapter.note;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.note.NoteDetailFragment;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.PostWithURLThumbView;

public class PostAdapter extends ArrayAdapter<Post> {

    private LayoutInflater mLayoutInflater;

    /**
     * Both users are snapshots taken at construction; they stay null when no Myself record or no
     * matching partner is found.
     */
    private Myself mMyself;
    private User mPartner;
    private NoteDetailFragment.OnEditClickListener mOnEditClickListener;

    /**
     * The holder keeps this row's child views, so reused rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView date;
        public TextView body;
        public Button edit;
        public PostWithURLThumbView postWithURLThumbView;
    }

    public PostAdapter(Context context, List<Post> items) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0, items);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMyself = Myself.find();
        if (mMyself != null) {
            // The partner is looked up by the id stored on the current user, so it is only found
            // when mMyself exists.
            mPartner = User.findByIdentity(mMyself.getPartnerId());
        }
    }

    /**
     * This listener receives long presses, but only on posts where isFromMe() is true.
     */
    public void setOnEditClickListener(NoteDetailFragment.OnEditClickListener onEditClickListener) {
        mOnEditClickListener = onEditClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Post post = getItem(position);

        View targetView = convertView;
        // A new row and holder are built only when the list gives no view to reuse; a reused view
        // already carries its holder as its tag.
        if (targetView == null) {
            targetView = mLayoutInflater.inflate(R.layout.item_note_detail, null, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)targetView.findViewById(R.id.item_note_detail_icon);
            holder.date = (TextView)targetView.findViewById(R.id.item_note_detail_date);
            holder.body = (TextView)targetView.findViewById(R.id.item_note_detail_body);
            holder.postWithURLThumbView =
                    (PostWithURLThumbView) targetView.findViewById(R.id.item_note_url_thumb);
            targetView.setTag(holder);
        }

        // FIXME: This click handler shouldn't call for every getView call.
        targetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (post.isFromMe()) {
                    mOnEditClickListener.onClick(post.getIdentity(), v);
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        ViewHolder holder = (ViewHolder)targetView.getTag();
        // Sets icon
        String url;
        // Own posts use the current user's image and other posts use the partner's; when that user
        // is missing, null is given to Glide.
        if (post.isFromMe()) {
            url = mMyself != null ? mMyself.getImageUrl() : null;
        } else {
            url = mPartner != null ? mPartner.getImageUrl() : null;
        }

        Glide.with(getContext())
                .load(url)
                .centerCrop()
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(holder.icon);

        // Sets date
        holder.date.setText(
                DateUtils.howMuchTimeAgoFromNowText(getContext(), post.getUpdatedAt())
        );

        // Sets body message.
        holder.body.setText(post.getBody());
        // Links are added after setText, so they apply to this row's body text.
        ArticleLinkify.addLinks(
                LinkRequest.ActionFrom.NOTE, holder.body, 1
        );

        // thumb URL
        final Link link = Post.findAllLinks(post);
        // Visibility is set in both branches because a reused row may have shown a thumbnail for
        // an earlier post.
        if (link == null || !Link.canDisplayLink(link)) {
            holder.postWithURLThumbView.setVisibility(View.GONE);
        } else {
            holder.postWithURLThumbView.setLink(link);
            holder.postWithURLThumbView.setVisibility(View.VISIBLE);
            holder.postWithURLThumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap that Utils.isDoubleClickEvent() flags is ignored.
                    if (Utils.isDoubleClickEvent()) {
                        return;
                    }

                    Note note = post.getNote();
                    // The detail page is opened with both the link and the post's note.
                    Intent intent = DateDetailAnotherPageActivity.createIntent(getContext(), link, note);
                    getContext().startActivity(intent);
                }
            });
        }

        // The same view is returned whether it was newly inflated or reused.
        return targetView;
    }
}
