/*
 * Hosts a QuestionPagerFragment built from the intent's type, start page (default 0) and tutorial
 * flag (default false), placed in the container with replace. Back presses go only to the
 * fragment, so the activity closes only if the fragment acts on them.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.ui.BaseActivity;

/**
 * QuestionPagerFragmentを表示するActivity
 */
public class QuestionPagerActivity extends BaseActivity implements OnBackPressedListener {

  public static final String EXTRA_QUESTION_TYPE = "EXTRA_QUESTION_TYPE";
  public static final String EXTRA_INITALPAGE = "EXTRA_INITALPAGE";
  public static final String EXTRA_SHOW_TUTORIAL = "EXTRA_SHOW_TUTORIAL";
  private QuestionPagerFragment mQuestionPagerFragment;

  /**
   * Values passed in EXTRA_QUESTION_TYPE; a missing extra reaches newInstance as null.
   */
  public static enum Type {
    NOT_ANSWERED_QUESTION,
    ANSWERED_QUESTION
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_question_pager);
    // Runs on every creation, including re-creation, and replace swaps any restored fragment in
    // the container for a fresh one.
    setFragment();
  }

  private void setFragment() {
    Intent intent = getIntent();
    Type type = (Type) intent.getSerializableExtra(EXTRA_QUESTION_TYPE);
    int initalPage = intent.getIntExtra(EXTRA_INITALPAGE, 0);
    boolean showTutorial = intent.getBooleanExtra(EXTRA_SHOW_TUTORIAL, false);
    mQuestionPagerFragment = QuestionPagerFragment.newInstance(type, initalPage, showTutorial);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.activity_question_pager_fragment_container, mQuestionPagerFragment);
    transaction.commit();
  }

  @Override
  public void onBackPressed() {
    // super is not called, so the default finish never happens here.
    mQuestionPagerFragment.onBackPressed();
  }

}
