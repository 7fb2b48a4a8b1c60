/*
 * Turns a flat list of photos into a day-sectioned, three-column grid for a ListView. addAll
 * groups the photos by the day they were taken, keeping days in the order they first appear, then
 * splits each day into rows of up to three GridRowPhoto cells. The first row of each day is
 * flagged as a header so getView shows the date above it. Tapping a cell works out the photo's
 * flat index in that grouped order with getAllPhotoPosition. It then opens PhotoDetailActivity
 * with that index and the list's current scroll position, so both the shared map and the key list
 * must have been filled by addAll first.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.GridRowPhoto;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.album.AllPhotoFragment;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.util.DateUtils;

public class AllPhotoSectionAdapter extends ArrayAdapter<GridRowPhoto> {

    /**
     * Context used for Glide loads and for building the detail Intent; inflater is fetched from it
     * once so getView does not look it up per row.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Fragment that launches the detail screen; only an AllPhotoFragment gets a result back, and
     * any other fragment just starts the activity.
     */
    private Fragment mFragment;
    /**
     * One fade-in animation loaded once and shared by every Glide request in every cell.
     */
    private Animation mAnimation;

    /**
     * Day string to that day's photos in input order; rebuilt from scratch on each addAll and read
     * again by getAllPhotoPosition on click.
     */
    private HashMap<String, List<Photo>> mPhotoMap;

    /**
     * Day keys in the order each day first appears in the input, with no sorting; this order
     * defines both the section order and the flat photo index.
     */
    private List<String> mSortKeyList;

    /**
     * The resource id is only handed to ArrayAdapter; getView inflates its own row layout instead.
     */
    public AllPhotoSectionAdapter(Context context, int textViewResourceId, Fragment fragment) {
        super(context, textViewResourceId);
        this.mContext = context;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mFragment = fragment;
        this.mAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
    }


    /**
     * Replaces all rows rather than appending: the adapter is cleared and both the map and key
     * list are reallocated, so an empty input ends with zero rows and still notifies the list.
     */
    public void addAll(List<Photo> photos) {
        this.clear();
        mPhotoMap = new HashMap<>();
        mSortKeyList = new ArrayList<>();

        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                // Photos are keyed by day, so two photos from the same day join one section even
                // when other days sit between them in the input.
                String photoDate = DateUtils.getYearMonthDay(photo.getTakenAt().getTime());
                ArrayList<Photo> tmpPhotoList = new ArrayList<>();
                // A new day gets its key appended here and a fresh list; a known day reuses its
                // stored list, and the put below just stores the same list again.
                if (mPhotoMap.containsKey(photoDate)) {
                    tmpPhotoList = (ArrayList) mPhotoMap.get(photoDate);
                } else {
                    mSortKeyList.add(photoDate);
                }
                tmpPhotoList.add(photo);
                mPhotoMap.put(photoDate, tmpPhotoList);
            }
        }

        // Each day yields ceil(n/3) rows; e.g. a day with 5 photos gives row 1 = photos 0,1,2 with
        // the header flag, and row 2 = photos 3,4 with rightPhoto left null.
        for (int i = 0; i < mSortKeyList.size(); i++) {
            String photoDate = mSortKeyList.get(i);

            ArrayList<Photo> photoList = (ArrayList) mPhotoMap.get(photoDate);
            for (int j = 0; j < photoList.size(); j++) {
                // Only every third index starts a row; the two following photos are taken as
                // center and right when they exist.
                if (j % 3 == 0) {
                    GridRowPhoto gridRowPhoto = new GridRowPhoto();
                    gridRowPhoto.isHeader = false;
                    gridRowPhoto.photoDate = photoDate;
                    // Only the first row of a day carries the header flag, so the date label
                    // appears once per section.
                    if (j == 0) {
                        gridRowPhoto.isHeader = true;
                    }

                    gridRowPhoto.leftPhoto = photoList.get(j);
                    if (j + 1 < photoList.size()) {
                        gridRowPhoto.centerPhoto = photoList.get(j + 1);
                    }
                    if (j + 2 < photoList.size()) {
                        gridRowPhoto.rightPhoto = photoList.get(j + 2);
                    }

                    this.add(gridRowPhoto);
                }
            }
        }

        // Rows were added one by one above, and this call makes sure the list redraws once the
        // whole rebuild is done.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GridRowPhoto gridRowPhoto = getItem(position);
        // The parent is cast to ListView so click handlers can read its scroll state; the adapter
        // therefore has to be attached to a ListView.
        final ListView listView = (ListView) parent;

        ViewHolder holder;
        // Standard holder reuse: views are looked up once per inflated row and kept in the tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_all_photo_section_list, null);
            holder = new ViewHolder();
            holder.photoTakenDate = (TextView) convertView.findViewById(R.id.photo_taken_date);

            holder.photoImageLeft = (ImageView) convertView.findViewById(R.id.photo_image_left);
            holder.leftCommentView =  convertView.findViewById(R.id.all_photo_comment_left_view);
            holder.leftCommentCount = (TextView)convertView.findViewById(R.id.all_photo_comment_count_left);

            holder.photoImageCenter = (ImageView) convertView.findViewById(R.id.photo_image_center);
            holder.centerCommentView =  convertView.findViewById(R.id.all_photo_comment_center_view);
            holder.centerCommentCount = (TextView)convertView.findViewById(R.id.all_photo_comment_count_center);

            holder.photoImageRight = (ImageView) convertView.findViewById(R.id.photo_image_right);
            holder.rightCommentView =  convertView.findViewById(R.id.all_photo_comment_right_view);
            holder.rightCommentCount = (TextView)convertView.findViewById(R.id.all_photo_comment_count_right);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows may have shown a header before, so the date label is set visible or gone
        // on every bind.
        if (gridRowPhoto.isHeader) {
            holder.photoTakenDate.setVisibility(View.VISIBLE);
            holder.photoTakenDate.setText(gridRowPhoto.photoDate);
        } else {
            holder.photoTakenDate.setVisibility(View.GONE);
        }

        // left photo
        if (gridRowPhoto.leftPhoto != null) {
            holder.photoImageLeft.setVisibility(View.VISIBLE);
            holder.leftCommentView.setVisibility(View.VISIBLE);
            final Photo photo = gridRowPhoto.leftPhoto;
            // Requests a 250×250 image for the cell; Glide shows the placeholder colour while
            // loading and the placeholder drawable on error.
            String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);
            Glide.with(mContext)
                    .load(url)
                    .centerCrop()
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .animate(mAnimation)
                    .into(holder.photoImageLeft);

            holder.photoImageLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the scroll state: the top offset of the first visible child and the
                    // first visible position, both 0 if nothing is laid out. The detail screen
                    // receives these with the photo's index.
                    int y = 0;
                    if (listView != null && listView.getChildAt(0) != null) {
                        y = listView.getChildAt(0).getTop();
                    }
                    int firstPosition = 0;
                    if (listView != null) {
                        firstPosition = listView.getFirstVisiblePosition();
                    }
                    // The index is looked up at click time from the current map, not from this
                    // row's position, because rows hold three photos and the index counts single
                    // photos.
                    int photoIndex =  getAllPhotoPosition(photo.getIdentity());
                    Intent intent = PhotoDetailActivity.createIntent(mContext, photoIndex, firstPosition, y, PhotoDetailActivity.From.ALL_PHOTO);
                    if (mFragment instanceof AllPhotoFragment) {
                        mFragment.startActivityForResult(intent, AllPhotoFragment.REQUEST_PHOTO);
                    } else {
                        mFragment.startActivity(intent);
                    }
                }
            });

            // The count badge shows only when the photo has comments; otherwise it stays
            // INVISIBLE, keeping its space in the layout.
            if (photo.hasComment()) {
                holder.leftCommentView.setVisibility(View.VISIBLE);
                holder.leftCommentCount.setText("" + photo.getCount());
            } else {
                holder.leftCommentView.setVisibility(View.INVISIBLE);
            }
        } else {
            // An empty slot, for example in the last row of a day, is made INVISIBLE rather than
            // GONE so the cells beside it keep their column positions.
            holder.photoImageLeft.setVisibility(View.INVISIBLE);
            holder.leftCommentView.setVisibility(View.INVISIBLE);
        }

        // center photo
        if (gridRowPhoto.centerPhoto != null) {
            holder.photoImageCenter.setVisibility(View.VISIBLE);
            holder.centerCommentView.setVisibility(View.VISIBLE);
            final Photo photo = gridRowPhoto.centerPhoto;
            String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);
            Glide.with(mContext)
                    .load(url)
                    .centerCrop()
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .animate(mAnimation)
                    .into(holder.photoImageCenter);
            holder.photoImageCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int y = 0;
                    if (listView != null && listView.getChildAt(0) != null) {
                        y = listView.getChildAt(0).getTop();
                    }
                    int firstPosition = 0;
                    if (listView != null) {
                        firstPosition = listView.getFirstVisiblePosition();
                    }
                    int photoIndex = getAllPhotoPosition(photo.getIdentity());
                    Intent intent = PhotoDetailActivity.createIntent(mContext, photoIndex, firstPosition, y, PhotoDetailActivity.From.ALL_PHOTO);
                    if (mFragment instanceof AllPhotoFragment) {
                        mFragment.startActivityForResult(intent, AllPhotoFragment.REQUEST_PHOTO);
                    } else {
                        mFragment.startActivity(intent);
                    }
                }
            });
            if (photo.hasComment()) {
                holder.centerCommentView.setVisibility(View.VISIBLE);
                holder.centerCommentCount.setText("" + photo.getCount());
            } else {
                holder.centerCommentView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.photoImageCenter.setVisibility(View.INVISIBLE);
            holder.centerCommentView.setVisibility(View.INVISIBLE);
        }

        // right photo
        if (gridRowPhoto.rightPhoto != null) {
            holder.photoImageRight.setVisibility(View.VISIBLE);
            holder.rightCommentView.setVisibility(View.VISIBLE);
            final Photo photo = gridRowPhoto.rightPhoto;
            String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 250, 250);
            Glide.with(mContext)
                    .load(url)
                    .centerCrop()
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .animate(mAnimation)
                    .into(holder.photoImageRight);
            holder.photoImageRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int y = 0;
                    if (listView != null && listView.getChildAt(0) != null) {
                        y = listView.getChildAt(0).getTop();
                    }
                    int firstPosition = 0;
                    if (listView != null) {
                        firstPosition = listView.getFirstVisiblePosition();
                    }
                    int photoIndex = getAllPhotoPosition(photo.getIdentity());
                    Intent intent = PhotoDetailActivity.createIntent(mContext, photoIndex, firstPosition, y, PhotoDetailActivity.From.ALL_PHOTO);
                    if (mFragment instanceof AllPhotoFragment) {
                        mFragment.startActivityForResult(intent, AllPhotoFragment.REQUEST_PHOTO);
                    } else {
                        mFragment.startActivity(intent);
                    }
                }
            });
            if (photo.hasComment()) {
                holder.rightCommentView.setVisibility(View.VISIBLE);
                holder.rightCommentCount.setText("" + photo.getCount());
            } else {
                holder.rightCommentView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.photoImageRight.setVisibility(View.INVISIBLE);
            holder.rightCommentView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Walks the days in key order and counts photos until the identity matches, giving the
     * position in the grouped order. For input [A1, B1, A2], where A and B are days, the order is
     * A1, A2, B1, so B1 gives 2. An identity that is not present returns the total photo count.
     */
    private int getAllPhotoPosition(long photoIdentity) {
        int allPhotoIndex = 0;
        boolean isFind = false;
        for (int i = 0; i < mSortKeyList.size(); i++) {
            String date = mSortKeyList.get(i);
            ArrayList<Photo> list = (ArrayList) mPhotoMap.get(date);
            for (int j = 0; j < list.size(); j++) {
                Photo photo = list.get(j);
                // Identities are compared as primitive longs; the first match in walk order wins
                // if the same identity appears twice.
                if (photo.getIdentity() == photoIdentity) {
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
     * Holds the date label and, for each of the three columns, the image, the comment badge
     * container and its count text.
     */
    private class ViewHolder {

        TextView photoTakenDate;

        ImageView photoImageLeft;
        View leftCommentView;
        TextView leftCommentCount;

        ImageView photoImageCenter;
        View centerCommentView;
        TextView centerCommentCount;

        ImageView photoImageRight;
        View rightCommentView;
        TextView rightCommentCount;

    }
}
