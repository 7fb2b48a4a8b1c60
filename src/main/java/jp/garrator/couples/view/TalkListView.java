/*
 * Extends a ListView to report scroll milestones and keep the last row in view. onScroll caches
 * the visible range, and the top and bottom checks read that cache, so they reflect the last
 * scroll callback. When scrolling stops at the top or bottom, the listener is told. Stopping in
 * between after setIsScrolling(true) jumps to the last row 400 ms later. Touch dispatch can be
 * switched off, which swallows every touch event.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

public class TalkListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnTalkListScrollListener {
		public void onReachTop();
		public void onReachBottom();
		public void onScrollStart();
	};

	private OnTalkListScrollListener mOnTalkListScrollListener;

	/**
	 * Set from outside through setIsScrolling and cleared only by the delayed jump.
	 */
	private boolean mIsScrolling = false;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;

	private boolean mIsDispatchTouchEvent = true;

	public TalkListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TalkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TalkListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnScrollListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// When the view gets shorter while showing the last row, the last row is selected again so
		// it stays in view after the resize.
		if (h < oldh && isInBottom()) {
			try {
				// With no adapter set, getAdapter() returns null; the exception is logged rather
				// than thrown.
				setSelection(getAdapter().getCount() - 1);
			} catch (NullPointerException e) {
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (isInTop()) {
				if(mOnTalkListScrollListener != null) {
					mOnTalkListScrollListener.onReachTop();
				}
			} else if (isInBottom()) {
				if (mOnTalkListScrollListener != null) {
					mOnTalkListScrollListener.onReachBottom();
				}
			} else {
				if (mIsScrolling) {
					// The Handler binds to the looper of the UI thread that delivers scroll
					// callbacks, so the jump runs there.
					Handler mHandler = new Handler();
					mHandler.postDelayed(
							new Runnable() {
								public void run() {
									moveToLatestContent();
									// The flag is cleared only after the jump, so idle stops
									// within those 400 ms each post another jump.
									mIsScrolling = false;
								}
							},
							400);
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			if (mOnTalkListScrollListener != null) {
				mOnTalkListScrollListener.onScrollStart();
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!mIsDispatchTouchEvent) {
			// Returning true reports the event as consumed without passing it to the list or its
			// rows.
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	public boolean isInTop() {
		return mFirstVisibleItem == 0;
	}

	/**
	 * Before the first onScroll call all three counts are 0, so this check and isInTop both return
	 * true.
	 */
	public boolean isInBottom() {
		return mFirstVisibleItem + mVisibleItemCount == mTotalItemCount;
	}

	public void moveToLatestContent() {
		try {
			setSelection(getAdapter().getCount() - 1);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
	}

	public void setOnTalkListScrollListener(OnTalkListScrollListener listener) {
		mOnTalkListScrollListener = listener;
	}

	public void setIsScrolling(boolean isScrolling) {
		mIsScrolling = isScrolling;
	}

	public void setIsDispatchTouchEvent(boolean isDispatchTouchEvent) {
		mIsDispatchTouchEvent = isDispatchTouchEvent;
	}
}
