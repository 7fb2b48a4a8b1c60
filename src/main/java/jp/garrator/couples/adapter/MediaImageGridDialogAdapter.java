/*
 * Binds a read-only image grid for a dialog. It holds MediaImageFile items and binds each cell by
 * loading the file's path with Glide, centre-cropped over a white placeholder. It keeps the same
 * selection helpers as the selectable grid, reading and writing each item's selected flag, but its
 * cells have no tap handling of their own.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.MediaImageFile;

public class MediaImageGridDialogAdapter extends BaseAdapter {

    /**
     * Kept in each row's tag so a reused row keeps its ImageView lookup.
     */
    public class ViewHolder {
        ImageView imageView;
    }

    private ArrayList<MediaImageFile> mGalleryItems;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public MediaImageGridDialogAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mGalleryItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mGalleryItems.size();
    }

    @Override
    public MediaImageFile getItem(int position) {
        return mGalleryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets every item's flag, then redraws once after the loop.
     */
    public void selectAll(boolean isCheck) {
        for (int i = 0; i < mGalleryItems.size(); i++) {
            mGalleryItems.get(i).setSelected(isCheck);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the grid, and an index outside the list throws.
     */
    public void selectPosition(int[] position, boolean isCheck) {
        for (int i = 0; i < position.length; i++) {
            mGalleryItems.get(position[i]).setSelected(isCheck);
        }
    }

    /**
     * True when the list is empty.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (!mGalleryItems.get(i).isSelected()) {
                isAllSelected = false;
                break;
            }
        }

        return isAllSelected;
    }

    /**
     * False when the list is empty.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (mGalleryItems.get(i).isSelected()) {
                isAnySelected = true;
                break;
            }
        }

        return isAnySelected;
    }

    /**
     * Returns a new list in grid order, so changing it does not change the adapter's items.
     */
    public ArrayList<MediaImageFile> getSelected() {
        ArrayList<MediaImageFile> selected = new ArrayList<MediaImageFile>();

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (mGalleryItems.get(i).isSelected()) {
                selected.add(mGalleryItems.get(i));
            }
        }

        return selected;
    }

    /**
     * Appends without notifyDataSetChanged, so the grid updates only on a later refresh.
     */
    public void add(MediaImageFile item) {
        try {
            mGalleryItems.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces rather than appends. A null list leaves the grid empty after the clear, prints the
     * exception and still refreshes.
     */
    public void addAll(List<MediaImageFile> items) {
        try {
            mGalleryItems.clear();
            mGalleryItems.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_media_image_grid_dialog, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.item_media_grid_dialog_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every item loads its path directly, with no resized URL for any item type, unlike the
        // selectable grid.
        Glide.with(mContext).load(mGalleryItems.get(position).getPath())
                .placeholder(R.color.white)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(holder.imageView);

        return convertView;
    }

    /**
     * Removes every item and redraws the now empty grid.
     */
    public void clear() {
        mGalleryItems.clear();
        notifyDataSetChanged();
    }
}
