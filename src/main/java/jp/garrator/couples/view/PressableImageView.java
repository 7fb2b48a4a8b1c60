/*
 * Darkens the image while the view is pressed by setting a translucent black color filter when the
 * drawable state changes to pressed and clearing it otherwise.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 押している間だけ暗くなる ImageView (画像だけのボタン用)
 */
public class PressableImageView extends ImageView {

    /**
     * Black at alpha 0x55 (85 of 255, about a third). SRC_ATOP draws it only over the image's own
     * pixels, so transparent areas stay clear.
     */
    private static final int PRESSED_FILTER = Color.argb(0x55, 0, 0, 0);

    public PressableImageView(Context context) {
        super(context);
    }

    public PressableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
