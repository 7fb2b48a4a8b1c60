/*
 * Shows the user's photos in a grid for picking, with an upload prompt when there are none. Photos
 * come from Photo.findPhotos when the fragment is created. They are read again after a server
 * fetch, which runs when a "jp.garrator.couples.RESPONSE" broadcast arrives while the fragment is
 * resumed, or when the media picker returns. Tapping a cell passes that photo's id to the listener
 * the host set.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoAdapter;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.util.CouplesError;

public class PhotoSelectFragment extends BaseFragment {

    /**
     * Request code for the media list opened from the empty-state button.
     */
    private static final int REQUEST_MEDIA = 0;

    private AllPhotoAdapter mPhotoAdapter;
    private GridView mPhotoGridView;
    private View mNoPhotoView;
    /**
     * Decides whether the empty view shows. It is filled by its own findPhotos call, separate from
     * the adapter's list.
     */
    private List<Photo> mPhotos;
    private OnPhotoClickListener mListener;
    private CompleteReceiver mCompleteReceiver;

    public interface OnPhotoClickListener {
        void onPhotoClick(final long photoId);
    }

    public void setOnPhotoClickListener(final OnPhotoClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mPhotos = Photo.findPhotos();
        mPhotoAdapter = new AllPhotoAdapter(getFragmentActivity(), 0, Photo.findPhotos());
        mCompleteReceiver = new CompleteReceiver(new Handler(),
                new CompleteReceiver.Receive() {
                    @Override
                    public void onReceive() {
                        // Each broadcast schedules a fetch 500 ms later.
                        refresh(500);
                    }
                });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_select, container, false);
        mPhotoGridView = getGv(view, R.id.all_photo_grid);
        mNoPhotoView = view.findViewById(R.id.no_all_photos);
        // Relies on mPhotos having been set in onCreate, which runs before onCreateView.
        confirmNoPhotos();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mPhotoGridView.setAdapter(mPhotoAdapter);
        mPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View v,
                    final int position, final long l) {

                // With no listener set, a tap does nothing.
                if (mListener != null) {
                    Photo photo = mPhotoAdapter.getItem(position);
                    mListener.onPhotoClick(photo.getIdentity());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and removed in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        getFragmentActivity().registerReceiver(mCompleteReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(mCompleteReceiver);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_MEDIA:
                // Any return from the media list, whatever its result code, fetches again after
                // 100 ms.
                refresh(100);
                break;
            default:
                break;
        }
    }

    public void refresh(final long delay) {
        // new Handler() binds to the calling thread's looper, so the fetch runs on that thread
        // after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPhotos();
            }
        }, delay);
    }

    private void openMediaList() {
        Intent intent = new Intent(getFragmentActivity(),
                MediaImageListActivity.class);
        // Tells the media list that it was opened to add photos.
        intent.putExtra("from_id",
                MediaImageListActivity.FROM.ADD_PHOTO.getId());
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    private void fetchPhotos() {
        PhotoRequest.getList(getFragmentActivity(),
                new RequestListener.SuccessListener<List<Photo>>() {
                    @Override
                    public void onResponse(final List<Photo> photos) {

                        // The response list is not used. Photos are read again through
                        // Photo.findPhotos after the request succeeds.
                        mPhotos = Photo.findPhotos();
                        confirmNoPhotos();

                        // When the new list is empty, the adapter keeps its old items and only the
                        // empty view changes.
                        if (!mPhotos.isEmpty()) {
                            mPhotoAdapter.clear();
                            mPhotoAdapter.addAll(mPhotos);
                        }
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                    }
                });
    }

    private void confirmNoPhotos() {
        // The upload button's listener is attached again on each call while there are no photos.
        if (mPhotos.size() <= 0){
            mNoPhotoView.setVisibility(View.VISIBLE);

            Button uploadBtn = (Button) mNoPhotoView.findViewById(R.id.no_all_photos_upload_btn);
            uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openMediaList();
                }
            });
        } else {
            mNoPhotoView.setVisibility(View.GONE);
        }
    }
}
