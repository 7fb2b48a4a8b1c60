/*
 * Draws one dot per page of a ViewPager's adapter: the current page in white, the others in
 * half-transparent white. It follows the pager through its page-change listener and can also drive
 * it, since setPosition moves the pager, whose callback then sets the same index. All sizes scale
 * with screen density.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager のページ位置を点で示すインジケーター。setPosition はページャーも動かす。
 */
public class ViewIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int COLOR_SELECTED = Color.WHITE;
    /**
     * White at alpha 0x80, about half opacity.
     */
    private static final int COLOR_UNSELECTED = Color.argb(0x80, 0xFF, 0xFF, 0xFF);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    /**
     * Index of the highlighted dot. It is set both by setPosition and by the pager's page-selected
     * callback.
     */
    private int mPosition;

    public ViewIndicator(Context context) {
        super(context);
    }

    public ViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Measures again because the dot count, and so the wanted width, comes from this pager's
        // adapter.
        requestLayout();
        invalidate();
    }

    public void setPosition(int position) {
        mPosition = position;
        // Skips setCurrentItem when the pager already shows that page, so echoing the pager's own
        // position does not move it again.
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }
        invalidate();
    }

    private int getCount() {
        // Without a pager or adapter there are no dots.
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 16 dp per dot, with room for at least one, and 16 dp of height. At density 2
        // with 5 pages that is 160 x 32 px, subject to the parent's spec.
        setMeasuredDimension(resolveSize((int) (16 * density * Math.max(getCount(), 1)), widthMeasureSpec),
                resolveSize((int) (16 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        // Draws nothing when there are no pages, even though measuring reserved one slot.
        if (count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density;
        float gap = 16 * density;
        // Centres the row. With width 160 px, gap 32 px and 5 dots, the first and last centres are
        // 128 px apart, so startX = 16 and the dots sit at 16, 48, 80, 112 and 144.
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mPosition ? COLOR_SELECTED : COLOR_UNSELECTED);
            canvas.drawCircle(startX + gap * i, getHeight() / 2f, radius, mPaint);
        }
    }

    /**
     * Scroll progress is not shown; the dot changes only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
