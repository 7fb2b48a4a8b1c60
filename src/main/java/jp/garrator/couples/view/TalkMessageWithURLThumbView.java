/*
 * Adds a text-size setter to the thumbnail view it extends. The setter applies one scaled-pixel
 * size to both the title and description text views, found by id, so both views must exist in this
 * view's hierarchy when it is called. Otherwise findViewById returns null and the call throws.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import jp.garrator.couples.R;

/**
 * トークの吹き出しにあるリンクのサムネイル。履歴の同じ View に、本文に合わせた文字サイズを加える。
 */
public class TalkMessageWithURLThumbView extends HistoryTalkMessageWithURLThumbView {

    public TalkMessageWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TalkMessageWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalkMessageWithURLThumbView(Context context) {
        super(context);
    }

    /** タイトルと説明の文字サイズ (sp) */
    public void setTextSize(int sp) {
        ((TextView) findViewById(R.id.url_thumbnail_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        ((TextView) findViewById(R.id.url_thumbnail_discription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
