/*
 * Builds and shows a decorated card view: a photo, a frame image, a center icon and themed text
 * for both partners' nicknames, the title and the date. onCreateView either shows a saved PNG
 * thumbnail, when that thumbnail is newer than both users' updates, or inflates the layout, picks
 * or randomizes the card's theme and photo, and starts asynchronous loads for each part. Each
 * loader sets a flag in a PostCardState. When that state reports all parts ready, onPostCardReady
 * renders the view to a PNG in the external cache, stores its path on the card and posts a
 * PostCardEvent. savePostCardAll persists the user's edits, including the photo's current matrix
 * and a fresh thumbnail.
 */
package jp.garrator.couples.ui.calendar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.DecorationThemeHelper;
import jp.garrator.couples.helper.DecorationThemeHelper.TextArea;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.OnPostCardReadyListener;
import jp.garrator.couples.model.Card;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.NDayCard;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.model.User;
import jp.garrator.couples.observer.BusHolder;
import jp.garrator.couples.observer.PostCardEvent;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.VolleyManager;
import jp.garrator.couples.view.AnniversaryPhotoView;

import org.joda.time.DateTime;

public class PostCardFragment extends BaseFragment implements OnPostCardReadyListener {

	private ImageView mFrame;
	private ImageView mNameCenterIcon;
	AnniversaryPhotoView mPhotoView;
	DecorationTheme theme;
	private String title;
	private Date date;
	private View rootView;
	private boolean editable;
	boolean zoomable;
	/**
	 * Holds the photo, frame, font and layout readiness flags and calls back onPostCardReady. It
	 * is created in onCreate, so every method that touches it needs onCreate to have run first.
	 */
	private PostCardState mState;
    private boolean isPassedPhotoViewImageLoader = false;
    private final int ORIENTATION_ROTATE_90 = 6;
	/**
	 * URL or local path of the card's photo; savePostCardAll writes it back to the card as its
	 * universal path.
	 */
	String cardUniversalPath;
	Card mCard;
	Event mEvent;

	/**
	 * カードの表示のみに特化してるフラグメント。
	 * ズームや保存など機能無し。外側で全て任せるとき用
	 * @param event カードとして表示したいイベント
	 */
	public static PostCardFragment getInstance(final Event event){
		PostCardFragment ret = new PostCardFragment();
		ret.mEvent = event;
		// The event's card may be null; in that case onCreateView builds a PostCard with a random
		// photo and theme for the event.
		ret.mCard = event.getPostCard();
		ret.zoomable = false;
		ret.editable = false;

		return ret;
	}

	public static PostCardFragment getInstance(final Event event, final boolean zoomable, final boolean editable) {
		PostCardFragment ret = new PostCardFragment();
		ret.mEvent = event;
		ret.mCard = event.getPostCard();
		ret.zoomable = zoomable;
		ret.editable = editable;

		return ret;
	}

	@Deprecated
	public static PostCardFragment getInstance(NDayCard card){
		// No event is set here; the NDayCard branch of onCreateView does not read one and dates
		// the card today.
		PostCardFragment ret = new PostCardFragment();
		ret.mCard = card;
		ret.zoomable = false;
		ret.editable = false;

		return ret;
	}

	public static PostCardFragment getInstance(NDayCard card, final boolean zoomable, final boolean editable){
		PostCardFragment ret = new PostCardFragment();
		ret.mCard = card;
		ret.zoomable = zoomable;
		ret.editable = editable;

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mState = new PostCardState();
		mState.setOnPostCardReadyListener(this);
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View ret = null;
		// The thumbnail shortcut returns a plain ImageView and leaves rootView and mPhotoView
		// unset, so setTitle and setDate need the inflated-layout path below.
		if (isBitmapAvailable()) {
			String thumbPath = mCard.getThumbnailPath();
			if (thumbPath != null) {
				// 保存されている更新日時が過去でサムネの取得成功なら、レイアウトを用意せず
				// 該当のサムネイルをそのまま表示する
				ImageView image = new ImageView(getFragmentActivity());
				ret = image;
				Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
				image.setImageBitmap(bmp);
				// No readiness tracking runs in this branch, so the ready event is posted at once.
				postPostCardEvent(); // 単純にイベントの発行
				return ret;
			}
		}

		rootView = inflater.inflate(R.layout.include_decoration_view, null);

		// View が表示されているかを調査
		ViewTreeObserver obs = rootView.getViewTreeObserver();
		// Each layout pass marks the layout ready, and that is what makes PostCardState check all
		// flags. The ready callback therefore fires on the first layout pass after the photo,
		// frame and fonts are all in.
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mState.setLayoutReady(true);
			}
		});

		// dp to px
		float scale = getResources().getDisplayMetrics().density;
		// Converts 300 dp to pixels for the card height; at a density of 2.0 that is 600 px.
		int sizePixel = (int) (scale * 300.0f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizePixel);

		rootView.setLayoutParams(params);

		mNameCenterIcon = (ImageView) rootView.findViewById(R.id.include_decoration_view_name_center_icon);
		mPhotoView = (AnniversaryPhotoView) rootView.findViewById(R.id.include_decoration_view_photo);
		mFrame = (ImageView) rootView.findViewById(R.id.include_decoration_view_frame);
		mPhotoView.setAllowParentInterceptOnEdge(false);

		date = null;
		cardUniversalPath = null;
		title = null;
		// This local shadows the theme field. setDecorationTheme sets the field, while this local
		// supplies the frame URL requested below.
		DecorationTheme theme = null;

		// デザイン値の受け取り
		if (mCard != null) {
			// あらかじめ存在しているカードなら
			if (mCard instanceof PostCard) {
				// An existing PostCard takes its date and title from mEvent, so it must come from
				// an event-based getInstance.
				date = mEvent.getStartAt();
				title = mEvent.getEventTitle();
			} else {
				NDayCard ndayCard = (NDayCard) mCard;
				date = Calendar.getInstance().getTime();
				title = ndayCard.getTitle();
			}
			cardUniversalPath = mCard.getUniversalPath();
			theme = mCard.getDecorationTheme();
			setDecorationTheme(theme);
		} else if (mEvent != null) {
			// イベントが指定されたなら
			// それに紐づくもの(またはランダムなもの)を返す
			mCard = randomPostCard(mEvent);

			date = mEvent.getStartAt();
			cardUniversalPath = mCard.getUniversalPath();
			title = mEvent.getEventTitle();
			theme = mCard.getDecorationTheme();
			setDecorationTheme(theme);
		} else {
			// カードがないだけでなく、イベントすらない場合
			Date assocDate = Myself.find().getAssociatedDateMinusOne();
			NDayCard nDayCard = new NDayCard(TimeHelper.getPassedDays(assocDate, Myself.find().isOneBase()));

			final Myself user = Myself.find();
			final DateTime nowDateTime = new DateTime();
			final DateTime assocDateTime = new DateTime(assocDate);
			String between = TimeHelper.getBetweenDateStr(getFragmentActivity(), nowDateTime, assocDateTime, user.isOneBase());

			nDayCard.setTitle(between);
			nDayCard = randomPostCard(nDayCard);

			date = Calendar.getInstance().getTime();
			cardUniversalPath = nDayCard.getUniversalPath();
			title = nDayCard.getTitle();
			theme = nDayCard.getDecorationTheme();
			mCard = nDayCard;
			setDecorationTheme(theme);
		}

		// A card without a photo path gets a sample photo, which is saved on the card before it is
		// loaded.
		if (cardUniversalPath == null) {
			List<Photo> photos = Photo.getSamplePhotos(getActivity());
			// randomIndex(size - 1) yields 0 to size - 2. With 5 samples the index is 0 to 3; with
			// 1 sample it is 0.
			int rnd = randomIndex(photos.size() - 1);
			Photo randPhoto = photos.get(rnd);
			mCard.setPhoto(randPhoto);
			mCard.save();
			setPhotoView(randPhoto.getImageUrl());
		} else {
			setPhotoView(cardUniversalPath);
		}

		// 通信により画像取得
		requestFrameImage(theme.getFrameImageUrl());
		mPhotoView.setZoomable(zoomable);
		ret = rootView;

		return ret;
	}

	private void requestFrameImage(final String url) {
		RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
		// The two zero sizes ask Volley for no downscaling, and with a null error listener a
		// failed request leaves the frame unset.
		ImageRequest request = new ImageRequest(
				url,
				new Response.Listener<Bitmap>() {

					@Override
					public void onResponse(Bitmap response) {
						setFrameView(response);
					}
				},
				0,
				0,
				Bitmap.Config.ARGB_8888,
				null);
		queue.add(request);
	}

	private boolean isBitmapAvailable() {
		boolean ret = false;
		// The saved thumbnail counts as current only for a non-editable card whose updatedAt is
		// later than the newer of the two users' updatedAt, or later than 0 when neither user has
		// one. Example: me 1000 and partner 2000 with card 2500 gives true; with card 1500 it
		// gives false.
		if (!editable && mCard != null && mCard.getUpdatedAt() != null) {
			long cardUpdatedAt = mCard.getUpdatedAt().getTime();
			final Myself me = Myself.find();
			Date meUpdated = me.getUpdatedAt();
			Date partnerUpdated = User.findByIdentity(me.getPartnerId()).getUpdatedAt();

			long usersUpdated = 0;
			if (meUpdated != null && partnerUpdated != null) {
				// 両人が使用している場合に、大きい(つまりupdatedAtが新しい方)を使う
				usersUpdated = Math.max(meUpdated.getTime(), partnerUpdated.getTime());
			} else if (meUpdated != null){
				// 片方のみ使用している場合はそっち
				usersUpdated = meUpdated.getTime();
			} else if (partnerUpdated != null) {
				usersUpdated = partnerUpdated.getTime();
			}

			if (usersUpdated < cardUpdatedAt) {
				ret = true;
			}
		}

		return ret;
	}

	private void setFonts(final DecorationTheme theme) {
		LinearLayout name = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_myself_name_container);
		LinearLayout partnerName = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_partner_name_container);
		LinearLayout dayContainer = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_event_date_container);
		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_event_title_container);

		final Myself me = Myself.find();
		String partnerNickname = null;
		// A partner id of 0 or less is treated as having no partner, so a placeholder nickname
		// from resources is shown instead.
		if (me.getPartnerId() > 0) {
			partnerNickname = User.findByIdentity(me.getPartnerId()).getNickname();
		} else {
			partnerNickname = getString(R.string.trial_partner_nickname);
		}

		// Each container is cleared before a view is added, so repeated theme changes do not stack
		// text views.
		partnerName.removeAllViews();
		partnerName.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.NAME, partnerNickname));
		name.removeAllViews();
		name.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.NAME, me.getNickname()));

		titleLayout.removeAllViews();
		titleLayout.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.TITLE, title));

		dayContainer.removeAllViews();
		dayContainer.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.DATE, CalendarHelper.yyyyMMddSlashFormat.format(date)));

		name.invalidate();
		partnerName.invalidate();
		dayContainer.invalidate();
		titleLayout.invalidate();

		// Only records that fonts are ready; the ready callback waits for the next layout pass,
		// which runs the check.
		mState.setFontReady(true);
	}

	/**
	 * Uses the theme field and rootView, so it needs the inflated layout and a theme already set
	 * by setDecorationTheme.
	 */
	public void setTitle(final String title){
		this.title = title;
		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_event_title_container);
		titleLayout.removeAllViews();
		titleLayout.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.TITLE, title));
	}

	public void setDate(final Date date){
		this.date = date;
		LinearLayout dayContainer = (LinearLayout) rootView.findViewById(R.id.include_decoration_view_event_date_container);
		dayContainer.removeAllViews();
		dayContainer.addView(DecorationThemeHelper.getTextAreaLayout(getFragmentActivity(), theme, TextArea.DATE, CalendarHelper.yyyyMMddSlashFormat.format(date)));
	}

	private void setPhotoView(final Bitmap photo) {
		mPhotoView.setImageBitmap(photo);
		if (mCard.getMatrix() != null) {
			mPhotoView.setDisplayMatrix(mCard.getMatrix());
		}
		mState.setPhotoReady(true);
	}

	/**
	 * このPhotoViewが非同期挙動に関わるため、他のものとは違う仕組みをもつ可能性はある
	 */
    private void setPhotoView(final String url) {
        // Glide's get() blocks, so the load runs on the thread pool; an interruption or a failed
        // load returns null.
        new AsyncTask<String, Void, Bitmap>(){

            String url;

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bmp = null;
                try {
                    url = params[0];
                    bmp = Glide.with(getFragmentActivity())
                            .load(url)
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

                return bmp;
            }

            protected void onPostExecute(final Bitmap bmp) {
                super.onPostExecute(bmp);
                if (bmp != null) {

                    final String path = url.replaceAll("file:///", "/"); // file:/// を取り除いてパスにする

                    boolean needRotate = false;
                    // The flag is set on the main thread right after the task starts, and
                    // onPostExecute runs later on that same thread, so the flag is true by now.
                    if (isPassedPhotoViewImageLoader) {
                        needRotate = true;
                    }

                    if (needRotate) {
                        Bitmap rotated = ImageHelper.rotateImage(bmp, path);
                        mPhotoView.setImageBitmap(rotated);
                    }

                    // photoReady is set only when a bitmap arrived. After a failed load it stays
                    // false, and the ready callback does not fire.
                    mState.setPhotoReady(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        isPassedPhotoViewImageLoader = true;
        // The card's stored matrix is applied as soon as the load starts, before the bitmap is
        // set.
        if (mCard.getMatrix() != null) {
            mPhotoView.setDisplayMatrix(mCard.getMatrix());
        }
    }

	private void setFrameView(final Bitmap frame){
		mFrame.setImageBitmap(frame);
		mState.setFrameReady(true);
	}

	private PostCard randomPostCard(final Event event){
		PostCard ret = new PostCard(event);
		ret.setPhoto(randomPhoto());
		ret.setDecorationTheme(randomDecoration());

		return ret;
	}

	private NDayCard randomPostCard(NDayCard card){
		card.setPhoto(this.randomPhoto());
		card.setDecorationTheme(randomDecoration());

		return card;
	}

	private Photo randomPhoto(){
		return Photo.findRandomPhoto();
	}

	private DecorationTheme randomDecoration(){
		return DecorationTheme.findRandomDecorationTheme();
	}

	/**
	 * Clears frameReady and the called flag, so the ready callback can fire again for the new
	 * theme. The frame and then the name-center icon load in sequence, and fonts are built only
	 * after both. As a result, frameReady set here means all three theme parts are in place.
	 */
	public void setDecorationTheme(final DecorationTheme newTheme) {
		theme = newTheme;
		mState.setFrameReady(false);
		mState.resetListenerCalled();

		Glide.with(getFragmentActivity())
			.load(theme.getFrameImageUrl())
			.into(new ViewTarget<ImageView, GlideDrawable>(mFrame) {

				@Override
				public void onResourceReady(
						final GlideDrawable resource,
						final GlideAnimation<? super GlideDrawable> glideAnimation) {
					// A callback that arrives after the fragment has left its activity is dropped,
					// because getFragmentActivity and setFonts need that activity.
					if (isDetached() || getActivity() == null) {
						return;
					}

					view.setImageDrawable(resource);
					Glide.with(getFragmentActivity())
						.load(theme.getNameCenterIconUrl())
						.into(new ViewTarget<ImageView, GlideDrawable>(mNameCenterIcon) {

							@Override
							public void onResourceReady(
									GlideDrawable resource,
									GlideAnimation<? super GlideDrawable> anime) {
								if (isDetached() || getActivity() == null) {
									return;
								}

								view.setImageDrawable(resource);
								setFonts(theme); // そのときのThemeに合ったフォントを生成
								mState.setFrameReady(true);
							}
					});

				}
		});
	}

	/**
	 * Resets the photo flag and the called flag, so a new photo produces a new ready callback and
	 * thumbnail once it loads. The path reaches the card only through savePostCardAll.
	 */
	public void setPhoto(final Photo photo){
		cardUniversalPath = photo.getImageUrl();
		mState.setPhotoReady(false);
		mState.resetListenerCalled();
		setPhotoView(cardUniversalPath);
	}

	public void setPhoto(String localPath){
		cardUniversalPath = localPath;
		mState.setPhotoReady(false);
		mState.resetListenerCalled();
		setPhotoView(cardUniversalPath);
	}

	/**
	 * Returns a value from 0 up to but not including last; a last of 0 returns 0.
	 */
	private int randomIndex(final int last){
		return (int) (Math.random() * (double) last);
	}

	public void savePostCardAll() {
		if (mPhotoView != null) {
			// Reads the photo view's position and matrix before rendering, so the card stores the
			// framing the user sees.
			RectF position = mPhotoView.getDisplayRect();
			Matrix matrix = mPhotoView.getDisplayMatrix();
			String bmpPath = saveBitmap();
			mCard.setUniversalPath(cardUniversalPath);
			mCard.setPosition(position);
			mCard.setMatrix(matrix);
			mCard.setDecorationTheme(theme);
			mCard.setThumbnailPath(bmpPath);
		}

		// A PostCard is linked to its event's identity, recurring id and original start, so mEvent
		// must be set for such a card.
		if (mCard instanceof PostCard) {
			PostCard postCard = (PostCard) mCard;
			postCard.setEventIdent(mEvent.getIdentity());
			postCard.setRecurringEventId(mEvent.getRecurringEventId());
			postCard.setOriginalStartAt(mEvent.getOriginalStartAt());
			mCard = postCard;
		}

		mCard.save();
	}

	private String saveBitmap() {
		String result = null;

		Bitmap b = null;
		Canvas c;
		// Draws the view at its current size. Bitmap.createBitmap throws for a width or height of
		// 0, so the view must already be laid out.
		b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
		c = new Canvas(b);
		rootView.draw(c);
		try {
			// The PostCard folder in the external cache is created on first use.
			File dir = new File(getFragmentActivity().getExternalCacheDir() + "/PostCard");
			if (!dir.exists()) {
				dir.mkdir();
			}
			File outFile = new File(getFragmentActivity().getExternalCacheDir() + "/PostCard/" + this.getFileName());
			FileOutputStream fos;
			fos = new FileOutputStream(outFile);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			result = outFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// Returns null when the file cannot be opened or written.
		return result;
	}

	public void renderAndSavePostCardOnlyBitmap(){
		// Renders only while the card has no thumbnail. The updatedAt stamped in
		// savePostCardBitmap is then newer than both users' updates, which lets a later
		// onCreateView take the thumbnail shortcut.
		if (mCard.getThumbnailPath() == null) {
			String bmpPath = saveBitmap();
			savePostCardBitmap(bmpPath);
		}
	}

	private void savePostCardBitmap(String path){
		mCard.setThumbnailPath(path);
		mCard.setUpdatedAt(Calendar.getInstance().getTime());
		mCard.save();
	}


	/**
	 * Names the file year_month_day_hour_minute_second_millisecond.png from the current time.
	 * MONTH is zero-based, hence the + 1, so January is written as 1.
	 */
	protected String getFileName() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "_"
				+ (c.get(Calendar.MONTH) + 1) + "_"
				+ c.get(Calendar.DAY_OF_MONTH) + "_"
				+ c.get(Calendar.HOUR_OF_DAY) + "_"
				+ c.get(Calendar.MINUTE) + "_"
				+ c.get(Calendar.SECOND) + "_"
				+ c.get(Calendar.MILLISECOND) + ".png";
	}

	@Override
	public void onPostCardReady() {
		// Hands ThreadHelper two tasks: one renders and saves the thumbnail, the other posts
		// PostCardEvent(true).
		ThreadHelper.runInBackgroundThenUi(new Runnable() {

			@Override
			public void run() {
				renderAndSavePostCardOnlyBitmap();
			}
		}, new Runnable() {

			@Override
			public void run() {
				BusHolder.getInstance().post(new PostCardEvent(true));
			}
		});
	}

	private void postPostCardEvent(){
		BusHolder.getInstance().post(new PostCardEvent(true));
	}

	public Card getCard(){
		return mCard;
	}

	public Date getDate(){
		return date;
	}

	public void setEvent(Event event) {
		mEvent = event;
	}

}
