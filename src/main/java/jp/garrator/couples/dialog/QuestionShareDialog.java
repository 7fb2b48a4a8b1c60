/*
 * Shows an inflated layout with share, answer and cancel buttons, passing the first two to a
 * listener set through setListener.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class QuestionShareDialog extends BaseDialogFragment {

    private QuestionShareListener mQuestionShareListener;

    public void setListener(QuestionShareListener questionShareListener){
        mQuestionShareListener = questionShareListener;

    }

    public static QuestionShareDialog newInstance() {
        return new QuestionShareDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_question_share, container, false);

        view.findViewById(R.id.dialog_fragment_question_share_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, share and answer do nothing and the dialog stays open;
                // only cancel always dismisses.
                if(mQuestionShareListener != null){
                    // The callback runs before dismiss, while the dialog is still attached.
                    mQuestionShareListener.onShare();
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.dialog_fragment_question_share_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mQuestionShareListener != null){
                    mQuestionShareListener.onAnswer();
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.dialog_fragment_question_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Implemented by whoever calls setListener, with one method per action button.
     */
    public interface QuestionShareListener{
        void onShare();
        void onAnswer();
    }
}
