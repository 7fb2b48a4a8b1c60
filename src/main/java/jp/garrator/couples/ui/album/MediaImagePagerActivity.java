/*
 * Shows the images of one folder in a swipeable pager where the user can toggle selection, then
 * returns the current page and the selected and unselected positions to the caller. The images
 * come from the static list set by createIntent when that list is non-null. Otherwise they are
 * built on a pool thread from stored Photo records for COUPLES folders, or read from the device's
 * external image store through a CursorLoader for NORMAL folders and filtered to the folder's
 * directory. The two loading paths mark files the folder already holds as selected and end in
 * setPagingData. The adapter field also acts as a loaded flag: the cursor callback stops once it
 * is set, and finishWithResult cancels while it is null.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.MediaImagePagerAdapter;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.HackedViewPager;

public class MediaImagePagerActivity extends BaseActivity {

    /**
     * Result extra key for the int[] of positions the adapter reports as selected;
     * UN_SELECT_POSITION carries the matching unselected array.
     */
    public static final String SELECT_POSITION = "select_position";
    /**
     * Saved-state key for the current page, read back in onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    public static final String UN_SELECT_POSITION = "un_select_position";
    /**
     * Request code that, whenever a result arrives with it, records a share and notifies the
     * server no matter what the result code is.
     */
    public static final int REQUEST_SHARE = 500;
    private HackedViewPager pager;
    private MediaImagePagerAdapter adapter;
    private MediaImageListActivity.FROM mFrom;
    private MediaImageFolder mMediaImageFolder;
    /**
     * Page to open first: taken from the intent, then replaced by the saved page when the activity
     * is recreated.
     */
    private int mInitialPosition;
    /**
     * File list handed over by createIntent outside the Intent; being static, it is shared by
     * every instance and stays set until the next createIntent call replaces it.
     */
    private static ArrayList<MediaImageFile> sFileList;

    /**
     * The folder, position and origin id go into extras, but the file list only goes into
     * sFileList, so this must run in the same process just before the activity starts. Passing a
     * null list makes onCreate load the images by folder type.
     */
    public static Intent createIntent(Context context, MediaImageFolder imageFolder, ArrayList<MediaImageFile> fileList, int position,
                                      MediaImageListActivity.FROM from) {
        Intent intent = new Intent(context, MediaImagePagerActivity.class);
        intent.putExtra("IMAGE_FOLDER", imageFolder);
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
        // getFrom maps this id back to the enum: ids 0 to 7 have their own case and any other
        // value falls back to CREATE_ALBUM.
        intent.putExtra("from_id", from.getId());
        sFileList = fileList;
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_upload_pager);

        setEmptyTitle();

        mMediaImageFolder = (MediaImageFolder) getIntent().getSerializableExtra("IMAGE_FOLDER");
        mInitialPosition = getIntent().getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);
        // The saved page wins over the intent: opened at 3 and swiped to 5 before a rotation, the
        // pager reopens at 5.
        if (savedInstanceState != null) {
            mInitialPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        mFrom = getFrom(getIntent());


        pager = (HackedViewPager) findViewById(R.id.activity_image_pager);

        // A handed-over list fills the pager at once; otherwise the adapter is set later, when
        // background loading completes.
        if (sFileList != null) {
            setPagingData(sFileList);
        } else {
            setImagesByFolderType();
        }
    }

    /**
     * Folder types other than COUPLES and NORMAL load nothing, so the adapter stays null and
     * leaving the screen returns RESULT_CANCELED.
     */
    private void setImagesByFolderType() {
        MediaImageFolder.MediaType mediaType = mMediaImageFolder.getType();
        switch (mediaType) {
            case COUPLES:
                new AsyncTask<Void, Void, ArrayList<MediaImageFile>>() {

                    @Override
                    protected ArrayList<MediaImageFile> doInBackground(Void... params) {
                        ArrayList<MediaImageFile> imageFileList = new ArrayList<MediaImageFile>();
                        // Runs on a thread-pool thread; each photo becomes a COUPLES file whose
                        // path is its image URL, in the order findPhotos returns.
                        List<Photo> photos = Photo.findPhotos();
                        for (Photo photo : photos) {
                            MediaImageFile file = new MediaImageFile(photo.getIdentity(), photo.getImageUrl(), photo.getUnixTakenAt(), MediaImageFolder.MediaType.COUPLES);
                            imageFileList.add(file);
                        }
                        // Selection is marked here, off the main thread, before the list is handed
                        // to onPostExecute.
                        setImageSelected(imageFileList);
                        return imageFileList;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<MediaImageFile> imageFileList) {
                        super.onPostExecute(imageFileList);
                        // onPostExecute runs on the main thread, so the pager can be touched here.
                        setPagingData(imageFileList);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case NORMAL:
                // Loader id 0; initLoader reuses an existing loader across recreation and delivers
                // its last cursor again.
                getSupportLoaderManager().initLoader(0, null, mLoaderCallback);
                break;
            default:
                break;
        }
    }

    /**
     * Marks a file selected when its path string equals the path of any file in the folder's
     * selection. Each matching file is marked, including duplicates, and selected entries with no
     * match are ignored.
     */
    private void setImageSelected(List<MediaImageFile> imageFileList) {
        for (MediaImageFile mediaImage : mMediaImageFolder.getSelectedMediaImage()) {
            for (MediaImageFile mediaImageFile : imageFileList) {
                if (mediaImage.getPath().equals(mediaImageFile.getPath())) {
                    mediaImageFile.setSelected(true);
                }
            }
        }
    }


    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        // The callbacks read columns through fixed indexes of this array: 0 for the path, 2 for
        // date taken and 3 for the id, so reordering it breaks them.
        private final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media._ID,

        };

        // Queries every external image with no selection, newest DATE_TAKEN first; narrowing to
        // the folder happens in onLoadFinished.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // 外部ストレージにある画像を取得する
            return new CursorLoader(
                    getApplicationContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    null,
                    null,
                    IMAGE_PROJECTION[2] + " DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // After an adapter exists, later cursor deliveries are ignored, so the pager is built
            // only once.
            if (adapter != null || data == null) {
                return;
            }
            int count = data.getCount();
            // With zero rows no adapter is created, and leaving the screen returns
            // RESULT_CANCELED.
            if (count > 0) {

                // Android標準DBからデータを作成する場合
                ArrayList<MediaImageFile> imageFileList = new ArrayList<MediaImageFile>();
                // Calling moveToFirst before the do-while is valid because count is above zero, so
                // there is at least one row.
                data.moveToFirst();
                do {
                    String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    if (!TextUtils.isEmpty(path)) {
                        File imageFile = new File(path);
                        File folderFile = imageFile.getParentFile();
                        if (folderFile != null) {
                            // Keeps only images whose parent directory exactly equals the folder
                            // path: for folder /sdcard/DCIM/Camera, /sdcard/DCIM/Camera/a.jpg is
                            // kept and /sdcard/DCIM/Camera/sub/b.jpg is skipped.
                            if (folderFile.getPath().equals(mMediaImageFolder.getPath())) {
                                long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                                long id = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
                                MediaImageFile image = new MediaImageFile(id, path, dateTime, MediaImageFolder.MediaType.NORMAL);
                                imageFileList.add(image);
                            }
                        }
                    }
                } while (data.moveToNext());
                // If no row matches, an empty list is still passed, so the adapter becomes
                // non-null and the result is RESULT_OK.
                setImageSelected(imageFileList);
                setPagingData(imageFileList);
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Builds a new adapter on each call and only then moves to mInitialPosition; ViewPager clamps
     * a position past the end to the last page.
     */
    private void setPagingData(ArrayList<MediaImageFile> imageFileList) {
        adapter = new MediaImagePagerAdapter(this, imageFileList, mFrom);
        pager.setAdapter(adapter);
        pager.setCurrentItem(mInitialPosition);
        pager.setPageTransformer(true, new DepthPageTransformer());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pager is assigned in onCreate, so it is available whenever state is saved.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    /**
     * Without an adapter the caller gets RESULT_CANCELED. Otherwise the adapter's Integer lists
     * are unboxed into int arrays for the Intent extras, together with the current page.
     */
    private void finishWithResult() {
        if (adapter == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("jp.garrator.couples.IMAGE_POSITION", pager.getCurrentItem());
        ArrayList<Integer> selectedPositions = adapter.getSelectedPosition();
        int[] selectPosition = new int[selectedPositions.size()];
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectPosition[i] = selectedPositions.get(i);
        }
        ArrayList<Integer> unSelectedPositions = adapter.getUnSelectedPosition();
        int[] unSelectPosition = new int[unSelectedPositions.size()];
        for (int i = 0; i < unSelectedPositions.size(); i++) {
            unSelectPosition[i] = unSelectedPositions.get(i);
        }
        data.putExtra(SELECT_POSITION, selectPosition);
        data.putExtra(UN_SELECT_POSITION, unSelectPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    // このアクションバーを選択したかどうかの判別
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // ActionBar
        // Up ends the screen with a result, then the item still goes on to the superclass handler.
        switch (item.getItemId()) {
            // ActionBar - android.R.id.home : アップボタン
            case android.R.id.home: // Upボタン選択時、前の画面へ戻るように
                finishWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The superclass back handling is not called, so back always ends the screen through
     * finishWithResult and sets a result.
     */
    @Override
    public void onBackPressed() {

        // 前画面に処理を返す
        finishWithResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SHARE:
                // The flag is saved and the count update sent with empty listeners, and the toast
                // shows without waiting for the server's reply.
                SharedPreferencesHelper.save(this, "shared_limit_key", true);
                FeatureRequest.getInstance(getApplicationContext()).updateAddedUploadImagesCount(true, new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
                ToastHelper.shortMessage(this, getString(R.string.thanks_for_share));
                break;
        }
    }

    private MediaImageListActivity.FROM getFrom(Intent intent) {
        int mFromId = intent.getIntExtra("from_id", 0);
        MediaImageListActivity.FROM from;

        switch (mFromId) {
            case 0:
                from = MediaImageListActivity.FROM.CREATE_ALBUM;
                break;
            case 1:
                from = MediaImageListActivity.FROM.EDIT_ALBUM;
                break;
            case 2:
                from = MediaImageListActivity.FROM.ADD_PHOTO;
                break;
            case 3:
                from = MediaImageListActivity.FROM.HOME_COVER;
                break;
            case 4:
                from = MediaImageListActivity.FROM.ANNIVERSARY;
                break;
            case 5:
                from = MediaImageListActivity.FROM.EDIT_PROFILE;
                break;
            case 6:
                from = MediaImageListActivity.FROM.SELECT_TALK_PHOTO;
                break;
            case 7:
                from = MediaImageListActivity.FROM.SELECT_TALK_BACKGROUND;
                break;
            default:
                from = MediaImageListActivity.FROM.CREATE_ALBUM;
                break;
        }
        return from;
    }

    /**
     * Fixed screen name returned for BaseActivity's getGAScreenName hook.
     */
    @Override
    protected String getGAScreenName() {
        return "写真選択詳細ページャー";
    }
}
