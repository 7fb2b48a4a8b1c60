/*
 * Shows the plus member screen, picking its content from the membership status the server reports.
 * onCreate sets the layout and status bar color, then calls App.getStatus; on success setFragment
 * puts PlusMenuFragment for members or PlusMenuLPFragment for non-members into the container,
 * tagged with its class name. onActivityResult uses that tag to pass results on to the
 * landing-page fragment.
 */
package jp.garrator.couples.ui.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

public class PlusMenuActivity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, PlusMenuActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_menu);
        setEmptyTitle();
        // With the talk-only theme setting, the default theme's status bar color is used instead
        // of the user's theme.
        if (ThemeColorHelper.isThemeColorTalkOnly(this)) {
            setStatusBarColor(ThemeColorHelper.getDefaultTheme().getStatusBarColorResId());
        } else {
            setStatusBarColor(ThemeColorHelper.getTheme(this).getStatusBarColorResId());
        }
        App.getStatus(this, new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App response) {
                // The status arrives in a callback after onCreate, so no fragment is placed on an
                // activity that is already closing; on failure nothing is placed and the container
                // stays empty.
                if (!isFinishing()) {
                    setFragment(response.isPlusMember());
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment is found only when the landing page is the one shown, because setFragment
        // tags each fragment with its class name; its billing helper then gets the result.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PlusMenuLPFragment.class.getName());
        if (fragment != null) {
            ((PlusMenuLPFragment)fragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * プラス会員フラグから表示するフラグメントを分岐する
     * @param isPlusMember trueの場合:PlusMenuFragment
     *                     falseの場合:PlusMenuLPFragment
     */
    private void setFragment(boolean isPlusMember) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (isPlusMember) {
            fragment = PlusMenuFragment.newInstance();
        } else {
            fragment = PlusMenuLPFragment.newInstance();
        }
        ft.replace(R.id.activity_plus_menu_container, fragment, fragment.getClass().getName());
        // Commit is allowed after state is saved because this runs from the network callback.
        ft.commitAllowingStateLoss();
    }
}
