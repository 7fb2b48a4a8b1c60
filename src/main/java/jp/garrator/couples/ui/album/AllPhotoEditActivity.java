/*
 * Shows the locally stored photos in a selectable list and lets the user act on the current
 * selection: save the images to device storage, mark them as favorites, move them to another
 * album, or delete them on the server. onCreate loads the list from the database in the background
 * and then asks the server again half a second later. Any selection change, from the list itself
 * or returned by the pager screen, re-runs changeView, which enables all four action buttons only
 * while something is selected. Favorite, delete and a successful album move each end by setting
 * RESULT_OK and finishing the screen.
 */
package jp.garrator.couples.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoSelectedAdapter;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

/**
 * Activity for edit photo
 */
public class AllPhotoEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for SelectAlbumActivity; onActivityResult uses it to close this screen on
     * success or reload the list otherwise. The pager screen uses the literal 14 instead.
     */
    private static final int REQUEST_ALBUM_MOVE = 0;

    private ListView mPhotoListView;
    /**
     * Holds both the photo list and the selection state; every action reads getSelected from it,
     * and its changed listener drives changeView.
     */
    private AllPhotoSelectedAdapter mPhotoSelectedAdapter;

    /**
     * Dividers between the four action buttons; they are colored only once, in initView, by theme.
     */
    private View mBorderLine1;
    private View mBorderLine2;
    private View mBorderLine3;

    /**
     * Each action has an icon, a label and a container. initView and changeView keep them in step:
     * disabled means icon alpha 0.5 and a theme label color, enabled means alpha 1.0 and white
     * text.
     */
    private ImageView mSaveImage;
    private TextView mSaveText;
    private ImageView mFavoriteImage;
    private TextView mFavoriteText;
    private ImageView mAddAlbumImage;
    private TextView mAddAlbumText;
    private ImageView mDeleteImage;
    private TextView mDeleteText;

    private LinearLayout mSaveLayout;
    private LinearLayout mFavoriteLayout;
    private LinearLayout mAddAlbumLayout;
    private LinearLayout mDeleteLayout;

    /**
     * Shown while a favorite or delete request runs; hidden on failure, or when every favorite
     * request or the single delete request has succeeded.
     */
    private ProgressBar progressBar;
    private ThemeColorItem mThemeColor;
    /**
     * Counts outstanding favorite requests: favorite puts one id per photo before its request,
     * each success polls one, and the close step runs when the size reaches 0.
     */
    private LinkedBlockingQueue<Long> mBblockingQueue = new LinkedBlockingQueue<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_photo_edit);
        setTitle(R.string.pick_a_photo);

        // initView must run before the listeners are attached, because it is where the four
        // containers are looked up.
        initView();
        mSaveLayout.setOnClickListener(this);
        mFavoriteLayout.setOnClickListener(this);
        mAddAlbumLayout.setOnClickListener(this);
        mDeleteLayout.setOnClickListener(this);

        progressBar = getPb(R.id.progress_bar);

        // Shows what the database already holds at once; refresh then asks the server after 500 ms
        // and reloads from the database when it answers.
        setPhotoFromDB();
        refresh(500);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by container id. changeView keeps the containers enabled and clickable only
        // while at least one photo is selected, so the actions are reached only with a selection.
        switch (v.getId()) {
            case R.id.photo_save_container:
                save();
                break;
            case R.id.photo_favorite_container:
                favorite();
                break;
            case R.id.add_album_container:
                showAlbumList();
                break;
            case R.id.photo_delete_container:
                deletePhotos();
                break;
            default:
                break;
        }
    }

    /**
     * Wires the adapter callbacks, looks up every action view, starts all four actions disabled at
     * half alpha, then colors them by theme.
     */
    private void initView() {
        mPhotoListView = getLv(R.id.all_photo_list);
        mPhotoSelectedAdapter = new AllPhotoSelectedAdapter(this, 0);
        // Any selection change in the adapter re-runs changeView so the buttons follow the
        // selection.
        mPhotoSelectedAdapter.setChangedListener(new AllPhotoSelectedAdapter.ChangedListener() {
            @Override
            public void onChanged() {
                changeView();
            }
        });
        mPhotoListView.setAdapter(mPhotoSelectedAdapter);
        // A grid tap opens the pager at the tapped position; selection changes made there come
        // back through onActivityResult.
        mPhotoSelectedAdapter.setGridClickListener(new AllPhotoSelectedAdapter.GridClickListener() {
            @Override
            public void onClick(int position) {
                createPager(position);
            }
        });
        mPhotoListView.setAdapter(mPhotoSelectedAdapter);

        // Read once here and reused by changeView when the selection becomes empty.
        mThemeColor = ThemeColorHelper.getTheme(this);

        mSaveLayout = (LinearLayout) findViewById(R.id.photo_save_container);
        mSaveLayout.setEnabled(false);
        mSaveLayout.setClickable(false);
        mSaveImage = getIv(R.id.photo_save_image);
        mSaveImage.setAlpha(0.5f);
        mSaveText = getTv(R.id.photo_save_text);

        mFavoriteLayout = (LinearLayout) findViewById(R.id.photo_favorite_container);
        mFavoriteLayout.setEnabled(false);
        mFavoriteLayout.setClickable(false);
        mFavoriteImage = getIv(R.id.photo_favorite_image);
        mFavoriteImage.setAlpha(0.5f);
        mFavoriteText = getTv(R.id.photo_favorite_text);

        mAddAlbumLayout = (LinearLayout) findViewById(R.id.add_album_container);
        mAddAlbumLayout.setEnabled(false);
        mAddAlbumLayout.setClickable(false);
        mAddAlbumImage = getIv(R.id.add_album_image);
        mAddAlbumImage.setAlpha(0.5f);
        mAddAlbumText = getTv(R.id.add_album_text);

        mDeleteLayout = (LinearLayout) findViewById(R.id.photo_delete_container);
        mDeleteLayout.setEnabled(false);
        mDeleteLayout.setClickable(false);
        mDeleteImage = getIv(R.id.photo_delete_image);
        mDeleteImage.setAlpha(0.5f);
        mDeleteText = getTv(R.id.photo_delete_text);

        mBorderLine1 = findViewById(R.id.border_line_1);
        mBorderLine2 = findViewById(R.id.border_line_2);
        mBorderLine3 = findViewById(R.id.border_line_3);

        // A regular theme gives the buttons the theme color with border-colored labels; the
        // talk-only theme uses fixed app colors instead.
        if(!ThemeColorHelper.isThemeColorTalkOnly(this)) {
            mSaveLayout.setBackgroundResource(mThemeColor.getColorResId());
            mSaveText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            mFavoriteLayout.setBackgroundResource(mThemeColor.getColorResId());
            mFavoriteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            mAddAlbumLayout.setBackgroundResource(mThemeColor.getColorResId());
            mAddAlbumText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            mDeleteLayout.setBackgroundResource(mThemeColor.getColorResId());
            mDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            mBorderLine1.setBackgroundResource(mThemeColor.getColorBorderResId());
            mBorderLine2.setBackgroundResource(mThemeColor.getColorBorderResId());
            mBorderLine3.setBackgroundResource(mThemeColor.getColorBorderResId());
        } else {
            mSaveLayout.setBackgroundResource(R.color.couples_number200);
            mSaveText.setTextColor(getResources().getColor(R.color.couples_number202));
            mFavoriteLayout.setBackgroundResource(R.color.couples_number200);
            mFavoriteText.setTextColor(getResources().getColor(R.color.couples_number202));
            mAddAlbumLayout.setBackgroundResource(R.color.couples_number200);
            mAddAlbumText.setTextColor(getResources().getColor(R.color.couples_number202));
            mDeleteLayout.setBackgroundResource(R.color.couples_number200);
            mDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
            mBorderLine1.setBackgroundResource(R.color.border_line_all_photo_edit);
            mBorderLine2.setBackgroundResource(R.color.border_line_all_photo_edit);
            mBorderLine3.setBackgroundResource(R.color.border_line_all_photo_edit);
        }
    }

    /**
     * Once more, retrieve data from server
     * @param delay: Milliseconds of delay
     */
    public void refresh(long delay) {
        // The Handler is bound to the calling thread's looper, so fetchPhotos runs on that thread
        // after delay milliseconds. onCreate and an album move that does not return RESULT_OK both
        // pass 500.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPhotos();
            }
        }, delay);
    }

    /**
     * The server response itself is ignored: success only triggers setPhotoFromDB, so what is
     * shown always comes from Photo.findPhotos rather than from the response. Failure leaves the
     * current list as it is.
     */
    private void fetchPhotos() {
        PhotoRequest.getList(this, new RequestListener.SuccessListener<List<Photo>>() {
            @Override
            public void onResponse(List<Photo> photos) {
                setPhotoFromDB();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError e) {

            }
        });
    }

    /**
     * Change button status according to the selected item
     */
    private void changeView() {
        // One flag drives all four actions: each is enabled, clickable and fully opaque with white
        // text only when at least one photo is selected.
        boolean isAnySelected = mPhotoSelectedAdapter.isAnySelected();

        mSaveLayout.setEnabled(isAnySelected);
        mSaveLayout.setClickable(isAnySelected);

        mFavoriteLayout.setEnabled(isAnySelected);
        mFavoriteLayout.setClickable(isAnySelected);

        mAddAlbumLayout.setEnabled(isAnySelected);
        mAddAlbumLayout.setClickable(isAnySelected);

        mDeleteLayout.setEnabled(isAnySelected);
        mDeleteLayout.setClickable(isAnySelected);

        if (isAnySelected) {
            mSaveText.setTextColor(getResources().getColor(R.color.white));
            mSaveImage.setAlpha(1.0f);
            mFavoriteText.setTextColor(getResources().getColor(R.color.white));
            mFavoriteImage.setAlpha(1.0f);
            mAddAlbumText.setTextColor(getResources().getColor(R.color.white));
            mAddAlbumImage.setAlpha(1.0f);
            mDeleteText.setTextColor(getResources().getColor(R.color.white));
            mDeleteImage.setAlpha(1.0f);
        } else {
            // Restores the same disabled label colors initView chose, so selecting and then
            // clearing leaves the buttons as they started.
            if(!ThemeColorHelper.isThemeColorTalkOnly(this)) {
                mSaveText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
                mFavoriteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
                mAddAlbumText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
                mDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            } else {
                mSaveText.setTextColor(getResources().getColor(R.color.couples_number202));
                mFavoriteText.setTextColor(getResources().getColor(R.color.couples_number202));
                mAddAlbumText.setTextColor(getResources().getColor(R.color.couples_number202));
                mDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
            }
            mSaveImage.setAlpha(0.5f);
            mFavoriteImage.setAlpha(0.5f);
            mAddAlbumImage.setAlpha(0.5f);
            mDeleteImage.setAlpha(0.5f);
        }
    }

    private void setPhotoFromDB() {
        // Queries the database off the main thread; onPostExecute runs on the main thread, where
        // the adapter and views may be touched.
        new AsyncTask<Void, Void, List<Photo>>() {
            @Override
            protected List<Photo> doInBackground(Void... params) {
                return Photo.findPhotos();
            }

            @Override
            protected void onPostExecute(List<Photo> photoList) {
                super.onPostExecute(photoList);
                mPhotoSelectedAdapter.addAll(photoList);
                // Runs after addAll so the buttons match whatever selection the loaded photos
                // carry.
                changeView();
            }
        }.execute();
    }

    private void createPager(int position) {
        // Only the start position is passed; the result comes back under request code 14, where
        // onActivityResult reads the select_position and un_select_position arrays.
        Intent intent = new Intent(this, DatePhotosPagerActivity.class);
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
        startActivityForResult(intent, 14);
    }

    /**
     * Maps the current selection to ids in adapter order, e.g. selected photos with ids 7 and 9
     * give [7, 9]; an empty selection gives an empty list.
     */
    private ArrayList<Long> appendLongId() {
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Photo> photos = mPhotoSelectedAdapter.getSelected();

        for (Photo photo : photos) {
            ids.add(photo.getIdentity());
        }

        return ids;
    }

    /**
     * Marks each selected photo as favorite locally, then sends one favorite_create request per
     * photo. The screen closes with RESULT_OK and a toast when the queue empties; a failure only
     * hides the progress bar and leaves the screen open.
     */
    private void favorite() {
        progressBar.setVisibility(View.VISIBLE);

        ArrayList<Photo> photos = mPhotoSelectedAdapter.getSelected();
        mBblockingQueue = new LinkedBlockingQueue<>();
        for (final Photo photo : photos) {
            photo.setFavorite(true);
            // Saved locally before the request is sent, so the local favorite flag is set even
            // when the request later fails.
            photo.save();
            try {
                mBblockingQueue.put(new Long(photo.getIdentity()));
            } catch (InterruptedException e) {
            }
            PhotoRequest.getInstance(this).favorite_create(photo.getIdentity(), 1000,
                    TimeHelper.getCurrentTime(), 0L, new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> photos) {
                            // Each success removes one entry: with three photos, three ids are
                            // put, and only the third success brings the size to 0 and closes the
                            // screen.
                            mBblockingQueue.poll();
                            if (mBblockingQueue.size() == 0) {
                                    String msg = getString(R.string.favorite_added);
                                    ToastHelper.shortMessage(AllPhotoEditActivity.this, msg);
                                    progressBar.setVisibility(View.GONE);
                                    setResult(Activity.RESULT_OK);
                                    finish();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError e) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Runs only when canStorage returns true. After the user confirms, each selected photo is
     * downloaded as a bitmap and handed to saveBitmap; choosing no does nothing.
     */
    private void save() {
        if (canStorage()) {
            final TextAlertDialog textDialog = TextAlertDialog.newInstance(getResources().getString(R.string.photo_save_dialog_title), null, 0, getString(R.string.yes_label), getString(R.string.no_label));
            textDialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int which) {
                    progressBar.setVisibility(View.VISIBLE);
                    ArrayList<Photo> photos = mPhotoSelectedAdapter.getSelected();
                    for (final Photo photo : photos) {
                        // Glide loads each image asynchronously, so bitmaps reach saveBitmap after
                        // this loop has ended, one file per photo. The target has no view to wait
                        // for a size from, so the image comes at its own size.
                        Glide.with(AllPhotoEditActivity.this)
                                .load(photo.getImageUrl())
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                        saveBitmap(bitmap);

                                    }
                                });
                    }
                    progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onTextNegativeButtonClicked(int which) {}
            });
            textDialog.show(getSupportFragmentManager(), "text_alert_dialog");

        }
    }

    /**
     * A directory and a file name are fetched anew for every bitmap, then ImageHelper writes the
     * bitmap there.
     */
    private void saveBitmap(Bitmap bitmap) {
        String path = ImageHelper.getImagePath(this);
        String filename = ImageHelper.getImageName(path);
        ImageHelper.saveBitmapImage(this, bitmap, path, filename);
    }

    /**
     * After confirmation, all selected ids go in one destroy request; on success the screen closes
     * with RESULT_OK and a toast, on failure only the progress bar is hidden and the selection
     * stays.
     */
    private void deletePhotos() {

        TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.album_photos_delete_dialog_text), null, 0, getString(R.string.remove), getString(R.string.no_label));
        textDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int which) {
                progressBar.setVisibility(View.VISIBLE);
                // appendLongId is called when the remove button is pressed, so the ids are those
                // selected at confirmation time.
                PhotoRequest.getInstance(AllPhotoEditActivity.this).destroy(appendLongId(), new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        progressBar.setVisibility(View.GONE);
                        setResult(Activity.RESULT_OK);
                        finish();
                        // finish only schedules the close, so this toast still runs with the
                        // activity as its context.
                        ToastHelper.shortMessage(AllPhotoEditActivity.this, getString(R.string.deleted));
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onTextNegativeButtonClicked(int which) {}
        });
        textDialog.show(getSupportFragmentManager(), "text_alert_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without calling setResult, so the caller gets the
        // default cancelled result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Packs the selected ids into a long array under photo_ids for SelectAlbumActivity; with
     * nothing selected no screen opens.
     */
    private void showAlbumList() {
        Intent intent = new Intent(this, SelectAlbumActivity.class);
        ArrayList<Photo> photos = mPhotoSelectedAdapter.getSelected();
        if (photos != null && photos.size() > 0) {
            long[] ids = new long[photos.size()];
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                ids[i] = photo.getIdentity();
            }
            intent.putExtra("photo_ids", ids);
            startActivityForResult(intent, REQUEST_ALBUM_MOVE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful album move closes this screen with RESULT_OK as well; any other result
        // refetches the list after 500 ms.
        switch (requestCode) {
            case REQUEST_ALBUM_MOVE:
                if(resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    refresh(500);
                }
                break;
            case 14:
                if (resultCode == RESULT_OK && data != null) {
                    int[] select_position = data.getIntArrayExtra("select_position");
                    int[] un_select_position = data.getIntArrayExtra("un_select_position");
                    // Select runs before unselect, so a position present in both arrays ends up
                    // unselected. The list and buttons are redrawn afterwards.
                    mPhotoSelectedAdapter.selectPosition(select_position, true);
                    mPhotoSelectedAdapter.selectPosition(un_select_position, false);
                    mPhotoSelectedAdapter.notifyDataSetChanged();
                    changeView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Called on every teardown, whichever path closed the screen, and before super.onDestroy.
        Photo.setUnSelectPhotos();
        super.onDestroy();
    }

    @Override
    protected String getGAScreenName() {
        return "全写真一覧編集";
    }
}
