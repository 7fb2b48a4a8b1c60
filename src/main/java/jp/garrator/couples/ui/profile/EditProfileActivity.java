/*
 * Hosts the profile edit fragment in a single container. The fragment is added only on first
 * creation, so a recreated activity reuses the fragment the FragmentManager restores. Back presses
 * go to that fragment when it implements OnBackPressedListener, and otherwise get the default
 * handling.
 */
package jp.garrator.couples.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.ui.BaseActivity;

/**
 * プロフィール編集画面
 */
public class EditProfileActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both window settings must come before super.onCreate and setContentView. Requesting a
        // window feature after content is set throws.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // On recreation the fragment is already restored under its tag. Adding it again would
        // stack a second instance.
        if (savedInstanceState == null) {
            setFragment();
        }
    }

    /**
     * Fragmentをコンテナに設置する。
     */
    private void setFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace, not add, keeps a single instance in the container. The class-name tag
        // must match the lookup in onBackPressed.
        ft.replace(R.id.activity_edit_profile_fragment_container, EditProfileFragment.newInstance(), EditProfileFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getSimpleName());
        // When the fragment takes the back press, the default back is skipped, so the fragment
        // decides whether the activity closes.
        if (fragment != null && fragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
