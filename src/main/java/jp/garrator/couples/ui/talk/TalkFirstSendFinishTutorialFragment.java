/*
 * Shows a full-screen tutorial dialog on a transparent, title-less window. The background fades in
 * after 1.5 s and the popup after 2 s, each over 200 ms. Pressing submit calls the optional
 * listener and then dismisses the dialog, unless Utils.isDoubleClickEvent flags the press as a
 * double click.
 */
package jp.garrator.couples.ui.talk;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class TalkFirstSendFinishTutorialFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * May be null, in which case submit only dismisses.
     */
    private View.OnClickListener mSubmitListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_38, container, false);

        View v_submit = v.findViewById(R.id.talk_tutorial_submit);
        v_submit.setOnClickListener(this);

        View v_bg = v.findViewById(R.id.talk_tutorial_bg);
        // Starts fully transparent, so nothing shows during the delay.
        ObjectAnimator o_bg = ObjectAnimator.ofFloat(v_bg, "alpha", 0, 1);
        o_bg.setDuration(200);
        o_bg.setStartDelay(1500);
        o_bg.start();

        View v_popup = v.findViewById(R.id.talk_tutorial_popup_container);
        ObjectAnimator o_popup = ObjectAnimator.ofFloat(v_popup, "alpha", 0, 1);
        o_popup.setDuration(200);
        o_popup.setStartDelay(2000);
        o_popup.start();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);

        // requestFeature is called here, before the fragment sets the content view, as the
        // platform requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Color 0 has zero alpha, so only the layout's own views are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return dialog;
    }

    public void setOnClickSubmitListener(View.OnClickListener listener) {
        mSubmitListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_tutorial_submit:
                // A flagged double click neither calls the listener nor dismisses.
                if (!Utils.isDoubleClickEvent()) {
                    if (mSubmitListener != null) {
                        mSubmitListener.onClick(v);
                    }
                    dismiss();
                }
                break;
        }
    }
}
