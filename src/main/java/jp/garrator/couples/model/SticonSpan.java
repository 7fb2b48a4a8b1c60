/*
 * An image span for one sticon in message text that also carries its stamp id and strings; setData
 * attaches them after construction.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.style.ImageSpan;

/**
 * トーク本文の中のスティコン1文字分の画像スパン<br>
 * テンプレート文字列 "{{sticon(pkg,id)}}" の範囲に置かれ、送信時のスタンプIDと表示文字列を持つ
 */
public class SticonSpan extends ImageSpan {

    private long mSticonId;
    private String mDisplayString;
    private String mTemplateString;

    public SticonSpan(Context context, Bitmap bitmap) {
        // ALIGN_BOTTOM lines the image's bottom up with the bottom of the text line rather than
        // the baseline.
        super(context, bitmap, ImageSpan.ALIGN_BOTTOM);
    }

    /**
     * 画像が無いスティコン用の透明な正方形のスパン
     *
     * @param sizePx 一辺の長さ(px)
     */
    public static SticonSpan transparentSticonSpan(Context context, int sizePx) {
        // Math.max keeps each side at least 1, because createBitmap rejects a width or height of 0
        // or less; for example sizePx 0 gives a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(sizePx, 1), Math.max(sizePx, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return new SticonSpan(context, bitmap);
    }

    public void setData(long stickerId, String displayString, String templateString) {
        mSticonId = stickerId;
        mDisplayString = displayString;
        mTemplateString = templateString;
    }

    /** スタンプとして送るときのID */
    public long getSticonId() {
        return mSticonId;
    }

    public String getDisplayString() {
        return mDisplayString;
    }

    public String getTemplateString() {
        return mTemplateString;
    }
}
