/*
 * Base support fragment that sends every startActivityForResult call through
 * FragmentUtils.startActivityForResultWhileSavingOrigin with itself, the request code, the intent
 * and null.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import jp.garrator.couples.util.FragmentUtils;

public abstract class AbstractFragment extends Fragment {

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentUtils.startActivityForResultWhileSavingOrigin(this, requestCode, intent, null);
    }
}
