/*
 * Tab button that, when checked, draws a filled highlight with a small downward triangle below it,
 * and uses other fill colors while a finger is down. init rebuilds the paints, highlight rect and
 * triangle on each size change and reserves a bottom padding strip for the triangle. onTouchEvent
 * tracks the pressed flag, and setChecked and toggle track the checked flag. onDraw picks one of
 * three paints from those two flags before Button draws its text.
 */
package jp.garrator.couples.view.trend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Checkable;

import jp.garrator.couples.R;
import jp.garrator.couples.util.Utils;

public class TrendTabView extends Button implements Checkable {
    private Paint mCheckedPaint;
    private Paint mPressingCheckedPaint;
    private Paint mPressingPaint;
    private RectF mRect;
    private Path mTriangle;

    private boolean mIsChecked;
    private boolean mIsPressing;

    public TrendTabView(Context context) {
        super(context);
    }

    public TrendTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrendTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change because the rect and triangle depend on the current width
        // and height.
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Press state changes only on down, up and cancel; moves leave it as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsPressing = false;
                break;
            case MotionEvent.ACTION_DOWN:
                mIsPressing = true;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * setPadding must come first because the rect and triangle below read getPaddingBottom. E.g.
     * with width 200, height 60 and 5dp as 15px, the rect is 0,0 to 200,45. If 9dp is 27px, half
     * is 13 by integer division. The triangle then runs from (87,45) to (113,45) with its tip at
     * (100,60).
     */
    private void init() {
        // 下三角形分の領域を設ける
        setPadding(0, 0, 0, Utils.dp2px(getContext(), 5));

        // paint
        Resources res = getContext().getResources();

        mCheckedPaint = new Paint();
        mCheckedPaint.setAntiAlias(true);
        mCheckedPaint.setColor(res.getColor(R.color.couples_number501));
        mCheckedPaint.setStyle(Style.FILL_AND_STROKE);

        mPressingCheckedPaint = new Paint();
        mPressingCheckedPaint.setAntiAlias(true);
        mPressingCheckedPaint.setColor(res.getColor(R.color.couples_number500));
        mPressingCheckedPaint.setStyle(Style.FILL_AND_STROKE);

        mPressingPaint = new Paint();
        mPressingPaint.setAntiAlias(true);
        mPressingPaint.setColor(res.getColor(R.color.couples_number007));
        mPressingPaint.setStyle(Style.FILL_AND_STROKE);

        // selected background
        mRect = new RectF(0, 0, getWidth(), getHeight() - getPaddingBottom());

        // 下三角形
        final int LENGTH = Utils.dp2px(getContext(), 9);
        final int harfLength = LENGTH / 2;
        final int CENTER_X = getWidth() / 2;
        final int BOTTOM_Y = getHeight();
        final int TOP_Y = BOTTOM_Y - getPaddingBottom();
        mTriangle = new Path();
        mTriangle.moveTo(CENTER_X - harfLength, TOP_Y);
        mTriangle.lineTo(CENTER_X + harfLength, TOP_Y);
        mTriangle.lineTo(CENTER_X, BOTTOM_Y);
        mTriangle.lineTo(CENTER_X - harfLength, TOP_Y);
        mTriangle.close();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unchecked and unpressed leaves only the white fill; super.onDraw runs last so the button
        // text is drawn over the highlight.
        canvas.drawColor(Color.WHITE);

        if (mIsPressing) {
            if(mIsChecked) {
                canvas.drawRect(mRect, mPressingCheckedPaint);
                canvas.drawPath(mTriangle, mPressingCheckedPaint);
            } else {
                canvas.drawRect(mRect, mPressingPaint);
                canvas.drawPath(mTriangle, mPressingPaint);
            }
        } else if (mIsChecked) {
            canvas.drawRect(mRect, mCheckedPaint);
            canvas.drawPath(mTriangle, mCheckedPaint);
        }
        super.onDraw(canvas);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked) {
        // invalidate makes onDraw repaint with the new checked state.
        mIsChecked = checked;
        invalidate();
    }

    public void toggle() {
        mIsChecked = !mIsChecked;
        invalidate();
    }

}
