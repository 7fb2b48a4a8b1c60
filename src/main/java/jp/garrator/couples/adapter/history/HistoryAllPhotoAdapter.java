/*
 * Shows a list of photos as swipeable pages, one inflated view per page, each with the image, a
 * comment count, a marker driven by isReference() and the taken-at time. The pager asks getCount
 * for the page total, then calls instantiateItem and destroyItem as pages come into and leave
 * range. A tap on a page passes the ids of every photo, plus the tapped index, to
 * PhotoDetailActivity. That activity is started through the parent fragment, so its result returns
 * there.
 */
package jp.garrator.couples.adapter.history;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.album.AllPhotoHistoryFragment;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;

public class HistoryAllPhotoAdapter extends PagerAdapter {

    /**
     * The context of the fragment hat include this adapter
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private Fragment mParentFragment;

    private List<Photo> mPhotos;

    /**
     * Both sides go to UrlHelper.Image.getUrlWithoutCdn with the photo URL, so every page asks for
     * the same 750 by 750 size.
     */
    private static final int IMAGE_WIDTH = 750;
    private static final int IMAGE_HEIGHT = 750;

    /**
     * The adapter to provide the content of history lists
     * @param context the context of the fragment hat include this adapter
     * @param photos the photos informations
     */

    public HistoryAllPhotoAdapter(Context context, List<Photo> photos, Fragment fragment) {
        mContext = context;
        mPhotos = photos;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentFragment = fragment;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        // position must be a valid index into mPhotos, below getCount(); otherwise get throws.
        final Photo photo = mPhotos.get(position);

        // A fresh view is inflated for every page, so the visibility changes below never need
        // undoing for a later photo.
        View itemView = mInflater.inflate(R.layout.item_history_photo, null, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Utils.isDoubleClickEvent() returns true, the tap is dropped and nothing is
                // started.
                if (Utils.isDoubleClickEvent()) {
                    return;
                }
                // The id array is built when the tap happens, from mPhotos as it is then. For
                // example, with photos whose ids are 7, 9 and 12, tapping the second page sends
                // [7, 9, 12] with position 1.
                final long[] photoIds = new long[mPhotos.size()];
                for (int i = 0; i < photoIds.length; i++) {
                    photoIds[i] = mPhotos.get(i).getIdentity();
                }
                // Starting through the fragment rather than the context sends the result to that
                // fragment's onActivityResult, under AllPhotoHistoryFragment.REQUEST_PHOTO_DETAIL.
                mParentFragment.startActivityForResult(
                        PhotoDetailActivity.createIntent(
                                mContext, photoIds, position, PhotoDetailActivity.From.HISTORY
                        ),
                        AllPhotoHistoryFragment.REQUEST_PHOTO_DETAIL
                );
            }
        });

        ImageView imageView =
                (ImageView) itemView.findViewById(R.id.item_history_photo_image);
        // Glide crops the image to fill the view. It shows the placeholder color while loading and
        // the placeholder drawable if loading fails.
        Glide.with(mContext)
                .load(
                        UrlHelper.Image.getUrlWithoutCdn(
                                photo.getImageUrl(), IMAGE_WIDTH, IMAGE_HEIGHT
                        )
                )
                .centerCrop()
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(imageView);

        TextView commentTextView =
                (TextView) itemView.findViewById(R.id.item_history_photo_comment_count);
        ImageView isNewImageView = (ImageView)itemView.findViewById(R.id.item_history_photo_is_new);
        TextView takenAtTextView = (TextView) itemView.findViewById(R.id.item_history_photo_taken_at);

        // The count view is hidden when there is no comment; otherwise it shows getCount() as
        // text.
        if (photo.hasComment()) {
            commentTextView.setText(String.valueOf(photo.getCount()));
        } else {
            commentTextView.setVisibility(View.GONE);
        }

        // The is_new marker is visible only when isReference() is false.
        if (photo.isReference()) {
            isNewImageView.setVisibility(View.GONE);
        } else {
            isNewImageView.setVisibility(View.VISIBLE);
        }

        takenAtTextView.setText(
                DateUtils.getHourMinute(mContext, photo.getTakenAt().getTime())
        );

        // The view is added to the pager's container and also returned as the page key.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the page view itself, so a plain equality check matches
        // a view to its page.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is cast back to the View that instantiateItem added, and removed from the
        // container.
        container.removeView((View) object);
    }
}
