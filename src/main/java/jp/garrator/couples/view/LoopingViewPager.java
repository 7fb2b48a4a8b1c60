/*
 * One internal page-change listener translates every reported position to the outer range before
 * passing it on, and on each settle checks whether the pager rests on a padding page so it can
 * jump to its twin without animation. The caller's adapter, listener and positions all pass
 * through the toReal, toInner and toWrapped conversions, and LoopAdapter forwards each adapter
 * call to the wrapped adapter. A wrapped adapter with one page or none is shown without padding,
 * and toReal and toInner then leave positions unchanged.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 端まで行くと反対の端へつながる ViewPager.
 * <p>
 * 内部では n ページの前後に1ページずつ足した n + 2 ページを持ち、内部位置 i のページには包んだアダプターの
 * 位置 i % n を渡す。外から見える位置 (getCurrentItem, setCurrentItem, onPageSelected) は 0..n-1 で、
 * 内部位置はそれに 1 を足したもの。端の余分なページで止まると、同じ内容の反対側のページへ移る。
 * 同じページ (FragmentPagerAdapter のフラグメント) を二つの内部位置が持つ間は、最後の一つが外れるまで破棄しない。
 */
public class LoopingViewPager extends ViewPager {

    private LoopAdapter mLoopAdapter;
    private OnPageChangeListener mListener;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses super because this class's setOnPageChangeListener only stores the caller's
        // listener; the internal one must stay installed.
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mListener != null) {
                    mListener.onPageScrolled(toReal(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onPageSelected(toReal(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The jump waits until scrolling is idle, so it never cuts into a running swipe.
                if (state == SCROLL_STATE_IDLE && mLoopAdapter != null && mLoopAdapter.realCount() > 1) {
                    int inner = LoopingViewPager.super.getCurrentItem();
                    int n = mLoopAdapter.realCount();
                    if (inner == 0) {
                        // Inner 0 and inner n hold the same wrapped page, because 0 % n and n % n
                        // are both 0, and toReal gives both n - 1; with n = 3, inner 0 moves to 3.
                        LoopingViewPager.super.setCurrentItem(n, false);
                    } else if (inner == n + 1) {
                        // Inner n + 1 and inner 1 both hold wrapped page 1, and toReal gives both
                        // 0; with n = 3, inner 4 moves to 1.
                        LoopingViewPager.super.setCurrentItem(1, false);
                    }
                }
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Each call builds a new wrapper, which also starts a fresh holder count.
        mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(mLoopAdapter);
        if (mLoopAdapter != null && mLoopAdapter.realCount() > 1) {
            // Starts on inner 1 instead of the leading padding page.
            super.setCurrentItem(1, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the caller's adapter, not the wrapper, so outside code sees its own page count.
        return mLoopAdapter == null ? null : mLoopAdapter.mAdapter;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Only stored; the internal listener installed in the constructor calls it with outer
        // positions.
        mListener = listener;
    }

    @Override
    public int getCurrentItem() {
        // Inner 1..n map to 0..n-1, and the padding pages 0 and n + 1 map to n - 1 and 0.
        return toReal(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toInner(item), smoothScroll);
    }

    private int toReal(int inner) {
        if (mLoopAdapter == null || mLoopAdapter.realCount() <= 1) {
            return inner;
        }
        int n = mLoopAdapter.realCount();
        // Adding n before the second modulo keeps inner 0 from giving -1: with n = 3, (-1 % 3 + 3)
        // % 3 = 2.
        return ((inner - 1) % n + n) % n;
    }

    private int toInner(int real) {
        if (mLoopAdapter == null || mLoopAdapter.realCount() <= 1) {
            return real;
        }
        // Skips the leading padding page: outer 0 is inner 1.
        return real + 1;
    }

    /** Shows the wrapped adapter's pages with one extra page at each end. */
    private static class LoopAdapter extends PagerAdapter {

        private final PagerAdapter mAdapter;
        /** How many inner positions hold each page object. */
        private final Map<Object, Integer> mHolders = new IdentityHashMap<>();

        LoopAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
        }

        int realCount() {
            return mAdapter.getCount();
        }

        private int toWrapped(int inner) {
            // With n = 3, inner 0..4 give 0, 1, 2, 0, 1, so inner 0 and 3 share a wrapped page, as
            // do 1 and 4.
            return inner % realCount();
        }

        @Override
        public int getCount() {
            int n = realCount();
            // Adds the two padding pages only when there is something to loop; one page or none
            // keeps the count unchanged.
            return n > 1 ? n + 2 : n;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = mAdapter.instantiateItem(container, toWrapped(position));
            Integer holders = mHolders.get(object);
            // Counts each inner position that received this object, since the wrapped adapter can
            // return the same object for two positions. The IdentityHashMap compares by reference,
            // so equal but distinct objects are counted separately.
            mHolders.put(object, holders == null ? 1 : holders + 1);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing and then reinserting with one less drops the entry when its last holder
            // goes, and only then is the page destroyed in the wrapped adapter.
            Integer holders = mHolders.remove(object);
            if (holders != null && holders > 1) {
                mHolders.put(object, holders - 1);
            } else {
                mAdapter.destroyItem(container, toWrapped(position), object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Folded with toWrapped like the other position-taking calls, so the wrapped adapter
            // only ever sees positions 0..n-1.
            mAdapter.setPrimaryItem(container, toWrapped(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(toWrapped(position));
        }
    }
}
