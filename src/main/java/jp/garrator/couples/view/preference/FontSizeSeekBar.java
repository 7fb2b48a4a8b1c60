/*
 * Paints a ruler behind a seek bar's track: a centered horizontal line inset by a margin on each
 * side, a tall tick at each end and five short ticks splitting it into six equal parts. Pixel
 * sizes and the Paint are built in onAttachedToWindow, so onDraw relies on the view being attached
 * first.
 */
package jp.garrator.couples.view.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import jp.garrator.couples.R;
import jp.garrator.couples.util.Utils;

public class FontSizeSeekBar extends SeekBar {

    private static final int WIDTH_OF_VERTICAL_LINE = 1;
    private static final int WIDTH_OF_HORIZONTAL_LINE = 2;
    private static final int MARGIN_DP = 16;

    private int mMarginPx;

    private float mLineLongH;
    private float mLineShortH;

    private Context mContext;
    private Paint mPaint;

    public FontSizeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mMarginPx = Utils.dp2px(mContext, MARGIN_DP);

        // dp2px returns an int, so halving is integer division and an odd pixel height loses its
        // remainder.
        mLineLongH = Utils.dp2px(mContext, 30) / 2;
        mLineShortH = Utils.dp2px(mContext, 20) / 2;
        mPaint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float lineWidth = canvas.getWidth() - mMarginPx * 2;
        float height = canvas.getHeight();

        mPaint.setColor(getResources().getColor(R.color.couples_number005));

        // Horizontal
        float heightCenterPoint = height / 2;
        mPaint.setStrokeWidth(Utils.dp2px(mContext, WIDTH_OF_HORIZONTAL_LINE));
        canvas.drawLine(mMarginPx, heightCenterPoint, lineWidth + mMarginPx,
                heightCenterPoint, mPaint);

        // Vertical
        mPaint.setStrokeWidth(Utils.dp2px(mContext, WIDTH_OF_VERTICAL_LINE));
        canvas.drawLine(mMarginPx, heightCenterPoint - mLineLongH, mMarginPx, heightCenterPoint
                + mLineLongH, mPaint);
        // For example, a 448 px canvas with a 32 px margin gives a 384 px line and 64 px segments,
        // so the short ticks fall at x = 96, 160, 224, 288 and 352 and the end ticks at 32 and
        // 416.
        float lineWidthPerDotted = lineWidth / 6;
        // 1 to 5
        for (int i = 1; i <= 5; i++) {
            canvas.drawLine(mMarginPx + i * lineWidthPerDotted, heightCenterPoint - mLineShortH,
                    mMarginPx + i * lineWidthPerDotted, heightCenterPoint + mLineShortH, mPaint);
        }

        canvas.drawLine(mMarginPx + lineWidth, heightCenterPoint - mLineLongH, mMarginPx
                + lineWidth, heightCenterPoint + mLineLongH, mPaint);

        // Drawn last so the superclass's track and thumb sit on top of the ruler.
        super.onDraw(canvas);
    }

}
