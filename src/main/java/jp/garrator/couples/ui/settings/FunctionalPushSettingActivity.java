/*
 * Hosts the functional notification settings. It inflates a layout containing a frame and places a
 * new FunctionalPushSettingFragment into that frame on every create.
 */
package jp.garrator.couples.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class FunctionalPushSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_functional_push_settings);
        setFragment(getIntent());
    }

    private void setFragment(Intent intent) {

        FunctionalPushSettingFragment fragment = FunctionalPushSettingFragment.newInstance();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.functional_push_settings_frame_content, fragment);
        transaction.show(fragment);
        // replace swaps out any fragment already in the frame, including one restored by the
        // system. Committing while allowing state loss lets the transaction run even after state
        // has been saved.
        transaction.commitAllowingStateLoss();
    }
}
