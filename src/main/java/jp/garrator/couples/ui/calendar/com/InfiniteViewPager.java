package jp.garrator.couples.ui.calendar.com;

import android.content.Context;
import android.util.AttributeSet;

/**
 * カレンダーの月ページを無限にスワイプできる ViewPager.
 * Caldroid's pager of four month pages in a ring, under the name the app's calendar pagers extend.
 */
public class InfiniteViewPager extends com.antonyt.infiniteviewpager.InfiniteViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
