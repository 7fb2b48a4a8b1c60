/*
 * Hosts one QuestionListFragment, chosen from the launch extras as a category list, a type list,
 * or a list of question ids with a date. On restore it looks up the existing fragment in the
 * container instead of making a new one. Back presses go to that fragment.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseActivity;

public class QuestionListActivity extends BaseActivity {

    public static final String EXTRA_SHOW_TUTORIAL = "EXTRA_SHOW_TUTORIAL";

    private QuestionListFragment mQuestionListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_question_list);
        // Only the first creation builds the fragment; after recreation the fragment manager has
        // already restored it.
        if (savedInstanceState == null) {
            setFragment(getIntent());
        } else {
            mQuestionListFragment = (QuestionListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.activity_profile_question_list_fragment_container);
        }
    }

    private void setFragment(Intent intent) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Question.Category category = (Question.Category) intent.getSerializableExtra("jp.garrator.couples.QUESTION_CATEGORY");
        Question.Type type = (Question.Type) intent.getSerializableExtra("jp.garrator.couples.QUESTION_TYPE");
        long[] questionIds = intent.getLongArrayExtra("jp.garrator.couples.QUESTION_IDS");
        long date = intent.getLongExtra("jp.garrator.couples.QUESTION_DATE", 0);

        // Category without type gives a category list with an optional tutorial; type without
        // category gives a type list; any other mix falls to ids and date, where a missing ids
        // extra is null and a missing date is 0.
        if (category != null && type == null) {
            boolean showTutorial = intent.getBooleanExtra(EXTRA_SHOW_TUTORIAL, false);
            mQuestionListFragment = QuestionListFragment.newInstance(category, showTutorial);
        } else if (category == null && type != null) {
            mQuestionListFragment = QuestionListFragment.newInstance(type);
        } else {
            mQuestionListFragment = QuestionListFragment.newInstance(questionIds, date);
        }

        transaction.replace(R.id.activity_profile_question_list_fragment_container, mQuestionListFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the fragment alone decides what back does.
        mQuestionListFragment.onBackPressed();
    }
}
