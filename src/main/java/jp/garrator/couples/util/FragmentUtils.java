/*
 * Starts an activity for result from a possibly nested fragment while recording where the request
 * came from. It walks up through parent fragments, appending each fragment's index within its
 * manager's list, and hands the finished path to a host activity that implements
 * ActivityForResultStarter. If the host does not implement it, or no fragment list exists, it
 * falls back to startActivityFromFragment.
 */
package jp.garrator.couples.util;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

public class FragmentUtils {
    public static interface ActivityForResultStarter {
        public void startActivityForResultWhileSavingOrigin(int requestCode, Intent intent, int[] originIds);
    }

    public final static void startActivityForResultWhileSavingOrigin(Fragment fragment, int requestCode, Intent intent, int[] originIds) {
        List<Fragment> fragments = fragment.getFragmentManager().getFragments();
        int fragmentId;

        if (fragments != null) {
            fragmentId = fragments.indexOf(fragment);
            int[] newOriginIds;
            if (originIds == null) {
                newOriginIds = new int[1];
            } else {
                newOriginIds = new int[originIds.length + 1];
                System.arraycopy(originIds, 0, newOriginIds, 0, originIds.length);
            }
            // Indices are appended innermost first, so a child at index 2 under a parent at index
            // 0 yields [2, 0]. indexOf gives −1 for a fragment that is not in the list.
            newOriginIds[newOriginIds.length - 1] = fragmentId;
            if (fragment.getParentFragment() != null) {
                // There is a parent fragment --> repeat this method
                FragmentUtils.startActivityForResultWhileSavingOrigin(fragment.getParentFragment(), requestCode, intent, newOriginIds);
            } else {
                if (fragment.getActivity() != null && fragment.getActivity() instanceof ActivityForResultStarter) {
                    // This is top, attached to activity
                    ((ActivityForResultStarter) fragment.getActivity()).startActivityForResultWhileSavingOrigin(requestCode, intent, newOriginIds);
                } else if (fragment.getActivity() != null) {
                    // The activity is not ActivityForResultStarter --> so cannot save origin. normal startActivityForResult
                    fragment.getActivity().startActivityFromFragment(fragment, intent, requestCode);
                }
            }
        } else {
            // No fragment list available --> normal startActivityForResult
            fragment.getActivity().startActivityFromFragment(fragment, intent, requestCode);
        }
    }
}
