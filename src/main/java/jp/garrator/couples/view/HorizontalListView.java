/*
 * TwoWayView fixed to horizontal scrolling: each constructor sets the orientation after the
 * superclass constructor has run, so an orientation given in the layout is overridden.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;

import org.lucasr.twowayview.TwoWayView;

/**
 * 横にスクロールするリスト (スタンプのタブ、記念日カードのフレームなど)
 */
public class HorizontalListView extends TwoWayView {

    public HorizontalListView(Context context) {
        super(context);
        setOrientation(Orientation.HORIZONTAL);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(Orientation.HORIZONTAL);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(Orientation.HORIZONTAL);
    }
}
