/*
 * Shows one album as a list of photo tiles under a header that carries the title, the date, the
 * photo count, a cover thumbnail over a blurred backdrop, and slide-show, add and edit buttons. On
 * activity creation it reads the album id from the arguments and looks the album up locally; if
 * the album is missing, it first requests the album list and looks again. Only once the album is
 * found are the adapter filled, the header built and the adapter attached. fetchAlbumPhotos is the
 * shared refresh path: it saves the server's photos under the album, reloads them on a background
 * thread, pads them with add-photo placeholders and restores the stored list position. Photo and
 * media results, the photo-delete dialog and a broadcast receiver registered between onResume and
 * onPause feed back into that path, while edit results only redraw the header and album deletion
 * closes the screen.
 */
package jp.garrator.couples.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.TilePhotoAdapter;
import jp.garrator.couples.dialog.AlbumPhotosDeleteGridDialog;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;
import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * アルバムの詳細画面のFragment
 */
public class DetailAlbumFragment extends BaseListFragment implements
        ListDialog.ListDialogListener, View.OnClickListener {

    /**
     * Type value set on the placeholder Photo objects that createAddPhoto appends after the real
     * photos; these entries carry no server data.
     */
    public static final int ADD_PHOTO_EMPTY = 10000;

    /**
     * Request codes for startActivityForResult; onActivityResult handles REQUEST_PHOTO and
     * REQUEST_MEDIA in one shared branch.
     */
    private static final int REQUEST_PHOTO = 0;
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_MEDIA = 3;

    /**
     * List position, counting header rows, that setSelection restores after each fetch; it is set
     * from the photo index that the photo or media screen returns and stays 0 until then.
     */
    private int mListPosition;

    /**
     * Header added to the list by buildHeader; setHeader redraws it after fetches and edits, so it
     * must exist before either of them runs.
     */
    private View mHeader;

    private ListView mPhotoListView;
    private TilePhotoAdapter mPhotoAdapter;
    /**
     * Photos plus placeholders last handed to the adapter; rebuilt from mAlbum on every successful
     * fetch.
     */
    private ArrayList<Photo> mPhotoList;
    private Album mAlbum;
    /**
     * Created in onActivityCreated and registered with the activity only between onResume and
     * onPause.
     */
    private CompleteReceiver completeReceiver;
    /**
     * Album id from the arguments, kept apart from mAlbum so lookups still work while mAlbum is
     * null.
     */
    private long mAlbumId;

    /**
     * Slide-show tutorial overlay; hidden on creation, then shown or hidden by tutorialShow and
     * the scroll listener until the tutorial is marked ended.
     */
    private RelativeLayout mSlideShowTutorialLayout;

    /**
     * Values must match the order of the strings in R.array.edit_album_list, because
     * returnPosition compares the tapped row index with them.
     */
    private enum EditPhoto {
        EDIT(0),
        PHOTOS_DELETE(1),
        DELETE(2),
        ;

        EditPhoto(int position) {
            this.position = position;
        }

        public int position;
    }

    /**
     * Stores the id under "album_identity", the key onActivityCreated reads back; passing it as
     * arguments lets it survive the framework recreating the fragment.
     */
    public static DetailAlbumFragment newInstance(long id) {
        final DetailAlbumFragment instance = new DetailAlbumFragment();

        Bundle args = new Bundle();
        args.putLong("album_identity", id);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive the home button.
        setHasOptionsMenu(true);

        setEmptyTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_album, container, false);
    }

    /**
     * Fills a header view through setHeader and then wires its buttons. buildHeader calls it
     * twice, once for the list header and once for the empty view, so both show the same content.
     * Button text scales with the window width factor: a factor of 1.5 gives 19 × 1.5 = 28.5 px.
     */
    private View makeHeader(View header) {
        setHeader(header);
        final TextView albumSlideShow = getTv(header, R.id.header_detail_album_slide_show);
        final float scale = WindowHelper.getWidthScale(getFragmentActivity());
        albumSlideShow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19f * scale);
        albumSlideShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一度押したらもうしない
                TutorialHelper.saveAlbumEyecatchTutorialEnd(getFragmentActivity(), true);
                // Hidden at once, because after the tutorial is marked ended the scroll listener
                // no longer touches the overlay.
                mSlideShowTutorialLayout.setVisibility(View.GONE);

                final Intent intent =
                        new Intent(getFragmentActivity(), KenBurnsActivity.class);
                intent.putExtra("album_identity", mAlbum.getIdentity());
                startActivity(intent);
            }
        });

        final TextView albumAdd = getTv(header, R.id.header_detail_album_add);
        albumAdd.setOnClickListener(this);
        albumAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19f * scale);

        // The default album gets no edit button at all instead of one with a listener.
        if (mAlbum.isDefault()) {
            getIBtn(header, R.id.header_detail_album_edit).setVisibility(View.GONE);
        } else {
            getIBtn(header, R.id.header_detail_album_edit).setOnClickListener(this);
        }

        return header;
    }

    /**
     * Writes the title, date line and cover images from mAlbum, so callers must refresh mAlbum
     * first, as the edit-result branch does. The date line is only written when the album has a
     * date. It reads as the formatted date, then " - ", the photo count and the photos_count
     * string.
     */
    private void setHeader(View header) {
        final TextView albumTitle = getTv(header, R.id.header_detail_album_title);
        albumTitle.setText(mAlbum.getTitle());

        final TextView albumDateText = getTv(header, R.id.header_detail_album_date);
        final Date albumDate = mAlbum.getAlbumDate();
        if (albumDate != null) {
            String dateStr = CalendarHelper.getStringFromDate(albumDate,
                    getString(R.string.date_yyyy_m_d_format));
            // The count comes from the locally stored photos at the moment of the call.
            dateStr += " - " + mAlbum.photos().size() + getString(R.string.photos_count);
            albumDateText.setText(dateStr);
        }

        // Without a cover photo the two image views keep whatever they showed before.
        if (mAlbum.getCoverPhoto() != null) {
            final ImageView background =
                    (ImageView) header.findViewById(R.id.header_detail_album_background);
            final Photo photo = mAlbum.getCoverPhoto();
            final ImageView headerImg = (ImageView) header.findViewById(R.id.header_detail_album_img);

            // Glide.with throws IllegalArgumentException for an activity that is already
            // destroyed, which can happen when this runs from an asynchronous callback; the error
            // is only printed and the header stays without images.
            try {
                Glide.with(getFragmentActivity())
                        .load(UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 240, 240))
                        .asBitmap()
                        .placeholder(R.color.image_placeholder)
                        .error(R.color.image_placeholder)
                        .into(new BitmapImageViewTarget(headerImg) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                super.onResourceReady(bitmap, anim);
                                view.setImageBitmap(bitmap);
                            }
                        });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                // The backdrop loads a larger 500 × 500 source and blurs it, unlike the 240 × 240
                // thumbnail above.
                Glide.with(getFragmentActivity())
                        .load(UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(), 500, 500))
                        .bitmapTransform(new BlurTransformation(getFragmentActivity()))
                        .placeholder(R.color.image_placeholder)
                        .error(R.color.image_placeholder)
                        .into(background);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        mPhotoListView = getListView();
        mSlideShowTutorialLayout = (RelativeLayout) getView().findViewById(R.id.album_tutorial_eyecatch_check);
        mSlideShowTutorialLayout.setVisibility(View.GONE);
        mPhotoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the tutorial is not ended, the overlay is visible only when the first
                // child sits exactly at the top (top == 0); any scroll away hides it. The
                // child-count check keeps getChildAt(0) from returning null on an empty list.
                if (!TutorialHelper.isAlbumEyecatchTutorialEnd(getFragmentActivity())
                        && absListView.getChildCount() > 0) {
                    final int topYPos = absListView.getChildAt(0).getTop();
                    if (topYPos != 0) {
                        mSlideShowTutorialLayout.setVisibility(View.GONE);
                    } else {
                        mSlideShowTutorialLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // Created before the album lookup so both branches below and the click listener share one
        // adapter.
        mPhotoAdapter = new TilePhotoAdapter(getFragmentActivity(), 0);

        mAlbumId = getArguments().getLong("album_identity");
        mAlbum = Album.findByIdentity(mAlbumId);

        mPhotoAdapter.setTilePhotoClickListener(new TilePhotoAdapter.TilePhotoClickListener() {
            @Override
            public void onClick(int position) {
                // Taps for which Utils.isDoubleClickEvent returns true are ignored.
                if (!Utils.isDoubleClickEvent()) {
                    startPhotoActivity(position);
                }
            }

            @Override
            public void onAddPhotoClick() {
                openMediaList();
            }
        });
        // Album not in the local store yet: fetch the album list, then look again. If it is still
        // missing, the album is treated as deleted: the code shows a toast and finishes with
        // RESULT_OK.
        if (mAlbum == null) {
            AlbumRequest.getList(getFragmentActivity(),
                    new RequestListener.SuccessListener<List<Album>>() {
                        @Override
                        public void onResponse(List<Album> albums) {
                            mAlbum = Album.findByIdentity(mAlbumId);
                            if (mAlbum != null) {
                                // Locally stored photos fill the adapter right away;
                                // fetchAlbumPhotos later appends the server-backed list.
                                mPhotoAdapter.addAll(mAlbum.photos());
                                fetchAlbumPhotos();

                                buildHeader();
                                mPhotoListView.setAdapter(mPhotoAdapter);
                            } else {
                                ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
                                getFragmentActivity().setResult(Activity.RESULT_OK);
                                getFragmentActivity().finish();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    });
        } else {
            mPhotoAdapter.addAll(mAlbum.photos());
            fetchAlbumPhotos();

            buildHeader();
            mPhotoListView.setAdapter(mPhotoAdapter);
        }

        // Fires on the "jp.garrator.couples.RESPONSE" broadcast set up in onResume and refetches
        // after a 2-second delay.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refreshAfterDelay();
            }
        });
    }

    /**
     * Must run after mAlbum is set and before setAdapter. ListView on older platform versions
     * rejects addHeaderView after an adapter is attached, so both callers attach the adapter
     * afterwards.
     */
    private void buildHeader() {
        mHeader = makeHeader(getFragmentActivity().getLayoutInflater().inflate(R.layout.header_detail_album, null));
        mPhotoListView.addHeaderView(mHeader);
        final View emptyHeader = getListView().getEmptyView();
        makeHeader(emptyHeader);
    }

    /**
     * position is the tile index reported by the adapter; the photo screen may hand an index back
     * under the same extra key, which onActivityResult reads.
     */
    private void startPhotoActivity(int position) {
        final Intent intent = new Intent(getFragmentActivity(), PhotoDetailActivity.class);
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
        intent.putExtra("album_identity", mAlbum.getIdentity());
        intent.putExtra("photo_activity_from", PhotoDetailActivity.From.ALBUM);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PHOTO:
            case REQUEST_MEDIA:
                // With result data, the position is always stored but a refetch happens only when
                // the refresh flag is true; for example, a false flag leaves the list as it is
                // until some later fetch applies the position. Without data, the code always
                // refetches.
                if (resultCode == getFragmentActivity().RESULT_OK) {
                    if (data != null) {
                        int position = data.getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);
                        final boolean shouldAlbumRefresh = data.getBooleanExtra("jp.garrator.couples.IMAGE_SHOULD_ALBUM_REFRESH", false);
                        // Three photo tiles make one list row, so the returned photo index becomes
                        // a row index; for example, photo 7 is in row 7 / 3 = 2, list position 3
                        // after the header. It is only stored here and applied by setSelection
                        // after the next fetch.
                        mListPosition = (position) / 3 + mPhotoListView.getHeaderViewsCount();
                        if (shouldAlbumRefresh) {
                            refresh();
                        }
                    } else {
                        refresh();
                    }
                }

                break;
            case REQUEST_EDIT:
                // Re-reads the album after the edit screen so the header shows the new title and
                // date; photos are not refetched here.
                mAlbum = Album.findByIdentity(mAlbum.getIdentity());
                setHeader(mHeader);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The album is saved with setReference(true) before the activity closes with
            // RESULT_OK.
            case android.R.id.home:
                if (mAlbum != null) {
                    mAlbum.setReference(true);
                    mAlbum.save();
                }
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
                break;
        }

        // Every item, home included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Handles only the add and edit header buttons; the slide-show button has its own listener
        // set in makeHeader.
        switch (v.getId()) {
            case R.id.header_detail_album_add:
                if (!Utils.isDoubleClickEvent()) {
                    openMediaList();
                }
                break;
            case R.id.header_detail_album_edit:
                showEditPhotoDialog();
                break;
        }
    }

    private void showEditPhotoDialog() {
        FragmentManager fm = getFragmentManager();
        // Row taps come back through returnPosition, since this fragment is set as the dialog's
        // listener.
        ListDialog listDialogFragment = ListDialog.newInstance(getResources().getStringArray(R.array.edit_album_list));
        listDialogFragment.setListener(this);
        listDialogFragment.show(fm, "list_dialog");
    }

    /**
     * Opens the media picker with the album id and the EDIT_ALBUM origin; its result lands in the
     * shared REQUEST_PHOTO/REQUEST_MEDIA branch.
     */
    private void openMediaList() {
        final Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
        intent.putExtra("album_identity", mAlbum.getIdentity());
        intent.putExtra("from_id", MediaImageListActivity.FROM.EDIT_ALBUM.getId());
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    /**
     * Required by ListDialogListener; only the row index is used here.
     */
    @Override
    public void returnContent(String content) {
    }

    /**
     * witch is the tapped row index; any index outside the three EditPhoto values does nothing.
     */
    @Override
    public void returnPosition(int witch) {
        if (witch == EditPhoto.EDIT.position) {
            startEditAlbum();
        } else if (witch == EditPhoto.PHOTOS_DELETE.position) {
            deletePhotos();
        } else if (witch == EditPhoto.DELETE.position) {
            deleteAlbum();
        }
    }

    private void startEditAlbum() {
        final Intent intent = new Intent(getFragmentActivity(), AlbumUpdateActivity.class);
        intent.putExtra("album_identity", mAlbum.getIdentity());
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * The dialog works on the album by id; dismissing it schedules a delayed refetch, whether or
     * not anything was deleted.
     */
    private void deletePhotos() {
        final AlbumPhotosDeleteGridDialog photosDeleteGridDialog =
                AlbumPhotosDeleteGridDialog.newInstance(mAlbum.getIdentity());
        photosDeleteGridDialog.setListener(new AlbumPhotosDeleteGridDialog.DismissListener() {
            @Override
            public void onDismiss() {
                DetailAlbumFragment.this.refreshAfterDelay();
            }
        });
        photosDeleteGridDialog.show(getFragmentManager(), "photos_delete_grid_dialog");
    }

    /**
     * Asks for confirmation. The positive button destroys the album on the server, and on success
     * shows a toast and finishes with RESULT_OK; the negative button and request failures do
     * nothing.
     */
    private void deleteAlbum() {
        final TextAlertDialog textDialog =
                TextAlertDialog.newInstance(
                        getString(R.string.delete_album_dialog_title),
                        getString(R.string.delete_album_dialog_subtitle),
                        0,
                        getString(R.string.remove),
                        getString(R.string.no_label)
                );
        textDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                AlbumRequest.getInstance(getFragmentActivity()).destroy(
                        mAlbum.getIdentity(),
                        new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object response) {
                                ToastHelper.shortMessage(getFragmentActivity(), R.string.deleted);
                                getFragmentActivity().setResult(Activity.RESULT_OK);
                                getFragmentActivity().finish();
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {

                            }
                        }
                );
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {

            }
        });
        textDialog.show(getFragmentManager(), "text_alert_dialog");
    }

    /**
     * Public entry point for an immediate refetch.
     */
    public void refresh() {
        fetchAlbumPhotos();
    }

    /**
     * Waits 2 × 1000 = 2000 ms before refetching; the Handler is bound to the looper of the
     * calling thread, which here is the main thread.
     */
    public void refreshAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAlbumPhotos();
            }
        }, 2 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with unregistration in onPause. Unregistering a receiver that
        // was never registered throws IllegalArgumentException, so the two must stay paired.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(completeReceiver);
    }

    /**
     * Refetches the album's photos and redraws the list. The returned photos are linked to mAlbum
     * and saved; then, if the fragment still has an activity, the album is reloaded by mAlbumId on
     * the pool executor and the result is applied on the main thread. When no undeleted photo
     * remains, or the album is gone, the screen finishes with RESULT_OK. Request failures are
     * ignored.
     */
    private void fetchAlbumPhotos() {
        AlbumRequest.getPhotos(getFragmentActivity(), mAlbum.getIdentity(),
                new RequestListener.SuccessListener<List<Photo>>() {
                    @Override
                    public void onResponse(final List<Photo> photos) {
                        for (final Photo photo : photos) {
                            photo.setAlbum(mAlbum);
                            photo.save();
                        }
                        // The photos are saved before this check, so a response that arrives after
                        // the fragment has left still updates the local store.
                        if (getActivity() == null) return;
                        new AsyncTask<Void, Void, List<Photo>>() {
                            @Override
                            protected List<Photo> doInBackground(Void... params) {
                                // A missing album is logged and returns null, which onPostExecute
                                // treats the same as an album with no photos.
                                final Album album = Album.findByIdentity(mAlbumId);
                                if (album == null) {
                                    Exception e = new Exception("アルバムが取得できない");
                                    Crashlytics.logException(e);
                                    return null;
                                }
                                return album.photos();
                            }

                            @Override
                            protected void onPostExecute(List<Photo> photos) {
                                super.onPostExecute(photos);
                                // The fragment may have left its activity during the background
                                // work; both checks stop the UI updates in that case.
                                if (isDetached()) return;
                                if (getActivity() == null) return;

                                // For example, three stored photos that are all marked deleted
                                // give an empty list, so the screen closes.
                                List<Photo> notDeletedPhotos = notDeleted(photos);
                                if (notDeletedPhotos == null || notDeletedPhotos.isEmpty()) {
                                    getFragmentActivity().setResult(Activity.RESULT_OK);
                                    getFragmentActivity().finish();
                                    return;
                                }
                                // The cast holds only if Album.photos() returns an ArrayList;
                                // createAddPhoto then appends placeholders to this list.
                                mPhotoList = (ArrayList<Photo>) mAlbum.photos();
                                createAddPhoto();
                                setHeader(mHeader);
                                tutorialShow();
                                mPhotoAdapter.addAll(mPhotoList);
                                // Restores the position stored from the last photo or media
                                // result, or 0.
                                mPhotoListView.setSelection(mListPosition);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
    }

    /**
     * Pads the list so the last row of three ends with add tiles, and always adds at least one. 7
     * photos leave 7 % 3 = 1, so 2 placeholders are added for 9 entries in 3 full rows. 6 photos
     * leave 0, so 1 placeholder starts a new row. A null list becomes a single placeholder.
     */
    private void createAddPhoto() {
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<>();
        }

        int remainder = mPhotoList.size() % 3;
        if (remainder != 0) {
            for (int i = 0; i < 3 - remainder; i++) {
                final Photo addPhoto = new Photo();
                addPhoto.setType(ADD_PHOTO_EMPTY);
                // The image URL holds a resource name string, not a network address.
                addPhoto.setImageUrl("R.drawable.icon_add_s");
                mPhotoList.add(addPhoto);
            }
        } else {
            final Photo addPhoto = new Photo();
            addPhoto.setType(ADD_PHOTO_EMPTY);
            addPhoto.setImageUrl("R.drawable.icon_add_s");
            mPhotoList.add(addPhoto);
        }
    }

    /**
     * Sets the overlay from the tutorial flag after each fetch; unlike the scroll listener, it
     * ignores the scroll position.
     */
    private void tutorialShow() {
        if (!TutorialHelper.isAlbumEyecatchTutorialEnd(getFragmentActivity())) {
            mSlideShowTutorialLayout.setVisibility(View.VISIBLE);
        } else {
            mSlideShowTutorialLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getGAScreenName() {
        return "アルバム詳細";
    }

    // 削除済みは一覧に表示しない
    private List<Photo> notDeleted(List<Photo> items) {
        // Null is passed through unchanged, and onPostExecute handles null like an empty list.
        if (items == null) return null;
        final List<Photo> notDeletedList = new ArrayList<>();
        for (Photo item : items) {
            if (!item.isDeleted()) notDeletedList.add(item);
        }
        return notDeletedList;
    }
}
