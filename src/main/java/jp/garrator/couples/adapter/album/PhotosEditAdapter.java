/*
 * Backs a flat photo grid in which each cell shows a 200 by 200 thumbnail and a checkbox that
 * flips the photo's selection flag. addAll replaces the adapter's own list and refreshes it.
 * selectAll changes every flag and refreshes, while selectPosition changes flags without
 * refreshing. isAllSelected, isAnySelected and getSelected read the flags in list order, and
 * ChangedListener fires after each checkbox tap.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Photo;

public class PhotosEditAdapter extends BaseAdapter {

    /**
     * The adapter's own list; addAll copies elements into it, so the caller's list is not shared,
     * though the Photo objects are.
     */
    private ArrayList<Photo> mGalleryItems;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Animation mAnimation;
    private ChangedListener listener;

    public PhotosEditAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mGalleryItems = new ArrayList<Photo>();
        mAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
    }

    public void setListener(ChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mGalleryItems.size();
    }

    @Override
    public Photo getItem(int position) {
        return mGalleryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list changes.
        return position;
    }

    /**
     * Refreshes so that every visible checkbox redraws from the new flags.
     */
    public void selectAll(boolean s) {
        for (int i = 0; i<mGalleryItems.size(); i++) {
            mGalleryItems.get(i).setSelected(s);
        }
        notifyDataSetChanged();
    }

    /**
     * Changes flags without notifyDataSetChanged, so the caller must refresh; each index must be
     * within the list.
     */
    public void selectPosition(int[] position, boolean s) {
        for (int i = 0; i<position.length; i++) {
            mGalleryItems.get(position[i]).setSelected(s);
        }
    }

    /**
     * An empty list returns true, because the loop never finds an unselected photo.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;
        for (int i = 0; i<mGalleryItems.size(); i++) {
            if (!mGalleryItems.get(i).isSelected()) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * An empty list returns false.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;
        for (int i = 0; i<mGalleryItems.size(); i++){
            if (mGalleryItems.get(i).isSelected()) {
                isAnySelected = true;
                break;
            }
        }
        return isAnySelected;
    }

    public ArrayList<Photo> getSelected() {
        ArrayList<Photo> dataT = new ArrayList<>();
        for(int i=0; i <mGalleryItems.size(); i++) {
            if(mGalleryItems.get(i).isSelected()){
                dataT.add(mGalleryItems.get(i));
            }
        }
        return dataT;
    }

    /**
     * Does not refresh the view; call notifyDataSetChanged after a batch of adds.
     */
    public void add(Photo item) {
        try {
            mGalleryItems.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The old contents are cleared first. If the passed list is null, addAll throws, the exception
     * is printed, and the adapter is left empty but still refreshed.
     */
    public void addAll(List<Photo> facesEntities) {
        try {
            this.mGalleryItems.clear();
            this.mGalleryItems.addAll(facesEntities);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    public interface ChangedListener {
        public void onChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_gallery, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_gallery_image);
            holder.imageCheckBox = (ImageView) convertView.findViewById(R.id.item_gallery_check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            String url = UrlHelper.Image.getUrlWithoutCdn(mGalleryItems.get(position).getImageUrl(), 200, 200);
            Glide.with(mContext)
                    .load(url)
                    .centerCrop()
                    .animate(mAnimation)
                    .into(holder.imageView);

            boolean isSelected = mGalleryItems.get(position).isSelected();
            if (isSelected) {
                holder.imageCheckBox.setImageResource(R.drawable.icon_selected);
            } else {
                holder.imageCheckBox.setImageResource(R.drawable.icon_unselected);
            }
            final ViewHolder viewHolder = holder;

            // Uses the captured position to flip that photo's flag and icon directly, plays the
            // scale animation, then notifies the listener.
            holder.imageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryItems.get(position).isSelected()) {
                        mGalleryItems.get(position).setSelected(false);
                        viewHolder.imageCheckBox.setImageResource(R.drawable.icon_unselected);
                    } else {
                        mGalleryItems.get(position).setSelected(true);
                        viewHolder.imageCheckBox.setImageResource(R.drawable.icon_selected);
                    }

                    Animation scaleDown = AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up);
                    viewHolder.imageCheckBox.startAnimation(scaleDown);

                    if (listener != null) {
                        listener.onChanged();
                    }
                }
            });
        }
        catch (Exception e) {
            // Any failure while binding is printed, and the view is returned as far as it got
            // bound.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Empties the list and refreshes the grid.
     */
    public void clear() {
        mGalleryItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Caches the thumbnail and checkbox views, stored as the cell view's tag.
     */
    public class ViewHolder {
        ImageView imageView;
        ImageView imageCheckBox;
    }
}
