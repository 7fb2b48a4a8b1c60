/*
 * Lets the user pick an album for one photo or a set of photos, then sends a move or add request
 * for each photo to the server. The arguments from newInstance choose single or multi mode in
 * onActivityCreated. After a 500 ms delay, fetchPhoto loads the photo or photos from the local
 * store, asking the server when needed, and then fetchAlbums fills the list with user-created
 * albums. Broadcast receivers, registered from onResume to onPause, rerun fetchPhoto on completion
 * responses or photo updates. A click on an album sends the requests, and when they are done
 * fragmentFinish closes the host activity.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AlbumListAdapter;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

public class SelectAlbumFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Photo used in single mode; fetchPhoto reloads it from the local store before albums are
     * shown.
     */
    private Photo mPhoto;
    /**
     * Photos used in multi mode, in the same order as mPhotoIds.
     */
    private List<Photo> mPhotoList;
    private ListView mAlbumListView;
    /**
     * Reads as 0 when the "photo_identity" key is absent, because Bundle.getLong defaults to 0.
     */
    private long mPhotoId;
    private long[] mPhotoIds;
    private AlbumListAdapter mAlbumListAdapter;
    private ProgressBar progressBar;
    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;
    /**
     * Set in onActivityCreated so that setUserVisibleHint does not call fetchAlbums before the
     * adapter and progress bar exist.
     */
    private boolean isViewCreated = false;
    private boolean isMultiPhotos = false;
    /**
     * Pending-completion counter for the latest multi-photo click; only the entry count matters,
     * and entry values are never read.
     */
    private LinkedBlockingQueue<Long> mBblockingQueue = new LinkedBlockingQueue<Long>();

    /**
     * Stores only the single id, so the "photo_ids" array is absent and onActivityCreated selects
     * single mode.
     */
    public static SelectAlbumFragment newInstance(long photo_id, int pagerPosition) {
        SelectAlbumFragment instance = new SelectAlbumFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("photo_identity", photo_id);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Stores only the array, so "photo_identity" reads as 0 and onActivityCreated selects multi
     * mode.
     */
    public static SelectAlbumFragment newInstance(long[] photo_ids, int pagerPosition) {
        SelectAlbumFragment instance = new SelectAlbumFragment();
        Bundle arguments = new Bundle();
        arguments.putLongArray("photo_ids", photo_ids);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setHasOptionsMenu(true);
        setTitle(R.string.move_album_title);

        // Both receivers rerun fetchPhoto through a Handler bound to the thread that runs
        // onCreate, so the photo and album reload also happens there.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });

        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // register broadcast receiver for completion responses
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for the app's response action; the matching unregister in onPause means these
        // callbacks fire only while the fragment is resumed.
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        // Listens for the photo update action, so photo changes pushed while the screen is open
        // trigger a reload.
        intentFilter2.addAction(TargetItem.PHOTOS.getAction());
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter2);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_album, container, false);
    }

    /**
     * Initializes all components on viewing this fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isViewCreated = true;

        if (getArguments() != null) {
            mPhotoId = getArguments().getLong("photo_identity");
            mPhotoIds = getArguments().getLongArray("photo_ids");
            // For example, newInstance(new long[]{5, 7}, 0) gives mPhotoId 0 and a non-null array,
            // so multi mode. If both are set or both are missing, isMultiPhotos keeps its prior
            // value, which starts as false.
            if (0 != mPhotoId && null == mPhotoIds) isMultiPhotos = false;
            else if (0 == mPhotoId && null != mPhotoIds) isMultiPhotos = true;

            if (isMultiPhotos) {
                mPhotoList = new ArrayList<Photo>();
                // Photos not yet in the local store are dropped here, so mPhotoList can be shorter
                // than mPhotoIds until fetchPhoto rebuilds it.
                for (long photoId : mPhotoIds) {
                    Photo photo = Photo.findByIdentity(photoId);
                    if (null != photo) mPhotoList.add(photo);
                }
            } else {
                mPhoto = Photo.findByIdentity(mPhotoId);
            }
        }

        mAlbumListView = getLv(getView(), R.id.album_list);
        // The adapter starts empty; fetchAlbums fills it once the photos are confirmed.
        mAlbumListAdapter = new AlbumListAdapter(getFragmentActivity(), 0);
        mAlbumListView.setAdapter(mAlbumListAdapter);
        mAlbumListView.setOnItemClickListener(this);
        progressBar = getPb(getView(), R.id.progress_bar);
        // Runs fetchPhoto after 500 ms; fetchPhoto shows progressBar, so progressBar must be
        // assigned first.
        refresh(500);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.LOGE_MESSAGE("" + isVisibleToUser);
        // Reloads only the album list, skipping the photo checks in fetchPhoto, and only after
        // onActivityCreated has set up the list and progress bar.
        if (isVisibleToUser && isViewCreated) {
            fetchAlbums();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts fetchPhoto to a new Handler on the calling thread's looper after delay milliseconds.
     */
    private void refresh(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPhoto();
            }
        }, delay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Inside SelectAlbumActivity, Up goes through requestCancel; any other host is
                // simply finished. super is called for every item.
                if (getFragmentActivity() instanceof SelectAlbumActivity) {
                    ((SelectAlbumActivity) getFragmentActivity()).requestCancel();
                } else {
                    getFragmentActivity().finish();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The album can be null; both modes check it before sending anything.
        final Album album = mAlbumListAdapter.getItem(position);
        final Context context = getFragmentActivity().getApplicationContext();
        if (isMultiPhotos) {
            progressBar.setVisibility(View.VISIBLE);
            // Each click gets a new queue with one entry for each photo sent, plus one entry held
            // until every photo is queued. Every completion polls one entry, and the fragment
            // finishes only when the queue of the latest click is empty.
            final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<Long>();
            mBblockingQueue = queue;
            queue.add(Long.valueOf(0L));
            // Photos that are null, and every photo when the album is null, are skipped without a
            // queue entry. Example: two photos in other albums give the queue {0, id1, id2}; the
            // poll after the loop leaves 2, and the second successful response empties it and
            // finishes.
            for (final Photo photo : mPhotoList) {
                if (photo == null || album == null) continue;
                Album fromAlbum = photo.getAlbum();
                try {
                    // The photo's entry goes in before any request is sent for it, so each later
                    // poll for this photo removes an entry that already exists.
                    mBblockingQueue.put(new Long(photo.getIdentity()));
                } catch (InterruptedException e) {
                }
                if (fromAlbum != null) {
                    long from_album_id = fromAlbum.getIdentity();
                    final long to_album_id = album.getIdentity();
                    // A photo already in the chosen album sends no request and polls its own entry
                    // at once. The held entry keeps the queue non-empty while the loop is still
                    // running.
                    if (from_album_id != to_album_id) {
                        // move to selected album from another album
                        List<Long> photo_ids = new ArrayList<Long>();
                        photo_ids.add(photo.getIdentity());
                        AlbumRequest.getInstance(getActivity()).move_photos(photo_ids, from_album_id, to_album_id, new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object response) {
                                // Updates the local photo only if the target album is in the local
                                // store, but the entry is polled either way.
                                Album photoAlbum = Album.findByIdentity(to_album_id);
                                if (photoAlbum != null) {
                                    photo.setAlbum(photoAlbum);
                                    photo.save();
                                }
                                queue.poll();
                                if (queue == mBblockingQueue && queue.size() == 0) {
                                    progressBar.setVisibility(View.GONE);
                                    ToastHelper.shortMessage(context, R.string.moved_message);
                                    fragmentFinish();
                                }
                            }
                        }, new RequestListener.FailureListener() {

                            @Override
                            public void onErrorResponse(CouplesError error) {

                                // A failure hides progress without polling, so this click's queue
                                // never empties and the screen stays open for another choice.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        mBblockingQueue.poll();
                        if (mBblockingQueue.size() == 0) {
                            progressBar.setVisibility(View.GONE);
                            ToastHelper.shortMessage(context, R.string.moved_message);
                            fragmentFinish();
                        }
                    }
                } else {
                    // add to selected album
                    final long to_album_id = album.getIdentity();

                    // A photo with no album is added by album id and photo id instead of being
                    // moved.
                    AlbumRequest.getInstance(getActivity()).add_photos(album.getIdentity(), photo.getIdentity(), new RequestListener.SuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resposse) {
                            Album photoAlbum = Album.findByIdentity(to_album_id);
                            if (photoAlbum != null) {
                                photo.setAlbum(photoAlbum);
                                photo.save();
                                queue.poll();
                                if (queue == mBblockingQueue && queue.size() == 0) {
                                    progressBar.setVisibility(View.GONE);
                                    ToastHelper.shortMessage(context, R.string.moved_message);
                                    fragmentFinish();
                                }
                            }
                        }
                    }, new RequestListener.FailureListener() {

                        @Override
                        public void onErrorResponse(CouplesError error) {

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // Releases the held entry. If every photo was skipped or already in the chosen album,
            // the queue empties here and the fragment finishes without any request. For example,
            // an empty mPhotoList gives {0}, then this poll empties it and the fragment finishes.
            queue.poll();
            if (queue.size() == 0) {
                progressBar.setVisibility(View.GONE);
                ToastHelper.shortMessage(context, R.string.moved_message);
                fragmentFinish();
            }
        } else {
            // In single mode, a click does nothing when the photo or the album is missing.
            if (mPhoto != null && album != null) {
                Album fromAlbum = mPhoto.getAlbum();

                if (fromAlbum != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    long from_album_id = fromAlbum.getIdentity();
                    final long to_album_id = album.getIdentity();
                    // Choosing the album the photo is already in sends no request and leaves the
                    // screen open.
                    if (from_album_id != to_album_id) {
                        // move to selected album from another album
                        List<Long> photo_ids = new ArrayList<Long>();
                        photo_ids.add(mPhoto.getIdentity());
                        AlbumRequest.getInstance(getActivity()).move_photos(photo_ids, from_album_id, to_album_id, new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object response) {
                                // Single mode shows moved_message for a move and added_message for
                                // an add, while multi mode shows moved_message in both cases.
                                progressBar.setVisibility(View.GONE);
                                ToastHelper.shortMessage(context, R.string.moved_message);
                                Album photoAlbum = Album.findByIdentity(to_album_id);
                                if (photoAlbum != null) {
                                    mPhoto.setAlbum(photoAlbum);
                                    mPhoto.save();
                                }
                                fragmentFinish();
                            }
                        }, new RequestListener.FailureListener() {

                            @Override
                            public void onErrorResponse(CouplesError error) {

                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // add to selected album
                    final long to_album_id = album.getIdentity();
                    progressBar.setVisibility(View.VISIBLE);
                    AlbumRequest.getInstance(getActivity()).add_photos(album.getIdentity(), mPhoto.getIdentity(), new RequestListener.SuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.setVisibility(View.GONE);
                            ToastHelper.shortMessage(context, R.string.added_message);
                            Album photoAlbum = Album.findByIdentity(to_album_id);
                            if (photoAlbum != null) {
                                mPhoto.setAlbum(photoAlbum);
                                mPhoto.save();
                            }
                            fragmentFinish();
                        }
                    }, new RequestListener.FailureListener() {

                        @Override
                        public void onErrorResponse(CouplesError error) {

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows progress and ends in fetchAlbums, which hides it, or finishes the activity when a
     * photo is still missing after the server list is fetched. Multi mode always fetches the
     * server list first; single mode fetches it only when the local lookup misses.
     */
    private void fetchPhoto() {
        progressBar.setVisibility(View.VISIBLE);
        if (isMultiPhotos) {
            PhotoRequest.getList(
                    getFragmentActivity(),
                    new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> response) {
                            // mPhotoList is rebuilt from the local store, and a photo that is
                            // still missing finishes the activity.
                            mPhotoList = new ArrayList<Photo>();
                            for (long photoId : mPhotoIds) {
                                // Unlike onActivityCreated, missing photos are added as null here
                                // so that the loop below can detect them.
                                mPhotoList.add(Photo.findByIdentity(photoId));
                            }
                            for (Photo photo : mPhotoList) {
                                if (photo == null) {
                                    // When there is no activity, the activity is not finished, but
                                    // the return still skips fetchAlbums.
                                    if (getFragmentActivity() != null) {
                                        getFragmentActivity().finish();
                                    }
                                    return;
                                }
                            }
                            fetchAlbums();
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // A local hit skips the server round trip and goes straight to the album list.
            mPhoto = Photo.findByIdentity(mPhotoId);
            if (mPhoto != null) {
                fetchAlbums();
            } else {
                PhotoRequest.getList(
                        getFragmentActivity(),
                        new RequestListener.SuccessListener<List<Photo>>() {
                            @Override
                            public void onResponse(List<Photo> response) {
                                mPhoto = Photo.findByIdentity(mPhotoId);
                                if (mPhoto == null) {
                                    if (getFragmentActivity() != null) {
                                        getFragmentActivity().finish();
                                    }
                                } else {
                                    fetchAlbums();
                                }
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    private void fetchAlbums() {
        // The albums passed to onResponse are not used; the list is read from the local store
        // through findUserCreatedAlbums after the request succeeds.
        AlbumRequest.getList(getFragmentActivity(),
                new RequestListener.SuccessListener<List<Album>>() {
                    @Override
                    public void onResponse(List<Album> albums) {
                        List<Album> list = Album.findUserCreatedAlbums();
                        // addAll replaces the adapter's content, so each call shows the full list
                        // once.
                        mAlbumListAdapter.addAll(list);
                        mAlbumListAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {

                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void fragmentFinish() {
        // Inside SelectAlbumActivity, the screen closes through finishWithSetResultData; any other
        // host is just finished.
        if (getFragmentActivity() instanceof SelectAlbumActivity) {
            ((SelectAlbumActivity) getFragmentActivity()).finishWithSetResultData();
        } else {
            getFragmentActivity().finish();
        }
    }

    @Override
    protected String getGAScreenName() {
        return "アルバムを移動";
    }
}
