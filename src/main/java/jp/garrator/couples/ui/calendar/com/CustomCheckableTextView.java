package jp.garrator.couples.ui.calendar.com;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * Implements a TextView that can be Checkable
 */
public class CustomCheckableTextView extends CheckedTextView {

	/**
	 * In case user wants this view to not be checkable, make possible :D
	 */
	private boolean mCheckable = true;

	public CustomCheckableTextView(Context context) {
		super(context);
	}

	public CustomCheckableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {

		// When checking is disabled, calls are ignored rather than unchecking, so the view keeps
		// whatever checked state it had when setCheckable(false) was called.
		if (mCheckable) {
			super.setChecked(checked);
		}

	}

	/**
	 * User wants this views not to be checkable? We cover that too!
	 *
	 * @param checkable
	 */
	public void setCheckable(boolean checkable) {
		mCheckable = checkable;
	}

}
