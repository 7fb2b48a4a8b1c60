package jp.garrator.couples.ui.calendar.com;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 月ごとのページを無限にめくるカレンダー用 ViewPager (Caldroid の InfiniteViewPager)
 */
public class InfiniteViewPager extends com.antonyt.infiniteviewpager.InfiniteViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
