/*
 * Makes the image view square by measuring as usual and then replacing the height with the
 * measured width.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 高さが幅と同じになる ImageView
 */
public class SquaredImageView extends ImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored here, so even an exact height from the layout is replaced by
        // the width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
