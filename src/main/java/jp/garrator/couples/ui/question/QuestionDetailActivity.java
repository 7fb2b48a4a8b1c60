/*
 * Hosts QuestionDetailFragment for one question id, which it takes either from a VIEW link's
 * question_id query parameter or from the QUESTION_ID and IS_MENU_SHOWN extras. Back presses are
 * handed to that fragment.
 */
package jp.garrator.couples.ui.question;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseActivity;

public class QuestionDetailActivity extends BaseActivity {
    private static final String QUERY_QUESTION_ID = "question_id";
    private QuestionDetailFragment mQuestionDetailFragment;

    /**
     * No menu extra is set, so handleIntent falls back to showing the menu.
     */
    public static Intent createIntent(Context context, Question question) {
        Intent intent = new Intent(context, QuestionDetailActivity.class);
        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_question);
        // Only the launching intent is read, once, at creation.
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A VIEW link takes its id from the question_id query parameter, and it always shows the
        // menu.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            // A VIEW intent without data attaches no fragment.
            if (uri != null) {
                String questionIdStr = uri.getQueryParameter(QUERY_QUESTION_ID);
                long questionId;
                try {
                    questionId = Long.parseLong(questionIdStr);
                } catch (NumberFormatException e) {
                    // A missing or malformed id defaults to 0, as a missing extra does below.
                    questionId = 0;
                }
                setFragment(questionId, true);
            }
        } else {
            long questionId = intent.getLongExtra("jp.garrator.couples.QUESTION_ID", 0);
            boolean isMenuShown = intent.getBooleanExtra("jp.garrator.couples.IS_MENU_SHOWN",true);
            setFragment(questionId, isMenuShown);
        }
    }

    /**
     * replace drops any fragment already in the container. commitAllowingStateLoss still commits
     * after the state has been saved, at the cost of that change possibly not being restored.
     */
    private void setFragment(long questionId, boolean isMenuShown) {
        mQuestionDetailFragment = QuestionDetailFragment.newInstance(questionId, isMenuShown);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.detail_question_fragment_content, mQuestionDetailFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen depends only on the fragment's handling.
        mQuestionDetailFragment.onBackPressed();
    }
}
