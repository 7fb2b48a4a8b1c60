/*
 * Custom View that strokes a triangular balloon arrow and draws a thicker underline along its
 * base. Size, tip offset, colours and stroke are read from the BalloonLineView styled attributes
 * in the three-argument constructor.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import jp.garrator.couples.R;

public class BalloonLineView extends View {

    private float mSize;
    private float mAngle;
    private float mLineStroke;
    private int mLineColor;
    private int mUnderLineColor;

    /**
     * Reads no attributes, so size, tip offset, stroke and colours stay 0 and every drawn point
     * lands at the origin.
     */
    public BalloonLineView(Context context) {
        super(context);
    }

    public BalloonLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalloonLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.BalloonLineView, defStyleAttr, 0);
        mSize = typedArray.getDimensionPixelSize(R.styleable.BalloonLineView_balloonArrowSize, 0);
        // mAngle is a pixel distance, not an angle: onDraw places the apex this far to the left of
        // the right edge.
        mAngle = typedArray.getDimensionPixelSize(R.styleable.BalloonLineView_balloonArrowTip, 0);
        mLineColor = typedArray.getInteger(R.styleable.BalloonLineView_balloonLineColor, context.getResources().getColor(R.color.white));
        mUnderLineColor = typedArray.getInteger(R.styleable.BalloonLineView_balloonUnderLineColor, context.getResources().getColor(R.color.white));
        mLineStroke = typedArray.getDimensionPixelSize(R.styleable.BalloonLineView_balloonLineStroke, 1);

        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {

        //線の設定
        Paint paint = new Paint();
        paint.setStrokeWidth(mLineStroke);
        paint.setColor(mLineColor);
        paint.setStyle(Paint.Style.STROKE);

        //三角形描く
        Path p = new Path();
        // The apex sits on the top edge; with mSize 30 and mAngle 10 the triangle is (20,0),
        // (0,30), (30,30).
        p.moveTo(mSize - mAngle, 0);
        p.lineTo(0, mSize);
        p.lineTo(mSize, mSize);
        p.close();
        canvas.drawPath(p, paint);

        // The base is drawn again 3 pixels wide in the underline colour, over the triangle's own
        // base edge.
        paint.setStrokeWidth(3);
        paint.setColor(mUnderLineColor);
        canvas.drawLine(0, mSize, mSize, mSize, paint);
    }

    public float getAngle() {
        return mAngle;
    }

    public float getViewSize() {
        return mSize;
    }

}
