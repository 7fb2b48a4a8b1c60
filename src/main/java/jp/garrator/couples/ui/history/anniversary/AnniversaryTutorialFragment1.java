/*
 * Builds a full-screen dialog from the first anniversary tutorial layout and turns a tap on its
 * background into the step change. The caller must call setOnClickListener before the tap for the
 * next page to appear; without it, the tap only closes this page.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * 記念日画面のチュートリアルの1枚目。画面をタップすると閉じて、リスナー (2枚目の表示) を呼ぶ。
 */
public class AnniversaryTutorialFragment1 extends BaseDialogFragment implements View.OnClickListener {
    private View.OnClickListener mListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tutorial_31_anniversary1, container, false);
        // Only the background view listens, so any tap on the area it covers counts.
        layout.findViewById(R.id.anniversary_tutorial1_bg).setOnClickListener(this);
        return layout;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A transparent, untitled dialog, so the tutorial layout overlays the current screen.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
        // requestFeature has to run before the dialog's content is set, which is why it is done
        // here while the dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar while the tutorial is up.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(final View v) {
        // Dismisses first, then hands the tapped background view to the listener.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onClick(v);
        }
    }

    /**
     * The listener is kept only in a field, so after recreation it is null and a tap just closes
     * the dialog.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
