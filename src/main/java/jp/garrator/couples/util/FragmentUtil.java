/*
 * Tests whether a fragment is live in its host: it has an activity, is added and is not detached.
 */
package jp.garrator.couples.util;

import android.support.v4.app.Fragment;

public class FragmentUtil {

    public static boolean isInactive(final Fragment fragment) {
        return !isActive(fragment);
    }

    public static boolean isActive(final Fragment fragment) {
        return fragment.getActivity() != null
                && fragment.isAdded()
                && !fragment.isDetached();
    }
}
