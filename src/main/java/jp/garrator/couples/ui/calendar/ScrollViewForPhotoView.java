/*
 * Wraps ScrollView's intercept decision in a gesture filter that uses the down point stored in two
 * fields. The stored point is refreshed only on ACTION_DOWN, so each move is compared against
 * where the gesture began.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 中の PhotoView の拡大 (ピンチ) や横ドラッグを奪わない ScrollView。
 * It takes over a gesture only when one finger moves more vertically than sideways.
 */
public class ScrollViewForPhotoView extends ScrollView {

    private float mDownX;
    private float mDownY;

    public ScrollViewForPhotoView(Context context) {
        super(context);
    }

    public ScrollViewForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Still passes the down event to ScrollView so it records its own start state for
                // a later intercept, but never intercepts the down itself.
                super.onInterceptTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Example: down at (100,100) and a move to (130,110) give dy 10 ≤ dx 30, so the
                // child keeps it; equal travel also stays with the child.
                if (ev.getPointerCount() > 1
                        || Math.abs(ev.getY() - mDownY) <= Math.abs(ev.getX() - mDownX)) {
                    return false;
                }
                break;
            default:
                break;
        }
        // Qualifying moves and all other actions fall through to ScrollView's normal decision.
        return super.onInterceptTouchEvent(ev);
    }
}
