/*
 * Shows the user's photos in a ViewPager of tabs and lets the user add a photo from the camera or
 * from the media list. The add button opens a list dialog: entry 0 starts the camera with request
 * code 100, and entry 1 opens MediaImageListActivity. The camera output path is kept in
 * mMediaFilePath and survives recreation through the saved state, so onActivityResult can find the
 * photo. It shows the photo in a confirm dialog, and on confirmation uploads it and refreshes the
 * history and list tabs. Leaving by Up or Back always returns RESULT_OK.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.AllPhotoPagerAdapter;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.helper.AllPhotoStateHelper;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.AllPhotoTabItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;

public class AllPhotoActivity extends BaseActivity{
    private MediaStoreUtils mMediaStoreUtils;
    /**
     * Path returned by invokeCameraCapture; it is read when the camera returns, which can come
     * after the activity was recreated, so it is saved and restored.
     */
    private String mMediaFilePath;
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;

    /**
     * Intent extra naming the tab to open; when it is absent, the default -1 selects tab 0.
     */
    public static final String POSITION = "photo_tab_position";

    public static Intent createIntent(Context context) {
        return new Intent(context, AllPhotoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.all_photo_list);
        setContentView(R.layout.activity_all_photo);
        mProgressBar = getPb(R.id.progress_bar_drawable);

        initViewPager();
        // Handler() binds to the current thread's looper, which is the main thread here because
        // onCreate runs there.
        mMediaStoreUtils = new MediaStoreUtils(this, new Handler());

        // Restores the camera path written by onSaveInstanceState, so a result that arrives after
        // recreation can still be resolved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mMediaFilePath")) {
                mMediaFilePath = savedInstanceState.getString("mMediaFilePath");
            }
        }

        findViewById(R.id.actionbar_photo_add_tab).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // returnPosition maps index 0 to the camera and index 1 to the media list,
                        // so R.array.add_media_list must keep that order.
                        ListDialog listDialogFragment = ListDialog.newInstance(getResources().getStringArray(R.array.add_media_list));
                        listDialogFragment.setListener(
                                new ListDialog.ListDialogListener() {
                                    @Override
                                    public void returnContent(String content) {
                                    }

                                    @Override
                                    public void returnPosition(int witch) {
                                        switch (witch) {
                                            case 0:
                                                startCamera();
                                                break;
                                            case 1:
                                                Intent intent = new Intent(AllPhotoActivity.this, MediaImageListActivity.class);
                                                intent.putExtra("from_id", MediaImageListActivity.FROM.ADD_PHOTO.getId());
                                                // It is started without a result request, so photos
                                                // added there do not trigger refreshFragments here.
                                                startActivity(intent);
                                                break;
                                        }
                                    }
                                }
                        );
                        listDialogFragment.show(getSupportFragmentManager(), "list_dialog");
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMediaFilePath != null) {
            outState.putString("mMediaFilePath", mMediaFilePath);
        }
        super.onSaveInstanceState(outState);
    }

    private void startCamera() {
        // When canCamera returns false, nothing happens and no path is stored.
        if (canCamera()) {
            // 100 is the request code matched in onActivityResult.
            mMediaFilePath = mMediaStoreUtils.invokeCameraCapture(this, 100);
            if (mMediaFilePath == null) {
                // A null path is only logged; the user gets no message.
                LogUtils.LOGD("dead", "camera dead");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (RESULT_OK == resultCode) {
                    // The URI is built from the result intent and the saved path; a null URI shows
                    // no dialog.
                    Uri retUri = mMediaStoreUtils.getCapturedPhotoUri(data, mMediaFilePath);
                    if (retUri != null) {
                        showImageDialog(ImageHelper.createBitmapFromUri(this, retUri), String.valueOf(retUri));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showImageDialog(Bitmap bitmap, String url) {
        // This runs from onActivityResult, which can come while the state is saved, where a plain
        // commit would throw; commitAllowingStateLoss avoids that, and the dialog may be lost if
        // the state is saved again.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(bitmap, url);
        imageDialog.setListener(
                new ImageAlertDialog.ImageDialogListener() {
                    @Override
                    public void onImagePositiveButtonClicked(Bitmap bitmap, String uri) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        Photo.createSingle(
                                AllPhotoActivity.this,
                                bitmap,
                                0,
                                Integer.MAX_VALUE,
                                new RequestListener.SuccessListener<List<Photo>>() {
                                    @Override
                                    public void onResponse(List<Photo> response) {
                                        ToastHelper.shortMessage(
                                                getApplicationContext(),
                                                getString(R.string.photos_added)
                                        );
                                        // Both tabs are refreshed so the new photo appears in each
                                        // without leaving the screen.
                                        refreshFragments();
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                },
                                new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {
                                        ToastHelper.shortMessage(
                                                getApplicationContext(),
                                                error.getMessage(getApplicationContext())
                                        );
                                        // On failure the server's error text is shown, the bar is
                                        // hidden, and nothing is refreshed.
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onImageNegativeButtonClicked() {

                    }
                }
        );
        ft.add(imageDialog, null);
        ft.commitAllowingStateLoss();
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_all_photo_view_pager);
        AllPhotoPagerAdapter adapter = new AllPhotoPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        AllPhotoStateHelper allPhotoStateHelper = new AllPhotoStateHelper(
                this,
                AllPhotoTabItem.HISTORY,
                findViewById(R.id.photo_tab),
                mViewPager
        );
        allPhotoStateHelper.setOnSelectedPage(
                new AllPhotoStateHelper.OnSelectedPage() {
                    @Override
                    public void onSelected(int position) {
                        // The title and the analytics name are both indexed by page position, so
                        // all_photo_tab_list and all_photo_ga_list need one entry per page in
                        // pager order.
                        setTitle(getResources().getStringArray(R.array.all_photo_tab_list)[position]);
                        GAUtil.sendView(AllPhotoActivity.this, getResources().getStringArray(R.array.all_photo_ga_list)[position]);
                    }
                }
        );

        // A position that is not -1 is used as given, so a value past the arrays' end would throw
        // at the title lookup.
        int position = getIntent().getIntExtra(POSITION, -1);
        if (position != -1) {
            setTitle(getResources().getStringArray(R.array.all_photo_tab_list)[position]);
            mViewPager.setCurrentItem(position);
            GAUtil.sendView(this, getResources().getStringArray(R.array.all_photo_ga_list)[position]);
        } else {
            // With no extra, setCurrentItem is not called and the pager stays on page 0, matching
            // the title and view sent here.
            setTitle(getResources().getStringArray(R.array.all_photo_tab_list)[0]);
            GAUtil.sendView(this, getResources().getStringArray(R.array.all_photo_ga_list)[0]);
        }
    }

    public void refreshFragments() {
        // The tab ids serve as page positions; instantiateItem is asked for each tab's fragment,
        // and refresh is called on the one it returns.
        final AllPhotoHistoryFragment allPhotoHistoryFragment = (AllPhotoHistoryFragment)mViewPager.getAdapter()
                .instantiateItem(mViewPager, AllPhotoTabItem.HISTORY.getId());
        if (allPhotoHistoryFragment != null) allPhotoHistoryFragment.refresh();

        final AllPhotoFragment allPhotoFragment = (AllPhotoFragment)mViewPager.getAdapter()
                .instantiateItem(mViewPager, AllPhotoTabItem.LIST.getId());
        if (allPhotoFragment != null) allPhotoFragment.refresh(100L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and Back both return RESULT_OK whether or not a photo was added, so the
                // caller always gets a success result.
                setResult(RESULT_OK);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
