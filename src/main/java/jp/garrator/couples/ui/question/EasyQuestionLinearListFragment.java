/*
 * Fills the base list with easy questions from Question.getEasyQuestions, keeping only those with
 * no answer from me. It forwards Twitter, Instagram and edit taps to the AllQuestionFragment found
 * in the same fragment manager, which owns the share flow and the overlay.
 */
package jp.garrator.couples.ui.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;

public class EasyQuestionLinearListFragment extends BaseLinearListFragment {

    /**
     * Found in setQAShareListener; if none is present, the forwarded taps are dropped.
     */
    private AllQuestionFragment mAllQuestionFragment;

    public static Fragment newInstance() {
        return new EasyQuestionLinearListFragment();
    }

    @Override
    public void setHeaderTitle() {
        mHeaderTextView.setText(getResources().
                getString(R.string.qa_list_easy_header));
    }

    @Override
    public void refresh() {
        // The callback works in two stages: connectedSuccess stores the server list, and
        // updateViewOnSuccess builds the view from it. The dbData argument is not used.
        Question.getEasyQuestions(getFragmentActivity(),
                new RequestResult<List<Question>>(this) {
                    private List<Question> serverResponse;

                    @Override
                    public void connectedSuccess(List<Question> response) {
                        serverResponse = response;
                    }

                    @Override
                    public void updateViewOnSuccess(List<Question> dbData) {
                        List<Question> questions = new ArrayList<Question>();
                        for (Question question : serverResponse) {
                            // Only unanswered questions are kept; for example, if five come back
                            // and two already have my answer, three are shown.
                            if (question.getAnswerFromMe() == null) {
                                questions.add(question);
                            }
                        }
                        // The kept questions replace what the adapter already holds.
                        mAdapter.addAll(questions);
                        mAdapter.notifyDataSetChanged();
                    }

                    // On failure the list is left as it was.
                    @Override
                    public void updateViewOnFailure(int errorCode, String message) {

                    }
                });
    }

    @Override
    public void setQAShareListener(QAShareListener QAShareListener) {
        // The lookup runs each time a listener is set; if several AllQuestionFragments exist the
        // last one wins.
        List<Fragment> fragments = getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AllQuestionFragment) {
                mAllQuestionFragment = (AllQuestionFragment) fragment;
            }
        }
        super.setQAShareListener(QAShareListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after the base onActivityCreated has already called refresh; it affects only later
        // taps.
        setQAShareListener(new QAShareListener() {
            @Override
            public void onTwitterClick(Question question) {
                if (mAllQuestionFragment != null) mAllQuestionFragment.onTwitterClick(question);
            }

            @Override
            public void onInstagramClick(Question question) {
                if (mAllQuestionFragment != null) mAllQuestionFragment.onInstagramClick(question);
            }

            @Override
            public void onEditClick(Question question) {
                if (mAllQuestionFragment != null) mAllQuestionFragment.onEditClick(question);
            }
        });
    }

}
