package jp.co.dorvalio.ma.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The replay button of the fullscreen player; shown once the video has completed.
 */
public class ReplayButton extends ImageButton {

    public ReplayButton(Context context) {
        super(context);
    }

    public ReplayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
