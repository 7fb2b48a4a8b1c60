/*
 * Passes each scroll change of the WebView to a single optional listener. Only the new horizontal
 * and vertical offsets are passed; the old ones are dropped.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロール位置の変化をリスナーに知らせる WebView (記事詳細でヘッダーの表示を切り替える)。
 */
public class ScrollableWebView extends WebView {

    public interface ScrollChangedListener {
        void onScroll(int l, int t);
    }

    private ScrollChangedListener mScrollChangedListener;

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangedListener(ScrollChangedListener listener) {
        mScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling behaves as in a plain WebView.
        if (mScrollChangedListener != null) {
            mScrollChangedListener.onScroll(l, t);
        }
    }
}
