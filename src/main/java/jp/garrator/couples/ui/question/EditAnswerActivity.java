/*
 * Hosts EditAnswerFragment for one question. createIntent stores the question's identity in the
 * intent; on first creation onCreate reads it with the tutorial flag and adds the fragment under
 * its class name as tag. Back goes to that fragment when it handles back, and otherwise to the
 * default.
 */
package jp.garrator.couples.ui.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseActivity;

public class EditAnswerActivity extends BaseActivity {
    /**
     * Callers set this extra themselves, since createIntent does not. Its value differs from
     * AllQuestionActivity's tutorial extra, so this class's constant must be used.
     */
    public static final String EXTRA_SHOW_TUTORIAL = "EXTRA_SHOW_TUTORIAL";

    public static Intent createIntent(Context context, Question question) {
        Intent intent = new Intent(context, EditAnswerActivity.class);
        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the soft keyboard to be shown when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_edit_question_answer);
        // After recreation the framework restores the fragment, so it is added only on a fresh
        // start.
        if (savedInstanceState == null) {
            setFragment(getIntent());
        }
    }

    private void setFragment(Intent intent) {
        // A missing extra gives id 0.
        long questionId = intent.getLongExtra("jp.garrator.couples.QUESTION_ID", 0);
        boolean showTutorial = intent.getBooleanExtra(EditAnswerActivity.EXTRA_SHOW_TUTORIAL, false);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(
                R.id.activity_edit_question_answer_fragment_container,
                EditAnswerFragment.newInstance(questionId, showTutorial),
                EditAnswerFragment.class.getSimpleName());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Looked up by the same tag setFragment used.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditAnswerFragment.class.getSimpleName());
        if (fragment != null && fragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) fragment).onBackPressed();
        } else {
            // When the fragment is missing or does not handle back, the default behavior finishes
            // the activity.
            super.onBackPressed();
        }
    }
}
