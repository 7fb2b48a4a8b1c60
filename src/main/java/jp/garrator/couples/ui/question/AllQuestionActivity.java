/*
 * Hosts the full question list in one fragment container and hands the back key to that fragment.
 * On first creation it builds the fragment from the tutorial flag in the launching intent. On
 * recreation it only looks up the fragment the framework restored.
 */
package jp.garrator.couples.ui.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.ui.BaseActivity;

public class AllQuestionActivity extends BaseActivity {

    public static final String EXTRA_SHOW_TUTORIAL = "EXTRA_TUTORIAL";

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_question);
        // A fresh start adds a new fragment. After recreation the manager has already restored the
        // old one, so adding another would stack a duplicate in the container; the lookup just
        // reconnects mFragment to it.
        if (savedInstanceState == null) {
            setFragment();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.activity_all_question_fragment_container);
        }
    }

    private void setFragment() {
        boolean showTutorial = false;
        if (this.getIntent() != null) {
            showTutorial = this.getIntent().getBooleanExtra(AllQuestionActivity.EXTRA_SHOW_TUTORIAL, false);
        }
        mFragment = AllQuestionFragment.newInstance(showTutorial);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.activity_all_question_fragment_container, mFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back is fully delegated. If the fragment is not an OnBackPressedListener, nothing
        // happens here and the activity stays open.
        if (mFragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) mFragment).onBackPressed();
        }
    }
}
