package jp.garrator.couples.ui.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoAdapter;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.AddTopPhotoActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * The couple's photos as a grid to pick a top image from. It shows the local database first,
 * then asks the server and reloads from the database. A tap hands the photo's id to the listener
 * when the fragment was opened for the top image (argument KEY_FROM_TOP_IMAGE).
 */
public class AddTopAllPhotoFragment extends BaseFragment {

    private AllPhotoAdapter mPhotoAdapter;
    private View mNoPhotoView;
    private AddTopPhotoActivity.OnPhotoClickListener mListener;

    public void setOnPhotoClickListener(AddTopPhotoActivity.OnPhotoClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_top_all_photo, container, false);
        mNoPhotoView = v.findViewById(R.id.no_all_photos);
        final boolean fromTopImage = getArguments() != null
                && getArguments().getBoolean(AddTopPhotoActivity.KEY_FROM_TOP_IMAGE);

        GridView gridView = getGv(v, R.id.all_photo_grid);
        mPhotoAdapter = new AllPhotoAdapter(getFragmentActivity(), 0, Photo.findPhotos());
        gridView.setAdapter(mPhotoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fromTopImage && mListener != null) {
                    mListener.onPhotoClick(mPhotoAdapter.getItem(position).getIdentity());
                }
            }
        });
        showNoPhotos();
        fetchPhotos();
        return v;
    }

    private void fetchPhotos() {
        PhotoRequest.getList(getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
            @Override
            public void onResponse(List<Photo> photos) {
                if (!isAdded()) {
                    return;
                }
                // The response is saved to the database by the request; the grid reads it back.
                mPhotoAdapter.clear();
                mPhotoAdapter.addAll(Photo.findPhotos());
                showNoPhotos();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    private void showNoPhotos() {
        mNoPhotoView.setVisibility(mPhotoAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
