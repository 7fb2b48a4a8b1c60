/*
 * PhotoView subclass with no behaviour of its own; its three constructors pass straight to the
 * matching PhotoView constructors, so it can be created from code or from layout XML.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class AnniversaryPhotoView extends PhotoView {

    public AnniversaryPhotoView(Context context) {
        super(context);
    }

    public AnniversaryPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnniversaryPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
