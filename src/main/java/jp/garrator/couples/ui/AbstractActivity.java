/*
 * Lets a fragment at any depth start an activity for a result and get that result back. The
 * fragment passes its index path as originIds; the activity stores it under the request code and,
 * on the result, walks the fragment managers along that path to call the fragment's
 * onActivityResult. The stored paths survive recreation through the saved instance state.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

import jp.garrator.couples.util.FragmentUtils;

/**
 * Starts activities for the app's fragments and hands each result back to the fragment that
 * asked, however deeply it is nested.
 */
public abstract class AbstractActivity extends FragmentActivity implements FragmentUtils.ActivityForResultStarter {

    private static final String KEY_RESULT_ORIGINS = "jp.garrator.couples.RESULT_ORIGINS";

    /** Request code (as a string) -> origin ids, innermost fragment first. */
    private Bundle mResultOrigins = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBundle(KEY_RESULT_ORIGINS) != null) {
            mResultOrigins = savedInstanceState.getBundle(KEY_RESULT_ORIGINS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_RESULT_ORIGINS, mResultOrigins);
    }

    @Override
    public void startActivityForResultWhileSavingOrigin(int requestCode, Intent intent, int[] originIds) {
        // The code is turned into a string because Bundle keys are strings; a second request with
        // the same code replaces the first path.
        mResultOrigins.putIntArray(String.valueOf(requestCode), originIds);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int[] originIds = mResultOrigins.getIntArray(String.valueOf(requestCode));
        // A code with no stored path was not started through this class, so it goes to the default
        // handling.
        if (originIds == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Each path is used once; removing it keeps a later result with the same code from
        // reaching this fragment again.
        mResultOrigins.remove(String.valueOf(requestCode));
        Fragment origin = findOrigin(originIds);
        // If the path no longer leads to a fragment, the result is dropped.
        if (origin != null) {
            origin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The last id indexes the activity's fragments, each earlier one the children of the last found. */
    private Fragment findOrigin(int[] originIds) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = null;
        // For example {2, 0} takes fragment 0 of the activity, then child 2 of that fragment; an
        // index out of range ends the search with null.
        for (int i = originIds.length - 1; i >= 0; i--) {
            List<Fragment> fragments = manager.getFragments();
            if (fragments == null || originIds[i] < 0 || originIds[i] >= fragments.size()) {
                return null;
            }
            fragment = fragments.get(originIds[i]);
            if (fragment == null) {
                return null;
            }
            manager = fragment.getChildFragmentManager();
        }
        return fragment;
    }
}
