/*
 * Shows every stored photo in a sectioned list and keeps it in step with the server.
 * onActivityCreated builds the adapter, loads what the local database holds through
 * setPhotoFromDB, then schedules fetchPhotos through refresh. A non-empty server reply triggers
 * another database load. Two broadcast receivers are registered in onResume and removed in
 * onPause, and each calls refresh(500) on the response action or the photos update action. Results
 * from the media picker, the photo screen and the edit screen all go through refreshFragments,
 * which lets an AllPhotoActivity host refresh all its fragments and otherwise refreshes only this
 * one.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoSectionAdapter;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;

public class AllPhotoFragment extends BaseFragment {
    /**
     * Request codes matched in onActivityResult; each of the three leads to refreshFragments
     * whatever the resultCode.
     */
    public static final int REQUEST_MEDIA = 0;
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_EDIT_PHOTO = 2;
    private ListView mPhotoListView;
    private AllPhotoSectionAdapter mPhotoSectionAdapter;
    private View mNoPhotoView;
    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both receivers are built once here with a main-thread Handler and reused on every
        // resume; each event waits 500 ms before fetching.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh(500);
            }
        });
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh(500);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume and is paired with unregisterReceiver in onPause,
        // so broadcasts are only handled while the fragment is resumed; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction("jp.garrator.couples.RESPONSE");
        completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, completeFilter);

        IntentFilter gcmFilter = new IntentFilter();
        gcmFilter.addAction(TargetItem.PHOTOS.getAction());
        gcmFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, gcmFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_all_photo, null);
        mPhotoListView = getLv(v, R.id.all_photo_list);
        mNoPhotoView = v.findViewById(R.id.no_all_photos);

        mPhotoListView = getLv(v, R.id.all_photo_list);
        mNoPhotoView = v.findViewById(R.id.no_all_photos);
        progressBar = getPb(v, R.id.progress_bar);
        // Hidden until a database load starts; setPhotoFromDB shows it in onPreExecute and hides
        // it again in onPostExecute.
        progressBar.setVisibility(View.GONE);

        // The upload button sits inside the empty-state view and opens the media picker under
        // REQUEST_MEDIA.
        Button uploadBtn = (Button) mNoPhotoView.findViewById(R.id.no_all_photos_upload_btn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaList();
            }
        });


        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Order matters: the adapter must exist before setPhotoFromDB's onPostExecute calls
        // addAll, and the local load starts before the 100 ms delayed network fetch so stored
        // photos can appear first.
        mPhotoSectionAdapter = new AllPhotoSectionAdapter(getFragmentActivity(), 0, this);
        mPhotoListView.setAdapter(mPhotoSectionAdapter);

        setPhotoFromDB();
        refresh(100);

    }

    private void setPhotoFromDB() {
        // Load all photos from the local database.
        AsyncTask<Void, Void, List<Photo>> async = new AsyncTask<Void, Void, List<Photo>>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Photo> doInBackground(Void... voids) {
                return Photo.findPhotos();
            }

            @Override
            protected void onPostExecute(List<Photo> photoList) {
                super.onPostExecute(photoList);

                // An empty list shows the empty-state view with its upload button; any other
                // result hides it and goes to the adapter's addAll. onPostExecute runs on the UI
                // thread, so it may touch views.
                if (photoList != null && photoList.size() == 0) {
                    mNoPhotoView.setVisibility(View.VISIBLE);
                } else {
                    mNoPhotoView.setVisibility(View.GONE);
                    mPhotoSectionAdapter.addAll(photoList);
                }
                progressBar.setVisibility(View.GONE);

            }
        };
        async.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not examined, so a cancelled child screen still triggers a refresh.
        switch (requestCode) {
            case REQUEST_MEDIA:
                refreshFragments();
                break;
            case REQUEST_PHOTO:
                refreshFragments();
                // The photo screen hands back the list row and its pixel offset from the top; a
                // missing extra defaults to 0, which for the row means the first one.
                if (data != null) {
                    int position = data.getIntExtra("jp.garrator.couples.IMAGE_LIST_POSITION", 0);
                    int yPosition = data.getIntExtra("jp.garrator.couples.IMAGE_LIST_Y_POSITION", 0);
                    mPhotoListView.setSelectionFromTop(position, yPosition);
                }
                break;
            case REQUEST_EDIT_PHOTO:
                refreshFragments();
                break;
        }
    }


    /**
     * An AllPhotoActivity host refreshes all of its fragments together; any other host only
     * refetches this fragment's photos after 100 ms.
     */
    private void refreshFragments() {
        FragmentActivity activity = getFragmentActivity();
        if (activity instanceof AllPhotoActivity) {
            AllPhotoActivity allPhotoActivity = (AllPhotoActivity) activity;
            allPhotoActivity.refreshFragments();
        } else {
            refresh(100);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.all_photo_fragment_bar, menu);
        // Clicks on a menu item's custom action view do not reach onOptionsItemSelected, so the
        // listener is attached to the TextView inside the action view directly.
        MenuItem editItem = menu.findItem(R.id.action_edit_photo);
        View view = editItem.getActionView();
        TextView editText = (TextView) view.findViewById(R.id.item_edit);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAllPhoto();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void openMediaList() {
        Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
        // Passes the ADD_PHOTO id as from_id so MediaImageListActivity can tell which screen
        // opened it.
        intent.putExtra("from_id", MediaImageListActivity.FROM.ADD_PHOTO.getId());
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    private void editAllPhoto() {
        Intent intent = new Intent(getFragmentActivity(), AllPhotoEditActivity.class);
        startActivityForResult(intent, REQUEST_EDIT_PHOTO);
    }

    /**
     * Posts fetchPhotos after time milliseconds on a Handler bound to the calling thread's looper,
     * so the caller needs a looper, as the main thread has. For example, refresh(500) from a
     * receiver fetches half a second later. Calls are not merged: two events 100 ms apart schedule
     * two fetches.
     */
    public void refresh(long time) {
        Handler toFetch = new Handler();
        toFetch.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPhotos();
            }
        }, time);
    }

    private void fetchPhotos() {
        // Only a non-empty reply reloads from the database; a null or empty reply leaves the
        // current list as it is, and an error response changes nothing.
        PhotoRequest.getList(getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
            @Override
            public void onResponse(List<Photo> photos) {
                if (photos != null && photos.size() > 0) {
                    setPhotoFromDB();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

}
