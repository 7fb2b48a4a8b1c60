/*
 * ListView that keeps its own scroll listener installed and reports each change of the first
 * visible row through OnPositionChangedListener. A listener passed to setOnScrollListener is
 * stored and called from the inner listener before the position check, so clients still get every
 * scroll callback.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 先頭に見えている行が変わった時に知らせる ListView
 */
public class ExtendListView extends ListView {

    public interface OnPositionChangedListener {
        void onPositionChanged(ExtendListView view, int firstVisibleItem);
    }

    private OnPositionChangedListener mOnPositionChangedListener;
    private OnScrollListener mOnScrollListener;
    /**
     * -1 matches no real row, so the first onScroll with items always reports a position.
     */
    private int mFirstVisibleItem = -1;

    public ExtendListView(Context context) {
        super(context);
        init();
    }

    public ExtendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Calls super because this class's own setOnScrollListener only stores the listener it is
        // given.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Reports only when the index differs from the last one reported and the list
                // holds items. Scrolling within one row sends nothing, and so does an empty list
                // reporting 0.
                if (firstVisibleItem != mFirstVisibleItem && totalItemCount > 0) {
                    mFirstVisibleItem = firstVisibleItem;
                    if (mOnPositionChangedListener != null) {
                        mOnPositionChangedListener.onPositionChanged(ExtendListView.this, firstVisibleItem);
                    }
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Does not call super: replacing the inner listener would stop position reports, so the
        // given listener is only chained.
        mOnScrollListener = listener;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        mOnPositionChangedListener = listener;
    }
}
