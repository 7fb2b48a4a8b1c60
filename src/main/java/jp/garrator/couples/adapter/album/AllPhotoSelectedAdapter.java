/*
 * Groups photos by the year-month-day string of their taken time and lays each day out as grid
 * rows of up to three photos, with the first row of each day marked to show a date header. addAll
 * builds the shared state: mPhotoMap maps a day key to that day's photos in input order, and
 * mSortKeyList holds the day keys in first-seen order. It then fills the ArrayAdapter with
 * GridRowPhoto rows. getView binds each row's three cells, and its checkboxes flip selection flags
 * stored on the Photo objects themselves. Image taps are reported as a flat index across all days.
 * The selection queries and index lookups walk the key list and the map in that same order, so
 * they need addAll, or setSortList plus setPhotos, to have run first.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.GridRowPhoto;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.util.DateUtils;

public class AllPhotoSelectedAdapter extends ArrayAdapter<GridRowPhoto> {

    /**
     * Maps a day key to that day's photos; other methods cast each value to ArrayList, so every
     * stored list must be an ArrayList.
     */
    private HashMap<String, List<Photo>> mPhotoMap;
    /**
     * Day keys in the order they were first seen; this order fixes both the display order and the
     * flat photo indexes.
     */
    private List<String> mSortKeyList;
    private LayoutInflater inflater;
    private Animation mAnimation;
    private Context mContext;
    private ChangedListener mChangedListener;
    private AllPhotoSelectedAdapter.GridClickListener mGridClickListener;

    public AllPhotoSelectedAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mContext = context;

        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // One fade-in animation shared by every Glide load in getView.
        mAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    /**
     * Replaces only the map used by the selection queries and index lookups; the grid rows already
     * added to the adapter are not rebuilt, only redrawn.
     */
    public void setPhotos(HashMap<String, List<Photo>> data) {
        mPhotoMap = data;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the view; getAllPhotoPosition does not skip a missing key, so every key
     * given here should exist in the map.
     */
    public void setSortList(List<String> data) {
        mSortKeyList = data;
    }

    public void setChangedListener(AllPhotoSelectedAdapter.ChangedListener listener) {
        mChangedListener = listener;
    }

    public void setGridClickListener(AllPhotoSelectedAdapter.GridClickListener listener) {
        mGridClickListener = listener;
    }

    /**
     * Walks the days in key order and stops at the first selected photo; returns false when there
     * are no days or no selected photos.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;
        for (int i = 0; i < mSortKeyList.size(); i++) {
            String date = mSortKeyList.get(i);
            ArrayList<Photo> list = (ArrayList<Photo>)mPhotoMap.get(date);

            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).isSelected()) {
                        isAnySelected = true;
                        break;
                    }
                }
            }

            // The inner break only leaves the current day's loop, so this check is what ends the
            // outer loop.
            if (isAnySelected) break;
        }

        return isAnySelected;
    }

    /**
     * Collects selected photos day by day in key order and, within a day, in insertion order, so
     * the result follows the grid's reading order.
     */
    public ArrayList<Photo> getSelected() {
        ArrayList<Photo> dataT = new ArrayList<>();
        for(int i=0; i <mSortKeyList.size(); i++) {
            String date = mSortKeyList.get(i);
            ArrayList<Photo> list = (ArrayList<Photo>)mPhotoMap.get(date);

            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).isSelected()) {
                        dataT.add(list.get(j));
                    }
                }
            }
        }
        return dataT;
    }

    /**
     * clear() drops the old rows, and the map and key list are rebuilt from scratch; selection
     * flags live on the Photo objects, so photos passed in already selected still show as
     * selected.
     */
    public void addAll(List<Photo> photos) {
        clear();

        mPhotoMap = new HashMap<String, List<Photo>>();
        mSortKeyList = new ArrayList<>();

        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                // Every photo needs a non-null taken time. Keys are not sorted: input days D1, D2,
                // D1 give keys [D1, D2], with both D1 photos in the first group.
                String photoDate = DateUtils.getYearMonthDay(photo.getTakenAt().getTime());

                // A new list is made on every pass but replaced by the existing one for a known
                // day, so the put below simply stores the same list again.
                ArrayList<Photo> tmpPhotoList = new ArrayList<>();
                if (mPhotoMap.containsKey(photoDate)) {
                    tmpPhotoList = (ArrayList<Photo>) mPhotoMap.get(photoDate);
                } else {
                    mSortKeyList.add(photoDate);
                }
                tmpPhotoList.add(photo);

                mPhotoMap.put(photoDate, tmpPhotoList);
            }
        }

        // Second pass: cuts each day's list into rows of three. For 7 photos, j = 0, 3 and 6 start
        // rows [0,1,2], [3,4,5] and [6], and only the j = 0 row is a header.
        for(int i = 0; i < mSortKeyList.size(); i++){
            String photoDate = mSortKeyList.get(i);

            ArrayList<Photo> photoList = (ArrayList<Photo>)mPhotoMap.get(photoDate);
            for (int j = 0; j < photoList.size(); j++) {
                if (j % 3 == 0) {
                    GridRowPhoto gridRowPhoto = new GridRowPhoto();
                    gridRowPhoto.isHeader = false;
                    gridRowPhoto.photoDate = photoDate;

                    if (j == 0) {
                        gridRowPhoto.isHeader = true;
                    }

                    gridRowPhoto.leftPhoto = photoList.get(j);

                    // Cells past the end of the day stay null, and getView hides them.
                    if (j+1 < photoList.size()) {
                        gridRowPhoto.centerPhoto = photoList.get(j + 1);
                    }

                    if (j+2 < photoList.size()) {
                        gridRowPhoto.rightPhoto = photoList.get(j + 2);
                    }

                    this.add(gridRowPhoto);
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Rows are recycled, so every branch below resets visibility, images and click listeners;
     * otherwise a reused view would keep the previous row's header, cells or handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GridRowPhoto gridRowPhoto = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_all_photo_section, null);

            holder = new ViewHolder();
            holder.photoTakenDate = (TextView) convertView.findViewById(R.id.photo_taken_date);
            holder.leftImageView = (ImageView) convertView.findViewById(R.id.left_item_gallery_image);
            holder.leftImageCheckBox = (ImageView) convertView.findViewById(R.id.left_item_gallery_check_box);
            holder.centerImageView = (ImageView) convertView.findViewById(R.id.center_item_gallery_image);
            holder.centerImageCheckBox = (ImageView) convertView.findViewById(R.id.center_item_gallery_check_box);
            holder.rightImageView = (ImageView) convertView.findViewById(R.id.right_item_gallery_image);
            holder.rightImageCheckBox = (ImageView) convertView.findViewById(R.id.right_item_gallery_check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The date shows only on a day's first row; GONE removes the header's space on the other
        // rows.
        if (gridRowPhoto.isHeader) {
            holder.photoTakenDate.setVisibility(View.VISIBLE);
            holder.photoTakenDate.setText(gridRowPhoto.photoDate);
        } else {
            holder.photoTakenDate.setVisibility(View.GONE);
        }


        if (gridRowPhoto.leftPhoto != null) {
            holder.leftImageView.setVisibility(View.VISIBLE);
            holder.leftImageCheckBox.setVisibility(View.VISIBLE);

            final Photo photo = gridRowPhoto.leftPhoto;
            // Requests a 250 by 250 version of the image through UrlHelper.Image.getUrlWithoutCdn.
            final String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);

            Glide.with(getContext())
                    .load(url)
                    .centerCrop()
                    .animate(mAnimation)
                    .into(holder.leftImageView);

            // The tap reports the photo's flat index, found by identity, rather than this row's
            // position.
            holder.leftImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGridClickListener != null) {
                        mGridClickListener.onClick(getAllPhotoPosition(photo.getIdentity()));
                    }
                }
            });

            // The icon is read from the Photo's own flag, so it stays correct after the view is
            // recycled.
            boolean isSelected = photo.isSelected();
            if (isSelected) {
                holder.leftImageCheckBox.setImageResource(R.drawable.icon_selected);
            } else {
                holder.leftImageCheckBox.setImageResource(R.drawable.icon_unselected);
            }

            // Final copy of the holder so the anonymous listener can use it.
            final ViewHolder viewHolder = holder;

            // Flips the flag and swaps the icon in place without notifyDataSetChanged, plays the
            // scale animation, then tells the ChangedListener.
            holder.leftImageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photo.isSelected()) {
                        photo.setSelected(false);
                        viewHolder.leftImageCheckBox.setImageResource(R.drawable.icon_unselected);
                    } else {
                        photo.setSelected(true);
                        viewHolder.leftImageCheckBox.setImageResource(R.drawable.icon_selected);
                    }

                    Animation scaleDown = AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up);
                    viewHolder.leftImageCheckBox.startAnimation(scaleDown);

                    if (mChangedListener != null) {
                        mChangedListener.onChanged();
                    }
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the empty cell's space in the layout.
            holder.leftImageView.setVisibility(View.INVISIBLE);
            holder.leftImageCheckBox.setVisibility(View.INVISIBLE);
        }

        // Center cell: the same binding as the left cell, for the row's second photo.
        if (gridRowPhoto.centerPhoto != null) {
            holder.centerImageView.setVisibility(View.VISIBLE);
            holder.centerImageCheckBox.setVisibility(View.VISIBLE);

            final Photo photo = gridRowPhoto.centerPhoto;
            final String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);

            Glide.with(getContext())
                    .load(url)
                    .centerCrop()
                    .animate(mAnimation)
                    .into(holder.centerImageView);

            holder.centerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGridClickListener != null) {
                        mGridClickListener.onClick(getAllPhotoPosition(photo.getIdentity()));
                    }
                }
            });

            boolean isSelected = photo.isSelected();
            if (isSelected) {
                holder.centerImageCheckBox.setImageResource(R.drawable.icon_selected);
            } else {
                holder.centerImageCheckBox.setImageResource(R.drawable.icon_unselected);
            }

            final ViewHolder viewHolder = holder;

            holder.centerImageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photo.isSelected()) {
                        photo.setSelected(false);
                        viewHolder.centerImageCheckBox.setImageResource(R.drawable.icon_unselected);
                    } else {
                        photo.setSelected(true);
                        viewHolder.centerImageCheckBox.setImageResource(R.drawable.icon_selected);
                    }

                    Animation scaleDown = AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up);
                    viewHolder.centerImageCheckBox.startAnimation(scaleDown);

                    if (mChangedListener != null) {
                        mChangedListener.onChanged();
                    }
                }
            });
        } else {
            holder.centerImageView.setVisibility(View.INVISIBLE);
            holder.centerImageCheckBox.setVisibility(View.INVISIBLE);
        }

        // Right cell: the same binding, for the row's third photo.
        if (gridRowPhoto.rightPhoto != null) {
            holder.rightImageView.setVisibility(View.VISIBLE);
            holder.rightImageCheckBox.setVisibility(View.VISIBLE);

            final Photo photo = gridRowPhoto.rightPhoto;
            final String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);

            Glide.with(getContext())
                    .load(url)
                    .centerCrop()
                    .animate(mAnimation)
                    .into(holder.rightImageView);

            holder.rightImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGridClickListener != null) {
                        mGridClickListener.onClick(getAllPhotoPosition(photo.getIdentity()));
                    }
                }
            });

            boolean isSelected = photo.isSelected();
            if (isSelected) {
                holder.rightImageCheckBox.setImageResource(R.drawable.icon_selected);
            } else {
                holder.rightImageCheckBox.setImageResource(R.drawable.icon_unselected);
            }

            final ViewHolder viewHolder = holder;

            holder.rightImageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photo.isSelected()) {
                        photo.setSelected(false);
                        viewHolder.rightImageCheckBox.setImageResource(R.drawable.icon_unselected);
                    } else {
                        photo.setSelected(true);
                        viewHolder.rightImageCheckBox.setImageResource(R.drawable.icon_selected);
                    }

                    Animation scaleDown = AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up);
                    viewHolder.rightImageCheckBox.startAnimation(scaleDown);

                    if (mChangedListener != null) {
                        mChangedListener.onChanged();
                    }
                }
            });
        } else {
            holder.rightImageView.setVisibility(View.INVISIBLE);
            holder.rightImageCheckBox.setVisibility(View.INVISIBLE);
        }

        return convertView;


    }

    /**
     * Counts the photos before the match, walking days in key order. With days D1 (3 photos) and
     * D2 (2), the second photo of D2 gives 3 + 1 = 4. If no photo matches, it returns the total
     * count.
     */
    private int getAllPhotoPosition(long photoId) {
        int allPhotoIndex = 0;
        boolean isFind = false;
        for (int i = 0; i < mSortKeyList.size(); i++) {
            String date = mSortKeyList.get(i);
            ArrayList<Photo> list = (ArrayList<Photo>)mPhotoMap.get(date);

            for (int j = 0; j<list.size() ; j++) {
                Photo photo = list.get(j);
                if (photo.getIdentity() == photoId) {
                    isFind = true;
                    break;
                }
                allPhotoIndex++;
            }

            if (isFind) {
                break;
            }
        }
        return allPhotoIndex;
    }

    /**
     * Does the reverse of getAllPhotoPosition, turning a flat index into its Photo. A missing list
     * counts as an empty day, and an index past the end returns null.
     */
    private Photo getPhotoPosition(int position) {
        Photo result = null;
        int index = 0;
        for (int i = 0; i < mSortKeyList.size(); i++) {
            String date = mSortKeyList.get(i);
            ArrayList<Photo> list = (ArrayList<Photo>)mPhotoMap.get(date);
            if (list == null) {
                list = new ArrayList<>();
            }

            for (Photo photo : list) {
                if (index == position) {
                    result = photo;
                    break;
                }
                index++;
            }

            if (result != null) {
                break;
            }
        }


        return result;
    }

    /**
     * Sets flags by flat index without refreshing the view or calling ChangedListener; every index
     * must be below the total photo count, because getPhotoPosition returns null beyond it.
     */
    public void selectPosition(int[] position, boolean s) {
        for (int i = 0; i<position.length; i++) {
            getPhotoPosition(position[i]).setSelected(s);
        }
    }


    /**
     * Called after each checkbox toggle in getView.
     */
    public interface ChangedListener {
        public void onChanged();
    }

    /**
     * Receives the flat index from getAllPhotoPosition.
     */
    public interface GridClickListener {
        public void onClick(int index);
    }

    /**
     * Caches the header and the six cell views of a row, stored as the row view's tag.
     */
    private class ViewHolder {
        TextView photoTakenDate;
        ImageView leftImageView;
        ImageView leftImageCheckBox;
        ImageView centerImageView;
        ImageView centerImageCheckBox;
        ImageView rightImageView;
        ImageView rightImageCheckBox;
    }
}
