/*
 * Pages through a list of history photos, inflating a new view for each page. Each page shows the
 * photo, an optional comment count, a marker driven by isReference() and the hour and minute it
 * was taken. The pager takes its page total from getCount and calls instantiateItem and
 * destroyItem to add and remove pages. Tapping a page opens PhotoDetailActivity through the parent
 * fragment, with every photo id and the tapped index; its result is tagged with
 * HistoryFragment.REQUEST_PHOTO_DETAIL.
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
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.ui.history.HistoryFragment;
import jp.garrator.couples.util.DateUtils;

public class HistoryPhotoAdapter extends PagerAdapter {
    /**
     * The context of the fragment hat include this adapter
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private Fragment mParentFragment;

    private List<Photo> mPhotos;

    /**
     * The size pair is passed to UrlHelper.Image.getUrlWithoutCdn together with each photo's URL.
     */
    private static final int IMAGE_WIDTH = 750;
    private static final int IMAGE_HEIGHT = 750;

    /**
     * The adapter to provide the content of history lists
     * @param context the context of the fragment hat include this adapter
     * @param photos the photos informations
     */

    public HistoryPhotoAdapter(Context context, List<Photo> photos, Fragment fragment) {
        mContext = context;
        mPhotos = photos;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentFragment = fragment;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        // This needs a non-null mPhotos and a position below getCount().
        final Photo photo = mPhotos.get(position);

        // Every page gets its own newly inflated view, so nothing from a previous photo can carry
        // over.
        View itemView = mInflater.inflate(R.layout.item_history_photo, null, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No double-tap check is made here, so each tap starts the detail screen. The ids
                // are read from mPhotos at tap time. For example, three photos with ids 4, 5 and
                // 8, tapped on page 2, send [4, 5, 8] and position 2.
                final long[] photoIds = new long[mPhotos.size()];
                for (int i = 0; i < photoIds.length; i++) {
                    photoIds[i] = mPhotos.get(i).getIdentity();
                }
                // Because the fragment starts the activity, the result comes back to that
                // fragment's onActivityResult.
                mParentFragment.startActivityForResult(
                        PhotoDetailActivity.createIntent(
                                mContext, photoIds, position, PhotoDetailActivity.From.HISTORY
                        ),
                        HistoryFragment.REQUEST_PHOTO_DETAIL
                );

            }
        });

        ImageView imageView =
                (ImageView) itemView.findViewById(R.id.item_history_photo_image);
        // centerCrop fills the square view. The color placeholder shows during loading, and the
        // drawable placeholder replaces the image if the load fails.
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

        // Without a comment the count view is removed from the layout; with one, it shows
        // photo.getCount().
        if (photo.hasComment()) {
            commentTextView.setText(String.valueOf(photo.getCount()));
        } else {
            commentTextView.setVisibility(View.GONE);
        }

        // The is_new marker shows only for photos whose isReference() is false.
        if (photo.isReference()) {
            isNewImageView.setVisibility(View.GONE);
        } else {
            isNewImageView.setVisibility(View.VISIBLE);
        }

        // The time shown comes from DateUtils.getHourMinute, given photo.getTakenAt().getTime().
        takenAtTextView.setText(
                DateUtils.getHourMinute(mContext, photo.getTakenAt().getTime())
        );

        // The returned view is the key that the pager hands back to isViewFromObject and
        // destroyItem.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager never calls instantiateItem.
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its key only when the key is that same view.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the View added in instantiateItem, so it is removed directly.
        container.removeView((View) object);
    }
}
