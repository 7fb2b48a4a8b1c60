/*
 * LinearLayout that implements Checkable. setChecked stores the flag, swaps the background between
 * two styled colours when either was given, and refreshes the drawable state, which
 * onCreateDrawableState then extends with state_checked. toggle goes through setChecked, so both
 * paths keep colour and drawable state in step.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import jp.garrator.couples.R;

/**
 * Checkable LinearLayout (トークの編集モードで選んだ吹き出し)。Checked adds state_checked to the
 * drawable state, and the colours of the CheckableLinearLayout styleable, when the layout sets
 * them, become the background.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private boolean mHasColors;
    private int mSelectedBackgroundColor;
    private int mDefaultBackgroundColor;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckableLinearLayout, 0, 0);
        // Colours apply only if the layout set at least one of the two attributes; otherwise
        // setChecked leaves the background alone. The single-argument constructor never sets this
        // flag, so instances built in code keep their background.
        mHasColors = typedArray.hasValue(R.styleable.CheckableLinearLayout_checkedBackgroundColor) || typedArray.hasValue(R.styleable.CheckableLinearLayout_uncheckedBackgroundColor);
        // An attribute that is missing reads as -1, which as an ARGB int is 0xFFFFFFFF, opaque
        // white. So if only one colour is given, the other state turns white.
        mSelectedBackgroundColor = typedArray.getColor(R.styleable.CheckableLinearLayout_checkedBackgroundColor, -1);
        mDefaultBackgroundColor = typedArray.getColor(R.styleable.CheckableLinearLayout_uncheckedBackgroundColor, -1);
        typedArray.recycle();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        if (mHasColors) {
            setBackgroundColor(checked ? mSelectedBackgroundColor : mDefaultBackgroundColor);
        }
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
