/*
 * Clips the WebView's drawing to a rectangle with 8 dp rounded corners, each of the four corners
 * switchable on or off. The clip path is rebuilt in every onDraw from the current corner flags,
 * density and scroll position.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 角を丸く切り抜いた WebView (ダイアログの中で使う)
 */
public class WebViewRoundedCorners extends WebView {

    private static final float RADIUS_DP = 8f;

    private final Path mClipPath = new Path();
    /** top-left, top-right, bottom-right, bottom-left */
    private boolean[] mCorners = {true, true, true, true};

    public WebViewRoundedCorners(Context context) {
        super(context);
    }

    public WebViewRoundedCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewRoundedCorners(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCorners(boolean all) {
        setCorners(all, all, all, all);
    }

    public void setCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        // A new array replaces the old one, and invalidate redraws with the new corners.
        mCorners = new boolean[]{topLeft, topRight, bottomRight, bottomLeft};
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = RADIUS_DP * getResources().getDisplayMetrics().density;
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // Each corner takes an x and y radius pair, in the same order as mCorners. At density
            // 3 with only the top corners on, radii is {24,24,24,24,0,0,0,0}.
            radii[i * 2] = radii[i * 2 + 1] = mCorners[i] ? r : 0;
        }
        // The page scrolls under a fixed frame, so the clip follows the scroll offset.
        mClipPath.reset();
        mClipPath.addRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()),
                radii, Path.Direction.CW);
        // Saving and restoring limits the clip to this view's own drawing.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
