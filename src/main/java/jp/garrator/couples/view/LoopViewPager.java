/*
 * ViewPager built in code for a fixed page count. Its adapter repeats those pages LOOPS times and
 * starts in the middle, so swiping in either direction keeps going past the ends. The listener
 * supplies a view for each real position and hears scroll and selection events, each position
 * folded back with position modulo count.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * 端から端へ続けてめくれる ViewPager。ページ位置は 0..count-1 に直してリスナーへ渡す
 */
public class LoopViewPager extends ViewPager {

    public interface LoopViewPagerListener {
        void onPageScroll(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollChanged(int state);

        View OnInstantiateItem(int position);
    }

    /** 一周を何回分まで並べるか。中央から始めるので実際には端に届かない */
    private static final int LOOPS = 1000;

    private final int mCount;
    private final LoopViewPagerListener mListener;

    public LoopViewPager(Context context, int count, LoopViewPagerListener listener) {
        super(context);
        mCount = count;
        mListener = listener;
        setAdapter(new LoopAdapter());
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mListener.onPageScroll(toRealPosition(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mListener.onPageSelected(toRealPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mListener.onPageScrollChanged(state);
            }
        });
        if (count > 1) {
            // Starts half way: with 5 pages, at 2500 of 5000, which is real page 0 because 2500 is
            // a multiple of 5.
            setCurrentItem(count * LOOPS / 2, false);
        }
    }

    private int toRealPosition(int position) {
        // Guards the modulo against a zero count.
        return mCount == 0 ? 0 : position % mCount;
    }

    private class LoopAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page or none is shown as is, without repeats, so it cannot be swiped around.
            return mCount > 1 ? mCount * LOOPS : mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The listener is asked for a new view on every instantiation, even when that real
            // position is already shown at another place. Passing a view that already has a parent
            // to addView throws.
            View view = mListener.OnInstantiateItem(toRealPosition(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
