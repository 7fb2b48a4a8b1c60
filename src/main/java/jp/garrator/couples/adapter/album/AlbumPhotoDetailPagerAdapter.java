/*
 * Supplies a ViewPager with one PhotoDetailFragment per photo, built from the photo's identity and
 * wired to three callbacks the hosting screen passes in. The list and listeners are held from
 * construction; getCount and getItem read the list at call time. getItemId keys each fragment by
 * photo identity rather than by position, and getItemPosition makes the pager rebind every page
 * after a data change, so pages follow their photos when the list is reordered.
 */
package jp.garrator.couples.adapter.album;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.album.PhotoDetailFragment;

public class AlbumPhotoDetailPagerAdapter extends FragmentPagerAdapter {
    private List<Photo> mPhotos;
    private PhotoDetailFragment.PhotoDetailImageClickListener mListener;
    private PhotoDetailFragment.PhotoDetailRefreshListener mRefreshListener;
    private PhotoDetailFragment.PhotoDetailCommentCountRefreshListener mCommentCountRefreshListener;

    public AlbumPhotoDetailPagerAdapter(FragmentManager fm,
                                        List<Photo> photos,
                                        PhotoDetailFragment.PhotoDetailImageClickListener listener,
                                        PhotoDetailFragment.PhotoDetailRefreshListener refreshListener,
                                        PhotoDetailFragment.PhotoDetailCommentCountRefreshListener commentCountRefreshListener) {
        super(fm);
        // The passed list itself is stored, so changes the caller makes to it show up on the next
        // getCount and getItem after notifyDataSetChanged.
        this.mPhotos = photos;
        this.mListener = listener;
        this.mRefreshListener = refreshListener;
        this.mCommentCountRefreshListener = commentCountRefreshListener;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment gets only the photo id; it is left to the fragment to load the photo from
        // it.
        final long photo_id = mPhotos.get(position).getIdentity();

        PhotoDetailFragment photoDetailFragment = PhotoDetailFragment.newInstance(photo_id);

        // Listeners are attached here, when the pager asks for a new fragment.
        photoDetailFragment.setPhotoDetailImageClickListener(mListener);
        photoDetailFragment.setPhotoDetailRefreshListener(mRefreshListener);
        photoDetailFragment.setPhotoDetailCommentCountRefreshListener(mCommentCountRefreshListener);

        return photoDetailFragment;
    }

    /**
     * FragmentPagerAdapter names its fragments from this id, so a photo keeps the same fragment
     * wherever it sits in the list.
     */
    @Override
    public long getItemId(int position) {
        return mPhotos.get(position).getIdentity();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged and
        // look each one up again through getItemId.
        return POSITION_NONE;
    }
}
