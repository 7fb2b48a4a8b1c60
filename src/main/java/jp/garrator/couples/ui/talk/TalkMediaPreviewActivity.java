/*
 * Shows chat images and videos in a swipeable pager and lets the user save the item on the current
 * page. Callers build an Intent through one of the createIntent overloads, which wrap each item as
 * a parcelable PreviewContainer and pass the list plus a starting index; onCreate reads them back
 * and hands the list to the pager adapter. The save button opens a list dialog whose choice routes
 * to saveVideo, saveImage or saveImageToAllPhoto. The shared progress bar is shown before saving
 * and hidden again from their asynchronous callbacks. The pager's current index decides which
 * container every action works on.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.ChatPagerAdapter;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.VideoHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.VideoActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.view.HackedViewPager;

public class TalkMediaPreviewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Both keys are used for every container list, not only images: the URLS key carries the list
	 * and the INDEX key the starting page.
	 */
	private static final String KEY_BUNDLE_IMAGE_URLS = "jp.garrator.couples.KEY_BUNDLE_IMAGE_URLS";
	private static final String KEY_BUNDLE_IMAGE_INDEX = "jp.garrator.couples.KEY_BUNDLE_IMAGE_INDEX";
	private HackedViewPager mViewPager;
	private List<PreviewContainer> mContainers;
	private ProgressBar mProgressBar;
	/**
	 * Pages kept alive on each side of the visible one, passed to setOffscreenPageLimit.
	 */
	private static final int SCREEN_PAGE_LIMIT = 2;

	/**
	 * One pager item. Image items set only mKind and mImageUrl. Video items also use mImageUrl,
	 * for the thumbnail, and carry the playback Uri, the remote URL, the local saved path and the
	 * message's display time, which saveVideo uses to find the message again.
	 */
	public static class PreviewContainer implements Parcelable {
		Date mDisplayAt;
		TalkMessage.Kind mKind;
		String mImageUrl;
		Uri mVideoUri;
		String mVideoUrl;
		String mVideoPath;

		public static PreviewContainer newImageInstance(String url) {
			PreviewContainer container = new PreviewContainer();
			container.mKind = TalkMessage.Kind.IMAGE;
			container.mImageUrl = url;
			return container;
		}

		public static PreviewContainer newVideoInstance(Context context, TalkMessage talkMessage) {
			PreviewContainer container = new PreviewContainer();
			container.mKind = TalkMessage.Kind.VIDEO;
			container.mImageUrl = talkMessage.getContentThumbnailUrl();
			container.mVideoUri = talkMessage.getVideoUri(context);
			container.mDisplayAt = talkMessage.getDisplayAt();
			container.mVideoUrl = talkMessage.getContentUrl();
			container.mVideoPath = talkMessage.getContentPath();
			return container;
		}

		private PreviewContainer() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a
		 * field in one place without the other shifts every later value.
		 */
		private PreviewContainer(Parcel in) {
			mDisplayAt = (Date) in.readSerializable();
			mKind = (TalkMessage.Kind) in.readSerializable();
			mImageUrl = in.readString();
			mVideoUri = in.readParcelable(Uri.class.getClassLoader());
			mVideoUrl = in.readString();
			mVideoPath = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(mDisplayAt);
			dest.writeSerializable(mKind);
			dest.writeString(mImageUrl);
			dest.writeParcelable(mVideoUri, flags);
			dest.writeString(mVideoUrl);
			dest.writeString(mVideoPath);
		}

		public Date getDisplayAt() {
			return mDisplayAt;
		}

		public TalkMessage.Kind getKind() {
			return mKind;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public Uri getVideoUri() {
			return mVideoUri;
		}

		public String getVideoUrl() {
			return mVideoUrl;
		}

		public String getVideoPath() {
			return mVideoPath;
		}

		/**
		 * Updated after a successful download, so a later save on the same container sees the
		 * local file.
		 */
		public void setVideoPath(String videoPath) {
			this.mVideoPath = videoPath;
		}

		public static final Parcelable.Creator<PreviewContainer> CREATOR = new Parcelable.Creator<PreviewContainer>() {
			public PreviewContainer createFromParcel(Parcel in) {
				return new PreviewContainer(in);
			}

			public PreviewContainer[] newArray(int size) {
				return new PreviewContainer[size];
			}
		};
	}

	/**
	 * Single-item form that always starts on index 0.
	 */
	public static Intent createIntent(Context context, PreviewContainer container) {
		ArrayList<PreviewContainer> containers = new ArrayList<>();
		containers.add(container);
		return createIntent(context, containers, 0);
	}

	public static Intent createIntent(Context context, ArrayList<PreviewContainer> containers, int currentIndex) {
		Intent intent = new Intent(context, TalkMediaPreviewActivity.class);
		intent.putParcelableArrayListExtra(KEY_BUNDLE_IMAGE_URLS, containers);
		intent.putExtra(KEY_BUNDLE_IMAGE_INDEX, currentIndex);
		return intent;
	}

	/**
	 * Converts messages to containers. An image prefers its local content path over its remote
	 * URL. Messages of any other kind are skipped, so selectedIndex is taken as a position in the
	 * resulting container list, not in talkMessages.
	 */
	public static Intent createIntent(Context context, List<TalkMessage> talkMessages, int selectedIndex) {
		ArrayList<PreviewContainer> previewContainers = new ArrayList<>(talkMessages.size());
		for (TalkMessage talkMessage : talkMessages) {
			switch (talkMessage.getKind()) {
				case IMAGE:
					String url;
					if (talkMessage.getContentPath() != null) {
						url = talkMessage.getContentPath();
					} else {
						url = talkMessage.getContentUrl();
					}
					previewContainers.add(PreviewContainer.newImageInstance(url));
					break;
				case VIDEO:
					previewContainers.add(PreviewContainer.newVideoInstance(context, talkMessage));
					break;
			}
		}
		return createIntent(context, previewContainers, selectedIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_image_preview);

		// Defaults to 0 when the extra is absent.
		int mCurrentIndex = getIntent().getIntExtra(KEY_BUNDLE_IMAGE_INDEX, 0);
		mContainers = getIntent().getParcelableArrayListExtra(KEY_BUNDLE_IMAGE_URLS);
		mViewPager = (HackedViewPager) findViewById(R.id.activity_chat_image_preview_pager);
		mViewPager.setAdapter(new ChatPagerAdapter(this, mContainers));
		// Set after the adapter is attached so the index refers to existing pages.
		mViewPager.setCurrentItem(mCurrentIndex);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOffscreenPageLimit(SCREEN_PAGE_LIMIT);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		ImageButton save = (ImageButton) findViewById(R.id.activity_image_preview_button_save);
		ImageButton cancel = (ImageButton) findViewById(R.id.activity_image_preview_button_cancel);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// If the starting page is a video, playback opens at once in VideoActivity on top of this
		// screen.
		PreviewContainer currentContent = mContainers.get(mViewPager.getCurrentItem());
		if (currentContent.getKind() == TalkMessage.Kind.VIDEO) {
			PreviewContainer videoContainer = mContainers.get(mViewPager.getCurrentItem());
			startActivity(VideoActivity.createIntent(this, videoContainer.getVideoUri()));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.activity_image_preview_button_save:
				showListDialog();
				break;
			case R.id.activity_image_preview_button_cancel:
				finish();
				break;
		}
	}

	private void showListDialog() {
		// Nothing happens unless canStorage() returns true.
		if (canStorage()) {
			final PreviewContainer container = mContainers.get(mViewPager.getCurrentItem());
			if (container == null) {
				LogUtils.LOGE("ChatImagePreview - onClick :", "bitmap is null.");
			} else {
				int menu;
				// The menu resource is picked by the kind of the current item.
				if (container.getKind() == TalkMessage.Kind.VIDEO) {
					menu = R.array.chat_video_detail_list;
				} else {
					menu = R.array.chat_photo_detail_list;
				}
				final ListDialog dialog = ListDialog.newInstance(getResources().getStringArray(menu));
				dialog.setListener(new ListDialog.ListDialogListener() {
					@Override
					public void returnPosition(final int witch) {
						TalkMediaPreviewActivity.this.mProgressBar.setVisibility(View.VISIBLE);
						if (container.getKind() == TalkMessage.Kind.VIDEO) {
							saveVideo();
						} else {
							switch (witch) {
								case 0:
									saveImage(true);
									break;
								case 1:
									saveImage(false);
									break;
								default:
									break;
							}
						}
					}

					@Override
					public void returnContent(String content) {
					}
				});
				dialog.show(getSupportFragmentManager());
			}
		}
	}

	private void saveVideo() {
		// The application context lets the toasts still be shown after this activity has finished.
		final Context context = getApplicationContext();
		final PreviewContainer container = mContainers.get(mViewPager.getCurrentItem());
		// A non-empty saved path whose file still exists means the video is already stored
		// locally, so no download starts; the progress bar is hidden and a toast is shown.
		if (!TextUtils.isEmpty(container.getVideoPath())) {
			File file = new File(container.getVideoPath());
			if (file.exists()) {
				if (!isFinishing() && mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				ToastHelper.shortMessage(context, R.string.chat_video_saved_failed_toast_message);
				return;
			}
		}

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the main thread. A fresh path and title are generated and the remote
				// video is written there. On success the path is recorded both on the container
				// and on the stored TalkMessage matched by display time.
				String path = VideoHelper.getVideoPath();
				String title = ImageHelper.getImageName(path);
				boolean result = VideoHelper.saveVideo(context, container.getVideoUrl(), path, title);
				if (result) {
					container.setVideoPath(path);
					TalkMessage talk = TalkMessage.findByDisplayAt(container.getDisplayAt());
					talk.setContentPath(path);
					talk.save();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The isFinishing check keeps the view untouched once the activity is closing.
				if (!isFinishing() && mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				if (result) {
					ToastHelper.shortMessage(context, R.string.chat_video_save_toast_message);
				} else {
					ToastHelper.shortMessage(context, R.string.chat_video_save_failed_toast_message);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void saveImage(final boolean toGallery) {
		final Context context = getApplicationContext();
		String imageUrl = mContainers.get(mViewPager.getCurrentItem()).getImageUrl();
		// Glide fetches the image at its original size and encodes it to bytes; decoding back to a
		// Bitmap is then done on a pool thread.
		Glide.with(context)
			.load(imageUrl)
			.asBitmap()
			.toBytes()
			.into(new SimpleTarget<byte[]>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
				@Override
				public void onResourceReady(final byte[] data, GlideAnimation anim) {
					if (data == null) {
						return;
					}

					new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							return BitmapFactory.decodeByteArray(data, 0, data.length);
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							super.onPostExecute(bitmap);
							// onPostExecute runs on the main thread, so both the gallery write and
							// the upload start from there.
							if (toGallery) {
								String path = ImageHelper.getImagePath(TalkMediaPreviewActivity.this);
								String title = ImageHelper.getImageName(path);
								ImageHelper.saveBitmapImage(TalkMediaPreviewActivity.this, bitmap, path, title);
								if (!isFinishing() && mProgressBar != null) {
									mProgressBar.setVisibility(View.GONE);
								}
							} else {
								saveImageToAllPhoto(context, bitmap);
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					if (!isFinishing() && mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					ToastHelper.shortMessage(context, R.string.chat_image_save_failed_toast_message);
				}
			});
	}

	private void saveImageToAllPhoto(final Context context, Bitmap bitmap) {
		// On success the screen closes after the toast; on failure it stays open with the progress
		// bar hidden.
		Photo.createSingle(context, bitmap, 0, Integer.MAX_VALUE,
			new RequestListener.SuccessListener<List<Photo>>() {
				@Override
				public void onResponse(List<Photo> response) {
					ToastHelper.shortMessage(TalkMediaPreviewActivity.this, R.string.photos_added);
					mProgressBar.setVisibility(View.GONE);
					finish();
				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {
					if (!isFinishing() && mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					ToastHelper.shortMessage(context, R.string.chat_image_add_failed_toast_message);
				}
			});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the screen, and the item is still passed on to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getGAScreenName() {
		return "トーク写真";
	}
}
