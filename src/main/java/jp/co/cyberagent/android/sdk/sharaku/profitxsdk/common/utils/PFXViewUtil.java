/*
 * Lets a caller run an action on the direct children of a view through the PFXViewHandle callback.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.view.View;
import android.view.ViewGroup;

public class PFXViewUtil {
    public interface PFXViewHandle {
        void handle(View view);
    }

    /** Hands each child of view to handle. */
    public static void handleViews(View view, PFXViewHandle handle) {
        // A view that is not a ViewGroup is ignored, and grandchildren are not reached because
        // nothing recurses.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                handle.handle(group.getChildAt(i));
            }
        }
    }
}
