/*
 * Shows the images of one folder in a selectable grid and passes the chosen images on in a way
 * that depends on the mode the caller asked for. The caller supplies an array of folders plus the
 * index of the one to show. Images come either from the app's stored photos, built on a background
 * task, or from a MediaStore cursor filtered to the folder's directory. Tapping a cell opens a
 * pager activity whose result updates the grid's checks. The next action writes the grid's
 * selection back into the folder array, then gathers selections across the folders and returns
 * them, starts an upload service, opens album creation or changes the home cover.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.MediaImageGridAdapter;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.service.upload.ImageIntentService;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.album.MediaImageListActivity.FROM;
import jp.garrator.couples.util.CouplesError;

public class MediaImageGridActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static counter shared by every instance; this class only resets it to 0, when leaving in
     * single-select mode.
     */
    public static int mCountTotal = 0;
    /**
     * Extra keys: the folder array is read from the incoming intent, and the count and image array
     * are written into returned or forwarded intents.
     */
    public static final String KEY_SELECTED_COUNT = "all_selected_count";
    public static final String KEY_SELECTED_MEDIA_FOLDER = "all_selected_media_image_folder";
    public static final String KEY_SELECTED_MEDIA_IMAGE = "all_selected_media_image";
    public static final int REQUEST_SHARE = 500;

    /**
     * Request code for album creation; onActivityResult propagates a RESULT_OK from it and closes
     * this screen too.
     */
    private static final int REQUEST_CREATE_ALBUM = 0;
    private FROM mFrom;
    /**
     * Read from the intent only in EDIT_ALBUM mode, defaulting to 0, and sent to the upload
     * service only by addPhoto(true).
     */
    private long album_id;
    /**
     * Index into mediaImageFolders of the folder shown; the next action writes the edited folder
     * back at this slot.
     */
    private int mPosition;
    private ProgressBar mProgressBar;
    private GridView mGridGallery;
    private MediaImageGridAdapter mGalleryAdapter;
    private MediaImageFolder mImageFolder;
    /**
     * Null until onCreateOptionsMenu inflates the action view holding this label.
     */
    private TextView nextText;

    /**
     * All folders passed in by the caller, so selections made in other folders are kept and merged
     * by the finishing methods.
     */
    private MediaImageFolder[] mediaImageFolders;

    private Myself mMyself;

    /**
     * Handed to the adapter so check changes can reach refreshNextText.
     */
    private OnImageCheckListener mImageCheckListener = new OnImageCheckListener() {
        @Override
        public void onCheck() {
            refreshNextText();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_grid);
        // The mode must be resolved before the adapter is built, because the adapter is given it
        // as well.
        mFrom = getFrom(getIntent());

        mMyself = Myself.find();
        if (mFrom == FROM.CREATE_ALBUM) {
        } else if (mFrom == FROM.EDIT_ALBUM) {
            album_id = getIntent().getLongExtra("album_identity", 0);
        } else if (mFrom == FROM.ADD_PHOTO) {
        }

        // The serialized extra arrives as Object[], so each element is cast into a typed
        // MediaImageFolder array; the intent is expected to carry a non-empty array and a position
        // inside it.
        Object[] obj = (Object[]) getIntent().getSerializableExtra(KEY_SELECTED_MEDIA_FOLDER);
        if (obj != null && obj.length != 0) {
            mediaImageFolders = new MediaImageFolder[obj.length];
            for (int i = 0; i < obj.length; i++) {
                mediaImageFolders[i] = (MediaImageFolder) obj[i];
            }
        }

        mPosition = getIntent().getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);
        mImageFolder = mediaImageFolders[mPosition];

        setTitle(mImageFolder.getDisplayName());
        mProgressBar = getPb(R.id.progress_bar);
        mGridGallery = getGv(R.id.gallery_grid);
        mGalleryAdapter = new MediaImageGridAdapter(this, mImageCheckListener, mFrom);
        // Cells open the pager instead of toggling directly; toggling happens in the adapter,
        // which gets the check listener.
        mGridGallery.setOnItemClickListener(startImagePagerClickListener);
        mGridGallery.setAdapter(mGalleryAdapter);

        // Loading starts last, since both branches use the progress bar, adapter and folder set
        // above.
        setImagesByFolderType();
    }

    /**
     * フォルダのタイプ(カップルズに保存している画像・端末フォルダ内の画像)に応じて画像を表示する
     * Set images by folder type(Couples/Normal)
     */
    private void setImagesByFolderType() {
        MediaImageFolder.MediaType mediaType = mImageFolder.getType();
        switch (mediaType) {
            case COUPLES:
                // Stored photos are read on THREAD_POOL_EXECUTOR so the query and selection
                // marking stay off the UI thread, and the adapter is filled in onPostExecute on
                // the UI thread.
                new AsyncTask<Void, Void, List<MediaImageFile>>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected List<MediaImageFile> doInBackground(Void... params) {
                        List<MediaImageFile> images = new ArrayList<>();

                        List<Photo> photos = Photo.findPhotos();
                        for (Photo photo : photos) {
                            images.add(new MediaImageFile(photo.getIdentity(),
                                    photo.getImageUrl(),
                                    photo.getUnixTakenAt(),
                                    MediaImageFolder.MediaType.COUPLES));
                        }

                        // Marks previous picks before the list reaches the adapter, so cells
                        // render already checked.
                        setImageSelected(images);

                        return images;
                    }

                    @Override
                    protected void onPostExecute(List<MediaImageFile> imageFileList) {
                        super.onPostExecute(imageFileList);
                        mProgressBar.setVisibility(View.GONE);
                        mGalleryAdapter.addAll(imageFileList);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            case NORMAL:

                mProgressBar.setVisibility(View.VISIBLE);
                // Loader id 0 with mLoaderCallback; the callback hides the progress bar once the
                // cursor arrives.
                getSupportLoaderManager().initLoader(0, null, mLoaderCallback);

                break;
            default:
                break;
        }
    }

    /**
     * Marks each image whose path equals a path already selected in this folder; paths are
     * compared with equals, so a path appearing twice in images has both entries marked. The cost
     * is the number of selected images times the number of images.
     */
    private void setImageSelected(List<MediaImageFile> images) {
        for (MediaImageFile mediaImage : mImageFolder.getSelectedMediaImage()) {
            for (MediaImageFile image : images) {
                if (mediaImage.getPath().equals(image.getPath())) {
                    image.setSelected(true);
                }
            }

        }

    }

    private void clearCache() {
        Glide.get(this).clearMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                clearCache();
                // In single-select mode leaving through home returns no result and clears the
                // adapter; otherwise the adapter's selection and its count are returned with
                // RESULT_OK.
                if (mFrom.isCanSelectOnlyOne()) {
                    mCountTotal = 0;
                    mGalleryAdapter.clear();
                    finish();
                } else {
                    ArrayList<MediaImageFile> selectedImages = mGalleryAdapter.getSelected();

                    Intent data = new Intent();
                    data.putExtra(KEY_SELECTED_COUNT, selectedImages.size());

                    // Copied into a typed array so putExtra stores it as a Parcelable or
                    // Serializable array that the receiver can read back in one piece.
                    MediaImageFile[] mediaImages = new MediaImageFile[selectedImages.size()];
                    for (int i = 0; i < mediaImages.length; i++) {
                        mediaImages[i] = selectedImages.get(i);

                    }
                    data.putExtra(KEY_SELECTED_MEDIA_IMAGE, mediaImages);

                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default:
                break;
        }
        // Reached for every item, including after finish() has been called for home.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_image_list_bar, menu);

        nextText = (TextView) menu.findItem(R.id.badge).getActionView()
                .findViewById(R.id.item_next);
        nextText.setOnClickListener(this);

        // CREATE_ALBUM leads on to another screen, so it gets the next label; every other mode
        // finishes here and gets the positive label.
        if (mFrom == FROM.CREATE_ALBUM) {
            nextText.setText(getString(R.string.next_button_label));
        } else if (mFrom == FROM.EDIT_ALBUM) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.ADD_PHOTO) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.HOME_COVER) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.ANNIVERSARY) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.EDIT_PROFILE) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.SELECT_TALK_PHOTO) {
            nextText.setText(getString(R.string.positive_label));
        } else if (mFrom == FROM.SELECT_TALK_BACKGROUND) {
            nextText.setText(getString(R.string.positive_label));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.item_all_select:
                if (v instanceof TextView) {
                    TextView text = (TextView) v;
                    // The toggle direction is taken from the label's current text: with the
                    // check-all text it checks everything and flips the label, with any other text
                    // it unchecks.
                    if (text.getText().equals(getString(R.string.check_all))) {
                        mGalleryAdapter.checkAll();
                        text.setText(getString(R.string.uncheck_all));
                    } else {
                        mGalleryAdapter.uncheckAll();
                        text.setText(getString(R.string.check_all));
                    }
                }
                break;

            case R.id.item_next:
                ArrayList<MediaImageFile> selectedImages = mGalleryAdapter.getSelected();
                MediaImageFile[] mediaImages = new MediaImageFile[selectedImages.size()];

                for (int i = 0; i < mediaImages.length; i++) {
                    mediaImages[i] = selectedImages.get(i);
                }

                // The grid's selection must be stored into the folder and put back into the array
                // first, because every branch below reads selections from mediaImageFolders, not
                // from the adapter.
                mImageFolder.setSelectCount(selectedImages.size());
                mImageFolder.setSelectedMediaImage(mediaImages);
                mediaImageFolders[mPosition] = mImageFolder;

                if (mFrom == FROM.CREATE_ALBUM) {
                    startCreateAlbumActivity();
                } else if (mFrom == FROM.EDIT_ALBUM) {
                    addPhoto(true);
                } else if (mFrom == FROM.ADD_PHOTO) {
                    addPhoto(false);
                } else if (mFrom == FROM.HOME_COVER) {
                    updateHomeCover();
                } else if (mFrom == FROM.ANNIVERSARY) {
                    finishActivityWithSelectedImage();
                } else if (mFrom == FROM.EDIT_PROFILE) {
                    finishActivityWithSelectedImage();
                } else if (mFrom == FROM.SELECT_TALK_PHOTO) {
                    finishActivityWithSelectedImageList();
                } else if (mFrom == FROM.SELECT_TALK_BACKGROUND) {
                    finishActivityWithSelectedImage();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        clearCache();
        // In multi-select mode back goes straight to the default handling, which finishes with
        // RESULT_CANCELED, so the selection is not returned.
        if (mFrom.isCanSelectOnlyOne()) {
            mCountTotal = 0;
            mGalleryAdapter.clear();
        }
        super.onBackPressed();
    }

    /**
     * Returns one picked image; a COUPLES image is sent back by its media id, any other image by
     * its wrapped local path.
     */
    private void finishActivityWithSelectedImage() {
        MediaImageFile selectedImage = null;
        for (MediaImageFolder imageFolder : mediaImageFolders) {
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImage = mediaImage;
                // This break only leaves the inner loop, so the scan keeps going and the result is
                // the first selected image of the last folder that has any. Example: folders A
                // {a1, a2}, B {}, C {c1} give c1; A {a1}, B {} give a1.
                break;
            }
        }

        // Nothing selected in any folder shows a toast and keeps the screen open.
        if (selectedImage == null) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {

            if (selectedImage.getType() == MediaImageFolder.MediaType.COUPLES) {
                Intent data = new Intent();
                data.putExtra("jp.garrator.couples.PHOTO_ID", selectedImage.getMediaId());
                setResult(RESULT_OK, data);
                finish();
            } else {
                Intent data = new Intent();
                data.putExtra("jp.garrator.couples.LOCAL_PATH", FileHelper.wrapFile(selectedImage.getPath()));
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * トークルームに送る写真を選択し終わった後の画像一覧を返す
     * Return the images selected as photos for the talk room
     */
    private void finishActivityWithSelectedImageList() {
        ArrayList<MediaImageFile> selectedImages = new ArrayList<>();
        for (MediaImageFolder imageFolder : mediaImageFolders) {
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
            Intent data = new Intent();
            // Every folder's selection in folder order, then in the order each folder stored it,
            // under EXTRA_MEDIA.
            data.putExtra("EXTRA_MEDIA", mediaImages);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Chooses the image with the same inner-break scan as finishActivityWithSelectedImage, then
     * asks about the partner's cover before uploading.
     */
    private void updateHomeCover() {

        MediaImageFile selectedImage = null;
        for (MediaImageFolder imageFolder : mediaImageFolders) {
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImage = mediaImage;
                break;
            }
        }

        if (selectedImage == null) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            confirmPartnerCoverChange(selectedImage);
        }
    }

    /**
     * Collects every folder's selection and hands it to ImageIntentService; the screen finishes
     * with RESULT_OK right after the service starts, without waiting for the upload.
     */
    private void addPhoto(boolean isAlbum) {
        ArrayList<MediaImageFile> selectedImages = new ArrayList<>();

        for (MediaImageFolder imageFolder : mediaImageFolders) {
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

            Intent serviceIntent = new Intent(this, ImageIntentService.class);
            serviceIntent.putExtra("EXTRA_MEDIA", mediaImages);

            // Only album mode adds EXTRA_ID, so without it the service receives images only.
            if (isAlbum) {
                serviceIntent.putExtra("EXTRA_ID", album_id);
            }

            startService(serviceIntent);

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Gathers the selections from all folders and opens AlbumCreateActivity with them and this
     * screen's mode id; the result comes back through REQUEST_CREATE_ALBUM.
     */
    private void startCreateAlbumActivity() {
        Intent intent = new Intent(this, AlbumCreateActivity.class);

        ArrayList<MediaImageFile> selectedImages = new ArrayList<>();

        for (MediaImageFolder imageFolder : mediaImageFolders) {
            for (MediaImageFile mediaImage : imageFolder.getSelectedMediaImage()) {
                selectedImages.add(mediaImage);
            }
        }

        MediaImageFile[] mediaImages = new MediaImageFile[selectedImages.size()];

        for (int i = 0; i < mediaImages.length; i++) {
            mediaImages[i] = selectedImages.get(i);
        }

        // An empty selection shows a toast and starts nothing, even though the intent has already
        // been built.
        if (mediaImages.length == 0) {
            ToastHelper.shortMessage(this, getString(R.string.please_pick_a_photo));
        } else {
            intent.putExtra(KEY_SELECTED_MEDIA_IMAGE, mediaImages);
            intent.putExtra("from_id", mFrom.getId());

            startActivityForResult(intent, REQUEST_CREATE_ALBUM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CREATE_ALBUM:

                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }

                break;

            // Request codes 1 to 5 share one path that does not look at resultCode: it saves a
            // preference flag, sends an upload-count update whose listeners do nothing, and shows
            // a thank-you toast.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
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

            // Code 14 is the pager started by startImagePagerClickListener; it returns the
            // position to scroll to and the positions to check and uncheck.
            case 14:

                if (resultCode == RESULT_OK && data != null) {
                    int position = data.getIntExtra("jp.garrator.couples.IMAGE_POSITION", -1);
                    if (position != -1) {
                        // -1 means the pager sent no position, so the grid is not scrolled.
                        mGridGallery.setSelection(position);
                    }

                    int[] selectPositions = data.getIntArrayExtra("select_position");
                    int[] unSelectPositions = data.getIntArrayExtra("un_select_position");

                    // Checks are applied before unchecks, so a position present in both arrays
                    // ends up unchecked; notifyDataSetChanged then redraws the cells.
                    mGalleryAdapter.selectPosition(selectPositions, true);
                    mGalleryAdapter.selectPosition(unSelectPositions, false);
                    mGalleryAdapter.notifyDataSetChanged();
                    refreshNextText();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Maps the from_id extra to a mode: 0 through 7 each select one mode, and anything else,
     * including a missing extra (read as 0), gives CREATE_ALBUM. Example: 3 gives HOME_COVER, 9
     * gives CREATE_ALBUM.
     */
    private FROM getFrom(Intent intent) {
        int id = intent.getIntExtra("from_id", 0);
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
     * Before opening the pager, the adapter's current selection is copied into the folder as paths
     * so the pager starts with the same checks, and it also gets every grid item and the tapped
     * position.
     */
    private AdapterView.OnItemClickListener startImagePagerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ArrayList<MediaImageFile> selectedImages = mGalleryAdapter.getSelected();
            String[] allPath = new String[selectedImages.size()];

            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = selectedImages.get(i).getPath();
            }

            mImageFolder.setSelectedPaths(allPath);

            Intent intent = MediaImagePagerActivity.createIntent(getApplicationContext(),
                    mImageFolder,
                    mGalleryAdapter.getAllItem(),
                    position,
                    mFrom
            );
            // Uses request code 14, which onActivityResult handles by applying the pager's check
            // changes back to the grid.
            startActivityForResult(intent, 14);
        }
    };

    private void refreshNextText() {
    }

    @Override
    protected String getGAScreenName() {
        return "写真選択詳細";
    }

    public interface OnImageCheckListener {
        void onCheck();
    }

    /**
     * 端末のストレージ内の全ギャラリー画像を ソートして取得する
     * Get all the gallery photo in phone storage and sort them
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: index 0 (path) and 3 (id) are read per row, index 2 (date taken)
        // sorts the query and is read too, and index 1 is fetched but not read here.
        private final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.ImageColumns._ID
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getApplicationContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                    IMAGE_PROJECTION[2] + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            mProgressBar.setVisibility(View.GONE);

            // A cursor delivered again after the grid is filled is ignored, so items are never
            // added twice; a null cursor adds nothing.
            if (mGalleryAdapter.getCount() > 0 || data == null) {
                return;
            }

            int count = data.getCount();

            if (count > 0) {
                List<MediaImageFile> imageFileList = new ArrayList<>();
                data.moveToFirst();

                do {
                    String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));

                    // In a do-while, continue jumps to moveToNext, so a skipped row still advances
                    // the cursor.
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    File imageFile = new File(path);
                    File folderFile = imageFile.getParentFile();

                    // Only files whose direct parent equals the folder path are kept; an image in
                    // a subfolder has a different parent path and is skipped.
                    if (folderFile == null || !folderFile.getPath().equals(mImageFolder.getPath())) {
                        continue;
                    }

                    long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                    long id = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));

                    MediaImageFile image = new MediaImageFile(id, path, dateTime, MediaImageFolder.MediaType.NORMAL);
                    imageFileList.add(image);

                } while (data.moveToNext());
                // Marks earlier picks before the adapter receives the list, as in the COUPLES
                // branch.
                setImageSelected(imageFileList);
                mGalleryAdapter.addAll(imageFileList);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    private void confirmPartnerCoverChange(MediaImageFile selectedImage) {
        // Without a partner (no Myself or a partner id of 0 or less) the cover changes only for
        // this user and no dialog is shown.
        if (mMyself == null || mMyself.getPartnerId() <= 0) {
            updateTopImage(selectedImage, false);
            return;
        }

        TextAlertDialog dialog = TextAlertDialog.newInstance(getString(R.string.confirm_change_partners_background), "", 0,
                getString(R.string.yes_label), getString(R.string.no_label));

        // Yes changes the partner's background too, no changes only this user's; either answer
        // goes on to the upload.
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                updateTopImage(selectedImage, true);
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {
                updateTopImage(selectedImage, false);
            }
        });

        dialog.show(getSupportFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    /**
     * Updates the top image and finishes with RESULT_OK on success; on failure it only hides the
     * progress bar and stays on the screen.
     */
    private void updateTopImage(MediaImageFile selectedImage, boolean withPartner) {
        mProgressBar.setVisibility(View.VISIBLE);

        // A stored photo is sent by its id, while a local file is first decoded into a bitmap and
        // uploaded as data.
        if (selectedImage.getType() == MediaImageFolder.MediaType.COUPLES) {
            ProfileRequest.getInstance(this).updateTopImageWithPhotoId(selectedImage.getMediaId(), withPartner, new RequestListener.SuccessListener<List<User>>() {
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
        } else {
            final String url = FileHelper.wrapFile(selectedImage.getPath());

            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try {
                        // get() blocks until Glide has loaded the bitmap, which is why this runs
                        // in doInBackground; a failure is only logged and leaves the bitmap null.
                        bitmap = Glide.with(MediaImageGridActivity.this)
                                .load(url)
                                .asBitmap()
                                .into(-1, -1)
                                .get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    super.onPostExecute(bmp);

                    // With a null bitmap nothing is uploaded and only the progress bar is hidden.
                    if (bmp != null) {
                        ProfileRequest.getInstance(MediaImageGridActivity.this).updateTopImageWithData(bmp, withPartner, new RequestListener.SuccessListener<List<User>>() {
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
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }
    }
}
