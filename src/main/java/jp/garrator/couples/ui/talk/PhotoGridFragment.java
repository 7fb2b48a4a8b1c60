/*
 * Shows the chat's photos and videos in a scrolling grid and opens a preview when one is tapped. A
 * refresh swaps in a new empty adapter, reads the locally stored media through
 * `TalkMessage.findLatestValidMedia` on a background thread, asks the server for the latest photos
 * and reads the local media again once that request succeeds. Scrolling to the top fetches the
 * photos older than the first grid item and puts them in front of it. `mIsLoading` and
 * `mIsAllPhotosLoaded` are shared by the scroll handler and the request callbacks so that only one
 * older-page request runs at a time and none run once the start has been reached.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;

public class PhotoGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    private PhotoGridAdapter mPhotoGridAdapter;
    private ProgressBar mProgressBar;
    /**
     * Set while an older-photos request is in flight so repeated `onScroll` calls at the top don't
     * start more requests; cleared in both the success and the failure callback.
     */
    private boolean mIsLoading;
    /**
     * Set once the server returns only the photo already at the top, meaning nothing older exists;
     * reset only by `refreshPhotos`.
     */
    private boolean mIsAllPhotosLoaded;
    private GridView mGridView;

    public static Fragment newInstance() {
        return new PhotoGridFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_grid, container, false);

        View emptyView = getV(view, R.id.include_no_chat_photo);
        mProgressBar = getPb(view, R.id.fragment_photo_grid_progress_bar);
        mGridView = getGv(view, R.id.fragment_photo_grid_grid_view);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);
        mGridView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after `onCreateView` has assigned `mGridView` and
        // `mProgressBar`, because `refreshPhotos` uses both of them.
        refreshPhotos();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TalkHelper.showImagePreview(getFragmentActivity(), mPhotoGridAdapter.getPhotos(), position);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips the fetch while a request is running, after the oldest photo is reached, or before
        // anything is shown, since `readPastPhotos` needs item 0 as its cursor.
        if (mIsAllPhotosLoaded || mIsLoading || mPhotoGridAdapter == null || mPhotoGridAdapter.getCount() == 0 || totalItemCount == 0) {
            return;
        }
        // Only the top of the grid (first visible item 0) triggers loading of older photos.
        if (firstVisibleItem == 0) {
            readPastPhotos(visibleItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onRefresh() {
        refreshPhotos();
    }

    private void refreshPhotos() {
        mProgressBar.setVisibility(View.VISIBLE);
        // A new adapter drops every previously loaded item, and clearing `mIsAllPhotosLoaded`
        // allows older pages to be fetched again after the refresh.
        mPhotoGridAdapter = new PhotoGridAdapter(getFragmentActivity(), new ArrayList<TalkMessage>());
        mGridView.setAdapter(mPhotoGridAdapter);
        mIsAllPhotosLoaded = false;

        // Shows whatever is already stored locally at once; the read after the request succeeds
        // shows the refreshed data, and the response list itself is not used.
        updatePhotos();
        TalkMessage.getLatestPhotos(getFragmentActivity(), new RequestListener.SuccessListener<List<TalkMessage>>() {
            @Override
            public void onResponse(List<TalkMessage> response) {
                updatePhotos();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    private void updatePhotos() {
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... voids) {
                return TalkMessage.findLatestValidMedia();
            }

            @Override
            protected void onPostExecute(List<TalkMessage> photos) {
                // An empty result leaves the current items in place, but the progress bar is
                // hidden either way.
                if (!photos.isEmpty()) {
                    mPhotoGridAdapter.setPhotos(photos);
                    // Selecting the position equal to the count scrolls the grid to its end.
                    mGridView.setSelection(mPhotoGridAdapter.getCount());
                }
                mProgressBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void readPastPhotos(final int visibleItemCount) {
        if (mPhotoGridAdapter.isEmpty()) {
            return;
        }
        mIsLoading = true;
        // Item 0 is taken as the oldest photo, and its display time is the cursor sent to the
        // server.
        final TalkMessage oldestPhoto = mPhotoGridAdapter.getItem(0);
        TalkMessage.getPastPhotos(getFragmentActivity(), oldestPhoto.getDisplayAt(), new RequestListener.SuccessListener<List<TalkMessage>>() {

            @Override
            public void onResponse(List<TalkMessage> response) {
                if (!response.isEmpty()) {
                    // A response holding only the cursor photo itself means there is nothing
                    // older, so further fetches stop.
                    if (response.size() == 1 && response.get(0).getIdentity() == oldestPhoto.getIdentity()) {
                        mIsAllPhotosLoaded = true;
                    }
                    // The server may return the cursor photo again as the first element; it is
                    // removed so it isn't shown twice.
                    if (response.get(0).getIdentity() == oldestPhoto.getIdentity()) {
                        response.remove(0);
                    }
                    for (TalkMessage photo : response) {
                        // Each photo is inserted at index 0, so the response ends up ahead of the
                        // existing items in reverse order.
                        mPhotoGridAdapter.insert(photo, 0);
                    }
                    mGridView.setAdapter(mPhotoGridAdapter);
                    // Keeps the view near where the user was: for example, 9 new photos in a
                    // 3-column grid selects position 12, just past the inserted block.
                    mGridView.setSelection(response.size() + mGridView.getNumColumns());
                }
                mIsLoading = false;
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mIsLoading = false;
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return "トーク内の写真一覧";
    }

    /**
     * `ArrayAdapter` keeps the list passed to its constructor as its backing store, so `insert`
     * and `clear` change the same list that `mPhotos` and `getPhotos` return.
     */
    private static class PhotoGridAdapter extends ArrayAdapter<TalkMessage> {

        private List<TalkMessage> mPhotos;
        private LayoutInflater mInflater;

        public PhotoGridAdapter(Context context, List<TalkMessage> photos) {
            super(context, 0, photos);
            mPhotos = photos;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public TalkMessage getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TalkMessage photo = getItem(position);
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                // Inflates a new cell only when there is no recycled view; otherwise the
                // `ViewHolder` saved in the tag skips the `findViewById` lookups.
                view = mInflater.inflate(R.layout.item_photo_grid, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) view.findViewById(R.id.item_photo_grid_image);
                holder.playBtn = view.findViewById(R.id.item_photo_grid_play);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String url;
            // Videos show the play overlay and load their thumbnail URL, while other media load
            // the content URL directly.
            if (photo.getKind() == TalkMessage.Kind.VIDEO) {
                holder.playBtn.setVisibility(View.VISIBLE);
                url = photo.getContentThumbnailUrl();
            } else {
                holder.playBtn.setVisibility(View.GONE);
                url = photo.getContentUrl();
            }
            // Glide first shows a copy at 30% of full size, uses a color placeholder while loading
            // and shows white if the load fails.
            Glide.with(getContext()).load(url).thumbnail(0.3f).placeholder(R.color.image_placeholder).centerCrop().error(R.color.white).into(holder.photo);

            return view;
        }

        public void setPhotos(List<TalkMessage> photos) {
            // Inserting each item at index 0 reverses the given order, so the last element of
            // `photos` becomes item 0.
            clear();
            for (TalkMessage photo : photos) {
                insert(photo, 0);
            }
            notifyDataSetChanged();
        }

        public List<TalkMessage> getPhotos() {
            return mPhotos;
        }

        private static class ViewHolder {
            ImageView photo;
            View playBtn;
        }
    }

}
