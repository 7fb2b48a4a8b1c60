/*
 * Lays out a RelativeLayout as a square whose width sets its height, and acts as a Checkable that
 * swaps its background between two colors. setChecked is the only place the background is
 * repainted, so colors changed through setBackgroundColorId show up on the next check-state
 * change. While mCheckable is false, setChecked and toggle leave both the state and the color
 * unchanged.
 */
package jp.garrator.couples.ui.calendar.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import jp.garrator.couples.R;

public class SquareCheckableRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * Color when checked
	 */
	private int mSelectedBackgroundColor;

	/**
	 * Color when unchecked
	 */
	private int mDefaultBackgroundColor;

	/**
	 * Is it checked?
	 */
	private boolean mChecked;

	/**
	 * In case user wants this view to not be checkable, make possible :D
	 */
	private boolean mCheckable = true;

	public SquareCheckableRelativeLayout(Context context) {
		super(context);
	}

	public SquareCheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareCheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Custom colours
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckableLinearLayout, 0, 0);
		// Indices 0 and 1 follow the attribute order of the CheckableLinearLayout styleable, and
		// -1 is returned when an attribute is absent; only this constructor reads them.
		mSelectedBackgroundColor = typedArray.getColor(0, -1);
		mDefaultBackgroundColor = typedArray.getColor(1, -1);
		typedArray.recycle();

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec as the height spec makes the view measure as tall as it is wide.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, w, oldw, oldh);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {

		if (mCheckable) {
			mChecked = checked;
			setBackgroundColor((checked) ? mSelectedBackgroundColor : mDefaultBackgroundColor);
			refreshDrawableState();
		}

	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	/**
	 * User wants this views not to be checkable? We cover that too!
	 *
	 * @param checkable
	 */
	public void setCheckable(boolean checkable) {
		mCheckable = checkable;
	}

	public void setBackgroundColorId(int enabled, int selected) {
		mDefaultBackgroundColor = enabled;
		mSelectedBackgroundColor = selected;
		refreshDrawableState();
	}

}
