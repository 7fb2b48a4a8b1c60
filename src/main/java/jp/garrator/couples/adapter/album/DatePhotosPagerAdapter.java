/*
 * Pages through a list of photos, one zoomable PhotoView per page, with a checkbox that flips each
 * photo's selection flag in place. The list is stored as given, so flag changes are visible to any
 * other holder of the same Photo objects. getSelected, getSelectedPosition and
 * getUnSelectedPosition read those flags back in list order. saveState keeps nothing, and
 * getItemPosition marks every page as changed.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Photo;

import uk.co.senab.photoview.PhotoView;

public class DatePhotosPagerAdapter extends PagerAdapter {

    private List<Photo> mPhotos;
    private LayoutInflater mInflater;
    private FragmentActivity mContext;

    public DatePhotosPagerAdapter(FragmentActivity activity, List<Photo> data){
        mContext = activity;
        mPhotos = data;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }


    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        // Inflated with attachToRoot false and added to the container by hand below. The layout
        // itself is returned as the page key that isViewFromObject compares.
        View imageLayout = mInflater.inflate(R.layout.item_pager_media_image, view, false);
        assert imageLayout != null;
        PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);

        // Loads the unresized image URL with fitCenter, showing a placeholder colour while loading
        // and a placeholder drawable if the load fails.
        Glide.with(mContext)
                .load(mPhotos.get(position).getImageUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .fitCenter()
                .into(imageView);

        final ImageView imageCheckBox = (ImageView) imageLayout.findViewById(R.id.item_check_box);
        boolean isSelected = mPhotos.get(position).isSelected();
        if (isSelected) {
            imageCheckBox.setImageResource(R.drawable.icon_selected);
        } else {
            imageCheckBox.setImageResource(R.drawable.icon_unselected);
        }

        // The listener captures this page's position and toggles that photo's flag and icon in
        // place; no listener is notified.
        imageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhotos.get(position).isSelected()) {
                    mPhotos.get(position).setSelected(false);
                    imageCheckBox.setImageResource(R.drawable.icon_unselected);
                } else {
                    mPhotos.get(position).setSelected(true);
                    imageCheckBox.setImageResource(R.drawable.icon_selected);
                }

                Animation scaleDown = AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up);
                imageCheckBox.startAnimation(scaleDown);
            }
        });

        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate its pages on notifyDataSetChanged, so
     * checkbox icons are rebuilt from the current flags.
     */
    @Override
    public int getItemPosition (Object object) {
        return POSITION_NONE;
    }

    public ArrayList<Photo> getSelected() {
        ArrayList<Photo> selected = new ArrayList<>();
        for(int i=0; i <mPhotos.size(); i++) {
            if (mPhotos.get(i).isSelected()) {
                selected.add(mPhotos.get(i));
            }
        }
        return selected;
    }

    /**
     * Returns the list indexes of selected photos; flags [true, false, true] give [0, 2] here and
     * [1] from getUnSelectedPosition.
     */
    public ArrayList<Integer> getSelectedPosition() {
        ArrayList<Integer> positions = new ArrayList<>();

        for(int i=0; i <mPhotos.size(); i++) {
            if (mPhotos.get(i).isSelected()) {
                positions.add(i);
            }
        }

        return  positions;
    }

    public ArrayList<Integer> getUnSelectedPosition() {
        ArrayList<Integer> positions = new ArrayList<>();

        for(int i=0; i <mPhotos.size(); i++) {
            if (!mPhotos.get(i).isSelected()) {
                positions.add(i);
            }
        }

        return  positions;
    }
}
