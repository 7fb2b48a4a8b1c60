/*
 * Shows photos as grid thumbnails with a comment count overlay, holding the photo list given to
 * its constructor as the adapter's data. Each row's views are cached in a ViewHolder in the view
 * tag, and every bind sets both the image and the overlay state so recycled rows carry nothing
 * over.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Photo;

public class AllPhotoAdapter extends ArrayAdapter<Photo> {
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context passed in.
     */
    private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public AllPhotoAdapter(Context context, int textViewResourceId, List<Photo> photo) {
        super(context, textViewResourceId, photo);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Photo photo = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_all_photo, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.photo_image);
            holder.commentView = convertView.findViewById(R.id.all_photo_comment_view);
            holder.commentCount = (TextView) convertView.findViewById(R.id.all_photo_comment_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ImageView imageView = holder.imageView;
        final View commentView = holder.commentView;
        final TextView commentCount = holder.commentCount;

        // Thumbnails use a 250 x 250 variant of the image, faded in on load.
        String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);
        Glide.with(getContext())
             .load(url)
             .animate(android.R.anim.fade_in)
             .centerCrop()
             .into(imageView);

        // Both branches set the overlay visibility, because a recycled row may still show the
        // previous photo's count.
        if (photo.hasComment()) {
            commentView.setVisibility(View.VISIBLE);
            commentCount.setText(""+photo.getCount());
        } else {
            commentView.setVisibility(View.GONE);
        }

        return convertView;
	}

    private class ViewHolder {
        ImageView imageView;
        View commentView;
        TextView commentCount;
    }
}
