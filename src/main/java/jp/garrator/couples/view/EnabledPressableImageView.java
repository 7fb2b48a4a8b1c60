/*
 * ImageView that, once given a ColorFilter as its tag, drops that filter while enabled and pressed
 * and restores it on release; a disabled view keeps whatever filter it last had.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose tag holds a ColorFilter that is cleared while pressed.
 */
public class EnabledPressableImageView extends ImageView {
    private boolean mIsToday = false;
    private ColorFilter mColorFilter;
    private boolean mPressStart = false;

    public EnabledPressableImageView(Context context) {
        super(context);
    }

    public EnabledPressableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnabledPressableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(getTag() != null) {
            mIsToday = true;
            if(mColorFilter == null) {
                // The filter is cached on the first state change that finds a tag; later tag
                // changes are not picked up, and mIsToday stays true even if the tag is cleared.
                mColorFilter = (ColorFilter)getTag();
            }
        }

        if(mIsToday) {
            if (isEnabled()) {
                // Enabled
                if (!mPressStart) {
                    clearColorFilter();
                    mPressStart = true;
                } else {
                    // Pressed
                    if (isPressed()) {
                        clearColorFilter();
                    } else {
                        setColorFilter(mColorFilter);
                        mPressStart = false;
                    }
                }
            }
        }
    }
}
