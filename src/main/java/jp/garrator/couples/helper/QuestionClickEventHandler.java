/*
 * Routes a tapped question card to the answer editor or to the question detail screen. It starts
 * that screen from the given fragment with the caller's request codes, and it ignores a null
 * question.
 */
package jp.garrator.couples.helper;

import android.support.v4.app.Fragment;

import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.question.EditAnswerActivity;
import jp.garrator.couples.ui.question.QuestionDetailActivity;

public class QuestionClickEventHandler {
    /**
     * Today's card opens the detail screen as soon as the user has answered, even when the partner
     * has not.
     */
    public static void handleTodayQuestionCardClick(Fragment fragment, Question question, int requestToQuestionDetail, int requestToEditAnswer) {
        if (question == null) {
            return;
        }
        if (question.getAnswerFromMe() != null) {
            startQuestionDetailActivity(fragment, question, requestToQuestionDetail);
        } else {
            startEditAnswerActivity(fragment, question, requestToEditAnswer);
        }
    }

    /**
     * Other cards open the editor only when neither side has answered, so a partner-only answer
     * goes to the detail screen.
     */
    public static void handleQuestionCardClick(Fragment fragment, Question question, int requestToQuestionDetail, int requestToEditAnswer) {
        if (question == null) {
            return;
        }
        if (question.getAnswerFromMe() == null && question.getAnswerFromPartner() == null) {
            startEditAnswerActivity(fragment, question, requestToEditAnswer);
        } else {
            startQuestionDetailActivity(fragment, question, requestToQuestionDetail);
        }
    }

    /**
     * The fragment's activity supplies the intent's context, so the fragment must be attached.
     */
    public static void startQuestionDetailActivity(Fragment fragment, Question question, int requestCode) {
        fragment.startActivityForResult(QuestionDetailActivity.createIntent(fragment.getActivity(), question), requestCode);
    }

    public static void startEditAnswerActivity(Fragment fragment, Question question, int requestCode) {
        fragment.startActivityForResult(EditAnswerActivity.createIntent(fragment.getActivity(), question), requestCode);
    }
}
