/*
 * Lists the device's image folders so the user can pick photos for the screen that opened this
 * one. The caller's mode comes from the KEY_FROM_ID extra and decides the title, the action-bar
 * button and what the button does. For some modes a couples-photo folder is added first, then a
 * CursorLoader query over MediaStore adds one entry per parent directory. Tapping a folder opens
 * MediaImageGridActivity, whose result writes the chosen images back into that folder's adapter
 * item. The button then gathers the selections from every folder and starts album creation, queues
 * ImageIntentService, updates the home cover, or returns one image to the caller.
 */
package jp.garrator.couples.ui.album;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.MediaImageListAdapter;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.service.upload.ImageIntentService;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;

/**
 * 画像のフォルダ一覧を表示するActivity
 */
public class MediaImageListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference key for the boolean that getLimit reads.
     */
    public static final String SHARED_LIMIT_KEY = "shared_limit_key";

    /**
     * Returns 50 when the stored flag is true and 15 otherwise, so callers get one of only two
     * limits.
     */
    public static int getLimit(Context context) {
        int limit;
        if (SharedPreferencesHelper.getBoolean(context, SHARED_LIMIT_KEY)) {
            limit = 50;
        } else {
            limit = 15;
        }
        return limit;
    }

    /**
     * どの画面から来たのか判断する
     */
    public static final String KEY_FROM_ID = "from_id";

    /** 選択した画像一覧 */
    public static final String KEY_ALL_SELECTED_MEDIA_IMAGE = "all_selected_media_image";

    /**呼び出し元の画面*/
    public enum FROM {
        /**
         * 新規アルバム作成
         */
        CREATE_ALBUM(0),
        /**
         * アルバム編集
         */
        EDIT_ALBUM(1),
        /**
         * 写真を追加
         */
        ADD_PHOTO(2),
        /**
         * 背景変更
         */
        HOME_COVER(3),
        /** 記念日 */
        ANNIVERSARY(4),
        /**
         * プロフィール編集画面
         */
        EDIT_PROFILE(5),
        /**
         * 写真を選択
         */
        SELECT_TALK_PHOTO(6),
        /**
         * 背景を選択
         */
        SELECT_TALK_BACKGROUND(7)
        ;

        /**
         * The same number getFrom maps back to a constant, and the value sent as the KEY_FROM_ID
         * extra to the grid and album-create screens.
         */
        int id;
        FROM(int id) {
            this.id = id;
        }
        public int getId() {
            return this.id;
        }

        /**
         * True only for ids 3, 4, 5 and 7 (HOME_COVER, ANNIVERSARY, EDIT_PROFILE,
         * SELECT_TALK_BACKGROUND); every other mode may pick several images.
         */
        public boolean isCanSelectOnlyOne() {
            boolean selectOnlyOne = false;
            switch (id) {
                case 3:
                    selectOnlyOne = true;
                    break;
                case 4:
                    selectOnlyOne = true;
                    break;
                case 5:
                    selectOnlyOne = true;
                    break;
                case 7:
                    selectOnlyOne = true;
                default:
                    break;
            }
            return selectOnlyOne;
        }
    }
    /**
     * Request codes that onActivityResult uses to tell a returning grid screen from a returning
     * album-create screen.
     */
    private static final int REQUEST_GRID = 0;
    private static final int REQUEST_CREATE_ALBUM = 1;
    private MediaImageListAdapter mMediaImageListAdapter;
    private ListView mMediaListView;
    private FROM mFrom;
    /**
     * Index of the folder tapped last; onActivityResult stores the grid's selection into the
     * adapter item at this index, so the list order must not change while the grid is open.
     */
    private int mPosition = 0;
    private TextView nextText;
    private ProgressBar mProgressBar;
    /**
     * Set only in EDIT_ALBUM mode; in other modes it stays 0 but is still passed to the grid
     * screen.
     */
    private long album_id;
    /**
     * Set after the first onLoadFinished, so any later delivery returns early and the folders are
     * not appended to the adapter a second time.
     */
    private boolean mFinishLoader = false;

    /**
     * Setup order matters: mode, title, adapter, the optional couples folder at index 0, click
     * handling, and only then the MediaStore query, whose folders are appended after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトを取得します。
        setContentView(R.layout.activity_media_list);
        // Clears the static mCountTotal on MediaImageGridActivity so a value left by an earlier
        // picking session does not carry into this one.
        MediaImageGridActivity.mCountTotal = 0;
        // Every later branch on mFrom depends on this value; a missing or unknown extra gives
        // CREATE_ALBUM.
        mFrom = getFrom(getIntent());
        if (mFrom == FROM.CREATE_ALBUM) {
            setTitleWithSubTitle(R.string.pick_a_photo, R.string.new_album_label);
        } else if (mFrom == FROM.EDIT_ALBUM) {
            setTitleWithSubTitle(R.string.pick_a_photo, R.string.add_to_album);
            // Missing extra gives 0; addPhoto sends this id to the upload service as EXTRA_ID.
            album_id = getIntent().getLongExtra("album_identity", 0);
        } else if (mFrom == FROM.ADD_PHOTO) {
            setCustomTitleWithSmallSubTitle(getString(R.string.pick_a_photo),
                    getString(R.string.add_to_photo_list));
        } else if (mFrom == FROM.HOME_COVER) {
            setTitle(getString(R.string.pick_a_photo_for_background));
        } else if (mFrom == FROM.ANNIVERSARY) {
            setTitle(getString(R.string.pick_a_photo_for_anniversary));
        } else if (mFrom == FROM.EDIT_PROFILE) {
            setTitle(R.string.pick_a_photo);
        } else if (mFrom == FROM.SELECT_TALK_PHOTO) {
            setTitle(R.string.pick_a_photo);
        } else if (mFrom == FROM.SELECT_TALK_BACKGROUND) {
            setTitle(R.string.pick_a_photo);
        }

        // アダプターを生成
        mMediaImageListAdapter = new MediaImageListAdapter(this);

        // レイアウトを取得します。
        mMediaListView = (ListView)findViewById(R.id.media_list);

        // Attached while empty; the couples folder and the loader's folders are added to it later.
        mMediaListView.setAdapter(mMediaImageListAdapter);

        mProgressBar = getPb(R.id.progress_bar);

        // 二人の写真というフォルダを作成する
        if (mFrom != FROM.ADD_PHOTO && mFrom != FROM.EDIT_PROFILE
                && mFrom != FROM.SELECT_TALK_PHOTO && mFrom != FROM.SELECT_TALK_BACKGROUND) {
            List<Photo> photos = Photo.findPhotos();
            if (!photos.isEmpty()) {
                MediaImageFolder mediaImageFolder  = new MediaImageFolder(getString(R.string.media_list_all_couples_image),
                        photos.get(0).getImageUrl(), photos.size(), MediaImageFolder.MediaType.COUPLES);
                mMediaImageListAdapter.add(mediaImageFolder);
            }
        }

        // Each tap hands the grid screen the whole adapter content plus the tapped index, so the
        // grid can show the folder and the selections already made in other folders.
        mMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                mPosition = position;
                Intent intent = new Intent(MediaImageListActivity.this,
                        MediaImageGridActivity.class);
                intent.putExtra(KEY_FROM_ID, mFrom.getId());
                intent.putExtra("album_identity", album_id);
                intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
                intent.putExtra("all_selected_media_image_folder",
                        mMediaImageListAdapter.getSerialItems());
                // The answer arrives in onActivityResult under REQUEST_GRID.
                startActivityForResult(intent, REQUEST_GRID);
            }
        });

        // The MediaStore query runs now when storage access is already allowed, else once it is
        // granted (onRequestPermissionsResult). Until then only the couples folder, if any, is listed.
        if (canStorage()) {
            mProgressBar.setVisibility(View.VISIBLE);
            getSupportLoaderManager().initLoader(0, null, mLoaderCallback);
        }
    }

    /**
     * Inverse of FROM.getId; id 0, a missing extra and any unknown value all map to CREATE_ALBUM.
     */
    private FROM getFrom(Intent intent) {
        int id = intent.getIntExtra(KEY_FROM_ID, 0);
        FROM from;
        switch (id) {
            case 0:
                from = FROM.CREATE_ALBUM;
                break;
            case 1:
                from = FROM.EDIT_ALBUM;
                break;
            case 2:
                from = FROM.ADD_PHOTO;
                break;
            case 3:
                from = FROM.HOME_COVER;
                break;
            case 4:
                from = FROM.ANNIVERSARY;
                break;
            case 5:
                from = FROM.EDIT_PROFILE;
                break;
            case 6:
                from = FROM.SELECT_TALK_PHOTO;
                break;
            case 7:
                from = FROM.SELECT_TALK_BACKGROUND;
                break;
            default:
                from = FROM.CREATE_ALBUM;
                break;

        }
        return from;
    }


    /**
     * A grid result with an image array only updates the tapped folder and keeps this screen open.
     * An OK result with data but no array is forwarded to the caller as is. An OK result with no
     * data closes with RESULT_OK alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GRID:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The extra is read as Object[] and cast element by element below, because
                        // casting the array itself to MediaImageFile[] fails when its runtime type
                        // is Object[].
                        Object[] obj = (Object[])data.getSerializableExtra(KEY_ALL_SELECTED_MEDIA_IMAGE);
                        if (obj != null ) {
                            // Missing count gives 0; it is stored on the folder next to the images
                            // it describes.
                            int selectCount = data.getIntExtra("all_selected_count", 0);
                            MediaImageFile[] mediaImages = new MediaImageFile[obj.length];
                            for (int i = 0; i< obj.length; i++) {
                                mediaImages[i] = (MediaImageFile)obj[i];
                            }
                            // Uses mPosition, the index saved when the folder was tapped, to find
                            // which folder the returned selection belongs to.
                            MediaImageFolder imageFolder = mMediaImageListAdapter.getItem(mPosition);
                            imageFolder.setSelectCount(selectCount);
                            imageFolder.setSelectedMediaImage(mediaImages);
                            mMediaImageListAdapter.notifyDataSetChanged();
                        } else {
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else { // それ以外は全てReloadでいいと思う
                    // Any non-OK result, such as a cancel, only redraws the list; the stored
                    // selections are left as they were.
                    mMediaImageListAdapter.notifyDataSetChanged();
                }
                break;
            // Only a successful album creation closes this screen; a cancel leaves the user here
            // with the selections intact.
            case REQUEST_CREATE_ALBUM:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;

        }
    }

    /**
     * ストレージの読み込みが許可されず、表示する画像がない場合は画面を閉じる
     */
    @Override
    protected void onRequestPermissionsResult(@NonNull List<Pair<String, Boolean>> permissions) {
        // Each granted or denied permission is checked in turn. A grant of storage reading starts
        // the same loader onCreate would have started. A denial closes the screen only when the
        // adapter holds nothing, that is, when no couples folder was added.
        super.onRequestPermissionsResult(permissions);
        for (Pair<String, Boolean> permission : permissions) {
            // Once storage reading is allowed, the MediaStore query that onCreate skipped runs.
            if (permission.first.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && permission.second) {
                mProgressBar.setVisibility(View.VISIBLE);
                // Loader id 0 matches onCreate, so if a loader with that id already exists it is
                // reused rather than a second one being created.
                getSupportLoaderManager().initLoader(0, null, mLoaderCallback);
            }
            if (permission.first.equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    !permission.second && mMediaImageListAdapter != null &&
                    mMediaImageListAdapter.getCount() == 0) {
                finish();
                break;
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                // Columns are read by index in onLoadFinished: 0 is the file path, 2 the date
                // taken and 3 the row id, so the order must be kept. The display name at 1 is
                // queried but not read.
                private final String[] IMAGE_PROJECTION = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns._ID,
                };

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Analytics event sent when the query starts; paired with the "finished" and
                    // "no data" events in onLoadFinished.
                    GAUtil.sendEvent(MediaImageListActivity.this,
                            "写真選択画面で表示されないエラー調査", "読み込み開始", "", 0L);
                    // Queries every external image with no selection, sorted by date taken, newest
                    // first.
                    return new CursorLoader(getApplicationContext(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                            IMAGE_PROJECTION[2] + " DESC");
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // Hidden before the early return, so a repeated delivery also clears the
                    // spinner.
                    mProgressBar.setVisibility(View.GONE);
                    if (mFinishLoader) return;
                    if (data != null) {
                        ArrayList<MediaImageFolder> folderList = new ArrayList<MediaImageFolder>();
                        int count = data.getCount();
                        if (count > 0) {
                            // Walks every row. A row with an empty path is skipped, and so is a
                            // row whose file has no parent directory; the continue in this
                            // do-while still reaches moveToNext.
                            data.moveToFirst();
                            do {
                                String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                                if (!TextUtils.isEmpty(path)) {
                                    long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                                    long id = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
                                    MediaImageFile image = new MediaImageFile(id, path, dateTime, MediaImageFolder.MediaType.NORMAL);
                                    // Images are grouped by the directory that holds them; a path
                                    // with no parent is reported to Crashlytics with the path
                                    // attached, and is left out.
                                    File folderFile = new File(path).getParentFile();
                                    if (folderFile == null) {
                                        Crashlytics.setString("getParentFileが取得できないFilePath", path);
                                        Crashlytics.logException(new NullPointerException("自作のException"));
                                        continue;
                                    }
                                    MediaImageFolder folder = new MediaImageFolder(folderFile.getName(), folderFile.getAbsolutePath(), image);
                                    // Deduplication uses MediaImageFolder equality through
                                    // contains and indexOf. For three images in one directory, the
                                    // first one met creates the entry and the other two each call
                                    // addCount. Because rows come newest first, each folder is
                                    // built from its newest image and folders appear in the order
                                    // of their newest image.
                                    if (!folderList.contains(folder)) {
                                        folderList.add(folder);
                                    } else {
                                        folderList.get(folderList.indexOf(folder)).addCount();
                                    }
                                }
                            } while (data.moveToNext());

                            // Appended after the couples folder, if one exists, so that folder
                            // stays at index 0.
                            mMediaImageListAdapter.addAll(folderList);
                        }
                    }
                    // Set even when the cursor was null, so a null result is not retried through
                    // this callback.
                    mFinishLoader = true;
                    GAUtil.sendEvent(MediaImageListActivity.this,
                            "写真選択画面で表示されないエラー調査",
                            "読み込み完了", "", 0L);
                    // A "no data" analytics event when neither the couples folder nor any
                    // MediaStore folder was added.
                    if (mMediaImageListAdapter.getCount() == 0) {
                        GAUtil.sendEvent(MediaImageListActivity.this,
                                "写真選択画面で表示されないエラー調査",
                                "データなし", "", 0L);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {

                }
            };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Asks the VM to collect garbage before closing; back navigation does the same.
                System.gc();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        System.gc();
        super.onBackPressed();
    }

    /**
     * Sets up the action-bar button: a "next" label for CREATE_ALBUM, a positive label for
     * EDIT_ALBUM and ADD_PHOTO, and hidden for the four single-purpose modes. ANNIVERSARY matches
     * none of the branches, so the view keeps its layout settings.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.media_image_list_bar, menu);
        MenuItem menuItem = menu.findItem(R.id.badge);
        View layout = menuItem.getActionView();
        nextText = (TextView)layout.findViewById(R.id.item_next);
        nextText.setOnClickListener(this);
        if (mFrom == FROM.CREATE_ALBUM) {
            nextText.setText(getString(R.string.next_button_label));
        } else if (mFrom == FROM.EDIT_ALBUM) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.ADD_PHOTO) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.HOME_COVER) {
            nextText.setVisibility(View.GONE);
        } else if (mFrom == FROM.EDIT_PROFILE) {
            nextText.setVisibility(View.GONE);
        } else if (mFrom == FROM.SELECT_TALK_PHOTO) {
            nextText.setVisibility(View.GONE);
        } else if (mFrom == FROM.SELECT_TALK_BACKGROUND) {
            nextText.setVisibility(View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on mode. EDIT_PROFILE and the two talk modes have no branch here; their
        // button is hidden in onCreateOptionsMenu.
        switch (view.getId()) {
            case R.id.item_next:
                if (mFrom == FROM.CREATE_ALBUM) {
                    startCreateAlbumActivity();
                } else if (mFrom == FROM.EDIT_ALBUM) {
                    addPhoto(true);
                } else if (mFrom == FROM.ADD_PHOTO) {
                    addPhoto(false);
                } else if (mFrom == FROM.HOME_COVER) {
                    updateHomeCover();
                } else if (mFrom == FROM.ANNIVERSARY) {
                    updateAnniversary();
                }
                break;
        }
    }
    /**
     * The inner break only leaves the inner loop, so the outer loop goes on, and the result is the
     * first selected image of the last folder that has any selection. For folder A with a1, a2 and
     * folder B with b1, the result is b1.
     */
    private void updateAnniversary() {
        MediaImageFile selectedImage = null;
        for (MediaImageFolder imageFolder : mMediaImageListAdapter.getItems()) {
            // 各フォルダの最初に選択された画像を使う
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImage = mediaImage;
                break;
            }
        }
        if (selectedImage == null) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            // A couples photo is returned by its media id under PHOTO_ID; a device image is
            // returned as a path wrapped by FileHelper under LOCAL_PATH.
            if (selectedImage.getType() == MediaImageFolder.MediaType.COUPLES) { // Couplesの写真
                Intent data = new Intent();
                data.putExtra("jp.garrator.couples.PHOTO_ID", selectedImage.getMediaId());
                setResult(RESULT_OK, data);
                finish();
            } else { // 普通の写真
                Intent data = new Intent();
                data.putExtra("jp.garrator.couples.LOCAL_PATH", FileHelper.wrapFile(selectedImage.getPath()));
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
    /**
     * Picks the image with the same rule as updateAnniversary, then sends it to the server as the
     * new top image and closes only after the request succeeds.
     */
    private void updateHomeCover() {
        MediaImageFile selectedImage = null;
        for (MediaImageFolder imageFolder : mMediaImageListAdapter.getItems()) {
            // 各フォルダの最初に選択された画像を使う
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImage = mediaImage;
                break;
            }
        }
        if (selectedImage == null) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            // Shown while the update runs; each success and failure callback below hides it again,
            // and a failure keeps the screen open.
            mProgressBar.setVisibility(View.VISIBLE);
            if (selectedImage.getType() == MediaImageFolder.MediaType.COUPLES) { // Couplesの写真
                // ここで画像を変えるAPIを実行する
                ProfileRequest.getInstance(this).updateTopImageWithPhotoId(selectedImage.getMediaId(),
                        false, new RequestListener.SuccessListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> response) {
                        mProgressBar.setVisibility(View.GONE);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            } else { // 普通の写真
                // A device image is loaded by Glide at original size as encoded bytes, decoded on
                // the thread pool, and the Bitmap is uploaded.
                String url = FileHelper.wrapFile(selectedImage.getPath());
                Glide.with(this).load(url).asBitmap().toBytes().into(
                        new SimpleTarget<byte[]>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                            @Override
                            public void onResourceReady(final byte[] data, GlideAnimation anim) {
                                if (data != null) {
                                    // Decoding runs on THREAD_POOL_EXECUTOR, away from the main
                                    // thread; onPostExecute then runs on the main thread, where
                                    // the request is started and the progress bar is changed.
                                    new AsyncTask<Void, Void, Bitmap>() {
                                        @Override
                                        protected Bitmap doInBackground(Void... voids) {
                                            return BitmapFactory.decodeByteArray(data, 0, data.length);
                                        }
                                        @Override
                                        protected void onPostExecute(Bitmap bitmap) {
                                            super.onPostExecute(bitmap);
                                            // An undecodable image only hides the progress bar, so
                                            // the user can pick again.
                                            if (bitmap == null) {
                                                mProgressBar.setVisibility(View.GONE);
                                            } else {
                                                ProfileRequest.getInstance(MediaImageListActivity.this)
                                                        .updateTopImageWithData(bitmap, false,
                                                        new RequestListener.SuccessListener<List<User>>() {
                                                    @Override
                                                    public void onResponse(List<User> response) {
                                                        mProgressBar.setVisibility(View.GONE);
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                }, new RequestListener.FailureListener() {
                                                    @Override
                                                    public void onErrorResponse(CouplesError error) {
                                                        mProgressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Collects every selected image of every folder, in adapter order, and hands them to
     * ImageIntentService as EXTRA_MEDIA. The screen closes with RESULT_OK as soon as the service
     * is started, without waiting for it. With nothing selected, a toast is shown and the screen
     * stays open.
     */
    private void addPhoto(boolean isAlbum) {
        ArrayList<MediaImageFile> selectedImages = new ArrayList<MediaImageFile>();
        for (MediaImageFolder imageFolder : mMediaImageListAdapter.getItems()) {
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImages.add(mediaImage);
            }
        }
        MediaImageFile[] mediaImages = new MediaImageFile[selectedImages.size()];
        for (int i = 0; i < mediaImages.length; i++) {
            mediaImages[i] = selectedImages.get(i);
        }
        if (mediaImages.length == 0) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            Intent intentMyIntentService = new Intent(this, ImageIntentService.class);
            intentMyIntentService.putExtra("EXTRA_MEDIA", mediaImages);
            // Only EDIT_ALBUM passes true, adding album_id so the service knows the target album.
            if (isAlbum) { // 写真追加アルバムの時
                intentMyIntentService.putExtra("EXTRA_ID", album_id);
            }
            startService(intentMyIntentService);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 選択した画像をアルバム作成画面へ渡して移動する
     */
    private void startCreateAlbumActivity() {
        // Gathers the selections the same way as addPhoto and passes them with the mode id. The
        // result comes back under REQUEST_CREATE_ALBUM, and an OK there closes this screen as
        // well.
        Intent intent = new Intent(this, AlbumCreateActivity.class);
        ArrayList<MediaImageFile> selectedImages = new ArrayList<MediaImageFile>();
        for (MediaImageFolder imageFolder : mMediaImageListAdapter.getItems()) {
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImages.add(mediaImage);
            }
        }
        MediaImageFile[] mediaImages = new MediaImageFile[selectedImages.size()];
        for (int i = 0; i < mediaImages.length; i++) {
            mediaImages[i] = selectedImages.get(i);
        }
        if (mediaImages.length == 0) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            intent.putExtra(KEY_ALL_SELECTED_MEDIA_IMAGE, mediaImages);
            intent.putExtra(KEY_FROM_ID, mFrom.getId());
            startActivityForResult(intent, REQUEST_CREATE_ALBUM);
        }
    }

    /**
     * Screen name that BaseActivity reports for analytics.
     */
    @Override
    protected String getGAScreenName() {
        return "写真選択一覧";
    }
}
