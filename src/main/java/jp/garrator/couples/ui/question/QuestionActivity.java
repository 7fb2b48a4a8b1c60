/*
 * Hosts the Q&A fragment and hands it the back key; a fresh start may go straight on to the fourth
 * tutorial step.
 */
package jp.garrator.couples.ui.question;

import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * Q&A トップ (QuestionFragment) の Activity. 初心者チュートリアルで回答を終えると EditAnswerFragment が
 * extra "SAVE_QUESTION_TUTORIAL3_FINISH" を付けて CLEAR_TOP で開き、回答済みの質問のチュートリアルへ進む。
 */
public class QuestionActivity extends BaseActivity {

    private static final String EXTRA_TUTORIAL3_FINISH = "SAVE_QUESTION_TUTORIAL3_FINISH";

    private QuestionFragment mQuestionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        if (savedInstanceState == null) {
            mQuestionFragment = new QuestionFragment();
            // commitNow attaches the fragment synchronously, so showQuestionTutorial4 can run on
            // it immediately afterwards.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_host_container, mQuestionFragment).commitNow();
            if (getIntent().getBooleanExtra(EXTRA_TUTORIAL3_FINISH, false)) {
                mQuestionFragment.showQuestionTutorial4();
            }
        } else {
            // After recreation the restored fragment is fetched by container id, and the tutorial
            // extra is not read again.
            mQuestionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_host_container);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the fragment decides what back does.
        mQuestionFragment.onBackPressed();
    }
}
