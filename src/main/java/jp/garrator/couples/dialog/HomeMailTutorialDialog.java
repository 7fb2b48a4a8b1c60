package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * Mail tutorial dialog. "Add mail" notifies the listener and then dismisses; cancel only
 * dismisses.
 */
public class HomeMailTutorialDialog extends BaseDialogFragment {

    public static interface HomeMailTutorialDialogListener {
        void onHomeMailTutorialDialogAddMail();
    }

    private HomeMailTutorialDialogListener mHomeMailTutorialDialogListener;

    /**
     * Must be called for the add button to notify a listener. The listener lives only in a field, not
     * in the arguments.
     */
    public void setListener(HomeMailTutorialDialogListener listener) {
        mHomeMailTutorialDialogListener = listener;
    }


    public static HomeMailTutorialDialog newInstance() {
        return new HomeMailTutorialDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_home_mail_tutorial, container, false);

        view.findViewById(R.id.dialog_fragment_home_mail_tutorial_add_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not restored after recreation, so it may be missing here.
                if (mHomeMailTutorialDialogListener != null) {
                    mHomeMailTutorialDialogListener.onHomeMailTutorialDialogAddMail();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_fragment_home_mail_tutorial_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
