/*
 * Draws a row of equal-width bars inside a fixed 208 dp container and lays one highlight bar over
 * them that follows a ViewPager. setCount builds the bars and the highlight. Page events and
 * layout then move the highlight to the current bar's left edge plus the scroll fraction of its
 * width. mCurrentPosition is shared so onLayout can restore the highlight after a layout change.
 * setCount must run before any position update, because moving reads a child of the container.
 */
package jp.garrator.couples.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.garrator.couples.R;
import jp.garrator.couples.util.Utils;

public class TabPagerIndicator extends FrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Fixed container width; each bar gets this width divided by the tab count, rounded down in
	 * pixels.
	 */
	private static final int PARENT_WIDTH_DP = 208;

	private int mCount;
	private int mParentWidth;
	private int mScrollingState = ViewPager.SCROLL_STATE_IDLE;
	private int mCurrentPosition; 

	private ImageView mMark;
	private LinearLayout mContainer;

	public TabPagerIndicator(Context context) {
		this(context, null);
	}

	public TabPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		mParentWidth = Utils.dp2px(getContext(), PARENT_WIDTH_DP);

		// layout
		mContainer = new LinearLayout(context);
		mContainer.setLayoutParams(new FrameLayout.LayoutParams(mParentWidth, LayoutParams.WRAP_CONTENT));
		mContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mContainer);

		// indicator
		mMark = new ImageView(context);
		mMark.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mMark);
	}

	public void setCount(int count) {
		mCount = count;

		// Example: 4 tabs on a 625 px container give 156 px bars, and the 1 px left over is not
		// covered by any bar.
		int markWidth = mParentWidth / count;
		int markHeight = Utils.dp2px(getContext(), 2.25f);

		mContainer.removeAllViews();
		for(int i = 0; i < count; i++) {
			@SuppressWarnings("deprecation")
			ImageView iv = new ImageView(getContext());
			GradientDrawable gdNormal = (GradientDrawable) getResources().getDrawable(R.drawable.tab_indicator_normal);
			gdNormal.setSize(markWidth, markHeight);
			iv.setImageDrawable(gdNormal);
			mContainer.addView(iv);
		}

		@SuppressWarnings("deprecation")
		GradientDrawable gdMark = (GradientDrawable) getResources().getDrawable(R.drawable.tab_indicator_selected_home);
		gdMark.setSize(markWidth, markHeight);
		mMark.setImageDrawable(gdMark);

		// -1 is clamped to 0 when there is at least one tab, so after a nonzero count the
		// highlight starts on the first bar.
		setCurrentPosition(-1);
	}

	public void setCurrentPosition(int position) {
		// Out-of-range positions are clamped into 0 to mCount - 1; with no tabs, nothing moves.
		if (position >= mCount) {
			position = mCount - 1;
		}

		if (position < 0) {
			if (mCount > 0) {
				position = 0;
			} else {
				position = -1;
			}
		}

		if (position >= 0 && position < mCount) {
			updateMarkPosition(position, 0);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a scroll is in progress, onPageScrolled already drives the highlight, so selection
		// only moves it when idle.
		if (mScrollingState == ViewPager.SCROLL_STATE_IDLE) {
			updateMarkPosition(position, 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollingState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Example: on page 1 at offset 0.5, with 100 px bars and page 1's bar starting at 100, the
		// highlight's left edge goes to 150.
		updateMarkPosition(position, positionOffset);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Bar positions are only known after layout, so a changed layout puts the highlight back
		// at the stored page.
		if (mCurrentPosition >= 0 && mCurrentPosition < mCount && changed) {
			updateMarkPosition(mCurrentPosition, 0f);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateMarkPosition(int position, float positionOffset) {
		mCurrentPosition = position;

		View view = mContainer.getChildAt(position);
		int left = view.getLeft();
		int width = view.getWidth();
		int indicatorLeft = (int) (left + width * positionOffset);

		// Above HONEYCOMB the highlight view is moved with setX; otherwise left padding shifts its
		// drawn image by the same amount.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			mMark.setX(indicatorLeft);
		} else {
			mMark.setPadding(indicatorLeft, 0, 0, 0);
		}
	}

	public void setIndicatorColor(int color) {
		// Reuses the bar size from setCount; the argument is loaded as a drawable resource id, not
		// used as a color value.
		int markWidth = mParentWidth / mCount;
		int markHeight = Utils.dp2px(getContext(), 2.25f);
		@SuppressWarnings("deprecation")
		GradientDrawable gdMark = (GradientDrawable) getResources().getDrawable(color);
		gdMark.setSize(markWidth, markHeight);
		mMark.setImageDrawable(gdMark);
	}
}
