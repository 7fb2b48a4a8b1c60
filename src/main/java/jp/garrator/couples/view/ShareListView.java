/*
 * Inflates a share list layout into this view and appends one row per Sharable passed to add, each
 * row showing that item's string and drawable. A touch listener on each row's image grows the icon
 * on press and plays a short bounce on release or cancel. On release it also hands the row's
 * Sharable to the registered SharableItemClickListener. Rows are only ever appended here; none are
 * removed.
 */
package jp.garrator.couples.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.garrator.couples.R;

public class ShareListView extends LinearLayout {

	/**
	 * Supplies the resource ids for a row's text and icon, and whether that row's boundary view is
	 * made visible.
	 */
	public interface Sharable {
		public int getStringResId();

		public int getDrawableResId();

		public boolean hasBoundary();
	}

	/**
	 * Receives the Sharable of the row whose icon got an ACTION_UP, whether or not the finger
	 * moved.
	 */
	public interface SharableItemClickListener {
		public void onShareItemClick(Sharable sharable);
	}

	/**
	 * Scale factors for the icon: 1.0 is its rest size, 1.15 the pressed size, and the release
	 * bounce alternates 1.1 and 1.0, ending at rest. The threshold is in pixels of touch travel
	 * per axis.
	 */
	private static final float ICON_ANIM_SIZE_BEFORE = 1.0f;
	private static final float ICON_ANIM_SIZE_LARGE = 1.15f;
	private final static float ICON_ANIM_SIZE_AFTER = 1.1f;
	private static final float ICON_ANIM_THRESHOLD = 20.0f;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ViewGroup mItemList;
	private SharableItemClickListener mListener;

	public ShareListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context);
	}

	public ShareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public ShareListView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		// Inflating with this view as root attaches the layout's children here, so the item list
		// is found under it; add relies on mItemList being set before its first call.
		ViewGroup v = (ViewGroup) mLayoutInflater.inflate(R.layout.view_share_list, this);
		mItemList = (ViewGroup) v.findViewById(R.id.view_share_list_item_list);
	}

	public void add(Sharable sharable) {
		// Inflated without a parent, so layout attributes on the row's root are not applied and
		// mItemList gives the row default params when it is added.
		View v = mLayoutInflater.inflate(R.layout.view_share_list_item, null);

		// Text
		TextView text = (TextView) v.findViewById(R.id.view_share_list_item_text);
		text.setText(mContext.getString(sharable.getStringResId()));
		// Image
		ImageView image = (ImageView) v.findViewById(R.id.view_share_list_item_image);
		image.setImageDrawable(mContext.getResources().getDrawable(sharable.getDrawableResId()));

		image.setOnTouchListener(getOnTouchListener(sharable));
		// The boundary is only ever made visible here; rows without one keep whatever visibility
		// the item layout declares.
		if (sharable.hasBoundary()) {
			v.findViewById(R.id.view_share_list_item_boundary).setVisibility(View.VISIBLE);
		}
		mItemList.addView(v);
	}

	public void setListener(SharableItemClickListener listener) {
		mListener = listener;
	}

	private OnTouchListener getOnTouchListener(final Sharable sharable) {
		return new OnTouchListener() {
			// Each row keeps its own AnimatorSet and gesture state. Every action cancels the set
			// and replaces it with a new one before playing.
			AnimatorSet scaleAnimation = new AnimatorSet();
			boolean isMove = false;
			float eventX = 0.0f, eventY = 0.0f;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;

				// On press, remember the start point and grow the icon from its current scale to
				// 1.15 over 200 ms.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isMove = false;
					eventX = Math.abs(event.getX());
					eventY = Math.abs(event.getY());
					scaleAnimation.cancel();
					scaleAnimation = new AnimatorSet();
					scaleAnimation.playTogether(ObjectAnimator.ofFloat(v, "scaleX",
							ICON_ANIM_SIZE_LARGE), ObjectAnimator.ofFloat(v, "scaleY",
							ICON_ANIM_SIZE_LARGE));
					scaleAnimation.setDuration(200).start();
				} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
					float move_eventX = Math.abs(event.getX());
					float move_eventY = Math.abs(event.getY());
					float movedX = Math.abs(eventX - move_eventX);
					float movedY = Math.abs(eventY - move_eventY);
					// Both axes must pass 20 px: a drag of 25 px across and 5 px down leaves
					// isMove false.
					if (movedX > ICON_ANIM_THRESHOLD && movedY > ICON_ANIM_THRESHOLD) {
						isMove = true;
					}
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					// Release plays the 1.1/1.0 bounce over 300 ms and notifies the listener
					// whether or not isMove was set.
					scaleAnimation.cancel();
					scaleAnimation = new AnimatorSet();
					scaleAnimation.playTogether(
							ObjectAnimator.ofFloat(v, "scaleX", ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE, ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE),
							ObjectAnimator.ofFloat(v, "scaleY", ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE, ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE));
					scaleAnimation.setDuration(300).start();
					if (mListener != null) {
						mListener.onShareItemClick(sharable);
					}
					// The release is reported as consumed only when the press was marked as moved.
					ret = isMove;
				} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
					scaleAnimation.cancel();
					scaleAnimation = new AnimatorSet();
					scaleAnimation.playTogether(
							ObjectAnimator.ofFloat(v, "scaleX", ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE, ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE),
							ObjectAnimator.ofFloat(v, "scaleY", ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE, ICON_ANIM_SIZE_AFTER,
									ICON_ANIM_SIZE_BEFORE));
					// Cancel plays the same bounce in 100 ms but notifies no one.
					scaleAnimation.setDuration(100).start();
				} else {
					// Other actions, such as extra-finger pointer events, are reported as not
					// handled.
					ret = false;
				}

				return ret;
			}
		};
	}
}
