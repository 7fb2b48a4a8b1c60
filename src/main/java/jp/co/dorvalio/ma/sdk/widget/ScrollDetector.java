package jp.co.dorvalio.ma.sdk.widget;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import jp.co.dorvalio.ma.sdk.widget.util.ViewUtil;

/**
 * Detect scroll events.<br>
 */
public class ScrollDetector {
    private static final String TAG = ScrollDetector.class.getSimpleName();
    private static final int DEFAULT_IN_OUT_PERCENT = 50;

    private final View targetView;
    private final int inOutPercent;

    private ScrollView parentScrollView;
    private ViewTreeObserver.OnScrollChangedListener listenerScrollChanged;

    private ScrollDetectorListener listener;
    /**
     * Starts false, so the check in prepare reports only an already visible view; an initial "out"
     * is never sent by the private emitter.
     */
    private boolean isPreviousInScreen = false;

    /**
     * Default constructor.<br>
     *
     * @param targetView   view to detect
     * @param inOutPercent percentage as "in" view
     */
    public ScrollDetector(View targetView, int inOutPercent) {
        this.targetView = targetView;
        this.inOutPercent = inOutPercent;
    }

    /**
     * Default constructor.<br>
     *
     * @param targetView view to detect
     */
    public ScrollDetector(View targetView) {
        this(targetView, DEFAULT_IN_OUT_PERCENT);
    }

    /**
     * Prepare to detect scroll events.<br>
     *
     * @param listener scroll event listener
     */
    public void prepare(ScrollDetectorListener listener) {
        this.listener = listener;

        parentScrollView = ViewUtil.getParentScrollView(targetView);

        if (parentScrollView != null) {
            // Detect scroll change.
            listenerScrollChanged =
                    new ViewTreeObserver.OnScrollChangedListener() {

                        @Override
                        public void onScrollChanged() {
                            emitScrollChanged(currentInScreen());
                        }
                    };

            parentScrollView.getViewTreeObserver().addOnScrollChangedListener(
                    listenerScrollChanged);

            // Reports the starting visibility at once instead of waiting for the first scroll.
            emitScrollChanged(currentInScreen());
        }
    }

    /**
     * Has a scroll view as a parent.<br>
     *
     * @return true if the target view has a parent scroll view
     */
    public boolean hasScrollView() {
        return (ViewUtil.getParentScrollView(targetView) != null);
    }

    /**
     * Release resources.<br>
     */
    public void release() {
        // Only the scroll listener is detached; listener and parentScrollView stay set, so
        // currentInScreen can still be called.
        if (listenerScrollChanged != null && parentScrollView != null) {
            parentScrollView.getViewTreeObserver().removeOnScrollChangedListener(
                    listenerScrollChanged);

            listenerScrollChanged = null;
        }
    }

    /**
     * Emit scroll event.<br>
     */
    public void emitScrollChanged() {
        // Unlike the private overload, this always calls the listener, even without a change, and
        // leaves isPreviousInScreen untouched.
        if (listener != null) {
            boolean inScreen = currentInScreen();

            if (inScreen) {
                listener.inScreen();
            } else {
                listener.outScreen();
            }
        }
    }

    /**
     * Current scroll bounds for target view is in screen.<br>
     *
     * @return in screen
     */
    public boolean currentInScreen() {
        return ViewUtil.inScrollBounds(parentScrollView, targetView, inOutPercent);
    }

    private void emitScrollChanged(boolean inScreen) {
        // Only transitions reach the listener, so repeated scroll events in the same visibility
        // state are not reported.
        if (listener != null && inScreen != isPreviousInScreen) {
            if (inScreen) {
                listener.inScreen();
            } else {
                listener.outScreen();
            }

            isPreviousInScreen = inScreen;
        }
    }

    /**
     * Scroll event listener.<br>
     */
    public static interface ScrollDetectorListener {

        /**
         * Target view is in device screen.<br>
         */
        public void inScreen();

        /**
         * Target view is not in device screen.<br>
         */
        public void outScreen();

    }
}
