/*
 * Lets the user choose a profile top image from three sources: a photo already in the embedded
 * album fragment, a new camera capture, or an image from the gallery. An album photo is looked up
 * by id and previewed from its URL. Camera and gallery results come back through onActivityResult
 * with request codes 100 and 101, are decoded to a bitmap and previewed. Confirming the preview
 * sends a ProfileRequest, by photo id or by bitmap data, and on success the activity returns
 * RESULT_OK and finishes.
 */
package jp.garrator.couples.ui.history;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.album.AddTopAllPhotoFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.ImagePicker;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;

/**
 * Class for selecting a profile photo
 */
public class AddTopPhotoActivity extends BaseActivity {

	public static final String KEY_FROM_TOP_IMAGE = "KEY_BOOLEAN";

	private ImagePicker mImagePicker;
	private ProgressBar mProgressBar;

	private MediaStoreUtils mMediaStoreUtils;
	private String mMediaFilePath;
	private Photo mPhoto;

	/**
	 * Called by the album fragment when a photo is tapped; it stores the found Photo in mPhoto,
	 * which updateTopImageWithPhotoId reads later, so confirming depends on this lookup having run
	 * first.
	 */
	public OnPhotoClickListener mListener = new OnPhotoClickListener() {
		@Override
		public void onPhotoClick(long photoId) {
			mPhoto = Photo.findByIdentity(photoId);
			showImageDialog(mPhoto.getImageUrl());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_top_photo_activity);
		findViewById(R.id.activity_add_top_photo_from_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});
		findViewById(R.id.activity_add_top_photo_from_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery();
			}
		});

		mProgressBar = getPb(R.id.activity_add_top_photo_progress_bar);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		AddTopAllPhotoFragment addTopAllPhotoFragment = new AddTopAllPhotoFragment();
		Bundle args = new Bundle();
		// Marks the fragment as hosted by this top-image picker, and the listener set next routes
		// its photo taps back here.
		args.putBoolean(KEY_FROM_TOP_IMAGE, true);
		addTopAllPhotoFragment.setArguments(args);
		addTopAllPhotoFragment.setOnPhotoClickListener(mListener);
		ft.replace(R.id.activity_add_top_photo_all_photo_fragment_container, addTopAllPhotoFragment);
		ft.commit();

		setTitle(R.string.top_photo_title);

		mMediaStoreUtils = new MediaStoreUtils(this, new Handler());
		mImagePicker = new ImagePicker();

		// Restore state
		if (savedInstanceState != null) {
			// The capture path has to survive recreation of the activity while the camera app is
			// in front, because onActivityResult needs it to find the captured image.
			if (savedInstanceState.containsKey("mMediaFilePath")) {
				mMediaFilePath = savedInstanceState.getString("mMediaFilePath");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// If media captured, then save its path
		if (mMediaFilePath != null) {
			outState.putString("mMediaFilePath", mMediaFilePath);
		}
		super.onSaveInstanceState(outState);
	}

	private void startCamera() {
		// check camera
		if (canCamera()) {
			// Request code 100 is matched in onActivityResult, which reads the path kept here; a
			// null path is only logged, so no camera result will be shown.
			mMediaFilePath = mMediaStoreUtils.invokeCameraCapture(this, 100);
			if (mMediaFilePath == null) {
				LogUtils.LOGD("dead", "camera dead");
			}
		}
	}

	private void openGallery() {
		// Request code 101 sends the result to the gallery branch of onActivityResult.
		mImagePicker.pickImage(this, 101);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and other request codes fall through with no effect, and a null Uri
		// from either source shows no dialog.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Uri retUri = mMediaStoreUtils.getCapturedPhotoUri(data, mMediaFilePath);
			if (retUri != null) {
				showImageDialog(ImageHelper.createBitmapFromUri(this, retUri), String.valueOf(retUri));
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			Uri retUri = mImagePicker.onActivityResult(data);
			if (retUri != null) {
				showImageDialog(ImageHelper.createBitmapFromUri(this, retUri), String.valueOf(retUri));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMediaStoreUtils.destroy();
	}

	private void showImageDialog(String url) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(url);
		imageDialog.setListener(new ImageAlertDialog.ImageDialogListener() {
			@Override
			public void onImagePositiveButtonClicked(Bitmap bitmap, String imageUri) {
				//Add a top image with photoId.
				updateTopImageWithPhotoId(false);
			}

			@Override
			public void onImageNegativeButtonClicked() {
				//do nothing
			}
		});
		ft.add(imageDialog, null);
		// Allowing state loss lets the dialog be added even after the activity's state has been
		// saved, where a plain commit would throw.
		ft.commitAllowingStateLoss();
	}

	private void updateTopImageWithPhotoId(boolean push) {
		mProgressBar.setVisibility(View.VISIBLE);
		// The push flag is passed through unchanged, and both dialog paths pass false. On success
		// the spinner is hidden, RESULT_OK goes to the caller and the screen closes; on failure
		// only the spinner is hidden, so the user can try again.
		ProfileRequest.getInstance(this).updateTopImageWithPhotoId(mPhoto.getIdentity(), push,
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

	private void updateTopImageWithData(Bitmap bitmap, boolean push) {
		mProgressBar.setVisibility(View.VISIBLE);
		ProfileRequest.getInstance(this).updateTopImageWithData(bitmap, push,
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

	private void showImageDialog(Bitmap bitmap, String imageUri) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// This preview carries the decoded bitmap, and its positive button uploads the bitmap that
		// the dialog hands back rather than a photo id.
		ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(bitmap, imageUri);
		imageDialog.setListener(new ImageAlertDialog.ImageDialogListener() {
			@Override
			public void onImagePositiveButtonClicked(Bitmap bitmap, String imageUri) {
				//Add a top image with a bitmap.
				updateTopImageWithData(bitmap, false);
			}

			@Override
			public void onImageNegativeButtonClicked() {
				//do nothing
			}
		});
		ft.add(imageDialog, null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu before super removes any items already in it when this screen builds
		// its options.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button finishes without setting a result, and the event still goes on to
			// super.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback the album fragment uses to report the id of the photo that was tapped.
	 */
	public interface OnPhotoClickListener {
		void onPhotoClick(long photoId);
	}

}
